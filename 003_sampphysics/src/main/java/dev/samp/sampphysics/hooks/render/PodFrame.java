/*
 * Wraps the level renderer's block-entity submission so pods go out in the same pass: the game's
 * call runs first with its own pose stack, frame state and collector, then the pod renderer
 * submits into that same collector from the same frame state.
 */
package dev.samp.sampphysics.hooks.render;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.samp.sampphysics.render.PodRenderer;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.LevelRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * The pods are submitted with the frame's block entities: the library's pod renderer gets the frame's render state
 * and the collector the game submits into.
 */
@Mixin(LevelRenderer.class)
public abstract class PodFrame {
    @WrapOperation(method = "renderLevel", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/LevelRenderer;submitBlockEntities(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/state/level/LevelRenderState;Lnet/minecraft/client/renderer/SubmitNodeCollector;)V"))
    private void sampphysics$submitPods(final LevelRenderer renderer, final PoseStack poseStack, final LevelRenderState frame,
                                        final SubmitNodeCollector collector, final Operation<Void> original) {
        // The wrap replaces the call, so without this line the game's block entities would not be
        // submitted at all.
        original.call(renderer, poseStack, frame, collector);
        // The pose stack is not passed on; the pod renderer gets only the frame's render state and
        // the collector.
        PodRenderer.render(frame, collector);
    }
}
