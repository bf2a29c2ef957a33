/*
 * Builds the wrench-mode handle overlay for the one anchor selected in Bezier handle edit mode.
 * Both public entry points walk the client anchor index and keep only the active anchor in the
 * current level. For it they queue pending records for tangent arms and tips, tilt, lift and
 * open-endpoint handles, each styled by asking BezierHandleDragManager about drag, hover and
 * invalid-preview state. renderWrenchRangeCurves flushes these queues as eye-space textured quads,
 * grouped by texture so each texture's buffer is requested at most once. registerWrenchOutlines
 * turns the same queues into outliner lines and one sprite outline. While any handle kind is
 * dragged, only that kind is queued.
 */
package dev.samp.sampcoasters.client.track;

import dev.samp.sampcoasters.track.BezierHandleUiConfig;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.zurrtum.create.AllItems;
import com.zurrtum.create.client.catnip.animation.AnimationTickHolder;
import com.zurrtum.create.client.catnip.outliner.Outliner;
import com.zurrtum.create.content.trains.track.BezierConnection;

import dev.samp.sampcoasters.CoasterTrackMaterials;
import dev.samp.sampcoasters.client.render.CoasterBuffer;
import dev.samp.sampcoasters.compat.McClientCompat;
import dev.samp.sampcoasters.track.CoasterBezierHandleEdit;
import dev.samp.sampcoasters.track.CoasterOpenEndExtension;
import dev.samp.sampcoasters.track.CoasterPeerCurveHandleLengths;
import dev.samp.sampcoasters.track.CoasterTrackPlacement;
import dev.samp.sampcoasters.track.anchor.AnchorPeerCurveClientIndex;
import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlockEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Wrench handle edit mode: renders the tangent, lift, tilt and open-endpoint handles of the active anchor.
 */
public final class BezierHandleOverlay {
    /**
     * Alpha of arm / joint-cap quads; passed per vertex via {@link PendingArmBillboard#a()}.
     */
    private static final float LINE_ALPHA = 0.98F;

    /**
     * Alpha of billboard sprite quads (tangent / endpoint / lift / tilt); see {@link #LINE_ALPHA}.
     */
    private static final float BOX_ALPHA = 0.98F;

    /**
     * Every member is static, so the class is never instantiated.
     */
    private BezierHandleOverlay() {
    }

    /**
     * Draws the overlay directly into the coaster buffer for the current frame. Nothing is drawn
     * unless a player exists, the GUI is shown, the player is not a spectator, a wrench is held in
     * either hand, edit mode is active with an anchor and a level is loaded. All handles are
     * queued first and drawn afterwards by the flush methods, which need the camera position and
     * rotation to build eye-space vertices.
     */
    public static void renderWrenchRangeCurves(
        Minecraft mc,
        PoseStack ms,
        CoasterBuffer buffer,
        Vec3 cameraPos,
        Matrix4f cameraRotation
    ) {
        if (mc.player == null || McClientCompat.guiHidden(mc)) {
            return;
        }
        if (mc.gameMode.getPlayerMode() == GameType.SPECTATOR) {
            return;
        }
        // A wrench in either the main hand or the offhand is enough.
        if (!mc.player.getMainHandItem().is(AllItems.WRENCH) && !mc.player.getOffhandItem().is(AllItems.WRENCH)) {
            return;
        }
        if (!BezierHandleEditMode.isActive()) {
            return;
        }
        BlockPos editAnchor = BezierHandleEditMode.getActiveAnchor();
        if (editAnchor == null) {
            return;
        }
        Level level = mc.level;
        if (level == null) {
            return;
        }
        // Queues are filled during the anchor walk and drained once at the end by the matching
        // flush method.
        List<PendingArmBillboard> pendingArmBillboards = new ArrayList<>();
        List<PendingTangentBillboard> pendingTangentBillboards = new ArrayList<>();
        List<PendingLiftBillboard> pendingLiftBillboards = new ArrayList<>();
        List<PendingTiltBillboard> pendingTiltBillboards = new ArrayList<>();
        List<PendingOpenEndpointBillboard> pendingOpenEndpointBillboards = new ArrayList<>();
        // Edge keys already queued. A connection reached again, for example through its other
        // orientation, gives the same key and is skipped.
        Set<String> seen = new HashSet<>();
        boolean draggingTangent = BezierHandleDragManager.isDraggingTangentHandle();
        boolean draggingTilt = BezierHandleDragManager.isDraggingTiltHandle();
        boolean draggingLift = BezierHandleDragManager.isDraggingLiftHandle();
        boolean draggingOpenEndpoint = BezierHandleDragManager.isDraggingOpenEndpointHandle();
        // Any active drag isolates its own handle kind. Example: dragging tilt gives
        // isolateHandles true, drawTiltHandle true, and tangent, lift and open-endpoint drawing
        // all false.
        boolean isolateHandles = draggingTangent || draggingTilt || draggingLift || draggingOpenEndpoint;
        boolean drawTangentHandles = !isolateHandles || draggingTangent;
        boolean drawTiltHandle = !isolateHandles || draggingTilt;
        boolean drawLiftHandle = !isolateHandles || draggingLift;
        boolean drawOpenEndpointHandle = !isolateHandles || draggingOpenEndpoint;

        // Only the anchor at the active edit position, in this level and not removed, gets
        // handles; every other indexed anchor is passed over.
        for (CoasterAnchorpointBlockEntity anchor : AnchorPeerCurveClientIndex.anchors()) {
            if (anchor.getLevel() != level || anchor.isRemoved()) {
                continue;
            }
            if (!editAnchor.equals(anchor.getBlockPos())) {
                continue;
            }
            BlockPos ap = anchor.getBlockPos();
            for (BezierConnection bcRaw : anchor.getAnchorPeerCurvesView().values()) {
                if (bcRaw == null) {
                    continue;
                }
                // A non-primary view is flipped with secondary(), so the first and second starts,
                // axes and bePositions read in renderCurve belong to the primary orientation.
                BezierConnection bc = bcRaw.isPrimary() ? bcRaw : bcRaw.secondary();
                // Curves of any material other than the coaster material get no handles.
                if (!bc.getMaterial().getId().equals(CoasterTrackMaterials.COASTER.getId())) {
                    continue;
                }
                if (!seen.add(edgeKey(bc))) {
                    continue;
                }
                String ek = edgeKey(bc);
                // axisSource supplies the axes and handle lengths used for the tangent tips.
                // rootSource supplies the arm roots: while a tangent is dragged, the roots come
                // from bc and only the axes come from the drag manager's curve.
                BezierConnection axisSource = BezierHandleDragManager.previewCurveOrWorld(ek, bc);
                BezierConnection rootSource = draggingTangent ? bc : axisSource;
                // The edge is still recorded in seen before this skip, so isolation never lets it
                // be queued later in the loop.
                if (!drawTangentHandles) {
                    continue;
                }
                renderCurve(mc, pendingArmBillboards, pendingTangentBillboards, rootSource, axisSource, ek, ap);
            }
            // The eligibility checks come from CoasterBezierHandleEdit; an ineligible anchor gets
            // no tilt or lift handle even when nothing is being dragged.
            if (drawTiltHandle && CoasterBezierHandleEdit.anchorEligibleForTiltEdit(level, ap)) {
                renderJointTiltHandle(anchor, ap, pendingTiltBillboards);
            }
            if (drawLiftHandle && CoasterBezierHandleEdit.anchorEligibleForLiftEdit(level, ap)) {
                renderAnchorLiftHandle(mc, ms, cameraPos, cameraRotation, anchor, ap, pendingLiftBillboards);
            }
            // The open-endpoint handle needs an anchor with exactly one leg and no other kind of
            // drag in progress. Example: legCount 2 always skips it. legCount 1 while a tangent on
            // this anchor is dragged skips it too, but still queues a junction cap at the curve
            // start.
            if (!drawOpenEndpointHandle || anchor.legCount() != 1) {
                if (draggingTangent && anchor.legCount() == 1 && BezierHandleDragManager.isDraggingTangentOnAnchor(ap)) {
                    renderOpenEndExtensionJunctionCapDuringTangentDrag(mc, level, ap, pendingArmBillboards);
                }
                continue;
            }
            renderOpenEndpointHandle(mc, level, ap, pendingArmBillboards, pendingOpenEndpointBillboards);
        }

        // Drains the queues in this fixed order: arms, tangent tips, open endpoints, lift, then
        // tilt.
        flushArmBillboardsByTexture(ms, buffer, cameraPos, cameraRotation, pendingArmBillboards);
        flushTangentBillboardsByTexture(ms, buffer, cameraPos, cameraRotation, pendingTangentBillboards);
        flushOpenEndpointBillboardsByTexture(ms, buffer, cameraPos, cameraRotation, pendingOpenEndpointBillboards);
        flushLiftBillboardsByTexture(ms, buffer, cameraPos, cameraRotation, pendingLiftBillboards);
        flushTiltHandlesByTexture(ms, buffer, cameraPos, cameraRotation, pendingTiltBillboards);
    }

