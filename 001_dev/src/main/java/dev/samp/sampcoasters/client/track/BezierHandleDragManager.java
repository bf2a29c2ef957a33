/*
 * Runs the client side of wrench edit mode, where tangent, tilt, lift and open-end handles on
 * coaster track curves are picked and dragged. clientTick is called once per tick and polls the
 * right mouse button through GLFW. While idle it ray-picks the handle tips around the active
 * anchor, keeps only the nearest hit as the hover, and starts a drag on a fresh press. While
 * dragging, it rebuilds a preview each tick from a point on the eye ray, held at the distance
 * locked when the drag began. Releasing the button sends the matching edit payload to the server,
 * and cancelInner then resets all the static state. Renderers and HUD code read that shared state
 * through the public query, tint and preview methods.
 */
package dev.samp.sampcoasters.client.track;

import dev.samp.sampcoasters.track.BezierHandleUiConfig;
import com.zurrtum.create.AllItems;
import com.zurrtum.create.AllSoundEvents;
import com.zurrtum.create.client.catnip.animation.AnimationTickHolder;
import com.zurrtum.create.content.trains.track.BezierConnection;

import dev.samp.sampcoasters.CoasterTrackMaterials;
import dev.samp.sampcoasters.compat.McClientCompat;
import dev.samp.sampcoasters.compat.PlayerCompat;
import dev.samp.sampcoasters.track.BezierHandleEditPayload;
import dev.samp.sampcoasters.track.BezierLiftEditPayload;
import dev.samp.sampcoasters.track.BezierOpenEndExtensionEditPayload;
import dev.samp.sampcoasters.track.BezierTiltEditPayload;
import dev.samp.sampcoasters.track.CoasterBezierHandleEdit;
import dev.samp.sampcoasters.track.CoasterOpenEndExtension;
import dev.samp.sampcoasters.track.CoasterPeerCurveHandleLengths;
import dev.samp.sampcoasters.track.CoasterTrackPlacement;
import dev.samp.sampcoasters.track.anchor.AnchorPeerCurveClientIndex;
import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlockEntity;
import dev.samp.sampcoasters.wiring.net.PacketSend;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

/**
 * Client: ray pick + drag preview for Bézier tangent handles ({@link BezierHandleEditMode} + wrench).
 */
@Environment(EnvType.CLIENT)
public final class BezierHandleDragManager {

    /**
     * Extra reach (blocks) for edit-mode handle picks.
     */
    public static final double HANDLE_EXTRA_REACH_BLOCKS = 22.0;
    /**
     * Minimum distance along the view direction at drag start; closer picks fall back to the default distance.
     */
    private static final double MIN_VIEW_FORWARD = 0.3;
    /**
     * Upper clamp for the locked view-forward distance, so a far-away grab still drags at no more
     * than 24 blocks from the eye.
     */
    private static final double MAX_VIEW_FORWARD = 24.0;
    /**
     * Replaces the projected distance when the grabbed tip lies behind the eye or closer than
     * MIN_VIEW_FORWARD, so the virtual target never starts at or behind the camera.
     */
    private static final double DEFAULT_VIEW_FORWARD = 3.0;

    /**
     * Accumulated drag movement toward the next Create scroll tick while dragging.
     */
    private static double handleDragTickSoundAccum;
    /**
     * Previous render-space tip position of the tangent drag. Movement between samples feeds the
     * tick sound, and null means the next sample only seeds the value.
     */
    @Nullable
    private static Vec3 lastHandleDragSoundWorldPos;
    /**
     * Previous scalar sample for tilt (radians), lift (blocks) or open-end extension (blocks). The
     * change is fed to the same block-based accumulator, and NaN means the next sample only seeds
     * the value.
     */
    private static double lastHandleDragSoundScalar = Double.NaN;
    /**
     * Drag movement per Create UI tick sound while dragging tangent / tilt / lift / open end.
     */
    private static final double HANDLE_DRAG_SOUND_BLOCKS_PER_TICK = 0.08;
    /**
     * Ignore tiny jitter in input snapshots.
     */
    private static final double HANDLE_DRAG_SOUND_MIN_DELTA_BLOCKS = 2e-3;

    /**
     * Tangent drag flag. Each tryBegin method sets only its own flag, clientTick starts a drag
     * only when none is active, and cancelInner clears all four, so at most one drag flag is true
     * at a time.
     */
    private static boolean dragging;
    private static boolean draggingTilt;
    private static boolean draggingLift;
    private static boolean draggingOpenEndpoint;
    /**
     * Button state from the previous tick. Comparing it with the current state finds the press
     * edge that starts a drag and the release edge that commits one.
     */
    private static boolean rightMouseWasDown;
    /**
     * Hover results from the last resolveHover. At most one of the four is non-null, because only
     * the nearest ray hit is kept.
     */
    private static HandlePick hoverPick;
    private static TiltHover hoverTilt;
    private static LiftHover hoverLift;
    private static OpenEndpointHover hoverOpenEndpoint;

    /**
     * Anchorpoint whose peer-curve map stores the dragged curve; together with dragRemoteEnd it
     * reloads the primary curve through loadPrimary.
     */
    private static BlockPos dragPrimaryHost;
    private static BlockPos dragRemoteEnd;
    /**
     * 0 selects the curve's first endpoint, 1 its second; it picks both the bePositions entry and
     * the control point being moved.
     */
    private static int dragEndpointIndex;
    /**
     * Block of the anchor that owns the dragged handle. The handle offset sent to the server is
     * measured from this anchor's world centre.
     */
    private static BlockPos dragEndpointPos;
    @Nullable
    private static String dragActiveEdgeKey;
    private static BlockPos dragTiltAnchorPos;
    private static BlockPos dragLiftAnchorPos;
    private static BlockPos dragOpenEndpointAnchorPos;
    /**
     * Live preview of open-end extension blocks (same snap as commit); {@code NaN} when idle.
     */
    private static float openEndpointPreviewExtensionBlocks = Float.NaN;

    /**
     * Distance along camera forward from eye to virtual target (locked at drag start).
     */
    private static double dragViewForwardDistance;

    private static double lastCursorX;
    private static double lastCursorY;

    /**
     * Preview for a tangent drag, rebuilt every tick while dragging and null when no tangent drag
     * is active.
     */
    private static CoasterBezierHandleEdit.PreviewResult preview;
    /**
     * Preview for a tilt drag; the renderer reads it through previewCurveOrWorld and the tint
     * checks.
     */
    private static CoasterBezierHandleEdit.PreviewResult tiltPreview;
    /**
     * Preview for a lift drag, null outside a lift drag.
     */
    private static CoasterBezierHandleEdit.PreviewResult liftPreview;

    /**
     * True after we enter edit mode with the wrench until right is released — ignore all picks so the mid-hold stays untouched.
     */
    private static boolean suppressHandleGrabUntilRightRelease;

    /**
     * Not instantiable; all state is static and shared by the tick, render and HUD callers.
     */
    private BezierHandleDragManager() {
    }

    /**
     * Call when edit mode turns on — handle grabs stay blocked until the right mouse button is released.
     */
    static void onEditModeActivated() {
        // The right-button hold that switched edit mode on is still down; clientTick clears this
        // only after that button is seen released.
        suppressHandleGrabUntilRightRelease = true;
    }

    /**
     * Call once per client tick (wrench-gated).
     */
    public static void clientTick(Minecraft mc) {
        // Whenever the player, level, an open screen, edit mode or the wrench is missing, any drag
        // is dropped each tick without sending a payload.
        if (mc.player == null || mc.level == null || McClientCompat.screen(mc) != null) {
            cancelInner(mc, true);
            return;
        }
        if (!BezierHandleEditMode.isActive()) {
            cancelInner(mc, true);
            return;
        }
        if (!mc.player.getMainHandItem().is(AllItems.WRENCH) && !mc.player.getOffhandItem().is(AllItems.WRENCH)) {
            cancelInner(mc, true);
            return;
        }

        // The button and cursor are polled directly from the window rather than through key
        // mappings, so the drag keeps working while vanilla use is suppressed.
        long window = mc.getWindow().handle();
        boolean rightDown = GLFW.glfwGetMouseButton(window, GLFW.GLFW_MOUSE_BUTTON_RIGHT) == GLFW.GLFW_PRESS;
        double[] ax = new double[1];
        double[] ay = new double[1];
        GLFW.glfwGetCursorPos(window, ax, ay);
        double cx = ax[0];
        double cy = ay[0];

        // Once the button is released after edit-mode activation, later presses may grab handles
        // again.
        if (suppressHandleGrabUntilRightRelease && !rightDown) {
            suppressHandleGrabUntilRightRelease = false;
        }

        // Each drag kind updates its preview first and then commits on the release edge. The early
        // return skips hover resolution, so hover fields stay cleared during a drag.
        if (draggingOpenEndpoint) {
            lastCursorX = cx;
            lastCursorY = cy;
            updateOpenEndpointPreviewFromVirtualTarget(mc);
            if (rightMouseWasDown && !rightDown) {
                releaseCommit(mc);
            }
            rightMouseWasDown = rightDown;
            return;
        }

        if (draggingTilt) {
            lastCursorX = cx;
            lastCursorY = cy;
            updateTiltPreviewFromVirtualTarget(mc);
            if (rightMouseWasDown && !rightDown) {
                releaseCommit(mc);
            }
            rightMouseWasDown = rightDown;
            return;
        }

        if (draggingLift) {
            lastCursorX = cx;
            lastCursorY = cy;
            updateLiftPreviewFromVirtualTarget(mc);
            if (rightMouseWasDown && !rightDown) {
                releaseCommit(mc);
            }
            rightMouseWasDown = rightDown;
            return;
        }

        // The tangent drag is checked last; because at most one flag is set, the branch order does
        // not change which drag is served.
        if (dragging) {
            lastCursorX = cx;
            lastCursorY = cy;
            updatePreviewFromVirtualTarget(mc);
            if (rightMouseWasDown && !rightDown) {
                releaseCommit(mc);
            }
            rightMouseWasDown = rightDown;
            return;
        }

        // Idle path: hover is refreshed every tick so renderers can highlight the handle under the
        // view, and a drag begins only on the tick the button goes down.
        resolveHover(mc);
        if (rightDown && !rightMouseWasDown && !suppressHandleGrabUntilRightRelease) {
            tryBeginDrag(mc, cx, cy);
        }
        rightMouseWasDown = rightDown;
        lastCursorX = cx;
        lastCursorY = cy;
    }

