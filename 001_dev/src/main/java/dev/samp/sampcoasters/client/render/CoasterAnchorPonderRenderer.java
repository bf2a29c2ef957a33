/*
 * Extraction keeps the anchor only when its level is a PonderLevel, and submit then queues custom
 * geometry in Ponder's entity cutout render type that hands the drawing to CoasterTrackCpuRender.
 * Errors are caught inside the queued callback, and a static flag limits logging to the first
 * failure.
 */
package dev.samp.sampcoasters.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.zurrtum.create.client.catnip.render.PonderRenderTypes;
import com.zurrtum.create.client.ponder.api.level.PonderLevel;

import dev.samp.sampcoasters.CoasterDiag;
import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlockEntity;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Draws an anchor's peer-curve track inside Ponder scenes through
 * {@link CoasterTrackCpuRender#renderForPonder}. Anchors outside a
 * {@link PonderLevel} are not drawn by this renderer. A draw failure is
 * logged once.
 */
public class CoasterAnchorPonderRenderer
        implements BlockEntityRenderer<CoasterAnchorpointBlockEntity, CoasterAnchorPonderRenderer.State> {

    /**
     * Static, so it is shared by every renderer instance; it is never reset, so later failures
     * stay silent.
     */
    private static boolean loggedError = false;

    public static class State extends BlockEntityRenderState {
        @Nullable CoasterAnchorpointBlockEntity anchor;
    }

    @Override public State createRenderState() { return new State(); }

    @Override
    public void extractRenderState(CoasterAnchorpointBlockEntity be, State state, float partialTick,
                                   Vec3 cameraPos,
                                   @Nullable ModelFeatureRenderer.CrumblingOverlay crumbling) {
        BlockEntityRenderState.extractBase(be, state, crumbling);
        // Storing null for anchors in any other level makes submit return early for them.
        state.anchor = be.getLevel() instanceof PonderLevel ? be : null;
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector,
                       CameraRenderState cameraRenderState) {
        // Only anchors inside a Ponder level with at least one curve are drawn here.
        CoasterAnchorpointBlockEntity anchor = state.anchor;
        if (anchor == null || anchor.getAnchorPeerCurvesView().isEmpty()) return;
        // A packed light of 0 is replaced by CoasterModelRender.FULLBRIGHT before it is captured
        // for the callback.
        int light = state.lightCoords != 0 ? state.lightCoords : CoasterModelRender.FULLBRIGHT;
        collector.submitCustomGeometry(poseStack, PonderRenderTypes.getEntityBlockCutout(),
                (pose, vc) -> {
                    try {
                        CoasterTrackCpuRender.renderForPonder(anchor, pose, vc, light);
                    } catch (Throwable t) {
                        if (!loggedError) {
                            loggedError = true;
                            CoasterDiag.log("PONDER TRACK draw failed", t);
                        }
                    }
                });
    }

    /**
     * The track curves reach other anchors, so rendering continues while the anchor block itself
     * is off screen.
     */
    @Override public boolean shouldRenderOffScreen() { return true; }
    @Override public int getViewDistance() { return 256; }
}
