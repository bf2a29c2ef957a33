/*
 * Mixin on Camera that changes the view in three hooks. The shadowed rotation quaternion is shared
 * by the first two hooks. The first hook runs each time vanilla rebuilds the rotation from yaw and
 * pitch, and premultiplies in the cart orientation. The second hook runs after alignWithEntity and
 * adds the immersion pitch, yaw and roll offsets, then sets the dirty flags so the view matrices
 * are rebuilt. The third hook adds the immersion FOV boost to getFov's result.
 */
package dev.samp.sampcoasters.hooks.ride;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.samp.sampcoasters.CoasterDiag;
import dev.samp.sampcoasters.client.cart.CoasterImmersion;
import dev.samp.sampcoasters.client.cart.CoasterRideView;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.joml.Quaternionf;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Ride camera: rotates the camera with the cart the entity rides, applies the immersion
 * pitch/yaw/roll offsets in first person, and adds the immersion FOV boost.
 */
@Mixin(Camera.class)
public abstract class RideCamera {

    /**
     * This is the camera's live orientation quaternion, which both rotation hooks change in place.
     */
    @Shadow
    @Final
    private Quaternionf rotation;

    @Shadow
    private Entity entity;

    /**
     * This is a bit set of matrices that need rebuilding; it is combined with the two DIRTY
     * constants below.
     */
    @Shadow
    private int matrixPropertiesDirty;

    @Shadow
    private boolean detached;

    @Shadow
    @Final
    private static int DIRTY_VIEW_ROT;

    @Shadow
    @Final
    private static int DIRTY_VIEW_ROT_PROJ;

    /**
     * The hook is placed right after rotationYXZ has reset the rotation from yaw and pitch, so the
     * cart is applied exactly once per rebuild.
     */
    @Inject(method = "setRotation(FF)V",
            at = @At(value = "INVOKE", target = "Lorg/joml/Quaternionf;rotationYXZ(FFF)Lorg/joml/Quaternionf;", shift = At.Shift.AFTER))
    private void sampcoasters$followCart(final float yRot, final float xRot, final CallbackInfo ci) {
        if (this.entity == null) return;
        try {
            // It uses the partial tick from the game time delta, so the cart orientation is
            // interpolated in step with rendering.
            final float pt = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(true);
            final Quaternionf cart = CoasterRideView.followOrientation(this.entity, pt);
            // premul computes rotation = cart * rotation, which makes the player's yaw and pitch
            // relative to the cart frame.
            if (cart != null) this.rotation.premul(cart);
        } catch (final Throwable diagErr) {
            CoasterDiag.log("[COASTER] RideCamera follow failed", diagErr);
        }
    }

    @Inject(method = "alignWithEntity", at = @At("TAIL"))
    private void sampcoasters$rideCamera(final float partialTick, final CallbackInfo ci) {
        // The hook returns in third person, where detached is true, or when immersion is off.
        if (this.detached || !CoasterImmersion.cameraActive()) return;
        final float p = CoasterImmersion.viewPitch();
        final float y = CoasterImmersion.viewYaw();
        final float r = CoasterImmersion.viewRoll();
        // When all three offsets are zero it returns early, which skips both the rotations and the
        // dirty flag update.
        if (p == 0.0F && y == 0.0F && r == 0.0F) return;
        // The offsets are applied in the local frame in X, Y, Z order and converted from degrees;
        // for example, a pitch of 10 becomes about 0.1745 rad.
        if (p != 0.0F) this.rotation.rotateX((float) Math.toRadians(p));
        if (y != 0.0F) this.rotation.rotateY((float) Math.toRadians(y));
        if (r != 0.0F) this.rotation.rotateZ((float) Math.toRadians(r));
        // The rotation changed after vanilla's update; mark the dependent matrices for rebuild.
        this.matrixPropertiesDirty |= DIRTY_VIEW_ROT | DIRTY_VIEW_ROT_PROJ;
    }

    @ModifyReturnValue(method = "getFov", at = @At("RETURN"))
    private float sampcoasters$immersionFov(final float original) {
        // The boost is added to whatever vanilla returned, so a boost of 0 leaves the FOV
        // unchanged.
        return original + CoasterImmersion.fovBoost();
    }
}
