/*
 * A BlockGetter over a level that holds the chunk read last, so runs of reads within one chunk
 * skip the level's chunk lookup. Callers must call forget whenever chunks may have been replaced,
 * or reads keep going to the held chunk.
 */
package dev.samp.sampphysics.kit;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.FluidState;

import org.jetbrains.annotations.Nullable;

/**
 * Reads a level's blocks, keeping the chunk read last at hand.
 */
public final class FastBlockAccess implements BlockGetter {
    private final Level level;
    @Nullable
    private LevelChunk last;
    private long lastKey;

    public FastBlockAccess(final Level level) {
        this.level = level;
    }

    private LevelChunk chunk(final BlockPos pos) {
        // Chunk coordinates are block coordinates shifted right by 4, which floors for negatives:
        // x -1 gives chunk -1, x 17 gives chunk 1.
        final long key = ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4);
        if (last == null || key != lastKey) {
            last = level.getChunk(pos.getX() >> 4, pos.getZ() >> 4);
            lastKey = key;
        }
        return last;
    }

    /** The chunks may have changed: read them again. */
    public void forget() {
        // Clearing last is enough: the null check in chunk forces a fresh lookup whatever lastKey
        // still holds.
        last = null;
    }

    @Override
    public BlockState getBlockState(final BlockPos pos) {
        return chunk(pos).getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(final BlockPos pos) {
        return chunk(pos).getFluidState(pos);
    }

    @Override
    @Nullable
    public BlockEntity getBlockEntity(final BlockPos pos) {
        return chunk(pos).getBlockEntity(pos);
    }

    @Override
    public int getHeight() {
        return level.getHeight();
    }

    @Override
    public int getMinY() {
        return level.getMinY();
    }
}
