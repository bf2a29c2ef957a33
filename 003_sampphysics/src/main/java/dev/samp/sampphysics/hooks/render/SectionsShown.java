/*
 * Runs before the renderer's own section visibility check and asks pod culling about this block
 * position in the client's current level; the fade duration passed to Minecraft is not used here.
 */
package dev.samp.sampphysics.hooks.render;

import dev.samp.sampphysics.riders.render.PodEntityCulling;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets pod culling decide whether a section counts as compiled and visible.
 * When it has no answer, Minecraft decides as usual.
 */
@Mixin(LevelRenderer.class)
public abstract class SectionsShown {
    @Inject(method = "isSectionCompiledAndVisible", at = @At("HEAD"), cancellable = true)
    private void sampphysics$podSectionsAreShown(final BlockPos pos,
                                                   final long fadeDuration,
                                                   final CallbackInfoReturnable<Boolean> callback) {
        Boolean ready = PodEntityCulling.sectionReady(Minecraft.getInstance().level, pos);
        if (ready != null) {
            // Setting a return value on this cancellable head injection ends the original method
            // at once, so Minecraft's own compiled-and-visible test is skipped for this position.
            callback.setReturnValue(ready);
        }
    }
}
