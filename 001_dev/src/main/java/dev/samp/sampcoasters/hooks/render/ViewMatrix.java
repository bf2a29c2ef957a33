/*
 * Captures two values at the head of level rendering: the model-view matrix and the camera's cull
 * frustum. Both are stored in shared static state on CoasterWorldRenderMatrices, so other code can
 * read them later in the same frame.
 */
package dev.samp.sampcoasters.hooks.render;

import com.llamalad7.mixinextras.sugar.Local;

import dev.samp.sampcoasters.client.render.CoasterWorldRenderMatrices;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.joml.Matrix4fc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Records the per-frame world modelView matrix and the camera's cull frustum in
 * {@link CoasterWorldRenderMatrices} at the start of level rendering.
 */
@Mixin(LevelRenderer.class)
public abstract class ViewMatrix {

    @Inject(method = {"renderLevel", "render"}, at = @At("HEAD"))
    private void sampcoasters$captureModelView(final CallbackInfo ci,
            @Local(argsOnly = true) final Matrix4fc modelViewMatrix,
            @Local(argsOnly = true) final CameraRenderState camera) {
        CoasterWorldRenderMatrices.setModelView(modelViewMatrix);
        // When the camera is null the frustum is set to null, so readers never get the previous
        // frame's frustum.
        CoasterWorldRenderMatrices.frustum = camera == null ? null : camera.cullFrustum;
    }
}
