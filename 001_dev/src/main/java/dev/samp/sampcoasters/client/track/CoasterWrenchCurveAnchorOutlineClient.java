/*
 * Drives client-side wrench interaction with coaster curves. Each tick it keeps up to two Create
 * Outliner boxes, and on a use-key press it either removes a chain lift or starts Bezier handle
 * editing. clientTick and onUseItemKey share the same gating (a wrench in either hand, cart edit
 * mode off, no Bezier handle hovered or dragged). They also share the same closest-anchor lookup
 * from CoasterTrackOpenEndpointOutlineClient, so the highlighted anchor matches the one a click
 * would open. The edit outline follows BezierHandleEditMode's active anchor and takes its color
 * from the drag state.
 */
package dev.samp.sampcoasters.client.track;

import dev.samp.sampcoasters.track.BezierHandleUiConfig;
import com.zurrtum.create.AllItems;
import com.zurrtum.create.client.catnip.animation.AnimationTickHolder;
import com.zurrtum.create.client.catnip.outliner.Outliner;
import com.zurrtum.create.client.content.trains.track.TrackBlockOutline;

import dev.samp.sampcoasters.client.cart.CoasterCartEditMode;
import dev.samp.sampcoasters.client.track.graph.CoasterPathGraphManagerClient;
import dev.samp.sampcoasters.compat.McClientCompat;
import dev.samp.sampcoasters.track.CoasterBezierHandleEdit;
import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlock;
import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlockEntity;
import dev.samp.sampcoasters.track.graph.CoasterPathEdge;
import dev.samp.sampcoasters.track.graph.CoasterPathGraph;
import dev.samp.sampcoasters.track.graph.CoasterPathGraphManager;
import dev.samp.sampcoasters.track.graph.CoasterPathTrackFrame;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Create wrench interaction with coaster curves: outlines the anchor a click would target and the anchor
 * currently under edit.
 */
@Environment(EnvType.CLIENT)
public final class CoasterWrenchCurveAnchorOutlineClient {
    /** Outline of the anchor a wrench click would target. */
    private static final String OUTLINER_KEY_BRIGHT = "wrench_curve_nearest_anchor";
    /** Outline of the anchor currently being edited. */
    private static final String OUTLINER_KEY_EDIT_ACTIVE = "wrench_edit_active_anchor";
    private static final int BRIGHT_OUTLINE_COLOR = 0xFFDD55;

    /**
     * Squared form of a 64-block radius, passed to nearestGraphHit as its search limit.
     */
    private static final double HOVER_GRAPH_SEARCH_SQ = 64.0 * 64.0;

    private CoasterWrenchCurveAnchorOutlineClient() {
    }