    /**
     * Asks each of the four pickers for a candidate and re-runs the ray-sphere test on each tip to
     * get its entry distance. The nearest non-negative distance wins. Comparisons are strict, so
     * on a tie the earlier kind in the order tangent, tilt, lift, open end is kept. The open-end
     * picker does no hit test of its own, so this comparison is what filters its candidate.
     */
    private static void resolveHover(Minecraft mc) {
        Level level = mc.level;
        if (level == null || mc.player == null) {
            hoverPick = null;
            hoverTilt = null;
            hoverLift = null;
            hoverOpenEndpoint = null;
            return;
        }
        float pt = AnimationTickHolder.getPartialTicks(level);
        Vec3 ro = mc.player.getEyePosition(pt);
        Vec3 rd = cameraLookDir(McClientCompat.camera(mc));

        HandlePick hp = rayPickClosestTangentHandle(mc);
        TiltHover th = rayPickClosestTiltHandle(mc);
        LiftHover lh = rayPickClosestLiftHandle(mc);
        OpenEndpointHover oe = rayPickOpenEndpointHandle(mc);
        // raySphere returns -1 on a miss, so a candidate whose tip the ray does not reach is
        // dropped by the t >= 0 checks below.
        Double tHp = hp != null ? raySphere(ro, rd, hp.handleTipWorld(), pickRadiusWorld(ro, hp.handleTipWorld())) : null;
        Double tTh = th != null ? raySphere(ro, rd, th.tipWorld(), pickRadiusWorld(ro, th.tipWorld())) : null;
        Double tLh = lh != null ? raySphere(ro, rd, lh.tipWorld(), pickRadiusWorld(ro, lh.tipWorld())) : null;
        Double tOe = oe != null ? raySphere(ro, rd, oe.tipWorld(), pickRadiusWorld(ro, oe.tipWorld())) : null;
        double best = Double.POSITIVE_INFINITY;
        int winner = -1;
        if (tHp != null && tHp >= 0 && tHp < best) {
            best = tHp;
            winner = 0;
        }
        if (tTh != null && tTh >= 0 && tTh < best) {
            best = tTh;
            winner = 1;
        }
        if (tLh != null && tLh >= 0 && tLh < best) {
            best = tLh;
            winner = 2;
        }
        if (tOe != null && tOe >= 0 && tOe < best) {
            best = tOe;
            winner = 3;
        }

        // Only the winner is stored; the other three are cleared even if they were also hit.
        hoverPick = winner == 0 ? hp : null;
        hoverTilt = winner == 1 ? th : null;
        hoverLift = winner == 2 ? lh : null;
        hoverOpenEndpoint = winner == 3 ? oe : null;
    }

    /**
     * The camera forward vector is copied and normalized, because raySphere's quadratic assumes a
     * unit direction.
     */
    private static Vec3 cameraLookDir(Camera cam) {
        Vector3f lv = new Vector3f(cam.forwardVector());
        return new Vec3(lv.x(), lv.y(), lv.z()).normalize();
    }

    /**
     * The pick radius grows with eye distance so far tips stay easy to hit. It is max(minimum,
     * distance × factor), clamped to the configured minimum and maximum, so doubling the distance
     * doubles the radius until the maximum caps it.
     */
    private static double pickRadiusWorld(Vec3 eye, Vec3 tip) {
        double d = eye.distanceTo(tip);
        return Mth.clamp(Math.max(BezierHandleUiConfig.PICK_RADIUS_MIN_BLOCKS, d * BezierHandleUiConfig.PICK_RADIUS_DISTANCE_FACTOR), BezierHandleUiConfig.PICK_RADIUS_MIN_BLOCKS, BezierHandleUiConfig.PICK_RADIUS_MAX_BLOCKS);
    }

    /**
     * Public entry to the tangent picker; it does not consider tilt, lift or open-end handles.
     */
    public static HandlePick rayPickClosestHandle(Minecraft mc) {
        return rayPickClosestTangentHandle(mc);
    }

    public static BezierHandleDragManager.TiltHover getHoverTilt() {
        return hoverTilt;
    }

    public static BezierHandleDragManager.LiftHover getHoverLift() {
        return hoverLift;
    }

    @Nullable
    public static BezierHandleDragManager.LiftHover rayPickClosestLiftHandle(Minecraft mc) {
        Level level = mc.level;
        if (level == null || mc.player == null) {
            return null;
        }
        BlockPos editAnchor = BezierHandleEditMode.getActiveAnchor();
        if (editAnchor == null) {
            return null;
        }
        if (!CoasterBezierHandleEdit.anchorEligibleForLiftEdit(level, editAnchor)) {
            return null;
        }
        if (!(level.getBlockEntity(editAnchor) instanceof CoasterAnchorpointBlockEntity be)) {
            return null;
        }
        float pt = AnimationTickHolder.getPartialTicks(level);
        Vec3 ro = mc.player.getEyePosition(pt);
        Vec3 rd = cameraLookDir(McClientCompat.camera(mc));
        // Only the first incident curve sets the face direction, so the tip position follows
        // whichever curve the list returns first.
        List<BezierConnection> incident = CoasterBezierHandleEdit.incidentPrimaryCoasterCurves(level, be);
        if (incident.isEmpty()) {
            return null;
        }
        Vec3 t = CoasterBezierHandleEdit.tangentIntoFromAnchor(incident.get(0), editAnchor);
        if (t == null) {
            return null;
        }
        // Centre and face direction are converted into render space so they line up with the eye
        // ray, which is also in render space.
        Vec3 center =
            CoasterAnchorClientSpace.pathCenterlineRenderWorld(
                level,
                editAnchor,
                CoasterAnchorpointBlockEntity.worldCenter(level, editAnchor));
        Vec3 face =
            CoasterAnchorClientSpace.toRenderDirection(
                level,
                editAnchor,
                CoasterTrackPlacement.anchorFaceNormalForAxis(level, editAnchor, t));
        Vec3 tip = center.add(face.scale(BezierHandleUiConfig.LIFT_STALK_BLOCKS));
        double tRay = raySphere(ro, rd, tip, pickRadiusWorld(ro, tip));
        if (tRay < 0) {
            return null;
        }
        return new BezierHandleDragManager.LiftHover(editAnchor.immutable(), tip);
    }

    @Nullable
    public static BezierHandleDragManager.TiltHover rayPickClosestTiltHandle(Minecraft mc) {
        Level level = mc.level;
        if (level == null || mc.player == null) {
            return null;
        }
        BlockPos editAnchor = BezierHandleEditMode.getActiveAnchor();
        if (editAnchor == null) {
            return null;
        }
        if (!CoasterBezierHandleEdit.anchorEligibleForTiltEdit(level, editAnchor)) {
            return null;
        }
        if (!(level.getBlockEntity(editAnchor) instanceof CoasterAnchorpointBlockEntity be)) {
            return null;
        }
        float pt = AnimationTickHolder.getPartialTicks(level);
        Vec3 ro = mc.player.getEyePosition(pt);
        Vec3 rd = cameraLookDir(McClientCompat.camera(mc));
        List<BezierConnection> incident = CoasterBezierHandleEdit.incidentPrimaryCoasterCurves(level, be);
        if (incident.isEmpty()) {
            return null;
        }
        Vec3 t = CoasterBezierHandleEdit.tangentIntoFromAnchor(incident.get(0), editAnchor);
        if (t == null) {
            return null;
        }
        Vec3 center =
            CoasterAnchorClientSpace.pathCenterlineRenderWorld(
                level,
                editAnchor,
                CoasterAnchorpointBlockEntity.worldCenter(level, editAnchor));
        Vec3 face =
            CoasterAnchorClientSpace.toRenderDirection(
                level,
                editAnchor,
                CoasterTrackPlacement.anchorFaceNormalForAxis(level, editAnchor, t));
        Vec3 tip = center.add(face.scale(BezierHandleUiConfig.TILT_STALK_BLOCKS));
        double tRay = raySphere(ro, rd, tip, pickRadiusWorld(ro, tip));
        if (tRay < 0) {
            return null;
        }
        return new BezierHandleDragManager.TiltHover(editAnchor.immutable(), tip);
    }

    /**
     * Walks the client anchor index, but only the active edit anchor passes the filter. For each
     * of its coaster-material peer curves, it tests both control points, including the one at the
     * far end of the curve. The nearest hit along the ray wins and is returned with the curve's
     * storage host, remote key, endpoint index and render-space tip.
     */
    private static BezierHandleDragManager.HandlePick rayPickClosestTangentHandle(Minecraft mc) {
        Camera cam = McClientCompat.camera(mc);
        Level level = mc.level;
        if (level == null || mc.player == null) {
            return null;
        }
        float pt = AnimationTickHolder.getPartialTicks(level);
        Vec3 ro = mc.player.getEyePosition(pt);
        Vec3 rd = cameraLookDir(cam);

        double bestT = Double.MAX_VALUE;
        BlockPos bestHost = null;
        BlockPos bestRemote = null;
        int bestEp = -1;
        Vec3 bestTip = null;

        BlockPos editAnchor = BezierHandleEditMode.getActiveAnchor();
        if (editAnchor == null) {
            return null;
        }

        // Entries from another level or removed block entities are skipped, so a stale index entry
        // cannot produce a pick.
        for (CoasterAnchorpointBlockEntity anchor : AnchorPeerCurveClientIndex.anchors()) {
            if (anchor.getLevel() != level || anchor.isRemoved()) {
                continue;
            }
            BlockPos here = anchor.getBlockPos();
            if (!editAnchor.equals(here)) {
                continue;
            }
            for (BezierConnection bcRaw : anchor.getAnchorPeerCurvesView().values()) {
                if (bcRaw == null) {
                    continue;
                }
                // Curves are normalized to their primary form so that bePositions order, starts
                // and endpoint indices match what loadPrimary returns later.
                BezierConnection bc = bcRaw.isPrimary() ? bcRaw : bcRaw.secondary();
                if (!bc.getMaterial().getId().equals(CoasterTrackMaterials.COASTER.getId())) {
                    continue;
                }
                Vec3 e1 = bc.starts.getFirst();
                Vec3 e2 = bc.starts.getSecond();
                Vec3 f1 = CoasterPeerCurveHandleLengths.controlPointWorld(bc, 0);
                Vec3 f2 = CoasterPeerCurveHandleLengths.controlPointWorld(bc, 1);
                // The storage host and remote key are what the edit payload and loadPrimary use to
                // find the curve on either side.
                BlockPos storageHost = bc.bePositions.getFirst();
                BlockPos remote = bc.getKey();

                // Both control points go through the active anchor's render transform, even the
                // one belonging to the far endpoint.
                Vec3 f1Hit = CoasterAnchorClientSpace.pathCenterlineRenderWorld(level, here, f1);
                Vec3 f2Hit = CoasterAnchorClientSpace.pathCenterlineRenderWorld(level, here, f2);

                double tFirst = raySphere(ro, rd, f1Hit, pickRadiusWorld(ro, f1Hit));
                if (tFirst >= 0 && tFirst < bestT) {
                    bestT = tFirst;
                    bestHost = storageHost;
                    bestRemote = remote;
                    bestEp = 0;
                    bestTip = f1Hit;
                }
                double tSecond = raySphere(ro, rd, f2Hit, pickRadiusWorld(ro, f2Hit));
                if (tSecond >= 0 && tSecond < bestT) {
                    bestT = tSecond;
                    bestHost = storageHost;
                    bestRemote = remote;
                    bestEp = 1;
                    bestTip = f2Hit;
                }
            }
        }

        // A pick needs all three of host, endpoint index and tip; with none it returns null,
        // meaning no tangent handle is under the ray.
        return bestHost != null && bestEp >= 0 && bestTip != null
            ? new BezierHandleDragManager.HandlePick(bestHost.immutable(), bestRemote.immutable(), bestEp, bestTip)
            : null;
    }

