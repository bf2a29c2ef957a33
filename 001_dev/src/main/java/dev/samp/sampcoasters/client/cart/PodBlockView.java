/*
 * Adapts a client level into the block getter used to render a pod's blocks. Block, fluid and
 * block entity lookups pass the zone position straight to the level. Brightness and tint ignore
 * the position given and read at the anchor set by at. The anchor is one mutable field, so at must
 * be called before each pod is drawn, and a view serves one pod at a time.
 */
package dev.samp.sampcoasters.client.cart;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.CardinalLighting;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;

import org.jetbrains.annotations.Nullable;

/**
 * The client level as a pod's blocks see it: blocks are read at their zone positions, light and
 * tints at the pod's place in the world, set by {@link #at}.
 */
@Environment(EnvType.CLIENT)
final class PodBlockView implements BlockAndTintGetter {

    private final ClientLevel level;
    /**
     * Starts at the origin, so any read before the first at call takes its light and tint there.
     */
    private BlockPos anchor = BlockPos.ZERO;

    PodBlockView(ClientLevel level) {
        this.level = level;
    }

    ClientLevel level() {
        return level;
    }

    /** Light and tints are read at {@code worldAnchor} until the next call. */
    PodBlockView at(BlockPos worldAnchor) {
        // Returns this, so the caller can hand the re-anchored view straight to rendering.
        anchor = worldAnchor;
        return this;
    }

    @Override
    public BlockState getBlockState(BlockPos zonePos) {
        return level.getBlockState(zonePos);
    }

    @Override
    public FluidState getFluidState(BlockPos zonePos) {
        return level.getFluidState(zonePos);
    }

    @Override
    public @Nullable BlockEntity getBlockEntity(BlockPos zonePos) {
        return level.getBlockEntity(zonePos);
    }

    @Override
    public int getHeight() {
        return level.getHeight();
    }

    @Override
    public int getMinY() {
        return level.getMinY();
    }

    @Override
    public LevelLightEngine getLightEngine() {
        return level.getLightEngine();
    }

    @Override
    public int getBrightness(LightLayer layer, BlockPos zonePos) {
        // zonePos is ignored: every block of the pod gets the light of the single anchor cell, so
        // the whole pod is lit evenly where it stands in the world.
        return level.getBrightness(layer, anchor);
    }

    @Override
    public CardinalLighting cardinalLighting() {
        return level.cardinalLighting();
    }

    @Override
    public int getBlockTint(BlockPos zonePos, ColorResolver resolver) {
        // Tint works the same way: biome colours come from the anchor, not from the zone cell.
        return level.getBlockTint(anchor, resolver);
    }
}
