/*
 * After the level extractor has filled in the frame's block outline, hands that render state to
 * SubLevelOutline.drop so the outline can be removed from it.
 */
package dev.samp.sampcoasters.mixin;

import dev.samp.sampcoasters.client.render.SubLevelOutline;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.extract.LevelExtractor;
import net.minecraft.client.renderer.state.level.LevelRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelExtractor.class)
public class LevelRendererBlockOutlineSkipMixin {
    @Inject(method = "extractBlockOutline", at = @At("RETURN"))
    private void sampcoasters$skipSubLevelOutline(
            Camera camera,
            LevelRenderState state,
            CallbackInfo ci
    ) {
        // The hook is at RETURN, so the outline data is already written into the state when drop
        // sees it.
        SubLevelOutline.drop(state);
    }
}