    /**
     * If the picked tangent handle belongs to an endpoint anchorpoint other than
     * {@link BezierHandleEditMode#getActiveAnchor()}, switch the active anchor to it first, then re-pick.
     */
    @Nullable
    private static HandlePick maybeSwitchEditAnchorForNeighborTangentHandleThenRefreshPick(Minecraft mc, Level level, @Nullable HandlePick hp) {
        // When the picked handle belongs to the curve's other endpoint, that endpoint becomes the
        // active anchor and the pick is redone from its viewpoint. If the new pick finds nothing,
        // the original pick is kept so the press still grabs something.
        if (hp == null || !BezierHandleEditMode.isActive()) {
            return hp;
        }
        BlockPos active = BezierHandleEditMode.getActiveAnchor();
        if (active == null) {
            return hp;
        }
        BezierConnection bc = loadPrimary(level, hp.primaryHost(), hp.remoteEnd());
        if (bc == null) {
            return hp;
        }
        int epi = hp.endpointIndex();
        // endpointIndex 0 maps to the curve's first anchor and 1 to its second; this is the anchor
        // that owns the picked handle.
        BlockPos ep = epi == 0 ? bc.bePositions.getFirst() : bc.bePositions.getSecond();
        if (active.equals(ep)) {
            return hp;
        }
        // This changes edit-mode state as a side effect of the press, before any drag starts, so
        // the tilt and lift pickers below already see the new anchor.
        BezierHandleEditMode.switchActiveAnchorTo(ep, level);
        HandlePick hp2 = rayPickClosestTangentHandle(mc);
        return hp2 != null ? hp2 : hp;
    }

    /**
     * Runs the same nearest-hit ranking as resolveHover, but after a possible neighbour-anchor
     * switch. Tilt, lift and open end each hand off to their own start method. The tangent path
     * locks the drag distance, stores the curve identity and builds a first preview immediately,
     * so the renderer has a preview from the first drag tick.
     */
    private static void tryBeginDrag(Minecraft mc, double cx, double cy) {
        Level level = mc.level;
        if (level == null || mc.player == null) {
            return;
        }
        float pt = AnimationTickHolder.getPartialTicks(level);
        Vec3 ro = mc.player.getEyePosition(pt);
        Vec3 rd = cameraLookDir(McClientCompat.camera(mc));

        HandlePick hp = rayPickClosestTangentHandle(mc);
        hp = maybeSwitchEditAnchorForNeighborTangentHandleThenRefreshPick(mc, level, hp);
        TiltHover th = rayPickClosestTiltHandle(mc);
        LiftHover lh = rayPickClosestLiftHandle(mc);
        OpenEndpointHover oe = rayPickOpenEndpointHandle(mc);

        Double tHp = hp != null ? raySphere(ro, rd, hp.handleTipWorld(), pickRadiusWorld(ro, hp.handleTipWorld())) : null;
        Double tTh = th != null ? raySphere(ro, rd, th.tipWorld(), pickRadiusWorld(ro, th.tipWorld())) : null;
        Double tLh = lh != null ? raySphere(ro, rd, lh.tipWorld(), pickRadiusWorld(ro, lh.tipWorld())) : null;
        Double tOe = oe != null ? raySphere(ro, rd, oe.tipWorld(), pickRadiusWorld(ro, oe.tipWorld())) : null;
        double best = Double.POSITIVE_INFINITY;
        int winner = -1;
        if (tHp != null && tHp >= 0 && tHp < best) {
            best = tHp;
            winner = 0;
        }
        if (tTh != null && tTh >= 0 && tTh < best) {
            best = tTh;
            winner = 1;
        }
        if (tLh != null && tLh >= 0 && tLh < best) {
            best = tLh;
            winner = 2;
        }
        if (tOe != null && tOe >= 0 && tOe < best) {
            best = tOe;
            winner = 3;
        }

        if (winner == 1 && th != null) {
            tryBeginTiltDrag(mc, th);
            return;
        }
        if (winner == 2 && lh != null) {
            tryBeginLiftDrag(mc, lh);
            return;
        }
        if (winner == 3 && oe != null) {
            tryBeginOpenEndpointDrag(mc, oe);
            return;
        }

        // Reached when tangent won or nothing was hit; with no tangent pick the press does
        // nothing.
        if (hp == null) {
            return;
        }

        BlockPos bestHost = hp.primaryHost();
        BlockPos bestRemote = hp.remoteEnd();
        int bestEp = hp.endpointIndex();

        // The curve is reloaded to confirm that it is still a primary curve; if it was removed or
        // is stored only as a secondary copy, no drag starts.
        BezierConnection bc = loadPrimary(level, bestHost, bestRemote);
        if (bc == null) {
            return;
        }

        // Resolves which anchor block owns the handle being dragged, from the endpoint index.
        BlockPos ep = bestEp == 0 ? bc.bePositions.getFirst() : bc.bePositions.getSecond();
        // The player's view vector is used, falling back to the camera direction if it has
        // near-zero length, so the projection below always uses a unit vector.
        Vec3 fwd = mc.player.getViewVector(pt);
        if (fwd.lengthSqr() < 1e-12) {
            fwd = cameraLookDir(McClientCompat.camera(mc));
        } else {
            fwd = fwd.normalize();
        }
        Vec3 handleTip = hp.handleTipWorld();
        // The tip is projected onto the view direction to fix the drag depth. A tip 5 blocks ahead
        // and 2 to the side gives 5. A tip behind the eye or within 0.3 falls back to 3, and
        // anything beyond 24 is clamped to 24.
        double along = handleTip.subtract(ro).dot(fwd);
        if (along < MIN_VIEW_FORWARD) {
            along = DEFAULT_VIEW_FORWARD;
        }
        dragViewForwardDistance = Mth.clamp(along, MIN_VIEW_FORWARD, MAX_VIEW_FORWARD);

        dragging = true;
        hoverPick = null;
        hoverTilt = null;
        dragPrimaryHost = bestHost.immutable();
        dragRemoteEnd = bestRemote.immutable();
        dragEndpointIndex = bestEp;
        dragEndpointPos = ep.immutable();
        dragActiveEdgeKey = edgeKey(bc);
        // Clears the sound samples so the first preview only seeds the previous position instead
        // of producing a jump-sized tick.
        resetHandleDragSoundSample();
        updatePreviewFromVirtualTarget(mc);
        lastCursorX = cx;
        lastCursorY = cy;
    }

    /**
     * Locks the drag depth from the tilt tip the same way as a tangent grab, records the anchor,
     * then builds the first tilt preview.
     */
    private static void tryBeginTiltDrag(Minecraft mc, TiltHover th) {
        Level level = mc.level;
        if (level == null || mc.player == null) {
            return;
        }
        float pt = AnimationTickHolder.getPartialTicks(level);
        Vec3 ro = mc.player.getEyePosition(pt);
        Vec3 fwd = mc.player.getViewVector(pt);
        if (fwd.lengthSqr() < 1e-12) {
            fwd = cameraLookDir(McClientCompat.camera(mc));
        } else {
            fwd = fwd.normalize();
        }
        double along = th.tipWorld().subtract(ro).dot(fwd);
        if (along < MIN_VIEW_FORWARD) {
            along = DEFAULT_VIEW_FORWARD;
        }
        dragViewForwardDistance = Mth.clamp(along, MIN_VIEW_FORWARD, MAX_VIEW_FORWARD);

        draggingTilt = true;
        hoverPick = null;
        hoverTilt = null;
        hoverLift = null;
        dragTiltAnchorPos = th.anchorPos().immutable();
        resetHandleDragSoundSample();
        updateTiltPreviewFromVirtualTarget(mc);
    }

    /**
     * Same start sequence for a lift drag, keyed by the lift tip and anchor.
     */
    private static void tryBeginLiftDrag(Minecraft mc, BezierHandleDragManager.LiftHover lh) {
        Level level = mc.level;
        if (level == null || mc.player == null) {
            return;
        }
        float pt = AnimationTickHolder.getPartialTicks(level);
        Vec3 ro = mc.player.getEyePosition(pt);
        Vec3 fwd = mc.player.getViewVector(pt);
        if (fwd.lengthSqr() < 1e-12) {
            fwd = cameraLookDir(McClientCompat.camera(mc));
        } else {
            fwd = fwd.normalize();
        }
        double along = lh.tipWorld().subtract(ro).dot(fwd);
        if (along < MIN_VIEW_FORWARD) {
            along = DEFAULT_VIEW_FORWARD;
        }
        dragViewForwardDistance = Mth.clamp(along, MIN_VIEW_FORWARD, MAX_VIEW_FORWARD);

        draggingLift = true;
        hoverPick = null;
        hoverTilt = null;
        hoverLift = null;
        hoverOpenEndpoint = null;
        dragLiftAnchorPos = lh.anchorPos().immutable();
        resetHandleDragSoundSample();
        updateLiftPreviewFromVirtualTarget(mc);
    }

