/*
 * Mixin on EntityRenderer.createRenderState that runs once per rendered entity. For a passenger
 * whose cart orientation CoasterRideView can resolve, it moves the render state's x, y and z to
 * the seat's feet position. It then passes the state and the orientation to
 * rememberRiderOrientation; the orientation is null when there is none. Any Throwable is logged
 * and swallowed, so rendering carries on with the vanilla values.
 */
package dev.samp.sampcoasters.hooks.ride;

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
 * Places a seated rider's render state at the seat position given by {@link CoasterRideView}
 * and remembers the cart orientation for that render state, just before the renderer
 * finalizes it.
 */
@Mixin(EntityRenderer.class)
public abstract class RiderSeatPose {

    /**
     * The injection sits just before finalizeRenderState, so the state already holds vanilla's
     * interpolated position and finalize sees the seat position.
     */
    @Inject(
            method = "createRenderState(Lnet/minecraft/world/entity/Entity;F)Lnet/minecraft/client/renderer/entity/state/EntityRenderState;",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/entity/EntityRenderer;finalizeRenderState(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/client/renderer/entity/state/EntityRenderState;)V"
            )
    )
    private void sampcoasters$glueRiderToSeat(final Entity entity, final float partialTick,
            final CallbackInfoReturnable<EntityRenderState> cir, @Local final EntityRenderState state) {
        // A failure anywhere in the lookup is logged, and the state keeps whatever values were
        // already assigned.
        try {
            // cart orientation for passengers only; null when not riding a cart
            final Quaternionf cart = entity.isPassenger() ? CoasterRideView.followOrientation(entity, partialTick) : null;
            // Non-passengers and riders with no resolvable cart skip the repositioning entirely.
            if (cart != null) {
                final Vec3 feet = CoasterRideView.seatFeet(entity, partialTick);
                // Adding the three coordinates catches a NaN or infinity in any of them; for
                // example, x = NaN makes the sum NaN, so the position is left alone.
                if (feet != null && Double.isFinite(feet.x + feet.y + feet.z)) {
                    state.x = feet.x;
                    state.y = feet.y;
                    state.z = feet.z;
                }
            }
            // This runs for every entity that gets this far, even when cart is null, so non-riders
            // pass a null orientation too.
            CoasterRideView.rememberRiderOrientation(state, cart);
        } catch (final Throwable diagErr) {
            CoasterDiag.log("[COASTER] RiderSeatPose failed", diagErr);
        }
    }

}
