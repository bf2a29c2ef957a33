// Stand-in for Minecraft's Permissions: the permissions the project checks.
package net.minecraft.server.permissions;

public final class Permissions {
    public static final Permission COMMANDS_GAMEMASTER = new Permission(2);

    private Permissions() {}
}