    /**
     * Same start sequence for an open-end drag. The preview extension is reset to NaN so that,
     * until a valid preview arrives, the tip is still drawn at the stored extension.
     */
    private static void tryBeginOpenEndpointDrag(Minecraft mc, BezierHandleDragManager.OpenEndpointHover oe) {
        Level level = mc.level;
        if (level == null || mc.player == null) {
            return;
        }
        float pt = AnimationTickHolder.getPartialTicks(level);
        Vec3 ro = mc.player.getEyePosition(pt);
        Vec3 fwd = mc.player.getViewVector(pt);
        if (fwd.lengthSqr() < 1e-12) {
            fwd = cameraLookDir(McClientCompat.camera(mc));
        } else {
            fwd = fwd.normalize();
        }
        double along = oe.tipWorld().subtract(ro).dot(fwd);
        if (along < MIN_VIEW_FORWARD) {
            along = DEFAULT_VIEW_FORWARD;
        }
        dragViewForwardDistance = Mth.clamp(along, MIN_VIEW_FORWARD, MAX_VIEW_FORWARD);

        draggingOpenEndpoint = true;
        hoverPick = null;
        hoverTilt = null;
        hoverLift = null;
        hoverOpenEndpoint = null;
        dragOpenEndpointAnchorPos = oe.anchorPos().immutable();
        openEndpointPreviewExtensionBlocks = Float.NaN;
        resetHandleDragSoundSample();
        updateOpenEndpointPreviewFromVirtualTarget(mc);
    }

    @Nullable
    private static BezierHandleDragManager.OpenEndpointHover rayPickOpenEndpointHandle(Minecraft mc) {
        BlockPos editAnchor = BezierHandleEditMode.getActiveAnchor();
        Level level = mc.level;
        if (editAnchor == null || level == null) {
            return null;
        }
        if (!(level.getBlockEntity(editAnchor) instanceof CoasterAnchorpointBlockEntity be)) {
            return null;
        }
        if (be.legCount() != 1) {
            return null;
        }
        BezierConnection bc = CoasterOpenEndExtension.primaryCoasterCurveAt(level, editAnchor);
        if (bc == null) {
            return null;
        }
        String ek = edgeKey(bc);
        BezierConnection draw = previewCurveOrWorld(ek, bc);
        float pt = AnimationTickHolder.getPartialTicks(level);
        Vec3 handle = openEndpointHandleRenderWorld(level, editAnchor, draw, pt);
        if (handle == null) {
            return null;
        }
        return new BezierHandleDragManager.OpenEndpointHover(editAnchor.immutable(), handle);
    }

    /**
     * Open-end handle tip in render space (the extension tip).
     */
    @Nullable
    static Vec3 openEndpointHandleRenderWorld(Level level, BlockPos anchorPos, BezierConnection bc, float partialTick) {
        // The handle is the extension tip itself; this overload uses the caller's partial tick,
        // the next one the current one.
        return openEndpointTipRenderWorld(level, anchorPos, bc, partialTick);
    }

    @Nullable
    static Vec3 openEndpointHandleRenderWorld(Level level, BlockPos anchorPos, BezierConnection bc) {
        return openEndpointHandleRenderWorld(level, anchorPos, bc, AnimationTickHolder.getPartialTicks(level));
    }

    /**
     * Track centre-line junction at the open-end anchor, in render space.
     */
    @Nullable
    static Vec3 openEndpointJunctionRenderWorld(Level level, BlockPos anchorPos, BezierConnection bc, float partialTick) {
        // The junction is computed in the anchor's zone-local space and then mapped onto the
        // render-space path centreline.
        Vec3 junctionPlot = CoasterOpenEndExtension.junctionZoneLocal(bc, anchorPos);
        return CoasterAnchorClientSpace.pathCenterlineRenderWorld(level, anchorPos, junctionPlot, partialTick);
    }

    @Nullable
    static Vec3 openEndpointJunctionRenderWorld(Level level, BlockPos anchorPos, BezierConnection bc) {
        return openEndpointJunctionRenderWorld(level, anchorPos, bc, AnimationTickHolder.getPartialTicks(level));
    }

    /**
     * Tip of the open-end extension in render space, using the live preview extension while dragging.
     */
    @Nullable
    static Vec3 openEndpointTipRenderWorld(Level level, BlockPos anchorPos, BezierConnection bc, float partialTick) {
        // While this anchor's open end is being dragged with a valid preview, the live snapped
        // extension is drawn; otherwise the stored extension is read from the level.
        float ext =
            openEndExtensionPreviewBlocks(anchorPos) != null
                ? openEndExtensionPreviewBlocks(anchorPos).floatValue()
                : CoasterOpenEndExtension.extensionBlocks(level, anchorPos);
        Vec3 tipPlot = CoasterOpenEndExtension.tipZoneLocal(bc, anchorPos, ext);
        return CoasterAnchorClientSpace.pathCenterlineRenderWorld(level, anchorPos, tipPlot, partialTick);
    }

    @Nullable
    static Vec3 openEndpointTipRenderWorld(Level level, BlockPos anchorPos, BezierConnection bc) {
        return openEndpointTipRenderWorld(level, anchorPos, bc, AnimationTickHolder.getPartialTicks(level));
    }

    @Nullable
    public static Float openEndExtensionPreviewBlocks(BlockPos anchorPos) {
        if (!draggingOpenEndpoint || dragOpenEndpointAnchorPos == null || !dragOpenEndpointAnchorPos.equals(anchorPos)) {
            return null;
        }
        return Float.isNaN(openEndpointPreviewExtensionBlocks) ? null : openEndpointPreviewExtensionBlocks;
    }

    @Nullable
    public static BlockPos openEndpointDragAnchor() {
        return draggingOpenEndpoint ? dragOpenEndpointAnchorPos : null;
    }

    /**
     * Start position in this curve that is attached to {@code anchorPos}, else {@code null}.
     */
    @Nullable
    static Vec3 curveStartAtAnchor(BezierConnection bc, BlockPos anchorPos) {
        if (bc.bePositions.getFirst().equals(anchorPos)) {
            return bc.starts.getFirst();
        }
        if (bc.bePositions.getSecond().equals(anchorPos)) {
            return bc.starts.getSecond();
        }
        return null;
    }

    /**
     * Returns the curve stored at host under the remote key only if it is the primary copy; a
     * missing block entity, missing entry or secondary copy gives null.
     */
    private static BezierConnection loadPrimary(Level level, BlockPos host, BlockPos remote) {
        if (!(level.getBlockEntity(host) instanceof CoasterAnchorpointBlockEntity ape)) {
            return null;
        }
        BezierConnection c = ape.getAnchorPeerCurvesView().get(remote);
        return c != null && c.isPrimary() ? c : null;
    }

    /**
     * Pipeline for one tangent tick: eye-ray target, then guide-plane snap, then an offset from
     * the anchor's world centre, then the preview computed from the host, remote key and endpoint
     * index. The action bar shows the snap alignment every tick, and the tick sound follows
     * movement of the previewed handle tip.
     */
    private static void updatePreviewFromVirtualTarget(Minecraft mc) {
        Level level = mc.level;
        if (level == null || dragEndpointPos == null || mc.player == null) {
            return;
        }
        Vec3 raw = computeTangentDragRawEyeTarget(mc);
        if (raw == null) {
            return;
        }
        CoasterBezierHandleEdit.TangentGuideSnapResult snap = computeTangentGuideSnap(mc, raw);
        Vec3 virtualTarget = snap.snappedVirtualTarget();
        if (mc.player != null) {
            showTangentGuideAlignmentActionBar(mc, snap.guideAlignmentAxes());
        }
        // The offset is measured from the world centre of the anchor that owns the handle; the
        // server payload on release carries the same kind of offset.
        Vec3 handleRoot = CoasterAnchorpointBlockEntity.worldCenter(level, dragEndpointPos);
        Vec3 handleOffset = virtualTarget.subtract(handleRoot);
        preview =
            CoasterBezierHandleEdit.computePreview(
                level, dragPrimaryHost, dragRemoteEnd, dragEndpointIndex, handleOffset);
        tickHandleDragSoundFromWorldPos(mc, tangentDragHandleTipRenderWorld(mc));
    }

    /**
     * Handle tip of the active tangent preview curve, in render space.
     */
    @Nullable
    private static Vec3 tangentDragHandleTipRenderWorld(Minecraft mc) {
        Level level = mc.level;
        if (level == null
            || preview == null
            || dragEndpointPos == null
            || dragActiveEdgeKey == null) {
            return null;
        }
        for (BezierConnection c : preview.allUpdated()) {
            if (!edgeKey(c).equals(dragActiveEdgeKey)) {
                continue;
            }
            BezierConnection u = c.isPrimary() ? c : c.secondary();
            Vec3 start = dragEndpointIndex == 0 ? u.starts.getFirst() : u.starts.getSecond();
            Vec3 axis = dragEndpointIndex == 0 ? u.axes.getFirst() : u.axes.getSecond();
            double len = CoasterPeerCurveHandleLengths.getLengthAtEndpoint(u, dragEndpointIndex);
            Vec3 tipPlot = axis.lengthSqr() < 1e-12 ? start : start.add(axis.normalize().scale(len));
            float pt = AnimationTickHolder.getPartialTicks(level);
            return CoasterAnchorClientSpace.pathCenterlineRenderWorld(level, dragEndpointPos, tipPlot, pt);
        }
        return null;
    }

    /**
     * Raw virtual target on the drag eye ray (render-space), before guide-plane snap.
     */
    @Nullable
    private static Vec3 computeTangentDragRawEyeTarget(Minecraft mc) {
        // Eye position plus the unit view direction times the locked distance. With a distance of
        // 5 and the player looking along +X from (0, 64, 0), the target is (5, 64, 0), so turning
        // the head sweeps the target around at a fixed depth.
        Level level = mc.level;
        if (level == null || mc.player == null) {
            return null;
        }
        float pt = AnimationTickHolder.getPartialTicks(level);
        Vec3 eye = mc.player.getEyePosition(pt);
        Vec3 fwd = mc.player.getViewVector(pt);
        if (fwd.lengthSqr() < 1e-12) {
            fwd = cameraLookDir(McClientCompat.camera(mc));
        } else {
            fwd = fwd.normalize();
        }
        return eye.add(fwd.scale(dragViewForwardDistance));
    }

