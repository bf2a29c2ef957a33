/*
 * After alignWithEntity sets the first-person camera rotation, appends CoasterImmersion's pitch,
 * yaw and roll to that same quaternion. It then flags the camera's derived view data as dirty.
 */
package dev.samp.sampcoasters.mixin;

import dev.samp.sampcoasters.client.cart.CoasterImmersion;

import net.minecraft.client.Camera;

import org.joml.Quaternionf;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Applies the ride immersion view rotation to the first-person camera after it aligns with the entity. */
@Mixin(Camera.class)
public abstract class CameraRideImmersionMixin {

    /**
     * Shadows the camera's live rotation quaternion, which is changed in place here.
     */
    @Shadow @Final private Quaternionf rotation;
    @Shadow private int matrixPropertiesDirty;
    @Shadow private boolean detached;
    @Shadow @Final private static int DIRTY_VIEW_ROT;
    @Shadow @Final private static int DIRTY_VIEW_ROT_PROJ;

    @Inject(method = "alignWithEntity", at = @At("TAIL"), require = 0)
    private void sampcoasters$rideCamera(float partialTick, CallbackInfo ci) {
        // Detached (third-person) cameras and inactive immersion keep the vanilla rotation.
        if (this.detached || !CoasterImmersion.cameraActive()) return;
        float pitch = CoasterImmersion.viewPitch();
        float yaw = CoasterImmersion.viewYaw();
        float roll = CoasterImmersion.viewRoll();
        if (pitch == 0F && yaw == 0F && roll == 0F) return;
        // Angles are in degrees and are applied in the order X, then Y, then Z on the current
        // rotation. Changing the order changes the result when more than one angle is non-zero.
        if (pitch != 0F) this.rotation.rotateX((float) Math.toRadians(pitch));
        if (yaw != 0F) this.rotation.rotateY((float) Math.toRadians(yaw));
        if (roll != 0F) this.rotation.rotateZ((float) Math.toRadians(roll));
        // Without these dirty bits the camera would keep its cached view rotation and projection
        // data from before the immersion rotation.
        this.matrixPropertiesDirty |= DIRTY_VIEW_ROT | DIRTY_VIEW_ROT_PROJ;
    }
}
