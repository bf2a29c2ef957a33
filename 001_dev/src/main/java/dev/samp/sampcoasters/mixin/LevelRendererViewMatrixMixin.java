package dev.samp.sampcoasters.mixin;

import com.llamalad7.mixinextras.sugar.Local;

import dev.samp.sampcoasters.client.render.CoasterWorldRenderMatrices;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Captures the model-view matrix and the cull frustum each frame. Both {@code renderLevel} and
 * {@code render} are targeted so the hook applies to whichever name the renderer exposes.
 */
@Mixin(LevelRenderer.class)
public class LevelRendererViewMatrixMixin {
    @Inject(method = {"renderLevel", "render"}, at = @At("HEAD"))
    private void sampcoasters$captureModelView(
            CallbackInfo ci,
            @Local(argsOnly = true) Matrix4fc modelView,
            @Local(argsOnly = true) CameraRenderState camera
    ) {
        // Copied because the caller's matrix may be reused or mutated after this frame's hook
        // returns.
        CoasterWorldRenderMatrices.setModelView(new Matrix4f(modelView));
        // A null camera state clears the stored frustum rather than leaving the previous frame's
        // value.
        CoasterWorldRenderMatrices.frustum = camera == null ? null : camera.cullFrustum;
    }
}