    /**
     * Registers outliner lines for the handle arms and a sprite outline for the handles of the active anchor.
     */
    public static void registerWrenchOutlines(Minecraft mc) {
        // The outliner is fetched before the guards; it is only used after they all pass.
        Outliner outliner = CoasterOverlayOutliner.INSTANCE;
        if (mc.player == null || McClientCompat.guiHidden(mc)) {
            return;
        }
        if (mc.gameMode.getPlayerMode() == GameType.SPECTATOR) {
            return;
        }
        if (!mc.player.getMainHandItem().is(AllItems.WRENCH) && !mc.player.getOffhandItem().is(AllItems.WRENCH)) {
            return;
        }
        if (!BezierHandleEditMode.isActive()) {
            return;
        }
        BlockPos editAnchor = BezierHandleEditMode.getActiveAnchor();
        Level level = mc.level;
        if (editAnchor == null || level == null) {
            return;
        }
        List<PendingArmBillboard> arms = new ArrayList<>();
        List<PendingTangentBillboard> tangents = new ArrayList<>();
        List<PendingLiftBillboard> lifts = new ArrayList<>();
        List<PendingTiltBillboard> tilts = new ArrayList<>();
        List<PendingOpenEndpointBillboard> openEnds = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        boolean draggingTangent = BezierHandleDragManager.isDraggingTangentHandle();
        boolean draggingTilt = BezierHandleDragManager.isDraggingTiltHandle();
        boolean draggingLift = BezierHandleDragManager.isDraggingLiftHandle();
        boolean draggingOpenEndpoint = BezierHandleDragManager.isDraggingOpenEndpointHandle();
        boolean isolate = draggingTangent || draggingTilt || draggingLift || draggingOpenEndpoint;
        // renderAnchorLiftHandle does not read its pose, camera position or rotation arguments, so
        // an empty pose stack, an identity matrix and Vec3.ZERO fill its signature here.
        PoseStack dummyMs = new PoseStack();
        Matrix4f dummyRot = new Matrix4f();
        for (CoasterAnchorpointBlockEntity anchor : AnchorPeerCurveClientIndex.anchors()) {
            if (anchor.getLevel() != level || anchor.isRemoved()) {
                continue;
            }
            if (!editAnchor.equals(anchor.getBlockPos())) {
                continue;
            }
            BlockPos ap = anchor.getBlockPos();
            for (BezierConnection bcRaw : anchor.getAnchorPeerCurvesView().values()) {
                if (bcRaw == null) {
                    continue;
                }
                BezierConnection bc = bcRaw.isPrimary() ? bcRaw : bcRaw.secondary();
                if (!bc.getMaterial().getId().equals(CoasterTrackMaterials.COASTER.getId())) {
                    continue;
                }
                if (!seen.add(edgeKey(bc))) {
                    continue;
                }
                String ek = edgeKey(bc);
                BezierConnection axisSource = BezierHandleDragManager.previewCurveOrWorld(ek, bc);
                BezierConnection rootSource = draggingTangent ? bc : axisSource;
                // Same isolation rule as drawTangentHandles in renderWrenchRangeCurves: tangents
                // are skipped only when some other kind is being dragged.
                if (isolate && !draggingTangent) {
                    continue;
                }
                renderCurve(mc, arms, tangents, rootSource, axisSource, ek, ap);
            }
            if (!isolate || draggingTilt) {
                if (CoasterBezierHandleEdit.anchorEligibleForTiltEdit(level, ap)) {
                    renderJointTiltHandle(anchor, ap, tilts);
                }
            }
            if (!isolate || draggingLift) {
                if (CoasterBezierHandleEdit.anchorEligibleForLiftEdit(level, ap)) {
                    renderAnchorLiftHandle(mc, dummyMs, Vec3.ZERO, dummyRot, anchor, ap, lifts);
                }
            }
            // Parsed as (isolate && !draggingOpenEndpoint) || legCount != 1, which is the negation
            // of the open-endpoint condition used in renderWrenchRangeCurves.
            if (isolate && !draggingOpenEndpoint || anchor.legCount() != 1) {
                if (draggingTangent && anchor.legCount() == 1 && BezierHandleDragManager.isDraggingTangentOnAnchor(ap)) {
                    renderOpenEndExtensionJunctionCapDuringTangentDrag(mc, level, ap, arms);
                }
                continue;
            }
            renderOpenEndpointHandle(mc, level, ap, arms, openEnds);
        }
        // Each arm becomes an outliner line with an index-based id, sc_wrench_arm_0,
        // sc_wrench_arm_1 and so on, in queue order. A zero-length cap arm becomes a line from a
        // point to itself.
        int k = 0;
        for (PendingArmBillboard a : arms) {
            outliner.showLine("sc_wrench_arm_" + (k++), a.tailWorld(), a.tipWorld())
                .colored(packedRgb(a.r(), a.g(), a.b()))
                .lineWidth(0.0625f);
        }
        // Tangent and open-endpoint handles pass 0.22 as the fourth Handle argument; lift and tilt
        // handles pass 0.28.
        List<WrenchHandleSprites.Handle> handleSprites = new ArrayList<>();
        for (PendingTangentBillboard p : tangents) {
            handleSprites.add(new WrenchHandleSprites.Handle(
                p.tipWorld(),
                p.texture(),
                packedArgb(p.r(), p.g(), p.b(), p.a()),
                0.22f
            ));
        }
        for (PendingOpenEndpointBillboard p : openEnds) {
            handleSprites.add(new WrenchHandleSprites.Handle(
                p.tipWorld(),
                p.texture(),
                packedArgb(p.r(), p.g(), p.b(), p.a()),
                0.22f
            ));
        }
        for (PendingLiftBillboard p : lifts) {
            handleSprites.add(new WrenchHandleSprites.Handle(
                p.tipWorld(),
                p.texture(),
                packedArgb(p.r(), p.g(), p.b(), p.a()),
                0.28f
            ));
        }
        for (PendingTiltBillboard p : tilts) {
            handleSprites.add(new WrenchHandleSprites.Handle(
                p.tipWorld(),
                p.texture(),
                packedArgb(p.r(), p.g(), p.b(), p.a()),
                0.28f
            ));
        }
        // The shared outline object's handle list is replaced on every call, then shown under one
        // fixed outliner id.
        WRENCH_HANDLE_OUTLINE.setHandles(handleSprites);
        outliner.showOutline("sc_wrench_handle_sprites", WRENCH_HANDLE_OUTLINE);
    }

