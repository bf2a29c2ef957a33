package dev.samp.sampcoasters.hooks.render;

import dev.samp.sampcoasters.client.render.PodOutline;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.state.level.LevelRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Drops a pod cart's vanilla block outline from the level render state once
 * {@code extractBlockOutline} has finished.
 */
@Mixin(LevelRenderer.class)
public abstract class PodOutlineSkip {

    /**
     * Runs at RETURN so vanilla has already written its outline into the state; dropping it any
     * earlier would let extraction add it back afterwards.
     */
    @Inject(method = "extractBlockOutline", at = @At("RETURN"))
    private void sampcoasters$skipPodOutline(final Camera camera, final LevelRenderState levelRenderState,
            final CallbackInfo ci) {
        PodOutline.drop(levelRenderState);
    }
}
