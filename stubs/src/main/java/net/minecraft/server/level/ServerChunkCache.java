// Stand-in for Minecraft's ServerChunkCache: a server level's chunk source with its chunk map.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.ChunkSource;

public class ServerChunkCache extends ChunkSource {
    public final ChunkMap chunkMap = new ChunkMap();
}