    /**
     * Single instance reused by every registerWrenchOutlines call; each call overwrites its
     * handles.
     */
    private static final WrenchHandleOutline WRENCH_HANDLE_OUTLINE = new WrenchHandleOutline();

    /**
     * Packs 0..1 channels into one ARGB int, alpha in the top byte. Each channel must stay within
     * 0..1 so its rounded value fits its byte. Example: a 0.98 gives round(249.9) = 250, shifted
     * 24 bits; r 1.0 gives 255 in bits 16 to 23.
     */
    private static int packedArgb(float r, float g, float b, float a) {
        return Math.round(a * 255.0f) << 24
            | Math.round(r * 255.0f) << 16
            | Math.round(g * 255.0f) << 8
            | Math.round(b * 255.0f);
    }

    /**
     * Packs 0..1 channels into a 24-bit RGB int with no alpha. Example: the invalid tint (1.0,
     * 0.22, 0.22) gives 255, round(56.1) = 56 and 56, that is 0xFF3838.
     */
    private static int packedRgb(float r, float g, float b) {
        return (Math.round(r * 255.0f) << 16)
            | (Math.round(g * 255.0f) << 8)
            | Math.round(b * 255.0f);
    }

    /**
     * Draws arms in three passes, one per arm texture in the order DEFAULT, HOVER, DRAGGING. The
     * buffer for a texture is requested only when the first arm using it is found, so a texture
     * with no arms asks for no buffer. An arm whose texture is none of these three is never drawn.
     */
    private static void flushArmBillboardsByTexture(
        PoseStack ms,
        CoasterBuffer buffer,
        Vec3 cameraPos,
        Matrix4f cameraRotation,
        List<PendingArmBillboard> pending
    ) {
        for (Identifier tex : new Identifier[]{
            BezierHandleArmTextures.DEFAULT,
            BezierHandleArmTextures.HOVER,
            BezierHandleArmTextures.DRAGGING
        }) {
            VertexConsumer bb = null;
            // Reset for each texture, so a junction whose arms use different textures gets one cap
            // per texture.
            Set<Long> junctionCapped = new HashSet<>();
            for (PendingArmBillboard p : pending) {
                if (!p.texture().equals(tex)) {
                    continue;
                }
                if (bb == null) {
                    bb = buffer.getBuffer(BezierHandleOverlayRenderTypes.tangentHandleBillboard(tex));
                }
                billboardArmStrip(ms, bb, cameraPos, cameraRotation,
                    p.tailWorld(), p.tipWorld(), p.r(), p.g(), p.b(), p.a());
                if (p.capTail()) {
                    // Caps are keyed by the block holding the tail. Two tails inside the same
                    // block share one cap, even when their positions differ slightly.
                    long capKey = junctionCapKey(p.tailWorld());
                    if (junctionCapped.add(capKey)) { // once per junction when multiple legs stack
                        billboardArmJunctionCap(ms, bb, cameraPos, cameraRotation,
                            p.tailWorld(), p.r(), p.g(), p.b(), p.a());
                    }
                }
            }
        }
    }

    /**
     * BlockPos.containing floors each coordinate. Example: (10.5, 64.2, -3.7) maps to block (10,
     * 64, -4), then to its packed long.
     */
    private static long junctionCapKey(Vec3 junctionWorld) {
        return BlockPos.containing(junctionWorld).asLong();
    }

    /**
     * Same per-texture pattern as the arm flush. Open-endpoint sprites reuse the tangent quad, so
     * they have the same 0.27 half-extent.
     */
    private static void flushOpenEndpointBillboardsByTexture(
        PoseStack ms,
        CoasterBuffer buffer,
        Vec3 cameraPos,
        Matrix4f cameraRotation,
        List<PendingOpenEndpointBillboard> pending
    ) {
        for (Identifier tex : new Identifier[]{
            EndpointHandleTextures.DEFAULT,
            EndpointHandleTextures.HOVER,
            EndpointHandleTextures.DRAGGING
        }) {
            VertexConsumer bb = null;
            for (PendingOpenEndpointBillboard p : pending) {
                if (!p.texture().equals(tex)) {
                    continue;
                }
                if (bb == null) {
                    bb = buffer.getBuffer(BezierHandleOverlayRenderTypes.tangentHandleBillboard(tex));
                }
                billboardTangentQuad(ms, bb, cameraPos, cameraRotation, p.tipWorld(), p.r(), p.g(), p.b(), p.a());
            }
        }
    }

    /**
     * Tangent tips are camera-facing squares drawn one texture at a time, DEFAULT, HOVER, then
     * DRAGGING.
     */
    private static void flushTangentBillboardsByTexture(
        PoseStack ms,
        CoasterBuffer buffer,
        Vec3 cameraPos,
        Matrix4f cameraRotation,
        List<PendingTangentBillboard> pending
    ) {
        for (Identifier tex : new Identifier[]{
            BezierHandleTangentTextures.DEFAULT,
            BezierHandleTangentTextures.HOVER,
            BezierHandleTangentTextures.DRAGGING
        }) {
            VertexConsumer bb = null;
            for (PendingTangentBillboard p : pending) {
                if (!p.texture().equals(tex)) {
                    continue;
                }
                if (bb == null) {
                    bb = buffer.getBuffer(BezierHandleOverlayRenderTypes.tangentHandleBillboard(tex));
                }
                billboardTangentQuad(ms, bb, cameraPos, cameraRotation, p.tipWorld(), p.r(), p.g(), p.b(), p.a());
            }
        }
    }