    /**
     * Regular tangent drag: snap to the anchor's guide planes unless Alt is held.
     */
    private static CoasterBezierHandleEdit.TangentGuideSnapResult computeTangentGuideSnap(Minecraft mc, Vec3 rawEyeTarget) {
        // Converts the raw target into the dragged anchor's zone-local space and asks the edit
        // logic to snap it to the anchor's guide planes. Snapping is on unless Alt is held.
        // Without complete drag state, the raw target comes back with zero aligned axes.
        Level level = mc.level;
        if (level == null || dragPrimaryHost == null || dragRemoteEnd == null || dragEndpointPos == null) {
            return new CoasterBezierHandleEdit.TangentGuideSnapResult(rawEyeTarget, 0);
        }
        Vec3 plotTarget = CoasterAnchorClientSpace.toZoneLocal(level, dragEndpointPos, rawEyeTarget);
        return CoasterBezierHandleEdit.snapBezierTangentVirtualTargetWithGuidePlanes(
            level,
            dragPrimaryHost,
            dragRemoteEnd,
            dragEndpointIndex,
            plotTarget,
            !isCreateAltFineDown(),
            BezierHandleUiConfig.BEZIER_TANGENT_GUIDE_PLANE_SNAP_BLOCKS);
    }

    /**
     * Rebuilds the tilt preview from the current target and derives the bank angle in radians from
     * the same target. The sound follows angle change, and the degree readout appears only while
     * the preview is valid.
     */
    private static void updateTiltPreviewFromVirtualTarget(Minecraft mc) {
        Vec3 virtualTarget = tiltDragEyeVirtualTarget(mc);
        if (virtualTarget == null) {
            return;
        }
        Level level = mc.level;
        tiltPreview = CoasterBezierHandleEdit.computeTiltPreview(level, dragTiltAnchorPos, virtualTarget);
        Double theta =
            CoasterBezierHandleEdit.computeJointBankRadiansFromVirtualTarget(
                level, dragTiltAnchorPos, virtualTarget);
        if (theta != null) {
            tickHandleDragSoundFromScalar(mc, theta);
            if (mc.player != null && tiltPreview != null && tiltPreview.valid()) {
                showLiveTiltAngleReadout(mc, theta);
            }
        }
    }

    /**
     * The boolean true passed to displayClientMessage sends these readouts to the action bar
     * rather than chat, so each tick overwrites the previous one.
     */
    private static void showLiveLiftReadout(Minecraft mc, float liftBlocksMeters) {
        if (mc.player == null) {
            return;
        }
        PlayerCompat.displayClientMessage(
            mc.player,
            CoasterBezierHandleEdit.liftMetersComponent(liftBlocksMeters)
                .withStyle(Style.EMPTY.withColor(TextColor.fromRgb(0xFFFFFF))),
            true);
    }

    private static void showLiveOpenEndExtensionReadout(Minecraft mc, float extensionBlocks) {
        if (mc.player == null) {
            return;
        }
        PlayerCompat.displayClientMessage(
            mc.player,
            CoasterBezierHandleEdit.openEndExtensionBlocksComponent(extensionBlocks)
                .withStyle(Style.EMPTY.withColor(TextColor.fromRgb(0xFFFFFF))),
            true);
    }

    private static void showLiveTiltAngleReadout(Minecraft mc, double jointBankRadians) {
        if (mc.player == null) {
            return;
        }
        PlayerCompat.displayClientMessage(
            mc.player,
            CoasterBezierHandleEdit.jointBankDegreesComponent(jointBankRadians)
                .withStyle(Style.EMPTY.withColor(TextColor.fromRgb(0xFFFFFF))),
            true);
    }

    /**
     * Tangent handle drag readout: pale blue while no guide-plane snap, white when 1–2 aligned.
     */
    private static void showTangentGuideAlignmentActionBar(Minecraft mc, int guideAlignmentAxes) {
        // Two or more aligned guide axes and one aligned axis both use white with their own
        // message; zero axes uses the pale-blue unaligned message.
        if (mc.player == null) {
            return;
        }
        final int blueRgb = BezierHandleUiConfig.BEZIER_EDIT_HUD_BLUE_RGB;
        final int whiteRgb = 0xFFFFFF;
        String key;
        int rgb;
        if (guideAlignmentAxes >= 2) {
            key = "sampcoasters.track.bezier_edit_tangent_handle_aligned_2_axis";
            rgb = whiteRgb;
        } else if (guideAlignmentAxes == 1) {
            key = "sampcoasters.track.bezier_edit_tangent_handle_aligned_1_axis";
            rgb = whiteRgb;
        } else {
            key = "sampcoasters.track.bezier_edit_tangent_handle_unaligned";
            rgb = blueRgb;
        }
        PlayerCompat.displayClientMessage(
            mc.player,
            Component.translatable(key).withStyle(Style.EMPTY.withColor(TextColor.fromRgb(rgb))),
            true);
    }

    /**
     * True while Bézier UI shows the small pale-blue hold-Alt lift / tilt / tangent / open-end snap hint (white key when Alt held).
     */
    public static boolean shouldShowBezierSnapControlHint() {
        // True only for a drag whose preview is currently valid. An open-end drag counts once any
        // valid extension has been recorded, since it has no PreviewResult.
        return (draggingLift && liftPreview != null && liftPreview.valid())
            || (draggingTilt && tiltPreview != null && tiltPreview.valid())
            || (dragging && preview != null && preview.valid())
            || (draggingOpenEndpoint
                && dragOpenEndpointAnchorPos != null
                && !Float.isNaN(openEndpointPreviewExtensionBlocks));
    }

    /**
     * HUD row while Bézier edit mode + wrench: curvature pick state / Tilt / Lift read-outs (idle only).
     */
    public static boolean shouldShowBezierEditAnchorStatusHud(Minecraft mc) {
        // Shown only while idle in edit mode with a wrench, outside spectator, with the HUD
        // visible, no screen open and an anchorpoint at the active position. Any drag or snap hint
        // hides it, so the two HUD rows never overlap.
        if (mc.player == null || McClientCompat.guiHidden(mc) || McClientCompat.screen(mc) != null) {
            return false;
        }
        if (mc.gameMode.getPlayerMode() == GameType.SPECTATOR) {
            return false;
        }
        if (!BezierHandleEditMode.isActive()) {
            return false;
        }
        if (!mc.player.getMainHandItem().is(AllItems.WRENCH) && !mc.player.getOffhandItem().is(AllItems.WRENCH)) {
            return false;
        }
        if (shouldShowBezierSnapControlHint()) {
            return false;
        }
        if (dragging || draggingTilt || draggingLift || draggingOpenEndpoint) {
            return false;
        }
        BlockPos ap = BezierHandleEditMode.getActiveAnchor();
        return ap != null
            && mc.level != null
            && mc.level.getBlockEntity(ap) instanceof CoasterAnchorpointBlockEntity;
    }

    /**
     * Draws one centred line with curvature, tilt and lift segments. The segment whose handle is
     * hovered turns yellow. The tilt and lift values are the anchor's stored values, not a live
     * preview.
     */
    public static void renderBezierEditAnchorStatusHud(Minecraft mc, GuiGraphicsExtractor guiGraphics) {
        if (!shouldShowBezierEditAnchorStatusHud(mc)) {
            return;
        }
        BlockPos ap = BezierHandleEditMode.getActiveAnchor();
        if (ap == null
            || mc.level == null
            || !(mc.level.getBlockEntity(ap) instanceof CoasterAnchorpointBlockEntity be)) {
            return;
        }
        final int white = 0xFFFFFF;
        final int yellowRgb = 0xFFDD55;
        Style styleWhite = Style.EMPTY.withColor(TextColor.fromRgb(white));
        Style styleCurvature =
            Style.EMPTY.withColor(TextColor.fromRgb(hoverPick != null ? yellowRgb : white));
        Style styleTilt =
            Style.EMPTY.withColor(TextColor.fromRgb(hoverTilt != null ? yellowRgb : white));
        Style styleLift =
            Style.EMPTY.withColor(TextColor.fromRgb(hoverLift != null ? yellowRgb : white));

        String tiltStr = CoasterBezierHandleEdit.formatJointBankDegreesReadout(be.getJointBankRadians());
        String liftStr = CoasterBezierHandleEdit.formatLiftMetersReadout(be.getLiftBlocks());

        var line =
            Component.empty()
                .append(
                    Component.translatable("sampcoasters.track.bezier_edit_anchor_status_curvature")
                        .withStyle(styleCurvature))
                .append(Component.translatable("sampcoasters.track.bezier_edit_anchor_status_sep").withStyle(styleWhite))
                .append(
                    Component.translatable("sampcoasters.track.bezier_edit_anchor_status_tilt", tiltStr)
                        .withStyle(styleTilt))
                .append(Component.translatable("sampcoasters.track.bezier_edit_anchor_status_sep").withStyle(styleWhite))
                .append(
                    Component.translatable("sampcoasters.track.bezier_edit_anchor_status_lift", liftStr)
                        .withStyle(styleLift));

        Font font = mc.font;
        int w = font.width(line);
        // Centres the line horizontally; a 100-pixel line on a 320-pixel-wide GUI starts at x =
        // 110.
        int x = (guiGraphics.guiWidth() - w) / 2;
        int y = bezierEditHudRowAboveHotbarY(mc, guiGraphics);
        int backdropTint = ARGB.color(255, white);
        guiGraphics.textWithBackdrop(font, line, x, y, w, backdropTint);
    }

    /**
     * Row top-Y for Bézier edit HUD lines, one font row above the hotbar area.
     */
    public static int editHudRowAboveHotbarY(Minecraft mc, GuiGraphicsExtractor guiGraphics) {
        return bezierEditHudRowAboveHotbarY(mc, guiGraphics);
    }

    private static int bezierEditHudRowAboveHotbarY(Minecraft mc, GuiGraphicsExtractor guiGraphics) {
        // yShift is 0, so the base offset is always 59 and the row top is guiHeight − 59 + 14 −
        // 11. For example, a 240-pixel-tall GUI gives y = 184.
        int yShift = 0;
        int y = guiGraphics.guiHeight() - Math.max(yShift, 59);
        /* Shift down 14 px, then step up one 9 px text row plus a 2 px gap. */
        y += 14;
        return y - 9 - 2;
    }

