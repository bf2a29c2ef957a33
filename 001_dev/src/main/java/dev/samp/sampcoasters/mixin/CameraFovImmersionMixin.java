/*
 * Adds CoasterImmersion's FOV boost to every value Camera.getFov returns. With require = 0, a
 * missing target does not fail mixin loading.
 */
package dev.samp.sampcoasters.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.samp.sampcoasters.client.cart.CoasterImmersion;

import net.minecraft.client.Camera;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Adds the client-only ride immersion FOV boost to the camera FOV. */
@Mixin(Camera.class)
public class CameraFovImmersionMixin {

    @ModifyReturnValue(method = "getFov", at = @At("RETURN"), require = 0)
    private float sampcoasters$immersionFov(float original) {
        return original + CoasterImmersion.fovBoost();
    }
}