    /**
     * Lift quads take the stored face normal as their up direction, so they stay upright along it
     * while turning toward the camera.
     */
    private static void flushLiftBillboardsByTexture(
        PoseStack ms,
        CoasterBuffer buffer,
        Vec3 cameraPos,
        Matrix4f cameraRotation,
        List<PendingLiftBillboard> pending
    ) {
        for (Identifier tex : new Identifier[]{
            BezierHandleLiftTextures.DEFAULT,
            BezierHandleLiftTextures.HOVER,
            BezierHandleLiftTextures.DRAGGING
        }) {
            VertexConsumer bb = null;
            for (PendingLiftBillboard p : pending) {
                if (!p.texture().equals(tex)) {
                    continue;
                }
                if (bb == null) {
                    bb = buffer.getBuffer(BezierHandleOverlayRenderTypes.tangentHandleBillboard(tex));
                }
                billboardLiftQuad(ms, bb, cameraPos, cameraRotation, p.tipWorld(), p.normalWorld(), p.r(), p.g(), p.b(), p.a());
            }
        }
    }

    /**
     * Tilt quads are oriented by the stored face normal and tangent rather than by the camera.
     */
    private static void flushTiltHandlesByTexture(
        PoseStack ms,
        CoasterBuffer buffer,
        Vec3 cameraPos,
        Matrix4f cameraRotation,
        List<PendingTiltBillboard> pending
    ) {
        for (Identifier tex : new Identifier[]{
            BezierHandleTiltTextures.DEFAULT,
            BezierHandleTiltTextures.HOVER,
            BezierHandleTiltTextures.DRAGGING
        }) {
            VertexConsumer bb = null;
            for (PendingTiltBillboard p : pending) {
                if (!p.texture().equals(tex)) {
                    continue;
                }
                if (bb == null) {
                    bb = buffer.getBuffer(BezierHandleOverlayRenderTypes.tangentHandleBillboard(tex));
                }
                tiltPlanarHandleQuad(
                    ms,
                    bb,
                    cameraPos,
                    cameraRotation,
                    p.tipWorld(),
                    p.normalWorld(),
                    p.tangentIntoWorld(),
                    p.r(),
                    p.g(),
                    p.b(),
                    p.a()
                );
            }
        }
    }

    /**
     * Queues an arm from the open end's junction to its handle, then the endpoint sprite at the
     * handle. Both positions come from the drag manager, given the curve it returns for the
     * primary coaster curve at the anchor. The arm is queued without a tail cap.
     */
    private static void renderOpenEndpointHandle(
        Minecraft mc,
        Level level,
        BlockPos ap,
        List<PendingArmBillboard> pendingArmBillboards,
        List<PendingOpenEndpointBillboard> pendingOpenEndpointBillboards
    ) {
        // Nothing is queued unless the block entity at ap is an anchorpoint.
        if (!(level.getBlockEntity(ap) instanceof CoasterAnchorpointBlockEntity be)) {
            return;
        }
        BezierConnection bc = CoasterOpenEndExtension.primaryCoasterCurveAt(level, ap);
        if (bc == null) {
            return;
        }
        String ek = edgeKey(bc);
        BezierConnection draw = BezierHandleDragManager.previewCurveOrWorld(ek, bc);
        // Partial ticks are passed on so both render positions are computed for this frame.
        float pt = AnimationTickHolder.getPartialTicks(level);
        Vec3 junction = BezierHandleDragManager.openEndpointJunctionRenderWorld(level, ap, draw, pt);
        Vec3 handle = BezierHandleDragManager.openEndpointHandleRenderWorld(level, ap, draw, pt);
        // Either position missing drops the whole handle, so an arm is never queued without its
        // sprite.
        if (junction == null || handle == null) {
            return;
        }
        TangentBillboardStyle armSt = openEndpointArmStyle(ap);
        pendingArmBillboards.add(new PendingArmBillboard(
            junction,
            handle,
            armSt.texture(),
            armSt.r(),
            armSt.g(),
            armSt.b(),
            armSt.a(),
            false
        ));
        OpenEndpointBillboardStyle st = openEndpointBillboardStyle(ap);
        pendingOpenEndpointBillboards.add(new PendingOpenEndpointBillboard(handle, st.texture(), st.r(), st.g(), st.b(), st.a()));
    }

    /**
     * While a tangent is dragged on an open end, queues a zero-length arm at the curve start so only its junction cap is drawn.
     */
    private static void renderOpenEndExtensionJunctionCapDuringTangentDrag(
        Minecraft mc,
        Level level,
        BlockPos ap,
        List<PendingArmBillboard> pendingArmBillboards
    ) {
        BezierConnection bc = CoasterOpenEndExtension.primaryCoasterCurveAt(level, ap);
        if (bc == null) {
            return;
        }
        String ek = edgeKey(bc);
        // The tail comes from the world curve bc, not from a preview, so the cap stays at the
        // stored curve start during the drag.
        Vec3 tailPlot = BezierHandleDragManager.curveStartAtAnchor(bc, ap);
        if (tailPlot == null) {
            return;
        }
        float pt = AnimationTickHolder.getPartialTicks(level);
        Vec3 tailWorld = CoasterAnchorClientSpace.pathCenterlineRenderWorld(level, ap, tailPlot, pt);
        TangentBillboardStyle armSt = tangentArmStyle(mc, ek, ap);
        // Tail and tip are the same point, so billboardArmStrip returns early on zero length and,
        // with capTail true, only the junction cap is drawn.
        pendingArmBillboards.add(new PendingArmBillboard(
            tailWorld,
            tailWorld,
            armSt.texture(),
            armSt.r(),
            armSt.g(),
            armSt.b(),
            armSt.a(),
            true
        ));
    }

    /**
     * Any open-endpoint drag gives the DRAGGING arm texture, whichever anchor it is on; hover is
     * checked per anchor. The tint is always white.
     */
    private static TangentBillboardStyle openEndpointArmStyle(BlockPos anchorBlock) {
        float a = LINE_ALPHA;
        if (BezierHandleDragManager.isDraggingOpenEndpointHandle()) {
            return new TangentBillboardStyle(BezierHandleArmTextures.DRAGGING, 1.0f, 1.0f, 1.0f, a);
        }
        if (BezierHandleDragManager.isHoveredOpenEndpointAnchor(anchorBlock)) {
            return new TangentBillboardStyle(BezierHandleArmTextures.HOVER, 1.0f, 1.0f, 1.0f, a);
        }
        return new TangentBillboardStyle(BezierHandleArmTextures.DEFAULT, 1.0f, 1.0f, 1.0f, a);
    }

    /**
     * Same priority as openEndpointArmStyle (dragging, hovered, default) but with endpoint sprite
     * textures and BOX_ALPHA.
     */
    private static OpenEndpointBillboardStyle openEndpointBillboardStyle(BlockPos anchorBlock) {
        float a = BOX_ALPHA;
        if (BezierHandleDragManager.isDraggingOpenEndpointHandle()) {
            return new OpenEndpointBillboardStyle(EndpointHandleTextures.DRAGGING, 1.0f, 1.0f, 1.0f, a);
        }
        if (BezierHandleDragManager.isHoveredOpenEndpointAnchor(anchorBlock)) {
            return new OpenEndpointBillboardStyle(EndpointHandleTextures.HOVER, 1.0f, 1.0f, 1.0f, a);
        }
        return new OpenEndpointBillboardStyle(EndpointHandleTextures.DEFAULT, 1.0f, 1.0f, 1.0f, a);
    }