    /**
     * Hold-Alt fine-tune hint ([Alt] key + action), shown above the hotbar row while a lift, tilt, tangent,
     * or open-end extension preview is active; the key turns white while Alt is held.
     */
    public static void renderBezierSnapControlHintHud(Minecraft mc, GuiGraphicsExtractor guiGraphics) {
        // Shares the row with the status HUD, which hides itself whenever this hint is showing.
        if (!shouldShowBezierSnapControlHint() || mc.player == null || McClientCompat.guiHidden(mc) || mc.gameMode.getPlayerMode() == GameType.SPECTATOR) {
            return;
        }
        int y = bezierEditHudRowAboveHotbarY(mc, guiGraphics);
        final int altHighlightRgb = 0xFFFFFF;
        final int tooltipBlue = BezierHandleUiConfig.BEZIER_EDIT_HUD_BLUE_RGB;
        // The key text switches to white while Alt is held, showing that fine (unsnapped) control
        // is active; the rest stays blue.
        int keyRgb = isCreateAltFineDown() ? altHighlightRgb : tooltipBlue;
        Style keyStyle = Style.EMPTY.withColor(TextColor.fromRgb(keyRgb));
        MutableComponent bracketedKey =
            Component.literal("[").withStyle(keyStyle)
                .append(Component.literal("Alt").withStyle(keyStyle))
                .append(Component.literal("]").withStyle(keyStyle));
        MutableComponent hint =
            Component.translatable("sampcoasters.track.bezier_edit_lift_snap_hint", bracketedKey)
                .withStyle(Style.EMPTY.withColor(TextColor.fromRgb(tooltipBlue)));
        Font font = mc.font;
        int w = font.width(hint);
        int x = (guiGraphics.guiWidth() - w) / 2;
        int color = ARGB.color(255, tooltipBlue);
        guiGraphics.textWithBackdrop(font, hint, x, y, w, color);
    }

    /**
     * Lift counterpart of the tilt update: preview and lift value come from the same target. The
     * lift change in blocks drives the tick sound, and the readout appears only while the preview
     * is valid.
     */
    private static void updateLiftPreviewFromVirtualTarget(Minecraft mc) {
        Vec3 virtualTarget = liftDragEyeVirtualTarget(mc);
        if (virtualTarget == null) {
            return;
        }
        Level level = mc.level;
        liftPreview = CoasterBezierHandleEdit.computeLiftPreview(level, dragLiftAnchorPos, virtualTarget);
        Float w = CoasterBezierHandleEdit.computeLiftBlocksFromVirtualTarget(level, dragLiftAnchorPos, virtualTarget);
        if (w != null) {
            tickHandleDragSoundFromScalar(mc, w.floatValue());
            if (mc.player != null && liftPreview != null && liftPreview.valid()) {
                showLiveLiftReadout(mc, w);
            }
        }
    }

    /**
     * An invalid preview returns early, so the stored preview extension and readout keep their
     * last valid values; the tip drawn during the drag does not jump to an invalid length.
     */
    private static void updateOpenEndpointPreviewFromVirtualTarget(Minecraft mc) {
        Vec3 virtualTarget = openEndpointDragVirtualTarget(mc);
        if (virtualTarget == null) {
            return;
        }
        Level level = mc.level;
        if (level == null || dragOpenEndpointAnchorPos == null) {
            return;
        }
        CoasterBezierHandleEdit.OpenEndExtensionPreviewResult pr =
            CoasterBezierHandleEdit.computeOpenEndExtensionPreview(
                level, dragOpenEndpointAnchorPos, virtualTarget, false);
        if (!pr.valid()) {
            return;
        }
        openEndpointPreviewExtensionBlocks = pr.extensionBlocks();
        if (mc.player != null) {
            showLiveOpenEndExtensionReadout(mc, pr.extensionBlocks());
        }
        tickHandleDragSoundFromScalar(mc, pr.extensionBlocks());
    }

    @Nullable
    private static Vec3 openEndpointDragVirtualTarget(Minecraft mc) {
        Vec3 eyeRayTarget = openEndpointDragEyeVirtualTargetPlotLocal(mc);
        if (eyeRayTarget == null || mc.level == null || dragOpenEndpointAnchorPos == null) {
            return null;
        }
        return openEndDragVirtualTarget(mc.level, dragOpenEndpointAnchorPos, eyeRayTarget);
    }

    /**
     * With Alt held the raw target is used. Otherwise the raw extension length is computed,
     * snapped with snapExtensionBlocksToCenter, and turned back into a target that yields exactly
     * that snapped length. If no curve or length can be derived, the unsnapped target is used.
     */
    private static Vec3 openEndDragVirtualTarget(Level level, BlockPos anchorPos, Vec3 eyeRayTargetPlotLocal) {
        if (isCreateAltFineDown()) {
            return eyeRayTargetPlotLocal;
        }
        BezierConnection bc = CoasterOpenEndExtension.primaryCoasterCurveAt(level, anchorPos);
        if (bc == null) {
            return eyeRayTargetPlotLocal;
        }
        Float raw = CoasterOpenEndExtension.extensionBlocksFromVirtualTarget(level, anchorPos, bc, eyeRayTargetPlotLocal, false);
        if (raw == null) {
            return eyeRayTargetPlotLocal;
        }
        float snapped = CoasterOpenEndExtension.snapExtensionBlocksToCenter(raw);
        return CoasterOpenEndExtension.virtualTargetZoneLocalForExtensionBlocks(bc, anchorPos, eyeRayTargetPlotLocal, snapped);
    }

    @Nullable
    private static Vec3 openEndpointDragEyeVirtualTargetPlotLocal(Minecraft mc) {
        Level level = mc.level;
        if (level == null || dragOpenEndpointAnchorPos == null || mc.player == null) {
            return null;
        }
        float pt = AnimationTickHolder.getPartialTicks(level);
        Vec3 eye = mc.player.getEyePosition(pt);
        Vec3 fwd = mc.player.getViewVector(pt);
        if (fwd.lengthSqr() < 1e-12) {
            fwd = cameraLookDir(McClientCompat.camera(mc));
        } else {
            fwd = fwd.normalize();
        }
        Vec3 eyeRayTargetRender = eye.add(fwd.scale(dragViewForwardDistance));
        return CoasterAnchorClientSpace.toZoneLocal(level, dragOpenEndpointAnchorPos, eyeRayTargetRender);
    }

    /**
     * Lift handle target on the drag eye ray, following the camera; snapped unless Alt is held.
     */
    @Nullable
    private static Vec3 liftDragEyeVirtualTarget(Minecraft mc) {
        Level level = mc.level;
        if (level == null || dragLiftAnchorPos == null || mc.player == null) {
            return null;
        }
        float pt = AnimationTickHolder.getPartialTicks(level);
        Vec3 eye = mc.player.getEyePosition(pt);
        Vec3 fwd = mc.player.getViewVector(pt);
        if (fwd.lengthSqr() < 1e-12) {
            fwd = cameraLookDir(McClientCompat.camera(mc));
        } else {
            fwd = fwd.normalize();
        }
        Vec3 eyeRayTarget = eye.add(fwd.scale(dragViewForwardDistance));
        return liftDragVirtualTarget(mc, level, eyeRayTarget);
    }

    /**
     * Called at every drag start and every cancel, so sound deltas never span two drags.
     */
    private static void resetHandleDragSoundSample() {
        lastHandleDragSoundWorldPos = null;
        lastHandleDragSoundScalar = Double.NaN;
        handleDragTickSoundAccum = 0;
    }

    /**
     * The first call after a reset only stores the position; later calls feed the straight-line
     * distance moved since the previous tick.
     */
    private static void tickHandleDragSoundFromWorldPos(Minecraft mc, @Nullable Vec3 currentWorld) {
        if (mc.player == null || mc.level == null || currentWorld == null) {
            return;
        }
        if (lastHandleDragSoundWorldPos == null) {
            lastHandleDragSoundWorldPos = currentWorld;
            return;
        }
        accumulateHandleDragSoundFromMovement(mc, lastHandleDragSoundWorldPos.distanceTo(currentWorld));
        lastHandleDragSoundWorldPos = currentWorld;
    }

    /**
     * Same seeding rule for scalar drags; the absolute change between ticks is treated as
     * movement.
     */
    private static void tickHandleDragSoundFromScalar(Minecraft mc, double current) {
        if (mc.player == null || mc.level == null || Double.isNaN(current)) {
            return;
        }
        if (Double.isNaN(lastHandleDragSoundScalar)) {
            lastHandleDragSoundScalar = current;
            return;
        }
        accumulateHandleDragSoundFromMovement(mc, Math.abs(current - lastHandleDragSoundScalar));
        lastHandleDragSoundScalar = current;
    }

    /**
     * Soft Create {@code SCROLL_VALUE} ticks for accumulated drag movement, with slightly randomized pitch.
     */
    private static void accumulateHandleDragSoundFromMovement(Minecraft mc, double deltaBlocks) {
        // Changes below 0.002 are treated as jitter and dropped. The rest accumulates, and one
        // sound plays per 0.08 collected. A single 0.2 step from an empty accumulator plays two
        // sounds and leaves 0.04. Volume is that step × 0.85 clamped to 0.035–0.1 (0.1 here), and
        // pitch varies randomly between 0.84 and 1.10.
        if (deltaBlocks < HANDLE_DRAG_SOUND_MIN_DELTA_BLOCKS) {
            return;
        }
        handleDragTickSoundAccum += deltaBlocks;
        while (handleDragTickSoundAccum >= HANDLE_DRAG_SOUND_BLOCKS_PER_TICK) {
            handleDragTickSoundAccum -= HANDLE_DRAG_SOUND_BLOCKS_PER_TICK;
            float vol = Mth.clamp((float) (deltaBlocks * 0.85f), 0.035f, 0.1f);
            float pitch = 0.84f + mc.level.getRandom().nextFloat() * 0.26f;
            BezierHandleClientSounds.playCreateUi(AllSoundEvents.SCROLL_VALUE.getMainEvent(), vol, pitch);
        }
    }

    /**
     * Converts the render-space target into zone-local space. With Alt held it is returned as is.
     * Otherwise the lift it implies is snapped to the nearest half block and the target is rebuilt
     * for that stored lift. If either step yields null, the unsnapped zone-local target is used.
     */
    private static Vec3 liftDragVirtualTarget(Minecraft mc, Level level, Vec3 eyeRayTargetRender) {
        if (dragLiftAnchorPos == null) {
            return eyeRayTargetRender;
        }
        Vec3 eyeRayTarget = CoasterAnchorClientSpace.toZoneLocal(level, dragLiftAnchorPos, eyeRayTargetRender);
        if (isCreateAltFineDown()) {
            return eyeRayTarget;
        }
        Float rawLift = CoasterBezierHandleEdit.computeLiftBlocksFromVirtualTarget(level, dragLiftAnchorPos, eyeRayTarget);
        if (rawLift == null) {
            return eyeRayTarget;
        }
        float snapped = CoasterBezierHandleEdit.snapLiftBlocksToNearestHalf(rawLift);
        Vec3 adj =
            CoasterBezierHandleEdit.liftVirtualTargetWorldForStoredLift(
                level, dragLiftAnchorPos, eyeRayTarget, snapped);
        return adj != null ? adj : eyeRayTarget;
    }

