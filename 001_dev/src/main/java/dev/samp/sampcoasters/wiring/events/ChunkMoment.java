/*
 * Chunk events holding a level accessor and chunk. Load and Unload add no state; their type alone
 * tells which happened.
 */
package dev.samp.sampcoasters.wiring.events;

import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.chunk.ChunkAccess;

public class ChunkMoment extends GameMoment {
    private final LevelAccessor level;
    private final ChunkAccess chunk;

    public ChunkMoment(LevelAccessor l, ChunkAccess c) { this.level = l; this.chunk = c; }

    public LevelAccessor getLevel() { return level; }
    public ChunkAccess getChunk() { return chunk; }

    public static class Load extends ChunkMoment { public Load(LevelAccessor l, ChunkAccess c) { super(l, c); } }
    public static class Unload extends ChunkMoment { public Unload(LevelAccessor l, ChunkAccess c) { super(l, c); } }
}