    /** Queues the tilt handle a short distance along the anchor's face normal, lying in the face/tangent plane. */
    private static void renderJointTiltHandle(
        CoasterAnchorpointBlockEntity anchor,
        BlockPos ap,
        List<PendingTiltBillboard> pendingTiltBillboards
    ) {
        Level level = anchor.getLevel();
        if (level == null) {
            return;
        }
        Vec3 center;
        Vec3 face;
        Vec3 tangentInto;
        // A live previewed frame for this anchor, when present, supplies center, face normal and
        // tangent. Otherwise they are derived from the world.
        BezierHandleDragManager.AnchorFrameOverride override = BezierHandleDragManager.livePreviewedAnchorFrame(ap);
        if (override != null) {
            center = CoasterAnchorClientSpace.pathCenterlineRenderWorld(level, ap, override.center());
            face = CoasterAnchorClientSpace.toRenderDirection(level, ap, override.faceNormal());
            tangentInto = CoasterAnchorClientSpace.toRenderDirection(level, ap, override.tangentInto());
        } else {
            List<BezierConnection> incident = CoasterBezierHandleEdit.incidentPrimaryCoasterCurves(level, anchor);
            // An anchor with no incident primary coaster curve has no frame, so no tilt handle is
            // queued.
            if (incident.isEmpty()) {
                return;
            }
            // Only the first incident curve's tangent defines the face normal and the tilt quad's
            // orientation.
            Vec3 t = CoasterBezierHandleEdit.tangentIntoFromAnchor(incident.get(0), ap);
            if (t == null) {
                return;
            }
            center = CoasterAnchorClientSpace.pathCenterlineRenderWorld(
                level,
                ap,
                CoasterAnchorpointBlockEntity.worldCenter(level, ap)
            );
            face = CoasterAnchorClientSpace.toRenderDirection(
                level,
                ap,
                CoasterTrackPlacement.anchorFaceNormalForAxis(level, ap, t)
            );
            tangentInto =
                CoasterAnchorClientSpace.toRenderDirection(level, ap, t);
        }
        // Rejects near-zero vectors before normalizing, so the tip offset and quad axes are always
        // unit length.
        if (face.lengthSqr() < 1.0e-12 || tangentInto.lengthSqr() < 1.0e-12) {
            return;
        }
        face = face.normalize();
        tangentInto = tangentInto.normalize();
        // The tip is offset from the centerline along the unit face normal. Example: face (0,1,0)
        // puts the tip TILT_STALK_BLOCKS straight above the center.
        Vec3 tip = center.add(face.scale(BezierHandleUiConfig.TILT_STALK_BLOCKS));
        TiltBillboardStyle st = tiltBillboardStyle(ap);
        pendingTiltBillboards.add(new PendingTiltBillboard(
            tip,
            face,
            tangentInto,
            st.texture(),
            st.r(),
            st.g(),
            st.b(),
            st.a()
        ));
    }

    /**
     * Priority: an invalid preview while this anchor's tilt is dragged gives the DEFAULT texture
     * tinted red (1, 0.22, 0.22); then dragging this anchor gives DRAGGING; then hover gives
     * HOVER; otherwise DEFAULT in white.
     */
    private static TiltBillboardStyle tiltBillboardStyle(BlockPos anchorBlock) {
        float a = BOX_ALPHA;
        if (BezierHandleDragManager.previewInvalidDrag() && BezierHandleDragManager.isDraggingTiltOnAnchor(anchorBlock)) {
            return new TiltBillboardStyle(BezierHandleTiltTextures.DEFAULT, 1.0f, 0.22f, 0.22f, a);
        }
        if (BezierHandleDragManager.isDraggingTiltOnAnchor(anchorBlock)) {
            return new TiltBillboardStyle(BezierHandleTiltTextures.DRAGGING, 1.0f, 1.0f, 1.0f, a);
        }
        if (BezierHandleDragManager.isHoveredTiltAnchor(anchorBlock)) {
            return new TiltBillboardStyle(BezierHandleTiltTextures.HOVER, 1.0f, 1.0f, 1.0f, a);
        }
        return new TiltBillboardStyle(BezierHandleTiltTextures.DEFAULT, 1.0f, 1.0f, 1.0f, a);
    }

    /**
     * Uses the same frame derivation as the tilt handle but needs only center and face normal; the
     * tangent is used only to pick the face. The level is read from mc, not from the anchor. The
     * pose and camera arguments are not read.
     */
    private static void renderAnchorLiftHandle(
        Minecraft mc,
        PoseStack ms,
        Vec3 cameraPos,
        Matrix4f cameraRotation,
        CoasterAnchorpointBlockEntity anchor,
        BlockPos ap,
        List<PendingLiftBillboard> pendingLiftBillboards
    ) {
        Level level = mc.level;
        if (level == null) {
            return;
        }
        Vec3 center;
        Vec3 face;
        BezierHandleDragManager.AnchorFrameOverride override = BezierHandleDragManager.livePreviewedAnchorFrame(ap);
        if (override != null) {
            center = CoasterAnchorClientSpace.pathCenterlineRenderWorld(level, ap, override.center());
            face = CoasterAnchorClientSpace.toRenderDirection(level, ap, override.faceNormal());
        } else {
            List<BezierConnection> incident = CoasterBezierHandleEdit.incidentPrimaryCoasterCurves(level, anchor);
            if (incident.isEmpty()) {
                return;
            }
            Vec3 t = CoasterBezierHandleEdit.tangentIntoFromAnchor(incident.get(0), ap);
            if (t == null) {
                return;
            }
            center = CoasterAnchorClientSpace.pathCenterlineRenderWorld(
                level,
                ap,
                CoasterAnchorpointBlockEntity.worldCenter(level, ap)
            );
            face = CoasterAnchorClientSpace.toRenderDirection(
                level,
                ap,
                CoasterTrackPlacement.anchorFaceNormalForAxis(level, ap, t)
            );
        }
        // A near-zero face normal leaves no direction for the stalk, so no lift handle is queued.
        if (face.lengthSqr() < 1.0e-12) {
            return;
        }
        face = face.normalize();
        // The lift tip sits LIFT_STALK_BLOCKS along the unit face normal from the centerline
        // center.
        Vec3 tip = center.add(face.scale(BezierHandleUiConfig.LIFT_STALK_BLOCKS));
        LiftBillboardStyle st = liftBillboardStyle(ap);
        pendingLiftBillboards.add(new PendingLiftBillboard(tip, face, st.texture(), st.r(), st.g(), st.b(), st.a()));
    }

