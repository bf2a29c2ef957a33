/*
 * Tracks, per pod id on the client, whether a cart is engaged with the track, plus a short
 * cooldown after it leaves at an open track end. It also offers nearest-track lookups for
 * rendering. Both maps treat an unknown id as disengaged, so a new cart must pass the re-engage
 * normals check before it counts as engaged. Callers find a graph hit and pass it to
 * applyEngagementState; updateAndIsEngaged shows that order: pick a search radius, find the
 * nearest hit, filter it for the bearing. clearSubState drops an id from these maps and from two
 * other client caches.
 */
package dev.samp.sampcoasters.client.cart;

import dev.samp.sampcoasters.SampCoastersBlocks;
import dev.samp.sampcoasters.track.cart.CoasterCartBlock;
import dev.samp.sampcoasters.track.cart.CoasterCartRailSnapEligibility;
import dev.samp.sampcoasters.track.cart.CoasterCartTrackSnap;
import dev.samp.sampcoasters.track.graph.CoasterPathGraph;
import dev.samp.sampcoasters.track.graph.CoasterPathTraceEndpoints;
import dev.samp.sampcoasters.track.graph.CoasterPathTrackFrame;
import dev.samp.sampphysics.api.Pod;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side track engagement state plus render-pose track snap helpers.
 */
@Environment(EnvType.CLIENT)
public final class CoasterCartClientEngagement {
    /**
     * A missing entry means disengaged, because every read uses getOrDefault with true.
     */
    private static final Map<UUID, Boolean> CLIENT_DISENGAGED = new HashMap<>();

    /**
     * Game tick before which rail hits are ignored after an open-end disengage; a missing entry
     * reads as 0, meaning no cooldown.
     */
    private static final Map<UUID, Long> ENDPOINT_COOLDOWN_UNTIL = new HashMap<>();

    private CoasterCartClientEngagement() {}

    /**
     * Clearing everything together lets a reused id start disengaged, with no cooldown and no
     * leftover render or track-affinity state.
     */
    static void clearSubState(UUID id) {
        CLIENT_DISENGAGED.remove(id);
        ENDPOINT_COOLDOWN_UNTIL.remove(id);
        CoasterCartStaffStretchRenderGate.clearSub(id);
        CoasterCartClientFrameCache.clearPodTrackAffinity(id);
    }

    static void forceDisengaged(UUID subId) {
        CLIENT_DISENGAGED.put(subId, true);
    }

    static boolean isClientEngaged(UUID subId) {
        return !CLIENT_DISENGAGED.getOrDefault(subId, true);
    }

    /**
     * The radius depends on whether the pod was disengaged and whether a staff is grabbing; an
     * unknown id is treated as disengaged.
     */
    static double engagementSearchDistSq(UUID subId, boolean staffGrabbing) {
        boolean wasDisengaged = CLIENT_DISENGAGED.getOrDefault(subId, true);
        return CoasterCartTrackSnap.engagedTrackSearchDistSq(wasDisengaged, staffGrabbing);
    }

    static boolean applyEngagementState(
        ClientLevel level,
        CoasterPathGraph graph,
        Pod sub,
        UUID subId,
        @Nullable CoasterPathTrackFrame.GraphHit hit,
        List<CoasterPathTraceEndpoints.OpenEndRef> openEndRefs
    ) {
        long gameTime = level.getGameTime();
        long cooldownUntil = ENDPOINT_COOLDOWN_UNTIL.getOrDefault(subId, 0L);
        // Example: a disengage at game time 100 stores 105, so hits at ticks 100 to 104 are
        // ignored and tick 105 may re-engage.
        boolean cooldownActive = gameTime < cooldownUntil;
        boolean wasDisengaged = CLIENT_DISENGAGED.getOrDefault(subId, true);
        // Disengage at an open endpoint before the cooldown check; the cooldown
        // below keeps ignoring rail hits while the cart falls off.
        if (hit != null
            && CoasterCartTrackSnap.shouldDisengageAtOpenEndHit(level, graph, hit, openEndRefs)) {
            ENDPOINT_COOLDOWN_UNTIL.put(subId, gameTime + 5L);
            CLIENT_DISENGAGED.put(subId, true);
            return false;
        }
        // During the cooldown any hit is ignored, and the cooldown is not extended.
        if (cooldownActive && hit != null) {
            CLIENT_DISENGAGED.put(subId, true);
            return false;
        }
        if (hit == null) {
            CLIENT_DISENGAGED.put(subId, true);
            return false;
        }
        // Only a cart that was disengaged must pass the normals check; an already engaged cart
        // stays engaged on any hit that reaches here.
        if (wasDisengaged && !CoasterCartTrackSnap.normalsAllowReengage(sub, level, hit)) {
            CLIENT_DISENGAGED.put(subId, true);
            return false;
        }
        CLIENT_DISENGAGED.put(subId, false);
        return true;
    }

