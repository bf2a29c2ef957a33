/*
 * Makes particle-material lookups for coaster seat blocks return the particle material of the
 * first part of the seat's own model. Any other block, or a seat whose model yields no parts,
 * falls through to the normal lookup.
 */
package dev.samp.sampcoasters.hooks.seat;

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

@Mixin(BlockStateModelSet.class)
public abstract class SeatParticle {
    /**
     * Shadow of the model set's lookup, used to fetch the model for the seat's state.
     */
    @Shadow
    public abstract BlockStateModel get(BlockState state);

    // Seats take their particle sprite from the first model part so it matches the seat colour.
    @Inject(method = "getParticleMaterial", at = @At("HEAD"), cancellable = true)
    private void sampcoasters$seatColorParticle(BlockState state, CallbackInfoReturnable<Material.Baked> cir) {
        if (!(state.getBlock() instanceof CoasterSeatBlock)) return;
        List<BlockStateModelPart> parts = new ArrayList<>();
        get(state).collectParts(RandomSource.create(0L), parts);
        // With no parts the return value stays unset and the original getParticleMaterial runs.
        if (!parts.isEmpty()) {
            cir.setReturnValue(parts.getFirst().particleMaterial());
        }
    }
}