    /**
     * Same priority as tiltBillboardStyle, checked against the lift drag and lift hover state of
     * this anchor.
     */
    private static LiftBillboardStyle liftBillboardStyle(BlockPos anchorBlock) {
        float a = BOX_ALPHA;
        if (BezierHandleDragManager.previewInvalidDrag() && BezierHandleDragManager.isDraggingLiftOnAnchor(anchorBlock)) {
            return new LiftBillboardStyle(BezierHandleLiftTextures.DEFAULT, 1.0f, 0.22f, 0.22f, a);
        }
        if (BezierHandleDragManager.isDraggingLiftOnAnchor(anchorBlock)) {
            return new LiftBillboardStyle(BezierHandleLiftTextures.DRAGGING, 1.0f, 1.0f, 1.0f, a);
        }
        if (BezierHandleDragManager.isHoveredLiftAnchor(anchorBlock)) {
            return new LiftBillboardStyle(BezierHandleLiftTextures.HOVER, 1.0f, 1.0f, 1.0f, a);
        }
        return new LiftBillboardStyle(BezierHandleLiftTextures.DEFAULT, 1.0f, 1.0f, 1.0f, a);
    }

    /**
     * Order-independent key for the two anchor positions, smaller packed long first. Example:
     * packed values 5 and 3 give "3:5" from either orientation, which lets seen deduplicate and
     * lets the drag manager find the same edge.
     */
    private static String edgeKey(BezierConnection bc) {
        long a = bc.bePositions.getFirst().asLong();
        long b = bc.bePositions.getSecond().asLong();
        return a <= b ? a + ":" + b : b + ":" + a;
    }

    /**
     * Queues one arm and one tangent tip for each end of the curve. Each arm runs from the curve
     * start to its handle control point, and all four points pass through
     * pathCenterlineRenderWorld relative to the edited anchor. An arm is capped at its tail only
     * when that end belongs to the other anchor. Styles are looked up with the end's own anchor
     * position, so hover applies per end.
     */
    private static void renderCurve(
        Minecraft mc,
        List<PendingArmBillboard> pendingArmBillboards,
        List<PendingTangentBillboard> pendingTangentBillboards,
        BezierConnection rootBc,
        BezierConnection axisBc,
        String edgeKey,
        BlockPos transformAnchor
    ) {
        Level level = mc.level;
        Vec3 e1 = rootBc.starts.getFirst();
        Vec3 e2 = rootBc.starts.getSecond();
        Vec3 f1 = handleControlPointWorld(rootBc, axisBc, 0);
        Vec3 f2 = handleControlPointWorld(rootBc, axisBc, 1);
        e1 = CoasterAnchorClientSpace.pathCenterlineRenderWorld(level, transformAnchor, e1);
        e2 = CoasterAnchorClientSpace.pathCenterlineRenderWorld(level, transformAnchor, e2);
        f1 = CoasterAnchorClientSpace.pathCenterlineRenderWorld(level, transformAnchor, f1);
        f2 = CoasterAnchorClientSpace.pathCenterlineRenderWorld(level, transformAnchor, f2);
        // The first bePosition pairs with the first start and axis, which is why bc was put into
        // primary orientation.
        BlockPos tailAnchor = rootBc.bePositions.getFirst();
        TangentBillboardStyle armSt = tangentArmStyle(mc, edgeKey, tailAnchor);
        pendingArmBillboards.add(new PendingArmBillboard(e1, f1, armSt.texture(), armSt.r(), armSt.g(), armSt.b(), armSt.a(), !tailAnchor.equals(transformAnchor)));
        TangentBillboardStyle st = tangentBillboardStyle(mc, edgeKey, tailAnchor);
        pendingTangentBillboards.add(new PendingTangentBillboard(f1, st.texture(), st.r(), st.g(), st.b(), st.a()));
        tailAnchor = rootBc.bePositions.getSecond();
        armSt = tangentArmStyle(mc, edgeKey, tailAnchor);
        pendingArmBillboards.add(new PendingArmBillboard(e2, f2, armSt.texture(), armSt.r(), armSt.g(), armSt.b(), armSt.a(), !tailAnchor.equals(transformAnchor)));
        st = tangentBillboardStyle(mc, edgeKey, tailAnchor);
        pendingTangentBillboards.add(new PendingTangentBillboard(f2, st.texture(), st.r(), st.g(), st.b(), st.a()));
    }

    /**
     * Returns start plus the unit axis scaled by the handle length at that end. The start comes
     * from rootBc; the axis and length come from axisBc. Example: start (0,64,0), axis (2,0,0),
     * length 3 gives (3,64,0). A near-zero axis returns start, giving a zero-length arm that is
     * not drawn.
     */
    private static Vec3 handleControlPointWorld(BezierConnection rootBc, BezierConnection axisBc, int endpointIndex) {
        Vec3 start = endpointIndex == 0 ? rootBc.starts.getFirst() : rootBc.starts.getSecond();
        Vec3 axis = endpointIndex == 0 ? axisBc.axes.getFirst() : axisBc.axes.getSecond();
        double len = CoasterPeerCurveHandleLengths.getLengthAtEndpoint(axisBc, endpointIndex);
        return axis.lengthSqr() < 1.0e-12 ? start : start.add(axis.normalize().scale(len));
    }

    /**
     * Priority: invalid tint for this edge gives the DEFAULT arm texture tinted red; any tangent
     * drag gives DRAGGING to every arm queued; then hover on this end gives HOVER; otherwise
     * DEFAULT in white.
     */
    private static TangentBillboardStyle tangentArmStyle(Minecraft mc, String edgeKey, BlockPos endpointBlock) {
        float a = LINE_ALPHA;
        if (BezierHandleDragManager.invalidTint(edgeKey)) {
            return new TangentBillboardStyle(BezierHandleArmTextures.DEFAULT, 1.0f, 0.22f, 0.22f, a);
        }
        if (BezierHandleDragManager.isDraggingTangentHandle()) {
            return new TangentBillboardStyle(BezierHandleArmTextures.DRAGGING, 1.0f, 1.0f, 1.0f, a);
        }
        if (BezierHandleDragManager.isHoveredEndpoint(mc, edgeKey, endpointBlock)) {
            return new TangentBillboardStyle(BezierHandleArmTextures.HOVER, 1.0f, 1.0f, 1.0f, a);
        }
        return new TangentBillboardStyle(BezierHandleArmTextures.DEFAULT, 1.0f, 1.0f, 1.0f, a);
    }

    /**
     * Same priority as tangentArmStyle, using tangent tip textures and BOX_ALPHA.
     */
    private static TangentBillboardStyle tangentBillboardStyle(Minecraft mc, String edgeKey, BlockPos endpointBlock) {
        float a = BOX_ALPHA;
        if (BezierHandleDragManager.invalidTint(edgeKey)) {
            return new TangentBillboardStyle(BezierHandleTangentTextures.DEFAULT, 1.0f, 0.22f, 0.22f, a);
        }
        if (BezierHandleDragManager.isDraggingTangentHandle()) {
            return new TangentBillboardStyle(BezierHandleTangentTextures.DRAGGING, 1.0f, 1.0f, 1.0f, a);
        }
        if (BezierHandleDragManager.isHoveredEndpoint(mc, edgeKey, endpointBlock)) {
            return new TangentBillboardStyle(BezierHandleTangentTextures.HOVER, 1.0f, 1.0f, 1.0f, a);
        }
        return new TangentBillboardStyle(BezierHandleTangentTextures.DEFAULT, 1.0f, 1.0f, 1.0f, a);
    }

