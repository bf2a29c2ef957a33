// Stand-in for Minecraft's PermissionSet: the permissions a player or command source holds.
package net.minecraft.server.permissions;

@FunctionalInterface
public interface PermissionSet {
    boolean hasPermission(Permission permission);

    // The permissions of an operator level (0 for a plain player, 4 for the owner).
    static PermissionSet forLevel(int level) { return p -> level >= p.level(); }
}
