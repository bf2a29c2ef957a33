/*
 * Drives the client side of chain-lift placement while the player holds an iron chain. Each tick,
 * clientTick outlines the nearest eligible anchor with a shaft preview; a first use-key press
 * stores it as the start anchor and locks its shaft axis. Later ticks resolve a span preview
 * towards a hovered anchor or curve point, then colour the outlines, show action-bar errors and
 * spawn path particles. A second press with a VALID preview sends a ChainLiftCommitPayload and
 * clears the selection. All state is static and shared: the selection, the locked axis, the
 * action-bar flag and a one-entry span-preview cache that clearOnLevelUnload resets.
 */
package dev.samp.sampcoasters.client.track;

import com.zurrtum.create.client.catnip.animation.AnimationTickHolder;
import com.zurrtum.create.client.catnip.outliner.Outliner;
import com.zurrtum.create.client.content.trains.track.TrackBlockOutline;

import dev.samp.sampcoasters.client.track.graph.CoasterPathGraphManagerClient;
import dev.samp.sampcoasters.compat.McClientCompat;
import dev.samp.sampcoasters.compat.PlayerCompat;
import dev.samp.sampcoasters.track.CoasterTrackPlacement;
import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlock;
import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlockEntity;
import dev.samp.sampcoasters.track.chainlift.ChainLiftCommitPayload;
import dev.samp.sampcoasters.track.chainlift.ChainLiftEndRef;
import dev.samp.sampcoasters.track.chainlift.ChainLiftSpanOverlap;
import dev.samp.sampcoasters.track.chainlift.ChainLiftSpanPathCache;
import dev.samp.sampcoasters.track.graph.CoasterPathEdge;
import dev.samp.sampcoasters.track.graph.CoasterPathGraph;
import dev.samp.sampcoasters.track.graph.CoasterPathGraphManager;
import dev.samp.sampcoasters.track.graph.CoasterPathGraphSpans;
import dev.samp.sampcoasters.track.graph.CoasterPathNode;
import dev.samp.sampcoasters.track.graph.CoasterPathTrackFrame;
import dev.samp.sampcoasters.wiring.net.PacketSend;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Client-only holder of static placement state; the private constructor keeps it from being
 * instantiated.
 */
@Environment(EnvType.CLIENT)
public final class ChainLiftAnchorOutlineClient {

    /**
     * Outliner keys are fixed strings, so each tick's show call replaces the previous outline
     * under the same key instead of adding a new one.
     */
    private static final String OUTLINER_KEY_NEAREST = "chain_lift_nearest_anchor";
    private static final String OUTLINER_KEY_SELECTED = "chain_lift_selected_anchor";
    /**
     * Suffixed with 0 and 1 up to MAX_JUNCTION_MARKERS, giving one outline slot per junction
     * marker.
     */
    private static final String OUTLINER_KEY_JUNCTION_PREFIX = "chain_lift_junction_";
    private static final String OUTLINER_KEY_CURVE_HOVER = "chain_lift_curve_hover";
    private static final String OUTLINER_KEY_SHAFT_NEAREST = "chain_lift_shaft_nearest";
    private static final String OUTLINER_KEY_SHAFT_SELECTED = "chain_lift_shaft_selected";
    /**
     * White is used for NONE and VALID, red for every error status.
     */
    private static final int OUTLINE_COLOR_VALID = 0xFFFFFF;
    private static final int OUTLINE_COLOR_INVALID = 0xFF4747;
    /**
     * Caps both the markers collected per anchor and the outline slots drawn and cleared.
     */
    private static final int MAX_JUNCTION_MARKERS = 2;
    /**
     * Passed to nearestGraphHit together with the hover point; 4096 is 64 squared.
     */
    private static final double HOVER_GRAPH_SEARCH_SQ = 4096.0D;

    /**
     * Non-null means the second phase: a start anchor is chosen and the next valid press commits.
     */
    @Nullable
    private static BlockPos selectedAnchor;
    /**
     * Captured once when the anchor is selected, so the commit and the selected-shaft outline use
     * the axis from selection time rather than a recomputed one.
     */
    @Nullable
    private static Vec3 lockedShaftAxis;
    /**
     * Set only after this class writes an error to the action bar, so a blank message is sent once
     * to clear it rather than on every tick.
     */
    private static boolean chainLiftActionBarShowing;