    /** Small camera-facing square cap at an arm's junction. */
    private static void billboardArmJunctionCap(
        PoseStack ms,
        VertexConsumer vb,
        Vec3 cameraPos,
        Matrix4f cameraRotation,
        Vec3 junctionWorld,
        float r,
        float g,
        float bl,
        float alpha
    ) {
        float h = 0.087749995F; // half-edge of the camera-facing square cap
        // Cap edge is 2 × 0.08775 = 0.1755, three times the arm strip's 0.02925 half-width.
        billboardEyeSpaceQuad(ms, vb, cameraPos, cameraRotation, junctionWorld, h, r, g, bl, alpha);
    }

    /** Camera-facing quad in **eye space** with rotation-only MV. */
    private static void billboardTangentQuad(
        PoseStack ms,
        VertexConsumer vb,
        Vec3 cameraPos,
        Matrix4f cameraRotation,
        Vec3 tipWorld,
        float r,
        float g,
        float bl,
        float alpha
    ) {
        // Tangent and open-endpoint squares are 2 × 0.27 = 0.54 on a side.
        float h = 0.27f;
        billboardEyeSpaceQuad(ms, vb, cameraPos, cameraRotation, tipWorld, h, r, g, bl, alpha);
    }

    /**
     * Moves the center into eye space, then offsets x and y there, so the square always lies
     * parallel to the view plane at the center's depth. Corners run bottom-left, bottom-right,
     * top-right, top-left, with v = 1 at the bottom so the texture is drawn upright.
     */
    private static void billboardEyeSpaceQuad(
        PoseStack ms,
        VertexConsumer vb,
        Vec3 cameraPos,
        Matrix4f cameraRotation,
        Vec3 centerWorld,
        float eyeHalfExtent,
        float r,
        float g,
        float bl,
        float alpha
    ) {
        Vec3 c = worldToEye(cameraRotation, cameraPos, centerWorld);
        float cx = (float) c.x;
        float cy = (float) c.y;
        float cz = (float) c.z;
        Matrix4f mat = ms.last().pose();
        vb.addVertex(mat, cx - eyeHalfExtent, cy - eyeHalfExtent, cz).setUv(0.0f, 1.0f).setColor(r, g, bl, alpha);
        vb.addVertex(mat, cx + eyeHalfExtent, cy - eyeHalfExtent, cz).setUv(1.0f, 1.0f).setColor(r, g, bl, alpha);
        vb.addVertex(mat, cx + eyeHalfExtent, cy + eyeHalfExtent, cz).setUv(1.0f, 0.0f).setColor(r, g, bl, alpha);
        vb.addVertex(mat, cx - eyeHalfExtent, cy + eyeHalfExtent, cz).setUv(0.0f, 0.0f).setColor(r, g, bl, alpha);
    }

