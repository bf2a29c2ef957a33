/*
 * Presents a zone's blocks to code working in coordinates relative to the zone's centre block:
 * each call taking a position adds zone.center() and forwards to the level of the zone's pod.
 * Calls without positions, such as the tick access and light engine, are the level's own, so
 * positions passed through them are world positions, unlike scheduleTick here, which shifts them.
 */
package dev.samp.sampphysics.zone;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.ticks.LevelTickAccess;

import org.jetbrains.annotations.Nullable;

/**
 * A zone's blocks at positions relative to its middle block. Writes are the level's, so the zone and the
 * physics hear of them as of every block the level sets ({@link Zone#change}).
 */
final class LocalBlocks implements LevelAccessor {
    private final Zone zone;
    private final Level level;

    LocalBlocks(final Zone zone) {
        this.zone = zone;
        // The level is taken once here, so this accessor stays bound to it.
        this.level = zone.owningPod().getLevel();
    }

    private BlockPos at(final BlockPos pos) {
        // With centre (1000, 64, 2000), relative (1, -1, 0) gives world (1001, 63, 2000).
        return pos.offset(zone.center());
    }

    @Override
    public boolean setBlock(final BlockPos pos, final BlockState state, final int flags) {
        // Goes through the level's own setBlock, so flags and neighbour updates act as for any
        // world write.
        return level.setBlock(at(pos), state, flags);
    }

    @Override
    public boolean destroyBlock(final BlockPos pos, final boolean dropBlock, @Nullable final Entity breaker, final int recursionLeft) {
        final BlockPos at = at(pos);
        return level.destroyBlock(at, dropBlock, breaker, recursionLeft);
    }

    @Override
    public BlockState getBlockState(final BlockPos pos) {
        return level.getBlockState(at(pos));
    }

    @Override
    public FluidState getFluidState(final BlockPos pos) {
        return level.getFluidState(at(pos));
    }

    @Override
    @Nullable
    public BlockEntity getBlockEntity(final BlockPos pos) {
        return level.getBlockEntity(at(pos));
    }

    @Override
    public boolean isClientSide() {
        return level.isClientSide();
    }

    @Override
    public LevelTickAccess<Block> getBlockTicks() {
        // Returned as is: ticks scheduled directly on it take world positions.
        return level.getBlockTicks();
    }

    @Override
    public void scheduleTick(final BlockPos pos, final Block block, final int delay) {
        level.scheduleTick(at(pos), block, delay);
    }

    @Override
    public void scheduleTick(final BlockPos pos, final Fluid fluid, final int delay) {
        level.scheduleTick(at(pos), fluid, delay);
    }

    @Override
    public Holder<Biome> getBiome(final BlockPos pos) {
        return level.getBiome(at(pos));
    }

    @Override
    public boolean hasChunk(final int x, final int z) {
        // Chunk coordinates are shifted by the centre's chunk; centre x 1000 lies in chunk 62, so
        // relative chunk 0 checks chunk 62.
        return level.hasChunk(x + (zone.center().getX() >> 4), z + (zone.center().getZ() >> 4));
    }

    @Override
    public LevelLightEngine getLightEngine() {
        return level.getLightEngine();
    }

    @Override
    public int getBrightness(final LightLayer layer, final BlockPos pos) {
        return level.getBrightness(layer, at(pos));
    }

    @Override
    public int getHeight() {
        // Shifting all heights by the same amount leaves the span unchanged.
        return level.getHeight();
    }

    @Override
    public int getMinY() {
        // The floor moves down by the centre's Y so relative heights map onto the level's range; a
        // level floor of -64 with centre y 64 gives -128.
        return level.getMinY() - zone.center().getY();
    }
}
