/*
 * Just before EntityRenderer finalizes a render state, moves that state onto the coaster seat
 * position and stores the rider's cart orientation on it. The orientation is looked up only for
 * passengers. The seat position is applied only when an orientation exists and the position is
 * finite. Any error is logged through CoasterDiag and swallowed, so render state creation carries
 * on.
 */
package dev.samp.sampcoasters.mixin;

import com.llamalad7.mixinextras.sugar.Local;

import dev.samp.sampcoasters.CoasterDiag;
import dev.samp.sampcoasters.client.cart.CoasterRideView;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Moves a coaster rider's render state onto its seat position ({@link CoasterRideView#seatFeet})
 * and records the rider's cart orientation for rendering.
 */
@Mixin(EntityRenderer.class)
public abstract class EntityRendererRideSeatMixin {

    /**
     * Capturing the local state at the finalizeRenderState call lets the seat position overwrite
     * the filled-in state before it is finalized. With require = 0, a missing target does not fail
     * loading.
     */
    @Inject(
        method = "createRenderState(Lnet/minecraft/world/entity/Entity;F)Lnet/minecraft/client/renderer/entity/state/EntityRenderState;",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/entity/EntityRenderer;finalizeRenderState(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/client/renderer/entity/state/EntityRenderState;)V"),
        require = 0
    )
    private void sampcoasters$glueRiderToSeat(
        Entity entity,
        float partialTick,
        CallbackInfoReturnable<EntityRenderState> cir,
        @Local EntityRenderState state
    ) {
        try {
            // Entities that are not passengers get a null orientation without any ride lookup.
            Quaternionf cart = entity.isPassenger()
                ? CoasterRideView.followOrientation(entity, partialTick)
                : null;
            if (cart != null) {
                Vec3 feet = CoasterRideView.seatFeet(entity, partialTick);
                // One check on the sum covers all three components, because NaN or infinity in any
                // of them makes the sum non-finite. For example, (1, NaN, 2) sums to NaN, and the
                // vanilla position is kept.
                if (feet != null && Double.isFinite(feet.x + feet.y + feet.z)) {
                    state.x = feet.x;
                    state.y = feet.y;
                    state.z = feet.z;
                }
            }
            // Always called, so a rider without a cart orientation is reset (null).
            CoasterRideView.rememberRiderOrientation(state, cart);
        } catch (Throwable diagErr) {
            CoasterDiag.log("[COASTER] EntityRendererRideSeatMixin failed", diagErr);
        }
    }
}