    /**
     * Wrench: shift+use removes a chain lift at the hovered curve point; plain use starts handle editing
     * at the closest curve anchor.
     */
    public static boolean onUseItemKey(InteractionHand hand) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            return false;
        }
        // Off-hand presses are ignored even when the wrench is held in the off hand, because
        // isHoldingWrench accepts either hand.
        if (hand != InteractionHand.MAIN_HAND) {
            return false;
        }
        if (!isHoldingWrench(mc.player)) {
            return false;
        }
        if (CoasterCartEditMode.isActive()) {
            return false;
        }
        // While a Bezier handle is hovered or dragged, the curve actions are skipped so they do
        // not compete with handle interaction.
        if (BezierHandleDragManager.isHoveringOrDraggingAnyHandle(mc)) {
            return false;
        }
        if (!isLookingAtCoasterCurve(mc)) {
            return false;
        }
        // Shift selects removal; when no graph point is found or nothing is removed, the press is
        // reported as unhandled.
        if (mc.player.isShiftKeyDown()) {
            CoasterPathTrackFrame.GraphHit hit = resolveHoveredCurveGraphHit(mc);
            if (hit == null) {
                return false;
            }
            if (!BezierHandleEditMode.tryRemoveChainLiftFromCurveInteract(mc.level, mc.player, hit)) {
                return false;
            }
            return true;
        }
        BlockPos anchor = CoasterTrackOpenEndpointOutlineClient.resolveClosestCurveAnchor(mc);
        if (anchor == null) {
            return false;
        }
        // The result of tryActivateFromCurveInteract is ignored: once an anchor is found, the
        // press counts as handled.
        BezierHandleEditMode.tryActivateFromCurveInteract(mc.level, mc.player, anchor);
        return true;
    }

    @Nullable
    private static CoasterPathTrackFrame.GraphHit resolveHoveredCurveGraphHit(Minecraft mc) {
        // Maps the hovered curve to its path-graph edges and picks the nearest point on them to
        // the hovered world position at the current partial tick. Returns null when no curve is
        // hovered or the curve has no edges in the client graph.
        HoveredCoasterCurve hovered = CoasterTrackOpenEndpointOutlineClient.resolveHoveredCoasterCurve(mc);
        if (hovered == null) {
            return null;
        }
        float pt = AnimationTickHolder.getPartialTicks(mc.level);
        CoasterPathGraph graph = CoasterPathGraphManagerClient.get(mc.level);
        List<CoasterPathEdge> curveEdges = CoasterPathGraphManager.edgesForBezier(graph, hovered.bc());
        if (curveEdges.isEmpty()) {
            return null;
        }
        return CoasterPathTrackFrame.nearestGraphHit(mc.level, curveEdges, hovered.hoverWorld(), HOVER_GRAPH_SEARCH_SQ, (double) pt);
    }

    public static void clientTick(Minecraft mc) {
        // Both outlines are removed when a screen is open, no wrench is held or cart edit mode is
        // on, so no box lingers after wrench use ends.
        if (mc.player == null || mc.level == null || McClientCompat.screen(mc) != null) {
            clearAllOutlines();
            return;
        }
        if (!isHoldingWrench(mc.player)) {
            clearAllOutlines();
            return;
        }
        if (CoasterCartEditMode.isActive()) {
            clearAllOutlines();
            return;
        }
        // The edit outline is updated before the handle check so it stays visible while a handle
        // is hovered or dragged; only the target outline is removed in that case.
        BlockPos editAnchor = BezierHandleEditMode.getActiveAnchor();
        if (editAnchor != null) {
            showAnchorBlockOutline(mc.level, editAnchor, OUTLINER_KEY_EDIT_ACTIVE, resolveEditAnchorOutlineColor());
        } else {
            Outliner.getInstance().remove(OUTLINER_KEY_EDIT_ACTIVE);
        }
        if (BezierHandleDragManager.isHoveringOrDraggingAnyHandle(mc)) {
            Outliner.getInstance().remove(OUTLINER_KEY_BRIGHT);
            return;
        }
        // A directly aimed anchor with legs takes priority over the closest anchor found from the
        // curve.
        BlockPos brightTarget = resolveDirectConnectedAnchorLook(mc);
        if (brightTarget == null && isLookingAtCoasterCurve(mc)) {
            // Same "closest anchor to curve hit" rule as the click path, so the highlight
            // agrees with what a click targets.
            brightTarget = CoasterTrackOpenEndpointOutlineClient.resolveClosestCurveAnchor(mc);
        }
        // Skipping the edit anchor keeps the two keys from drawing overlapping boxes at one
        // position.
        if (brightTarget == null || brightTarget.equals(editAnchor)) {
            Outliner.getInstance().remove(OUTLINER_KEY_BRIGHT);
            return;
        }
        showAnchorBlockOutline(mc.level, brightTarget, OUTLINER_KEY_BRIGHT, BRIGHT_OUTLINE_COLOR);
    }

    private static int resolveEditAnchorOutlineColor() {
        // Gray when idle, blue while dragging, red-orange when the drag preview is invalid.
        if (!BezierHandleDragManager.isDraggingHandle()) {
            return BezierHandleUiConfig.BEZIER_EDIT_ANCHOR_OUTLINE_RGB;
        }
        CoasterBezierHandleEdit.PreviewResult pr = BezierHandleDragManager.currentDragPreview();
        // No preview yet is not treated as invalid.
        return (pr == null || pr.valid()) ? BezierHandleUiConfig.BEZIER_HANDLE_PREVIEW_VALID_RGB : BezierHandleUiConfig.BEZIER_HANDLE_PREVIEW_INVALID_RGB;
    }

    private static boolean isHoldingWrench(LocalPlayer player) {
        return player.getMainHandItem().is(AllItems.WRENCH) || player.getOffhandItem().is(AllItems.WRENCH);
    }

    /**
     * The looked-at block, only when it is a {@link CoasterAnchorpointBlock} with at least one connected leg.
     */
    @Nullable
    private static BlockPos resolveDirectConnectedAnchorLook(Minecraft mc) {
        HitResult hit = mc.hitResult;
        if (!(hit instanceof BlockHitResult bhr) || hit.getType() != HitResult.Type.BLOCK) {
            return null;
        }
        BlockPos pos = bhr.getBlockPos();
        if (!(mc.level.getBlockState(pos).getBlock() instanceof CoasterAnchorpointBlock)) {
            return null;
        }
        // The block check alone is not enough, because the block entity supplies the leg count; a
        // missing or mismatched entity yields null.
        if (!(mc.level.getBlockEntity(pos) instanceof CoasterAnchorpointBlockEntity be)) {
            return null;
        }
        if (be.legCount() < 1) {
            return null;
        }
        return pos;
    }

    private static boolean isLookingAtCoasterCurve(Minecraft mc) {
        // An active peer-curve hit counts as a curve even while a block is aimed. Otherwise any
        // block hit wins over Create's track outline result, which is read from its static field.
        if (AnchorPeerCurveHit.isActive()) {
            return true;
        }
        if (mc.hitResult != null && mc.hitResult.getType() == HitResult.Type.BLOCK) {
            return false;
        }
        return TrackBlockOutline.result != null;
    }

    /**
     * Draws the block's own shape bounds moved to its world position rather than a full cube. The
     * key is removed instead when the block is no longer an anchor or its shape is empty, so a
     * removed anchor leaves no stale box.
     */
    private static void showAnchorBlockOutline(Level level, BlockPos pos, String outlinerKey, int color) {
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof CoasterAnchorpointBlock)) {
            Outliner.getInstance().remove(outlinerKey);
            return;
        }
        VoxelShape shape = state.getShape(level, pos);
        if (shape.isEmpty()) {
            Outliner.getInstance().remove(outlinerKey);
            return;
        }
        Outliner.getInstance()
                .showAABB(outlinerKey, shape.bounds().move(pos))
                .colored(color)
                .lineWidth(1f / 16f);
    }

    /**
     * Called from the clientTick exits where wrench interaction does not apply at all; the other
     * exits remove only the target outline.
     */
    private static void clearAllOutlines() {
        Outliner o = Outliner.getInstance();
        o.remove(OUTLINER_KEY_BRIGHT);
        o.remove(OUTLINER_KEY_EDIT_ACTIVE);
    }
}
