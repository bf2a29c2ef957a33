/*
 * Describes one pod block for the game's block building, answering every question about the
 * block's surroundings from the pod's PodLook rather than from the level. The constructor fills in
 * the block's position, state, biome, lighting and light engine. It also counts the model quads
 * the block hands to the game, caching the count until another model set is passed in.
 */
package dev.samp.sampphysics.render;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.CardinalLighting;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;

import org.jetbrains.annotations.Nullable;

/**
 * The render state of one pod block handed to the game.
 *
 * <p>Every question the game asks about the block's surroundings is
 * answered by the pod's {@link PodLook}.
 */
final class RenderedBlock extends MovingBlockRenderState {

    private static final Direction[] SIDES = Direction.values();

    private final PodLook look;

    // The model set the side count was taken from; counted again when it changes.
    private Object sidesFrom;
    private int sides;

    RenderedBlock(PodLook look, ClientLevel level, BlockPos at, BlockState state) {
        this.look = look;
        blockPos = at;
        // The random seed position is the block's place in the pod, so models with random variants
        // pick the same variant every frame.
        randomSeedPos = at;
        blockState = state;
        // The biome comes from the pod's look at the block's pod position.
        biome = look.getBiomeFabric(at);
        // The lighting and light engine fields are taken from the level, while the overridden
        // methods below answer from the look.
        cardinalLighting = level.cardinalLighting();
        lightEngine = level.getLightEngine();
    }

    @Override public boolean canSeeSky(BlockPos pos) {
        return look.canSeeSky(pos);
    }

    @Override public CardinalLighting cardinalLighting() {
        return look.cardinalLighting();
    }

    @Override public Holder<Biome> getBiomeFabric(BlockPos pos) {
        return look.getBiomeFabric(pos);
    }

    @Override public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
        return look.getBlockEntity(pos);
    }

    @Override public BlockState getBlockState(BlockPos pos) {
        return look.getBlockState(pos);
    }

    @Override public int getBlockTint(BlockPos pos, ColorResolver resolver) {
        return look.getBlockTint(pos, resolver);
    }

    @Override public int getBrightness(LightLayer layer, BlockPos pos) {
        return look.getBrightness(layer, pos);
    }

    @Override public FluidState getFluidState(BlockPos pos) {
        return look.getFluidState(pos);
    }

    @Override public int getHeight() {
        return look.getHeight();
    }

    @Override public LevelLightEngine getLightEngine() {
        return look.getLightEngine();
    }

    @Override public int getMinY() {
        return look.getMinY();
    }

    @Override public int getRawBrightness(BlockPos pos, int darkening) {
        return look.getRawBrightness(pos, darkening);
    }

    /** The number of quads in this block's model, counted once per model set. */
    int sides(BlockStateModelSet models) {
        // This is an identity comparison: passing a different model set object recounts, and
        // passing the same one returns the cached count.
        if (sidesFrom != models) {
            sidesFrom = models;
            List<BlockStateModelPart> parts = new ArrayList<>();
            // The parts are collected with the same seed the block's position gives, so the count
            // matches the variant actually drawn.
            models.get(blockState).collectParts(
                    RandomSource.create(blockState.getSeed(randomSeedPos)), parts);
            int count = 0;
            for (var part : parts) {
                // Quads are summed for each of the six directions plus the null direction, which
                // holds the quads drawn without culling. For example, a part with one quad per
                // face and no unculled quads counts 6.
                for (var side : SIDES) count += part.getQuads(side).size();
                count += part.getQuads(null).size();
            }
            sides = count;
        }
        return sides;
    }
}