    /** Camera-facing strip so arms stay visible instead of degenerating to edge-on lines. */
    private static void billboardArmStrip(
        PoseStack ms,
        VertexConsumer vb,
        Vec3 cameraPos,
        Matrix4f cameraRotation,
        Vec3 tailWorld,
        Vec3 tipWorld,
        float r,
        float g,
        float bl,
        float alpha
    ) {
        Vec3 delta = tipWorld.subtract(tailWorld);
        double len = delta.length();
        // Zero-length arms emit nothing; cap-only arms rely on this.
        if (len < 1.0e-6) {
            return;
        }
        Vec3 axis = delta.scale(1.0 / len);
        Vec3 mid = tailWorld.add(tipWorld).scale(0.5);
        // The view direction is taken from the arm's midpoint, so the strip turns about its own
        // axis toward the camera.
        Vec3 view = cameraPos.subtract(mid);
        double vlen = Math.sqrt(view.lengthSqr());
        if (vlen < 1.0e-9) {
            return;
        }
        view = view.scale(1.0 / vlen);
        // The cross product is perpendicular to both the view and the arm, so offsetting along it
        // widens the strip across the screen.
        Vec3 right = view.cross(axis);
        if (right.lengthSqr() < 1.0e-10) {
            // When the camera looks along the arm, world up is used as the reference, or world X
            // when the arm is within about 26 degrees of vertical (|y| ≥ 0.9).
            Vec3 ref = Math.abs(axis.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
            right = ref.cross(axis);
            if (right.lengthSqr() < 1.0e-12) {
                return;
            }
        }
        right = right.normalize();
        // Strip width is 2 × 0.02925 = 0.0585.
        float hw = 0.029249998F; // half-width of the strip
        Matrix4f mat = ms.last().pose();
        Vec3 tailL = tailWorld.subtract(right.scale(hw));
        Vec3 tailR = tailWorld.add(right.scale(hw));
        Vec3 tipL = tipWorld.subtract(right.scale(hw));
        Vec3 tipR = tipWorld.add(right.scale(hw));
        // Tail corners take v = 1 and tip corners v = 0, so the texture runs from tail to tip.
        emitArmVertex(mat, vb, cameraPos, cameraRotation, tailL, 0.0f, 1.0f, r, g, bl, alpha);
        emitArmVertex(mat, vb, cameraPos, cameraRotation, tailR, 1.0f, 1.0f, r, g, bl, alpha);
        emitArmVertex(mat, vb, cameraPos, cameraRotation, tipR, 1.0f, 0.0f, r, g, bl, alpha);
        emitArmVertex(mat, vb, cameraPos, cameraRotation, tipL, 0.0f, 0.0f, r, g, bl, alpha);
    }

    /**
     * Each world corner is moved into eye space separately, so a long arm keeps its perspective.
     */
    private static void emitArmVertex(
        Matrix4f mat,
        VertexConsumer vb,
        Vec3 cameraPos,
        Matrix4f cameraRotation,
        Vec3 world,
        float u,
        float v,
        float r,
        float g,
        float bl,
        float alpha
    ) {
        Vec3 eye = worldToEye(cameraRotation, cameraPos, world);
        vb.addVertex(mat, (float) eye.x, (float) eye.y, (float) eye.z).setUv(u, v).setColor(r, g, bl, alpha);
    }

    /**
     * Lift billboard in **eye space** with rotation-only MV, kept upright along {@code upWorld} and turned towards the camera.
     * Camera direction is derived from {@code cameraPos - tipWorld}.
     */
    private static void billboardLiftQuad(
        PoseStack ms,
        VertexConsumer vb,
        Vec3 cameraPos,
        Matrix4f cameraRotation,
        Vec3 tipWorld,
        Vec3 upWorld,
        float r,
        float g,
        float bl,
        float alpha
    ) {
        Vec3 view = cameraPos.subtract(tipWorld);
        double vlen = Math.sqrt(view.lengthSqr());
        if (vlen < 1.0e-9) {
            return;
        }
        view = view.scale(1.0 / vlen);
        if (upWorld.lengthSqr() < 1.0e-12) {
            return;
        }
        Vec3 up = upWorld.normalize();
        // Horizontal axis perpendicular to both the view direction and the quad's up.
        Vec3 right = view.cross(up);
        if (right.lengthSqr() < 1.0e-10) {
            Vec3 ref = Math.abs(up.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
            right = ref.cross(up);
            if (right.lengthSqr() < 1.0e-12) {
                return;
            }
        }
        right = right.normalize();
        // Normally forward equals the view component perpendicular to up, so its dot with view is
        // not negative. Only the fallback right can leave forward facing away, and the flip below
        // then mirrors right.
        Vec3 forward = up.cross(right);
        double fl = Math.sqrt(forward.lengthSqr());
        if (fl < 1.0e-9) {
            return;
        }
        forward = forward.scale(1.0 / fl);
        if (forward.dot(view) < 0.0) {
            right = right.scale(-1.0);
        }
        // Half sizes are the lift constants scaled by the shared handle visual scale; the full
        // quad is twice each.
        float scale = BezierHandleUiConfig.HANDLE_BILLBOARD_VISUAL_SCALE;
        float hw = BezierHandleUiConfig.LIFT_BILLBOARD_HALF_WIDTH_BLOCKS * scale;
        float hh = BezierHandleUiConfig.LIFT_BILLBOARD_HALF_HEIGHT_BLOCKS * scale;
        Matrix4f mat = ms.last().pose();
        emitLiftBillboardVertex(mat, vb, cameraPos, cameraRotation, tipWorld, right, up, -hw, -hh, 0.0f, 1.0f, r, g, bl, alpha);
        emitLiftBillboardVertex(mat, vb, cameraPos, cameraRotation, tipWorld, right, up, hw, -hh, 1.0f, 1.0f, r, g, bl, alpha);
        emitLiftBillboardVertex(mat, vb, cameraPos, cameraRotation, tipWorld, right, up, hw, hh, 1.0f, 0.0f, r, g, bl, alpha);
        emitLiftBillboardVertex(mat, vb, cameraPos, cameraRotation, tipWorld, right, up, -hw, hh, 0.0f, 0.0f, r, g, bl, alpha);
    }

    /**
     * Unlike the lift quad, this quad does not turn toward the camera. It spans the unit face
     * normal and a right vector perpendicular to both the normal and the tangent. The fallback
     * covers a tangent parallel to the normal. Corners are built with the lift vertex helper.
     */
    private static void tiltPlanarHandleQuad(
        PoseStack ms,
        VertexConsumer vb,
        Vec3 cameraPos,
        Matrix4f cameraRotation,
        Vec3 tipWorld,
        Vec3 normalWorld,
        Vec3 tangentIntoWorld,
        float r,
        float g,
        float bl,
        float alpha
    ) {
        if (normalWorld.lengthSqr() < 1.0e-12) {
            return;
        }
        Vec3 up = normalWorld.normalize();
        if (tangentIntoWorld.lengthSqr() < 1.0e-12) {
            return;
        }
        Vec3 t = tangentIntoWorld.normalize();
        Vec3 right = t.cross(up);
        if (right.lengthSqr() < 1.0e-10) {
            Vec3 ref = Math.abs(up.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
            right = ref.cross(up);
            if (right.lengthSqr() < 1.0e-12) {
                return;
            }
        }
        right = right.normalize();
        float scale = BezierHandleUiConfig.HANDLE_BILLBOARD_VISUAL_SCALE;
        float hw = BezierHandleUiConfig.TILT_HANDLE_HALF_WIDTH_BLOCKS * scale;
        float hh = BezierHandleUiConfig.TILT_HANDLE_HALF_HEIGHT_BLOCKS * scale;
        Matrix4f mat = ms.last().pose();
        emitLiftBillboardVertex(mat, vb, cameraPos, cameraRotation, tipWorld, right, up, -hw, -hh, 0.0f, 1.0f, r, g, bl, alpha);
        emitLiftBillboardVertex(mat, vb, cameraPos, cameraRotation, tipWorld, right, up, hw, -hh, 1.0f, 1.0f, r, g, bl, alpha);
        emitLiftBillboardVertex(mat, vb, cameraPos, cameraRotation, tipWorld, right, up, hw, hh, 1.0f, 0.0f, r, g, bl, alpha);
        emitLiftBillboardVertex(mat, vb, cameraPos, cameraRotation, tipWorld, right, up, -hw, hh, 0.0f, 0.0f, r, g, bl, alpha);
    }

    /**
     * Corner = tip + right × dx + up × dy. Example: dx = -hw and dy = -hh give the bottom-left
     * corner with uv (0, 1).
     */
    private static void emitLiftBillboardVertex(
        Matrix4f mat,
        VertexConsumer vb,
        Vec3 cameraPos,
        Matrix4f cameraRotation,
        Vec3 tip,
        Vec3 right,
        Vec3 up,
        float dx,
        float dy,
        float u,
        float v,
        float r,
        float g,
        float bl,
        float alpha
    ) {
        Vec3 world = tip.add(right.scale(dx)).add(up.scale(dy));
        Vec3 eye = worldToEye(cameraRotation, cameraPos, world);
        vb.addVertex(mat, (float) eye.x, (float) eye.y, (float) eye.z).setUv(u, v).setColor(r, g, bl, alpha);
    }

    /**
     * The camera offset is subtracted in double before the cast to float, which keeps precision at
     * large world coordinates; then only the rotation is applied.
     */
    private static Vec3 worldToEye(Matrix4f cameraRotation, Vec3 cameraPos, Vec3 world) {
        Vector3f v = new Vector3f(
            (float) (world.x - cameraPos.x),
            (float) (world.y - cameraPos.y),
            (float) (world.z - cameraPos.z)
        );
        cameraRotation.transformPosition(v);
        return new Vec3(v.x, v.y, v.z);
    }

    /**
     * capTail asks the arm flush for a junction cap at tailWorld, drawn at most once per block per
     * texture.
     */
    private record PendingArmBillboard(Vec3 tailWorld, Vec3 tipWorld, Identifier texture, float r, float g, float b, float a, boolean capTail) {
    }

    /**
     * Queued tangent tip: sprite center, texture and RGBA tint.
     */
    private record PendingTangentBillboard(Vec3 tipWorld, Identifier texture, float r, float g, float b, float a) {
    }

    private record PendingOpenEndpointBillboard(Vec3 tipWorld, Identifier texture, float r, float g, float b, float a) {
    }

    /**
     * Texture and tint chosen by the tangent and open-endpoint arm style methods; used for both
     * arms and tangent tips.
     */
    private record TangentBillboardStyle(Identifier texture, float r, float g, float b, float a) {
    }

    private record OpenEndpointBillboardStyle(Identifier texture, float r, float g, float b, float a) {
    }

    /**
     * normalWorld is the unit face normal, used as the lift quad's up direction.
     */
    private record PendingLiftBillboard(Vec3 tipWorld, Vec3 normalWorld, Identifier texture, float r, float g, float b, float a) {
    }

    /**
     * Adds the unit tangent to the lift fields; together with the normal it sets the tilt quad's
     * plane.
     */
    private record PendingTiltBillboard(Vec3 tipWorld, Vec3 normalWorld, Vec3 tangentIntoWorld, Identifier texture, float r, float g, float b, float a) {
    }

    private record TiltBillboardStyle(Identifier texture, float r, float g, float b, float a) {
    }

    private record LiftBillboardStyle(Identifier texture, float r, float g, float b, float a) {
    }

}
