/*
 * Intercepts the model set's particle material lookup before it runs. For coaster seat states, it
 * collects the model parts of that exact state, so seat variants with different models can give
 * different particles.
 */
package dev.samp.sampcoasters.mixin;

import dev.samp.sampcoasters.seat.CoasterSeatBlock;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Makes {@link CoasterSeatBlock}s report the particle material of the first part of their own
 * {@link BlockStateModel}; if the model has no parts, the default lookup runs.
 */
@Mixin(BlockStateModelSet.class)
public abstract class SeatParticleMixin {
    /**
     * Resolves the model this set holds for a block state; the seat's parts are collected from it.
     */
    @Shadow
    public abstract BlockStateModel get(BlockState state);

    @Inject(method = "getParticleMaterial", at = @At("HEAD"), cancellable = true)
    private void sampcoasters$seatColorParticle(
            BlockState state,
            CallbackInfoReturnable<Material.Baked> cir
    ) {
        if (!((Object) state.getBlock() instanceof CoasterSeatBlock)) {
            return;
        }
        List<BlockStateModelPart> parts = new ArrayList<>();
        // The fixed seed 0 makes part selection repeatable, so a state with weighted model
        // variants gives the same first part, and the same particle, on every call.
        this.get(state).collectParts(RandomSource.create(0L), parts);
        if (parts.isEmpty()) {
            return;
        }
        // Setting the value at HEAD replaces the default lookup for seats that have parts.
        cir.setReturnValue(parts.getFirst().particleMaterial());
    }
}
