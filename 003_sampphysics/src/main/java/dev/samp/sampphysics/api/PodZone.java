package dev.samp.sampphysics.api;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.jetbrains.annotations.Nullable;

/**
 * Where a pod's blocks live: real blocks of the pod's level, far from the rest of the world.
 */
public interface PodZone {
    /** The zone's middle block, in the level's coordinates. */
    BlockPos center();

    /** The zone's blocks, at positions relative to {@link #center()}. */
    LevelAccessor localBlocks();

    /** The box of the blocks in use, in the level's coordinates, or null while there are none. */
    @Nullable
    BoundingBox usedBlocks();

    /** The zone's chunk at that chunk position of the level, or null. */
    @Nullable
    LevelChunk chunkAt(ChunkPos pos);

    /** Gives the zone the level's chunk at that chunk position, empty, if it has not got it yet. */
    void createEmptyChunk(ChunkPos pos);

    /** Visits every position of the used box; the position handed over may be reused. */
    void forEachUsedSpot(Consumer<BlockPos> visit);
}
