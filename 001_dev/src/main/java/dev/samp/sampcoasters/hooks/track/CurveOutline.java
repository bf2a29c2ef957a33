/*
 * Hooks Create's track outline for curves. Curve picking clears the anchor peer hit state on entry
 * and lets AnchorPeerCurvePick refine the result once Create's pass has finished. Drawing the
 * curve selection is replaced by the coaster outline renderer when a preview-hosted primary curve
 * resolves. Create's own drawing still runs when a guard returns early or the coaster renderer
 * throws.
 */
package dev.samp.sampcoasters.hooks.track;

import com.mojang.blaze3d.vertex.PoseStack;
import com.zurrtum.create.client.catnip.animation.AnimationTickHolder;
import com.zurrtum.create.client.content.trains.track.TrackBlockOutline;
import com.zurrtum.create.content.trains.track.BezierConnection;

import dev.samp.sampcoasters.CoasterDiag;
import dev.samp.sampcoasters.client.cart.CoasterCartPlacementPreviewRenderer;
import dev.samp.sampcoasters.client.track.AnchorPeerCurveHit;
import dev.samp.sampcoasters.client.track.AnchorPeerCurveOutlineSupport;
import dev.samp.sampcoasters.client.track.AnchorPeerCurvePick;
import dev.samp.sampcoasters.client.track.CoasterCurveDyeOutlineClient;
import dev.samp.sampcoasters.client.track.CoasterCurveSelectionOutlineRenderer;
import dev.samp.sampcoasters.compat.McClientCompat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(TrackBlockOutline.class)
public abstract class CurveOutline {
    @Inject(method = "pickCurves", at = @At("HEAD"))
    private static void sampcoasters$pickCurvesEnter(Minecraft mc, CallbackInfo ci) {
        AnchorPeerCurveHit.clear();
    }

    @Inject(method = "pickCurves", at = @At("RETURN"))
    private static void sampcoasters$pickCurvesExit(Minecraft mc, CallbackInfo ci) {
        // Runs at RETURN, so the refinement sees the result Create's pick produced.
        AnchorPeerCurvePick.refineAfterCreatePass(Minecraft.getInstance());
    }

    // Replaces Create's curve highlight with the coaster outline, tinted by a held dye when present.
    @Inject(method = "drawCurveSelection", at = @At("HEAD"), cancellable = true)
    private static void sampcoasters$drawCoasterCurveSelection(
            Minecraft mcArg,
            PoseStack ms,
            MultiBufferSource buffer,
            Vec3 camera,
            CallbackInfo ci
    ) {
        Minecraft mc = Minecraft.getInstance();
        // With no player, a hidden GUI or spectator mode, the method returns without cancelling,
        // so Create's path stays untouched.
        if (mc.player == null || McClientCompat.guiHidden(mc) || mc.gameMode.getPlayerMode() == GameType.SPECTATOR) return;
        if (CoasterCartPlacementPreviewRenderer.suppressDefaultCurveHighlight(mc) || mc.level == null) return;
        BezierConnection bc = CoasterCurveDyeOutlineClient.resolvePreviewHostedPrimary(mc);
        if (bc == null) {
            // A peer hit left over from an earlier frame is cleared when no curve resolves this
            // time.
            if (AnchorPeerCurveHit.isActive()) AnchorPeerCurveHit.clear();
            return;
        }
        BlockPos podAnchor = CoasterCurveDyeOutlineClient.resolvePreviewPodAnchor(mc, bc);
        // Curves whose outline bounds fail the sanity check are left to Create's drawing.
        if (!AnchorPeerCurveOutlineSupport.hasSaneOutlineBounds(bc)) return;
        float pt = AnimationTickHolder.getPartialTicks(mc.level);
        // The default outline is black at 0.4 alpha.
        float outlineR = 0f;
        float outlineG = 0f;
        float outlineB = 0f;
        float outlineA = 0.4f;
        Integer dyeRgb = CoasterCurveDyeOutlineClient.heldDyeDiffuseRgb(mc);
        if (dyeRgb != null) {
            // Example: a dye colour of 0x3366FF gives R 0.2, G 0.4 and B 1.0, and the alpha rises
            // to 0.85.
            outlineR = ((dyeRgb >> 16) & 255) / 255.0f;
            outlineG = ((dyeRgb >> 8) & 255) / 255.0f;
            outlineB = (dyeRgb & 255) / 255.0f;
            outlineA = 0.85f;
        }
        try {
            CoasterCurveSelectionOutlineRenderer.render(ms, buffer::getBuffer, camera, mc.level, bc, podAnchor, pt, outlineR, outlineG, outlineB, outlineA);
            // Cancelling only after a successful render means a failure falls back to Create's
            // highlight instead of leaving no outline.
            ci.cancel();
        } catch (Throwable t) {
            // Catching Throwable turns a render failure into a log entry rather than an error
            // escaping the draw call.
            CoasterDiag.log("[COASTER-RENDER] curve selection outline render failed", t);
        }
    }
}
