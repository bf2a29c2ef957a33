/*
 * Adjusts Create's client track outline in two ways. First, it brackets the curve picking pass,
 * clearing the anchor-peer curve hit before the pass and refining the pick after it. Second, it
 * replaces the curve selection highlight with a coaster outline. The drawing hook resolves a
 * hosted bezier connection, picks a colour, records the geometry into a buffer and submits it. It
 * cancels Create's own drawing only when that whole path succeeds. All three hooks use require =
 * 0, so a target that cannot be found does not fail the mixin.
 */
package dev.samp.sampcoasters.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.zurrtum.create.client.catnip.animation.AnimationTickHolder;
import com.zurrtum.create.client.content.trains.track.TrackBlockOutline;
import com.zurrtum.create.content.trains.track.BezierConnection;

import dev.samp.sampcoasters.CoasterDiag;
import dev.samp.sampcoasters.client.cart.CoasterCartPlacementPreviewRenderer;
import dev.samp.sampcoasters.client.render.RecordingCoasterBuffer;
import dev.samp.sampcoasters.client.track.AnchorPeerCurveHit;
import dev.samp.sampcoasters.client.track.AnchorPeerCurveOutlineSupport;
import dev.samp.sampcoasters.client.track.AnchorPeerCurvePick;
import dev.samp.sampcoasters.client.track.CoasterCurveDyeOutlineClient;
import dev.samp.sampcoasters.client.track.CoasterCurveSelectionOutlineRenderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(TrackBlockOutline.class)
public class TrackBlockOutlineCoasterMixin {

    @Inject(method = "pickCurves", at = @At("HEAD"), require = 0)
    private static void sampcoasters$pickCurvesEnter(
        Minecraft mc,
        CallbackInfo ci
    ) {
        // Clearing at HEAD makes sure a hit from an earlier pass cannot survive into this one.
        AnchorPeerCurveHit.clear();
    }

    @Inject(method = "pickCurves", at = @At("RETURN"), require = 0)
    private static void sampcoasters$pickCurvesExit(
        Minecraft mc,
        CallbackInfo ci
    ) {
        // This runs after Create has picked its curve, so the refinement works on that result.
        AnchorPeerCurvePick.refineAfterCreatePass(Minecraft.getInstance());
    }

    @Inject(method = "drawCurveSelection", at = @At("HEAD"), cancellable = true, require = 0)
    private static void sampcoasters$drawCoasterCurveSelection(
        Minecraft mcArg,
        PoseStack ms,
        SubmitNodeCollector collector,
        Vec3 camera,
        float partialTicks,
        CallbackInfo ci
    ) {
        Minecraft mc = Minecraft.getInstance();
        // These early returns leave ci uncancelled, so Create's own selection drawing still runs
        // when there is no player, the HUD is hidden or the player is spectating.
        if (mc.player == null || mc.gui.hud.isHidden() || mc.gameMode.getPlayerMode() == GameType.SPECTATOR) {
            return;
        }
        if (CoasterCartPlacementPreviewRenderer.suppressDefaultCurveHighlight(mc) || mc.level == null) {
            return;
        }
        // When no hosted coaster connection is found, a stale anchor-peer hit is cleared and
        // Create's default highlight is left to draw.
        BezierConnection bc = CoasterCurveDyeOutlineClient.resolvePreviewHostedPrimary(mc);
        if (bc == null) {
            if (AnchorPeerCurveHit.isActive()) {
                AnchorPeerCurveHit.clear();
            }
            return;
        }
        BlockPos sublevelAnchor = CoasterCurveDyeOutlineClient.resolvePreviewSublevelAnchor(mc, bc);
        // Connections whose bounds fail the sanity check also fall back to Create's drawing.
        if (!AnchorPeerCurveOutlineSupport.hasSaneOutlineBounds(bc)) {
            return;
        }
        // Partial ticks are read again from the level's animation ticker, and the partialTicks
        // argument is not used.
        float pt = AnimationTickHolder.getPartialTicks(mc.level);
        float outlineR = 0;
        float outlineG = 0;
        float outlineB = 0;
        // The default outline is black at 0.4 alpha.
        float outlineA = 0.4f;
        Integer dyeRgb = CoasterCurveDyeOutlineClient.heldDyeDiffuseRgb(mc);
        if (dyeRgb != null) {
            // Unpacks 0xRRGGBB into channels from 0 to 1. For example, 0xFF8000 gives red 1.0,
            // green 128/255 ≈ 0.502 and blue 0, drawn at 0.85 alpha.
            outlineR = ((dyeRgb >> 16) & 0xFF) / 255.0f;
            outlineG = ((dyeRgb >> 8) & 0xFF) / 255.0f;
            outlineB = (dyeRgb & 0xFF) / 255.0f;
            outlineA = 0.85f;
        }
        try {
            // Geometry is recorded first and submitted only once render returns, so an exception
            // inside render submits nothing to the collector.
            RecordingCoasterBuffer buffer = new RecordingCoasterBuffer();
            CoasterCurveSelectionOutlineRenderer.render(
                ms,
                buffer,
                camera,
                mc.level,
                bc,
                sublevelAnchor,
                pt,
                outlineR,
                outlineG,
                outlineB,
                outlineA
            );
            buffer.submitTo(collector);
            // Because cancelling comes only after a successful submit, a failure in this block
            // falls through to Create's default highlight.
            ci.cancel();
        } catch (Throwable t) {
            // Catching Throwable means a render failure is logged and not propagated out of the
            // frame.
            CoasterDiag.log("[COASTER-RENDER] curve selection outline render failed", t);
        }
    }
}