    /**
     * One-entry cache: the span path and its status are recomputed only when the key built by
     * previewCacheKey changes.
     */
    @Nullable
    private static SpanPreviewCacheKey spanPreviewCacheKey;
    @Nullable
    private static CoasterPathGraphSpans.SpanPath spanPreviewCachedPath;
    private static SpanPreviewStatus spanPreviewCachedStatus = SpanPreviewStatus.NONE;

    private ChainLiftAnchorOutlineClient() {
    }

    /** @return true if the use-key input was consumed */
    public static boolean onUseItemKey(InteractionHand hand) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            return false;
        }
        // Sneaking returns false so the key press falls through to normal use.
        if (mc.player.isShiftKeyDown()) {
            return false;
        }
        // Only the hand being used counts here, while clientTick accepts a chain in either hand.
        if (!mc.player.getItemInHand(hand).is(Items.IRON_CHAIN)) {
            return false;
        }
        // Second phase: the press is always consumed, even when the preview is invalid, so a
        // miss-click never reaches the normal item use.
        if (selectedAnchor != null) {
            SpanPreviewState preview = resolveSpanPreview(mc);
            if (preview.status() == SpanPreviewStatus.VALID && preview.hoverMarker() != null && lockedShaftAxis != null) {
                // buildEndRef reads the look target again at click time instead of trusting the
                // preview's target alone.
                ChainLiftEndRef endRef = buildEndRef(mc, preview);
                if (endRef != null) {
                    PacketSend.sendToServer(new ChainLiftCommitPayload(selectedAnchor, endRef, lockedShaftAxis));
                    // State is cleared right after sending; the server's reply is not awaited.
                    clearSelectionState();
                    mc.player.swing(hand);
                }
            }
            return true;
        }
        // First phase: with no eligible anchor under the look, the input is not consumed.
        BlockPos anchor = resolveAnchorTarget(mc);
        if (anchor == null) {
            return false;
        }
        float partialTick = AnimationTickHolder.getPartialTicks(mc.level);
        // Stores an immutable copy so a mutable BlockPos from the hit cannot change the selection
        // later.
        selectedAnchor = anchor.immutable();
        // Drops any cached preview and status left over from an earlier start anchor.
        clearSpanPreviewCache();
        lockedShaftAxis = ChainLiftShaftPreviewRenderer.resolveShaftAxis(mc, anchor, partialTick);
        ChainLiftPlacementClientSounds.playStartAnchorSelect(
                mc,
                CoasterAnchorClientSpace.anchorCenterRenderWorld(mc.level, anchor, partialTick)
        );
        mc.player.swing(hand);
        return true;
    }

    public static void clientTick(Minecraft mc) {
        // An open screen hides every outline but keeps the selection, so closing the screen
        // resumes the preview.
        if (mc.player == null || mc.level == null || McClientCompat.screen(mc) != null) {
            clearAllOutlines();
            return;
        }
        // Putting the chain away from both hands abandons the selection and clears any error shown
        // on the action bar.
        if (!isHoldingChain(mc.player)) {
            selectedAnchor = null;
            lockedShaftAxis = null;
            clearAllOutlines();
            endChainLiftActionBarIfShowing(mc.player);
            return;
        }

        float partialTick = AnimationTickHolder.getPartialTicks(mc.level);
        Outliner outliner = Outliner.getInstance();
        // Before any selection, only the nearest-anchor outline and its live shaft preview are
        // drawn; the selected-phase outlines are cleared first.
        if (selectedAnchor == null) {
            clearSelectedOutlines(outliner);
            BlockPos nearest = resolveAnchorTarget(mc);
            if (nearest != null) {
                showAnchorBlockOutline(mc.level, nearest, OUTLINER_KEY_NEAREST, OUTLINE_COLOR_VALID);
                Vec3 shaftAxis = ChainLiftShaftPreviewRenderer.resolveShaftAxis(mc, nearest, partialTick);
                ChainLiftShaftPreviewRenderer.show(outliner, OUTLINER_KEY_SHAFT_NEAREST, nearest, shaftAxis);
            } else {
                outliner.remove(OUTLINER_KEY_NEAREST);
                ChainLiftShaftPreviewRenderer.clear(outliner, OUTLINER_KEY_SHAFT_NEAREST);
            }
            return;
        }

        // Once an anchor is selected, the nearest-anchor hints are removed so only the selection
        // visuals remain.
        outliner.remove(OUTLINER_KEY_NEAREST);
        ChainLiftShaftPreviewRenderer.clear(outliner, OUTLINER_KEY_SHAFT_NEAREST);

        // Keeps the selection only while its anchor block entity still exists; otherwise control
        // falls through to the reset below.
        if (mc.level.getBlockEntity(selectedAnchor) instanceof CoasterAnchorpointBlockEntity) {
            showAnchorBlockOutline(mc.level, selectedAnchor, OUTLINER_KEY_SELECTED, OUTLINE_COLOR_VALID);
            if (lockedShaftAxis != null) {
                ChainLiftShaftPreviewRenderer.show(outliner, OUTLINER_KEY_SHAFT_SELECTED, selectedAnchor, lockedShaftAxis);
            } else {
                ChainLiftShaftPreviewRenderer.clear(outliner, OUTLINER_KEY_SHAFT_SELECTED);
            }
            SplineMarker hoverMarker = null;
            CoasterPathGraphSpans.SpanPath spanPath = null;
            SpanPreviewState preview = resolveSpanPreview(mc);
            hoverMarker = preview.hoverMarker();
            spanPath = preview.spanPath();
            SpanPreviewStatus spanStatus = preview.status();
            int splineOutlineColor = outlineColorForStatus(spanStatus);
            // Junction markers at the start anchor take the span status colour, so they turn red
            // together with the hover marker when the preview is invalid.
            drawJunctionMarkers(mc.level, selectedAnchor, partialTick, outliner, splineOutlineColor);
            if (hoverMarker != null) {
                SplineOrientedBoxOutlineRenderer.show(
                        outliner,
                        OUTLINER_KEY_CURVE_HOVER,
                        hoverMarker.center(),
                        hoverMarker.basis(),
                        splineOutlineColor
                );
            } else {
                SplineOrientedBoxOutlineRenderer.clear(outliner, OUTLINER_KEY_CURVE_HOVER);
            }
            updateSpanPreviewActionBar(mc.player, spanStatus);
            // Particles spawn only for a VALID path on a ClientLevel and only on even game times,
            // which is every other tick.
            if (spanStatus == SpanPreviewStatus.VALID && spanPath != null && mc.level instanceof ClientLevel
                    && (mc.level.getGameTime() & 1L) == 0L) {
                ChainLiftPreviewParticles.spawnSpanAlongPath(mc.level, spanPath, partialTick);
            }
            return;
        }

        selectedAnchor = null;
        lockedShaftAxis = null;
        clearAllOutlines();
        endChainLiftActionBarIfShowing(mc.player);
    }

    /**
     * Works out the end target, fetches or computes the span path, and builds the hover marker.
     * Looking straight at a different anchor takes priority; the hovered curve is only considered
     * when there is no such anchor.
     */
    private static SpanPreviewState resolveSpanPreview(Minecraft mc) {
        if (selectedAnchor == null || mc.level == null) {
            return new SpanPreviewState(null, null, SpanPreviewStatus.NONE);
        }
        float partialTick = AnimationTickHolder.getPartialTicks(mc.level);
        CoasterPathGraph graph = CoasterPathGraphManagerClient.get(mc.level);

        BlockPos endAnchor = resolveDirectConnectedAnchorLook(mc);
        HoveredCoasterCurve hovered = null;
        CoasterPathTrackFrame.GraphHit hoveredHit = null;
        if (endAnchor == null || endAnchor.equals(selectedAnchor)) {
            hovered = CoasterTrackOpenEndpointOutlineClient.resolveHoveredCoasterCurve(mc);
            if (hovered != null && isLookingAtCoasterCurve(mc)) {
                // The graph hit that feeds the cache key and path search is taken with partial
                // tick 0, while the drawn marker further down uses the current partial tick.
                hoveredHit = resolveHoverGraphHit(mc.level, hovered, 0.0F);
            } else {
                hovered = null;
            }
        }

        SpanPreviewCacheKey key = previewCacheKey(selectedAnchor, endAnchor, hoveredHit);
        CoasterPathGraphSpans.SpanPath spanPath;
        // A cache hit needs an equal key and a non-null cached path, so a null result
        // (NOT_CONNECTED) is searched again on every call.
        if (key.equals(spanPreviewCacheKey) && spanPreviewCachedPath != null) {
            spanPath = spanPreviewCachedPath;
        } else {
            spanPath = null;
            if (endAnchor != null && !endAnchor.equals(selectedAnchor)) {
                spanPath = CoasterPathGraphSpans.spanPathBetweenAnchors(mc.level, graph, selectedAnchor, endAnchor, 0.0D);
            } else if (hoveredHit != null) {
                spanPath = CoasterPathGraphSpans.spanPathFromAnchor(mc.level, graph, selectedAnchor, hoveredHit, 0.0D);
            }
            spanPreviewCacheKey = key;
            spanPreviewCachedPath = spanPath;
            // The status is only recomputed on a miss; on a hit the cached status is returned
            // along with the cached path.
            spanPreviewCachedStatus = resolveSpanPreviewStatus(
                    mc, (endAnchor != null && !endAnchor.equals(selectedAnchor)) || hoveredHit != null, spanPath);
        }

        // The marker is rebuilt on every call, even on a cache hit, so it follows the current
        // partial tick.
        SplineMarker hoverMarker = null;
        if (endAnchor != null && !endAnchor.equals(selectedAnchor)) {
            hoverMarker = resolveAnchorJunctionMarker(mc.level, endAnchor, partialTick);
        } else if (hovered != null) {
            hoverMarker = resolveHoverSplineMarker(mc.level, hovered, partialTick);
        }
        return new SpanPreviewState(hoverMarker, spanPath, spanPreviewCachedStatus);
    }

    /**
     * Builds one of three key shapes: anchor end, curve hit, or no target. Each includes
     * ChainLiftSpanPathCache.graphEpoch(), so any graph change forces a recompute. For example,
     * hovering edge A to B at t 0.5 gives (epoch, start, null, A, B, 0.5); moving to t 0.51 makes
     * a new key and a new path search.
     */
    private static SpanPreviewCacheKey previewCacheKey(
            BlockPos start,
            @Nullable BlockPos endAnchor,
            @Nullable CoasterPathTrackFrame.GraphHit hoveredHit
    ) {
        if (endAnchor != null && !endAnchor.equals(start)) {
            return new SpanPreviewCacheKey(ChainLiftSpanPathCache.graphEpoch(), start, endAnchor, null, null, 0.0D);
        }
        if (hoveredHit != null) {
            return new SpanPreviewCacheKey(
                    ChainLiftSpanPathCache.graphEpoch(),
                    start,
                    null,
                    hoveredHit.edge().from(),
                    hoveredHit.edge().to(),
                    hoveredHit.t()
            );
        }
        return new SpanPreviewCacheKey(ChainLiftSpanPathCache.graphEpoch(), start, null, null, null, 0.0D);
    }

    /**
     * Limits the search to the path-graph edges of the hovered bezier; a curve with no edges
     * yields null.
     */
    @Nullable
    private static CoasterPathTrackFrame.GraphHit resolveHoverGraphHit(Level level, HoveredCoasterCurve hovered, float partialTick) {
        CoasterPathGraph graph = CoasterPathGraphManagerClient.get(level);
        List<CoasterPathEdge> curveEdges = CoasterPathGraphManager.edgesForBezier(graph, hovered.bc());
        if (curveEdges.isEmpty()) {
            return null;
        }
        return CoasterPathTrackFrame.nearestGraphHit(level, curveEdges, hovered.hoverWorld(), HOVER_GRAPH_SEARCH_SQ, Double.valueOf(partialTick));
    }

    private static void clearSpanPreviewCache() {
        spanPreviewCacheKey = null;
        spanPreviewCachedPath = null;
        spanPreviewCachedStatus = SpanPreviewStatus.NONE;
    }

    @Nullable
    private static ChainLiftEndRef buildEndRef(Minecraft mc, SpanPreviewState preview) {
        BlockPos endAnchor = resolveDirectConnectedAnchorLook(mc);
        if (endAnchor != null && !endAnchor.equals(selectedAnchor)) {
            return ChainLiftEndRef.anchor(endAnchor);
        }
        SplineMarker marker = preview.hoverMarker();
        if (marker != null && marker.graphHit() != null) {
            CoasterPathTrackFrame.GraphHit hit = marker.graphHit();
            return ChainLiftEndRef.curve(hit.edge().from(), hit.edge().to(), hit.t());
        }
        return null;
    }

    private static void clearSelectionState() {
        selectedAnchor = null;
        lockedShaftAxis = null;
        clearSpanPreviewCache();
        // Reads the player from Minecraft here, since the caller passes none; the helper ignores a
        // null player.
        endChainLiftActionBarIfShowing(Minecraft.getInstance().player);
        clearAllOutlines();
    }

    /**
     * The order of the checks decides which error is reported. No target gives NONE, a missing
     * path gives NOT_CONNECTED, then length and then overlap are checked, so a path that is both
     * too long and overlapping reports TOO_LONG.
     */
    private static SpanPreviewStatus resolveSpanPreviewStatus(
            Minecraft mc,
            boolean hasHoverTarget,
            @Nullable CoasterPathGraphSpans.SpanPath spanPath
    ) {
        if (!hasHoverTarget) {
            return SpanPreviewStatus.NONE;
        }
        if (spanPath == null) {
            return SpanPreviewStatus.NOT_CONNECTED;
        }
        if (!CoasterPathGraphSpans.isWithinChainLiftSpan(spanPath.totalLength())) {
            return SpanPreviewStatus.TOO_LONG;
        }
        // The overlap check excludes nothing but is handed the start anchor and the current
        // partial tick along with the path.
        if (selectedAnchor != null && mc.level != null && ChainLiftSpanOverlap.overlapsAnyExisting(
                mc.level,
                spanPath,
                selectedAnchor,
                AnimationTickHolder.getPartialTicks(mc.level)
        )) {
            return SpanPreviewStatus.OVERLAPS;
        }
        return SpanPreviewStatus.VALID;
    }

    private static int outlineColorForStatus(SpanPreviewStatus status) {
        // NONE shares the valid colour, so with no target the outlines stay white.
        return switch (status) {
            case NONE, VALID -> OUTLINE_COLOR_VALID;
            case TOO_LONG, NOT_CONNECTED, OVERLAPS -> OUTLINE_COLOR_INVALID;
        };
    }

    /**
     * Rewrites the error every tick while the status is an error. When the status becomes NONE or
     * VALID, it sends a blank message once and then stays silent.
     */
    private static void updateSpanPreviewActionBar(LocalPlayer player, SpanPreviewStatus status) {
        boolean shouldShow = status == SpanPreviewStatus.TOO_LONG
                || status == SpanPreviewStatus.NOT_CONNECTED
                || status == SpanPreviewStatus.OVERLAPS;
        if (shouldShow) {
            Component message = switch (status) {
                case TOO_LONG -> CoasterTrackPlacement.placementErrorMessage("sampcoasters.chain_lift.too_long");
                case NOT_CONNECTED -> CoasterTrackPlacement.placementErrorMessage("sampcoasters.chain_lift.not_connected");
                case OVERLAPS -> CoasterTrackPlacement.placementErrorMessage("sampcoasters.chain_lift.overlaps");
                default -> Component.empty();
            };
            PlayerCompat.displayClientMessage(player, message, true);
            chainLiftActionBarShowing = true;
        } else if (chainLiftActionBarShowing) {
            PlayerCompat.displayClientMessage(player, Component.empty(), true);
            chainLiftActionBarShowing = false;
        }
    }

    private static void endChainLiftActionBarIfShowing(@Nullable LocalPlayer player) {
        if (player == null || !chainLiftActionBarShowing) {
            return;
        }
        PlayerCompat.displayClientMessage(player, Component.empty(), true);
        chainLiftActionBarShowing = false;
    }

    /**
     * Equality covers every field, so any change in epoch, endpoints or t counts as a new preview.
     */
    private record SpanPreviewCacheKey(
            int graphEpoch,
            BlockPos start,
            @Nullable BlockPos endAnchor,
            @Nullable BlockPos curveFrom,
            @Nullable BlockPos curveTo,
            double curveT
    ) {
    }

    /**
     * The per-call result of resolveSpanPreview: the marker to outline, the path for particles,
     * and the status for colour and messages.
     */
    private record SpanPreviewState(
            @Nullable SplineMarker hoverMarker,
            @Nullable CoasterPathGraphSpans.SpanPath spanPath,
            SpanPreviewStatus status
    ) {
    }

    /**
     * NONE means there is nothing to preview, VALID allows a commit, and the other three block it
     * and show an action-bar error.
     */
    private enum SpanPreviewStatus {
        NONE,
        VALID,
        TOO_LONG,
        NOT_CONNECTED,
        OVERLAPS
    }

    /**
     * Loops over the fixed slots rather than over the markers, so slots without a marker are
     * cleared. For example, with one marker slot 0 is shown and slot 1 is cleared, removing a
     * marker drawn on an earlier tick.
     */
    private static void drawJunctionMarkers(Level level, BlockPos anchor, float partialTick, Outliner outliner, int color) {
        List<SplineMarker> markers = junctionMarkersAtAnchor(level, anchor, partialTick);
        for (int i = 0; i < MAX_JUNCTION_MARKERS; i++) {
            String key = OUTLINER_KEY_JUNCTION_PREFIX + i;
            if (i < markers.size()) {
                SplineMarker marker = markers.get(i);
                SplineOrientedBoxOutlineRenderer.show(
                        outliner,
                        key,
                        marker.center(),
                        marker.basis(),
                        color
                );
            } else {
                SplineOrientedBoxOutlineRenderer.clear(outliner, key);
            }
        }
    }

    private static List<SplineMarker> junctionMarkersAtAnchor(Level level, BlockPos anchor, float partialTick) {
        CoasterPathGraph graph = CoasterPathGraphManagerClient.get(level);
        List<SplineMarker> markers = new ArrayList<>();
        // Every marker shares the anchor node's centre and differs only in its track basis at each
        // junction hit.
        Vec3 nodeCenterPlot = CoasterPathGraphManager.sampleNodePositionZoneLocal(level, new CoasterPathNode(anchor, Vec3.ZERO));

        for (CoasterPathTrackFrame.GraphHit hit : CoasterPathGraphSpans.anchorJunctionHits(level, graph, anchor, partialTick)) {
            CoasterPathTrackFrame.TrackBasis basis = CoasterPathTrackFrame.trackBasisZoneLocalAtHit(level, hit);
            markers.add(new SplineMarker(nodeCenterPlot, basis, hit));
            // Stops after MAX_JUNCTION_MARKERS hits, so at most two markers are returned.
            if (markers.size() >= MAX_JUNCTION_MARKERS) {
                break;
            }
        }
        return markers;
    }

    @Nullable
    private static SplineMarker resolveAnchorJunctionMarker(Level level, BlockPos anchor, float partialTick) {
        List<SplineMarker> markers = junctionMarkersAtAnchor(level, anchor, partialTick);
        return markers.isEmpty() ? null : markers.getFirst();
    }

    @Nullable
    private static SplineMarker resolveHoverSplineMarker(Level level, HoveredCoasterCurve hovered, float partialTick) {
        CoasterPathTrackFrame.GraphHit hit = resolveHoverGraphHit(level, hovered, partialTick);
        if (hit == null) {
            return null;
        }
        // Unlike junction markers, a curve marker is centred on the sampled edge position at the
        // hit's t.
        Vec3 centerPlot = CoasterPathGraphManager.sampleEdgePositionZoneLocal(level, hit.edge(), hit.t());
        CoasterPathTrackFrame.TrackBasis basis = CoasterPathTrackFrame.trackBasisZoneLocalAtHit(level, hit);
        return new SplineMarker(centerPlot, basis, hit);
    }

    @Nullable
    private static BlockPos resolveAnchorTarget(Minecraft mc) {
        if (mc.level == null) {
            return null;
        }
        BlockPos direct = resolveDirectConnectedAnchorLook(mc);
        if (direct != null) {
            return isEligibleChainLiftStartAnchor(mc.level, direct) ? direct : null;
        }
        return resolveClosestEligibleStartAnchorOnCurve(mc);
    }

    private static boolean isEligibleChainLiftStartAnchor(Level level, BlockPos pos) {
        // A start anchor needs at least one leg and no chain-lift shaft yet.
        return level.getBlockEntity(pos) instanceof CoasterAnchorpointBlockEntity be
                && be.legCount() >= 1
                && !be.hasChainLiftShaft();
    }

    @Nullable
    private static BlockPos resolveClosestEligibleStartAnchorOnCurve(Minecraft mc) {
        if (mc.level == null || !isLookingAtCoasterCurve(mc)) {
            return null;
        }
        HoveredCoasterCurve hovered = CoasterTrackOpenEndpointOutlineClient.resolveHoveredCoasterCurve(mc);
        if (hovered == null) {
            return null;
        }
        float partialTick = AnimationTickHolder.getPartialTicks(mc.level);
        BlockPos ep1 = hovered.bc().bePositions.getFirst();
        BlockPos ep2 = hovered.bc().bePositions.getSecond();
        BlockPos closest = null;
        double bestDistSq = Double.POSITIVE_INFINITY;

        for (BlockPos ep : new BlockPos[]{ep1, ep2}) {
            if (!isEligibleChainLiftStartAnchor(mc.level, ep)) {
                continue;
            }
            double d = hovered.hoverWorld().distanceToSqr(
                    CoasterTrackOpenEndpointOutlineClient.anchorJunctionWorld(mc.level, ep, partialTick)
            );
            if (d < bestDistSq) {
                bestDistSq = d;
                closest = ep;
            }
        }
        return closest;
    }

    private static boolean isHoldingChain(LocalPlayer player) {
        return player.getMainHandItem().is(Items.IRON_CHAIN)
                || player.getOffhandItem().is(Items.IRON_CHAIN);
    }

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
        if (!(mc.level.getBlockEntity(pos) instanceof CoasterAnchorpointBlockEntity be)) {
            return null;
        }
        if (be.legCount() < 1) {
            return null;
        }
        return pos;
    }

    private static boolean isLookingAtCoasterCurve(Minecraft mc) {
        // An active AnchorPeerCurveHit counts as a curve look even when a block is under the
        // crosshair.
        if (AnchorPeerCurveHit.isActive()) {
            return true;
        }
        HitResult hit = mc.hitResult;
        // Otherwise, any block hit blocks the curve, and the result depends on whether the track
        // outline currently has a hit.
        if (hit != null && hit.getType() == HitResult.Type.BLOCK) {
            return false;
        }
        return TrackBlockOutline.result != null;
    }

    /**
     * Removes the outline under the key when the block is no longer an anchorpoint or its shape is
     * empty; otherwise it outlines the shape bounds, moved to the block position, with a line
     * width of 1/16.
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
        Outliner.getInstance().showAABB(outlinerKey, shape.bounds().move(pos))
                .colored(color)
                .lineWidth(1 / 16f);
    }

    /**
     * Clears every outline owned by the selected phase, including all junction slots, whether or
     * not they were drawn.
     */
    private static void clearSelectedOutlines(Outliner outliner) {
        outliner.remove(OUTLINER_KEY_SELECTED);
        ChainLiftShaftPreviewRenderer.clear(outliner, OUTLINER_KEY_SHAFT_SELECTED);
        SplineOrientedBoxOutlineRenderer.clear(outliner, OUTLINER_KEY_CURVE_HOVER);
        for (int i = 0; i < MAX_JUNCTION_MARKERS; i++) {
            SplineOrientedBoxOutlineRenderer.clear(outliner, OUTLINER_KEY_JUNCTION_PREFIX + i);
        }
    }

    private static void clearAllOutlines() {
        Outliner outliner = Outliner.getInstance();
        outliner.remove(OUTLINER_KEY_NEAREST);
        ChainLiftShaftPreviewRenderer.clear(outliner, OUTLINER_KEY_SHAFT_NEAREST);
        clearSelectedOutlines(outliner);
    }

    /**
     * Resets the action-bar flag directly without sending a blank message, and clears the cache so
     * no path from the old level is reused.
     */
    public static void clearOnLevelUnload() {
        selectedAnchor = null;
        lockedShaftAxis = null;
        chainLiftActionBarShowing = false;
        clearSpanPreviewCache();
        clearAllOutlines();
    }

    /**
     * Bundles a centre and a track basis for the oriented box outline, together with the graph hit
     * that buildEndRef turns into a curve reference.
     */
    private record SplineMarker(Vec3 center, CoasterPathTrackFrame.TrackBasis basis, @Nullable CoasterPathTrackFrame.GraphHit graphHit) {
    }
}