    /**
     * Left or right Alt held (GLFW poll), without going through the key-mapping system.
     */
    private static boolean isCreateAltFineDown() {
        // Reads the window directly, so either Alt key counts regardless of key bindings or which
        // screen handles input.
        long win = Minecraft.getInstance().getWindow().handle();
        return GLFW.glfwGetKey(win, GLFW.GLFW_KEY_LEFT_ALT) == GLFW.GLFW_PRESS
            || GLFW.glfwGetKey(win, GLFW.GLFW_KEY_RIGHT_ALT) == GLFW.GLFW_PRESS;
    }

    /**
     * Tilt counterpart of the lift snap: the bank angle implied by the target is snapped to the
     * anchor's tilt step and the target is rebuilt for that angle. Alt or a null result keeps the
     * unsnapped zone-local target.
     */
    private static Vec3 tiltDragVirtualTarget(Minecraft mc, Level level, Vec3 eyeRayTargetRender) {
        if (dragTiltAnchorPos == null) {
            return eyeRayTargetRender;
        }
        Vec3 eyeRayTarget = CoasterAnchorClientSpace.toZoneLocal(level, dragTiltAnchorPos, eyeRayTargetRender);
        if (isCreateAltFineDown()) {
            return eyeRayTarget;
        }
        Double rawTheta =
            CoasterBezierHandleEdit.computeJointBankRadiansFromVirtualTarget(level, dragTiltAnchorPos, eyeRayTarget);
        if (rawTheta == null) {
            return eyeRayTarget;
        }
        double snapped =
            CoasterBezierHandleEdit.snapJointBankRadiansToNearestTiltSnapStep(level, dragTiltAnchorPos, rawTheta);
        Vec3 adj =
            CoasterBezierHandleEdit.tiltVirtualTargetWorldForJointBankRadians(
                level, dragTiltAnchorPos, eyeRayTarget, snapped);
        return adj != null ? adj : eyeRayTarget;
    }

    /**
     * Tilt handle target on the drag eye ray, following the camera; snapped unless Alt is held.
     */
    @Nullable
    private static Vec3 tiltDragEyeVirtualTarget(Minecraft mc) {
        Level level = mc.level;
        if (level == null || dragTiltAnchorPos == null || mc.player == null) {
            return null;
        }
        float pt = AnimationTickHolder.getPartialTicks(level);
        Vec3 eye = mc.player.getEyePosition(pt);
        Vec3 fwd = mc.player.getViewVector(pt);
        if (fwd.lengthSqr() < 1e-12) {
            fwd = cameraLookDir(McClientCompat.camera(mc));
        } else {
            fwd = fwd.normalize();
        }
        Vec3 eyeRayTarget = eye.add(fwd.scale(dragViewForwardDistance));
        return tiltDragVirtualTarget(mc, level, eyeRayTarget);
    }

    /**
     * On release the active drag refreshes its preview once more and recomputes the snapped
     * target. Only a valid preview sends its payload and plays the success sound. Successful tilt,
     * lift and open-end commits cancel without clearing the action bar, so the final readout stays
     * visible. Every failure, and the tangent path in all cases, clears it.
     */
    private static void releaseCommit(Minecraft mc) {
        if (draggingTilt) {
            updateTiltPreviewFromVirtualTarget(mc);
            if (tiltPreview == null || !tiltPreview.valid() || dragTiltAnchorPos == null || mc.level == null || mc.player == null) {
                cancelInner(mc, true);
                rightMouseWasDown = false;
                return;
            }
            Vec3 virtualTarget = tiltDragEyeVirtualTarget(mc);
            if (virtualTarget == null) {
                cancelInner(mc, true);
                rightMouseWasDown = false;
                return;
            }
            // Tilt and lift payloads carry the snapped zone-local target, not the angle or lift
            // value; the value is derived again from that target.
            PacketSend.sendToServer(new BezierTiltEditPayload(dragTiltAnchorPos, virtualTarget));
            BezierHandleClientSounds.playCommitSuccessSound(mc);
            cancelInner(mc, false);
            rightMouseWasDown = false;
            return;
        }

        if (draggingLift) {
            updateLiftPreviewFromVirtualTarget(mc);
            if (liftPreview == null || !liftPreview.valid() || dragLiftAnchorPos == null || mc.level == null || mc.player == null) {
                cancelInner(mc, true);
                rightMouseWasDown = false;
                return;
            }
            float pt = AnimationTickHolder.getPartialTicks(mc.level);
            Vec3 eye = mc.player.getEyePosition(pt);
            Vec3 fwd = mc.player.getViewVector(pt);
            if (fwd.lengthSqr() < 1e-12) {
                fwd = cameraLookDir(McClientCompat.camera(mc));
            } else {
                fwd = fwd.normalize();
            }
            // The target is rebuilt the same way as liftDragEyeVirtualTarget so the committed lift
            // matches the last previewed one.
            Vec3 eyeRayTarget = eye.add(fwd.scale(dragViewForwardDistance));
            Vec3 virtualTarget = liftDragVirtualTarget(mc, mc.level, eyeRayTarget);
            PacketSend.sendToServer(new BezierLiftEditPayload(dragLiftAnchorPos, virtualTarget));
            BezierHandleClientSounds.playCommitSuccessSound(mc);
            cancelInner(mc, false);
            rightMouseWasDown = false;
            return;
        }

        if (draggingOpenEndpoint) {
            updateOpenEndpointPreviewFromVirtualTarget(mc);
            // An open-end drag with no valid extension ever recorded is cancelled rather than
            // committing an unseen length.
            if (dragOpenEndpointAnchorPos == null || mc.level == null || mc.player == null
                || Float.isNaN(openEndpointPreviewExtensionBlocks)) {
                cancelInner(mc, true);
                rightMouseWasDown = false;
                return;
            }
            Vec3 virtualTarget = openEndpointDragVirtualTarget(mc);
            if (virtualTarget == null) {
                cancelInner(mc, true);
                rightMouseWasDown = false;
                return;
            }
            PacketSend.sendToServer(new BezierOpenEndExtensionEditPayload(dragOpenEndpointAnchorPos, virtualTarget));
            BezierHandleClientSounds.playCommitSuccessSound(mc);
            cancelInner(mc, false);
            rightMouseWasDown = false;
            return;
        }

        // Tangent commit: only a valid preview sends the payload, which holds the host, remote
        // key, endpoint index and the snapped offset from the anchor's world centre. An invalid
        // preview ends the drag silently.
        updatePreviewFromVirtualTarget(mc);
        if (preview != null && preview.valid() && mc.level != null && mc.player != null && dragEndpointPos != null) {
            Vec3 raw = computeTangentDragRawEyeTarget(mc);
            if (raw != null) {
                Vec3 virtualTarget = computeTangentGuideSnap(mc, raw).snappedVirtualTarget();
                Vec3 handleRoot = CoasterAnchorpointBlockEntity.worldCenter(mc.level, dragEndpointPos);
                Vec3 handleOffset = virtualTarget.subtract(handleRoot);
                PacketSend.sendToServer(new BezierHandleEditPayload(
                    dragPrimaryHost,
                    dragRemoteEnd,
                    dragEndpointIndex,
                    handleOffset));
                BezierHandleClientSounds.playCommitSuccessSound(mc);
            }
        }
        cancelInner(mc, true);
        rightMouseWasDown = false;
    }

    private static void cancelInner() {
        cancelInner(Minecraft.getInstance(), true);
    }

    /**
     * Resets every drag, hover, preview and sound field, including the activation suppress flag.
     * clientTick calls this every tick whenever edit conditions fail, so the action bar is blanked
     * only when a drag was actually active; otherwise other action-bar messages would be wiped
     * every tick.
     */
    private static void cancelInner(Minecraft mc, boolean clearHandleHud) {
        /*
         * Capture the drag flags before reset; the action bar is cleared with an empty message only when a drag ended.
         */
        final boolean hadLiftDrag = draggingLift;
        final boolean hadTiltDrag = draggingTilt;
        final boolean hadTangentDrag = dragging;
        final boolean hadOpenEndpointDrag = draggingOpenEndpoint;
        suppressHandleGrabUntilRightRelease = false;
        resetHandleDragSoundSample();
        dragging = false;
        draggingTilt = false;
        draggingLift = false;
        draggingOpenEndpoint = false;
        hoverPick = null;
        hoverTilt = null;
        hoverLift = null;
        hoverOpenEndpoint = null;
        dragPrimaryHost = null;
        dragRemoteEnd = null;
        dragEndpointPos = null;
        dragTiltAnchorPos = null;
        dragLiftAnchorPos = null;
        dragOpenEndpointAnchorPos = null;
        openEndpointPreviewExtensionBlocks = Float.NaN;
        dragActiveEdgeKey = null;
        dragViewForwardDistance = 0;
        preview = null;
        tiltPreview = null;
        liftPreview = null;
        if (clearHandleHud
            && (hadLiftDrag || hadTiltDrag || hadTangentDrag || hadOpenEndpointDrag)
            && mc != null
            && mc.player != null) {
            PlayerCompat.displayClientMessage(mc.player, Component.empty(), true);
        }
    }

    public static BezierHandleDragManager.HandlePick getHoverPick() {
        return hoverPick;
    }

    /**
     * True for any of the four drag kinds.
     */
    public static boolean isDraggingHandle() {
        return dragging || draggingTilt || draggingLift || draggingOpenEndpoint;
    }

    /**
     * True while dragging a <em>tangent</em> handle (not tilt / lift / open end).
     */
    public static boolean isDraggingTangentHandle() {
        return dragging;
    }

    /**
     * True while a Bézier tangent handle drag is active and the grab endpoint is on this anchor.
     */
    public static boolean isDraggingTangentOnAnchor(BlockPos anchorBlock) {
        // Compares against the anchor that owns the grabbed handle, which may differ from the
        // curve's storage host.
        return dragging && dragEndpointPos != null && dragEndpointPos.equals(anchorBlock);
    }

