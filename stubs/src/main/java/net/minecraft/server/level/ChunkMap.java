// Stand-in for Minecraft's ChunkMap: the server's chunk tracking (chunks are all held by the level in the stand-in).
package net.minecraft.server.level;

public class ChunkMap implements ChunkHolder.PlayerProvider {
}