    /** Prefer {@link #applyEngagementState}. */
    @Deprecated
    public static boolean updateAndIsEngaged(
        ClientLevel level,
        Pod sub,
        Vec3 bearingWorld,
        CoasterPathGraph pathGraph,
        List<CoasterPathTraceEndpoints.OpenEndRef> openEndRefs
    ) {
        UUID id = sub.id();
        if (sub.isRemoved()) {
            clearSubState(id);
            return false;
        }
        boolean wasDisengaged = CLIENT_DISENGAGED.getOrDefault(id, true);
        // This path never reports staff grabbing, so it always uses the radius for a cart that is
        // not grabbed.
        boolean staffGrabbing = false;
        double searchSq = CoasterCartTrackSnap.engagedTrackSearchDistSq(wasDisengaged, staffGrabbing);
        // An empty graph skips the search and gives a null hit, which disengages the cart.
        CoasterPathTrackFrame.GraphHit hit = pathGraph.edges().isEmpty()
            ? null
            : CoasterPathTrackFrame.nearestGraphHit(level, pathGraph, bearingWorld, searchSq);
        // The bearing filter runs before the state update, so only hits it lets through can engage
        // the cart.
        hit = CoasterCartRailSnapEligibility.filterHitForBearing(sub, level, hit);
        return applyEngagementState(level, pathGraph, sub, id, hit, openEndRefs);
    }

    /**
     * Render-space nearest hit around the bearing's render position, with a
     * fixed search bound of 6.25.
     */
    @Deprecated
    @Nullable
    public static CoasterPathTrackFrame.GraphHit nearestHitForVisual(
        Level level,
        CoasterPathGraph pathGraph,
        Vec3 bearingWorld,
        float partialTick
    ) {
        // 6.25 fills the same argument in which updateAndIsEngaged passes its squared search
        // distance; passing partialTick selects the interpolated search.
        return pathGraph.edges().isEmpty()
            ? null
            : CoasterPathTrackFrame.nearestGraphHit(
                level,
                pathGraph,
                bearingWorld,
                6.25,
                (double) partialTick
            );
    }

    public static boolean isSnapEngagedBlock(Level level, BlockPos bearingCell) {
        BlockState st = level.getBlockState(bearingCell);
        CoasterCartBlock bearingBlock = SampCoastersBlocks.COASTER_CART_BLOCK.get();
        // getValue is only reached once the state is known to be the cart block, which owns the
        // SNAP_ENGAGED property.
        return st.is(bearingBlock) && st.getValue(CoasterCartBlock.SNAP_ENGAGED);
    }

    /**
     * Nearest hit from the render position, falling back to the logical
     * position, filtered for the bearing. Returns null unless snap is engaged
     * and the graph has edges.
     *
     * @param bearingLogicalWorld center on the logical pose (fallback search)
     * @param bearingVisualWorld  center on interpolated partialTick pose (primary search)
     */
    @Deprecated
    @Nullable
    public static CoasterPathTrackFrame.GraphHit nearestHitWhenSnapEngaged(
        Pod bearingSub,
        Level level,
        CoasterPathGraph pathGraph,
        Vec3 bearingLogicalWorld,
        Vec3 bearingVisualWorld,
        float partialTick,
        boolean snapEngaged
    ) {
        if (!snapEngaged || pathGraph.edges().isEmpty()) {
            return null;
        }
        // The render-position search runs first so the hit matches where the cart is drawn. The
        // logical-pose search, with the same bound, runs only when that finds nothing.
        CoasterPathTrackFrame.GraphHit hit = nearestHitForVisual(level, pathGraph, bearingVisualWorld, partialTick);
        if (hit == null) {
            hit = CoasterPathTrackFrame.nearestGraphHit(
                level,
                pathGraph,
                bearingLogicalWorld,
                6.25
            );
        }
        // The bearing filter applies to whichever hit was found, including a null one.
        return CoasterCartRailSnapEligibility.filterHitForBearing(bearingSub, level, hit);
    }
}
