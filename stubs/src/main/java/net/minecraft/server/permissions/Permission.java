// Stand-in for Minecraft's Permission: something a player may be allowed to do, by operator level.
package net.minecraft.server.permissions;

public record Permission(int level) {
}