    public static boolean isDraggingOpenEndpointHandle() {
        return draggingOpenEndpoint;
    }

    /**
     * Hover-highlight queries return false while any drag is active, so only the dragged handle is
     * emphasized.
     */
    public static boolean isHoveredOpenEndpointAnchor(BlockPos anchorBlock) {
        return !dragging
            && !draggingTilt
            && !draggingLift
            && !draggingOpenEndpoint
            && hoverOpenEndpoint != null
            && hoverOpenEndpoint.anchorPos().equals(anchorBlock);
    }

    public static boolean isDraggingTiltHandle() {
        return draggingTilt;
    }

    public static boolean isDraggingLiftHandle() {
        return draggingLift;
    }

    /**
     * True when RMB edit work should not use vanilla interaction: already dragging, or cursor is over any edit handle.
     */
    public static boolean isHoveringOrDraggingAnyHandle(Minecraft mc) {
        // Calls resolveHover, so asking this question also refreshes the shared hover fields.
        if (isDraggingHandle()) {
            return true;
        }
        if (!BezierHandleEditMode.isActive() || mc.player == null || mc.level == null) {
            return false;
        }
        resolveHover(mc);
        return hoverPick != null || hoverTilt != null || hoverLift != null || hoverOpenEndpoint != null;
    }

    /**
     * Whether vanilla item use should be skipped this frame so the wrench does not act on blocks.
     */
    public static boolean shouldSuppressVanillaUse(Minecraft mc) {
        // With a screen open this always returns false, leaving vanilla use untouched.
        if (mc.player == null || mc.level == null || McClientCompat.screen(mc) != null) {
            return false;
        }
        return isHoveringOrDraggingAnyHandle(mc);
    }

    @Nullable
    public static CoasterBezierHandleEdit.PreviewResult currentDragPreview() {
        if (draggingTilt) {
            return tiltPreview;
        }
        return draggingLift ? liftPreview : preview;
    }

    /**
     * While dragging tangent, tilt or lift, anchor orientation taken from the live preview curves.
     */
    @Nullable
    public static AnchorFrameOverride livePreviewedAnchorFrame(BlockPos anchor) {
        CoasterBezierHandleEdit.PreviewResult pr = currentDragPreview();
        if (pr == null || pr.allUpdated() == null) {
            return null;
        }
        for (BezierConnection c : pr.allUpdated()) {
            if (c.bePositions.getFirst().equals(anchor)) {
                Vec3 tIn = CoasterBezierHandleEdit.tangentIntoFromAnchor(c, anchor);
                if (tIn != null) {
                    return new AnchorFrameOverride(
                        c.starts.getFirst(),
                        c.normals.getFirst(),
                        tIn);
                }
            }
            if (c.bePositions.getSecond().equals(anchor)) {
                Vec3 tIn = CoasterBezierHandleEdit.tangentIntoFromAnchor(c, anchor);
                if (tIn != null) {
                    return new AnchorFrameOverride(
                        c.starts.getSecond(),
                        c.normals.getSecond(),
                        tIn);
                }
            }
        }
        return null;
    }

    /**
     * Resolves the hovered tangent pick back to its primary curve and checks both the edge key and
     * the owning endpoint anchor, so the same anchor on another curve does not match.
     */
    public static boolean isHoveredEndpoint(Minecraft mc, String edgeKey, BlockPos endpointBlock) {
        if (dragging || draggingTilt || draggingLift || mc.level == null) {
            return false;
        }
        HandlePick h = hoverPick;
        if (h == null) {
            return false;
        }
        BezierConnection bc = loadPrimary(mc.level, h.primaryHost(), h.remoteEnd());
        if (bc == null || !edgeKey(bc).equals(edgeKey)) {
            return false;
        }
        BlockPos ep = h.endpointIndex() == 0 ? bc.bePositions.getFirst() : bc.bePositions.getSecond();
        return ep.equals(endpointBlock);
    }

    /**
     * Matches only the grabbed endpoint of the dragged edge, not the other endpoint on the same
     * curve.
     */
    public static boolean isDraggingEndpoint(String edgeKey, BlockPos endpointBlock) {
        return dragging
            && dragActiveEdgeKey != null
            && dragEndpointPos != null
            && dragActiveEdgeKey.equals(edgeKey)
            && dragEndpointPos.equals(endpointBlock);
    }

    public static boolean isDraggingTiltOnAnchor(BlockPos anchorBlock) {
        // True only during a tilt drag on this exact anchor.
        return draggingTilt && dragTiltAnchorPos != null && dragTiltAnchorPos.equals(anchorBlock);
    }

    public static boolean isHoveredTiltAnchor(BlockPos anchorBlock) {
        return !dragging && !draggingTilt && !draggingLift && hoverTilt != null && hoverTilt.anchorPos().equals(anchorBlock);
    }

    public static boolean isDraggingLiftOnAnchor(BlockPos anchorBlock) {
        // True only during a lift drag on this exact anchor.
        return draggingLift && dragLiftAnchorPos != null && dragLiftAnchorPos.equals(anchorBlock);
    }

    public static boolean isHoveredLiftAnchor(BlockPos anchorBlock) {
        return !dragging && !draggingTilt && !draggingLift && hoverLift != null && hoverLift.anchorPos().equals(anchorBlock);
    }

    /**
     * Solves |ro + t·rd − center|² = r² for a unit rd, which reduces to t² + 2bt + c = 0. It
     * returns the nearer root at least 1e-4 ahead, so an eye inside the sphere gets the exit
     * point, and −1 on a miss. With ro at the origin, rd = +X, centre (5, 0, 0) and r = 1: b = −5,
     * c = 24, disc = 1, roots 4 and 6, result 4.
     */
    private static double raySphere(Vec3 ro, Vec3 rd, Vec3 center, double radius) {
        Vec3 oc = ro.subtract(center);
        double b = oc.dot(rd);
        double c = oc.dot(oc) - radius * radius;
        double disc = b * b - c;
        if (disc < 0) {
            return -1;
        }
        double sqrt = Math.sqrt(disc);
        double t0 = -b - sqrt;
        double t1 = -b + sqrt;
        return t0 >= 1e-4 ? t0 : (t1 >= 1e-4 ? t1 : -1);
    }

    /**
     * Order-independent key for a curve: the two anchor positions packed as longs with the smaller
     * first. Ends packing to 10 and 3 give "3:10" whichever end is first, so primary and secondary
     * copies share a key.
     */
    public static String edgeKey(BezierConnection bc) {
        long a = bc.bePositions.getFirst().asLong();
        long b = bc.bePositions.getSecond().asLong();
        return a <= b ? a + ":" + b : b + ":" + a;
    }

    /**
     * Gives renderers the curve to draw for an edge: the matching curve from the active tilt, lift
     * or tangent preview, checked in that order. Edges not in the preview, idle states and
     * open-end drags get the world curve.
     */
    public static BezierConnection previewCurveOrWorld(String edgeKey, BezierConnection worldBc) {
        if (draggingTilt && tiltPreview != null) {
            for (BezierConnection c : tiltPreview.allUpdated()) {
                if (edgeKey(c).equals(edgeKey)) {
                    return c;
                }
            }
            return worldBc;
        }
        if (draggingLift && liftPreview != null) {
            for (BezierConnection c : liftPreview.allUpdated()) {
                if (edgeKey(c).equals(edgeKey)) {
                    return c;
                }
            }
            return worldBc;
        }
        if (!dragging || preview == null) {
            return worldBc;
        }
        for (BezierConnection c : preview.allUpdated()) {
            if (edgeKey(c).equals(edgeKey)) {
                return c;
            }
        }
        return worldBc;
    }

    /**
     * Covers tilt, lift and tangent drags only; an open-end drag is never reported as valid or
     * invalid here.
     */
    public static boolean previewValid() {
        return (draggingTilt && tiltPreview != null && tiltPreview.valid())
            || (draggingLift && liftPreview != null && liftPreview.valid())
            || (dragging && preview != null && preview.valid());
    }

    public static boolean previewInvalidDrag() {
        return (draggingTilt && tiltPreview != null && !tiltPreview.valid())
            || (draggingLift && liftPreview != null && !liftPreview.valid())
            || (dragging && preview != null && !preview.valid());
    }

    /**
     * Tints an edge as invalid only if the live preview is invalid and actually reshapes that
     * edge.
     */
    public static boolean invalidTint(String edgeKey) {
        return previewInvalidDrag() && previewTouchesEdge(edgeKey);
    }

    public static boolean validDragTint(String edgeKey) {
        return previewValid() && previewTouchesEdge(edgeKey);
    }

    /**
     * True when the active drag's preview contains a curve with this edge key; false when idle or
     * during an open-end drag.
     */
    private static boolean previewTouchesEdge(String ek) {
        if (draggingTilt && tiltPreview != null) {
            for (BezierConnection c : tiltPreview.allUpdated()) {
                if (edgeKey(c).equals(ek)) {
                    return true;
                }
            }
        }
        if (draggingLift && liftPreview != null) {
            for (BezierConnection c : liftPreview.allUpdated()) {
                if (edgeKey(c).equals(ek)) {
                    return true;
                }
            }
        }
        if (!dragging || preview == null) {
            return false;
        }
        for (BezierConnection c : preview.allUpdated()) {
            if (edgeKey(c).equals(ek)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tangent pick: primaryHost stores the curve, remoteEnd is its key in that host's map,
     * endpointIndex is 0 or 1, and handleTipWorld is the render-space tip that was hit.
     */
    public record HandlePick(BlockPos primaryHost, BlockPos remoteEnd, int endpointIndex, Vec3 handleTipWorld) {
    }


    /**
     * Tilt hover: the anchor and the render-space tip at the end of the tilt stalk.
     */
    public record TiltHover(BlockPos anchorPos, Vec3 tipWorld) {
    }


    /**
     * Lift hover: the anchor and the render-space tip at the end of the lift stalk.
     */
    public record LiftHover(BlockPos anchorPos, Vec3 tipWorld) {
    }


    /**
     * Open-end hover: the anchor and the extension tip. The tip is built without a hit test, so it
     * counts as a hover only after the ray check in resolveHover.
     */
    public record OpenEndpointHover(BlockPos anchorPos, Vec3 tipWorld) {
    }


    /**
     * Frame for drawing an anchor from a preview: the curve start at the anchor, its normal there,
     * and the tangent pointing into the curve.
     */
    public record AnchorFrameOverride(Vec3 center, Vec3 faceNormal, Vec3 tangentInto) {
    }
}
