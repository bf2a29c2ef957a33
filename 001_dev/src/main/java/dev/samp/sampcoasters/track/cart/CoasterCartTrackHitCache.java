/*
 * Caches per-cart track lookups and a per-dimension open-end list, each stamped with the game tick
 * and graph revision; a stamp mismatch forces a rebuild. nearestGraphHit tries three sources in
 * order: an engaged frame stored for this tick, a refinement on the cart's cached edge, and
 * finally a full graph search whose result is written back through putCartHit. engagedTickFrame
 * writes ENGAGED_TICK, which nearestGraphHit reads. So once a frame exists for the current tick,
 * later lookups for that cart return or refine that frame's hit instead of searching. Per-cart
 * maps use weak keys, so a cart's entries can go once the pod is no longer referenced.
 */
package dev.samp.sampcoasters.track.cart;

import dev.samp.sampcoasters.track.graph.CoasterPathEdge;
import dev.samp.sampcoasters.track.graph.CoasterPathGraph;
import dev.samp.sampcoasters.track.graph.CoasterPathGraphManager;
import dev.samp.sampcoasters.track.graph.CoasterPathTraceEndpoints;
import dev.samp.sampcoasters.track.graph.CoasterPathTrackFrame;
import dev.samp.sampphysics.api.ServerPod;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

final class CoasterCartTrackHitCache {
    /** Max squared bearing move between ticks for which the cached edge is reused. */
    private static final double FULL_SEARCH_MOVEMENT_DIST_SQ = 0.35 * 0.35;

    private static final double FULL_SEARCH_MOVEMENT_BLOCKS = 0.35;

    /** Cached-edge hits within this t of either edge end fall back to a full search. */
    private static final double ENDPOINT_T_MARGIN = 0.06;

    /**
     * On pod track, the engaged frame is reused only while the new hit is on the identical edge
     * with t within this of the cached t. For example, 0.5 against 0.500004 reuses it; 0.5 against
     * 0.50002 rebuilds it.
     */
    private static final double ENGAGED_T_REBUILD_EPS = 1e-5;

    /**
     * Last hit per cart (edge index, t, bearing, tick, pod flag), used to refine on one edge
     * instead of searching the whole graph.
     */
    private static final Map<ServerPod, CartHitEntry> CART_HITS =
        Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Engaged frame per cart for one tick; its presence also makes nearestGraphHit skip searching
     * for that cart.
     */
    private static final Map<ServerPod, EngagedTickEntry> ENGAGED_TICK =
        Collections.synchronizedMap(new WeakHashMap<>());
    /** Per-dimension open-end cache; rebuilt when the game tick or path revision changes. */
    private static final Map<ResourceKey<Level>, OpenEndTickEntry> OPEN_ENDS_BY_DIM =
        new HashMap<>();

    private CoasterCartTrackHitCache() {}

    /** Open-end list shared by every cart in the dimension for the current tick and path revision. */
    static List<CoasterPathTraceEndpoints.OpenEndRef> openEndRefs(
        ServerLevel level,
        CoasterPathGraph graph
    ) {
        // An empty graph returns an empty list without reading or writing the cache.
        if (graph.edges().isEmpty()) return List.of();
        final long gameTime = level.getGameTime();
        final int rev = graph.revision();
        final ResourceKey<Level> dim = level.dimension();
        // The lock makes the check, the recompute and the put one step, since the map itself is
        // unsynchronized.
        synchronized (OPEN_ENDS_BY_DIM) {
            final OpenEndTickEntry cache = OPEN_ENDS_BY_DIM.get(dim);
            // Both stamps must match. An entry from tick 100, revision 3 serves every call at tick
            // 100 with revision 3; tick 101 or revision 4 recomputes it.
            if (cache != null && cache.gameTime == gameTime && cache.graphRevision == rev) {
                return cache.refs;
            }
            final List<CoasterPathTraceEndpoints.OpenEndRef> refs = CoasterPathTraceEndpoints.pathOpenEndRefs(
                level, graph, CoasterPathTraceEndpoints.allEdgeIndices(graph));
            OPEN_ENDS_BY_DIM.put(dim, new OpenEndTickEntry(gameTime, rev, refs));
            return refs;
        }
    }

    /** Engaged snap frame for {@code cart}, reused within a tick while revision and tangent sign match. */
    static EngagedTickFrame engagedTickFrame(
        ServerLevel level,
        CoasterPathGraph graph,
        ServerPod cart,
        CoasterPathTrackFrame.GraphHit graphHit,
        boolean negateEdgeTangent,
        boolean podTrack
    ) {
        final long gameTime = level.getGameTime();
        final int rev = graph.revision();
        final EngagedTickEntry cached = ENGAGED_TICK.get(cart);
        if (cached != null && cached.gameTime == gameTime && cached.graphRevision == rev
            && cached.negateEdgeTangent == negateEdgeTangent) {
            // Off pod track, the first frame built in a tick is returned even when the caller
            // passes a different graphHit.
            if (!podTrack) return cached.frame;
            // On pod track, a moved hit (different edge object, or t beyond the epsilon) falls
            // through and rebuilds the frame.
            if (sameEngagedHit(cached.frame.graphHit(), graphHit)) return cached.frame;
        }
        final CoasterPathTrackFrame.TrackBasis basis = alignedTrackBasis(
            CoasterPathTrackFrame.trackBasisAtHit(level, graphHit), negateEdgeTangent);
        // A near-zero up vector (length squared under 1e-12) falls back to world +Y, so normalize
        // never works on a degenerate vector.
        final Vec3 trackUp = basis.up().lengthSqr() < 1e-12 ? new Vec3(0.0, 1.0, 0.0) : basis.up().normalize();
        // Snap target sits above the rail along the track's up axis.
        final Vec3 snapTarget = graphHit.point().add(trackUp.scale(CoasterCartLayout.SNAP_OFFSET_ALONG_TRACK_UP_BLOCKS));
        final EngagedTickFrame frame = new EngagedTickFrame(
            graphHit, basis, new Vector3d(snapTarget.x, snapTarget.y, snapTarget.z));
        // Replaces any older entry for this cart, which makes this frame the one nearestGraphHit
        // short-circuits to for the rest of the tick.
        ENGAGED_TICK.put(cart, new EngagedTickEntry(gameTime, rev, negateEdgeTangent, frame));
        return frame;
    }

    /** @param outPodTrack receives whether the returned hit lies on a pod-hosted edge. */
    @Nullable
    static CoasterPathTrackFrame.GraphHit nearestGraphHit(
        ServerLevel level,
        CoasterPathGraph graph,
        ServerPod cart,
        Vec3 bearingWorld,
        double maxSearchDistSq,
        boolean[] outPodTrack
    ) {
        // With no edges the result is null and neither the out flag nor any cache is touched.
        if (graph.edges().isEmpty()) return null;

        final long gameTime = level.getGameTime();
        final int rev = graph.revision();

        final EngagedTickEntry engaged = ENGAGED_TICK.get(cart);
        if (engaged != null && engaged.gameTime == gameTime && engaged.graphRevision == rev) {
            final CartHitEntry hitEntry = CART_HITS.get(cart);
            // Pod status comes from the cart's hit entry and counts only if that entry belongs to
            // the current revision.
            final boolean pod = hitEntry != null && hitEntry.graphRevision() == rev && hitEntry.podTrack();
            if (pod) {
                // On pod track the engaged hit is refined toward the new bearing. If refinement
                // lands out of range, the unrefined engaged hit is returned and the pod flag still
                // reads true.
                final CoasterPathTrackFrame.GraphHit refined = refineEngagedHit(
                    level, graph, engaged.frame.graphHit(), bearingWorld, maxSearchDistSq, cart);
                outPodTrack[0] = true;
                if (refined != null) {
                    putCartHit(cart, refined, graph, gameTime, bearingWorld, true);
                    return refined;
                }
                return engaged.frame.graphHit();
            }
            // Off pod track the engaged hit is returned as is, without checking it against
            // maxSearchDistSq.
            outPodTrack[0] = false;
            return engaged.frame.graphHit();
        }

        final CartHitEntry cached = CART_HITS.get(cart);
        if (cached != null && cached.graphRevision == rev) {
            // Same tick: the hit is re-refined on the cached edge without updating the cache, and
            // a hit near an edge end is still accepted.
            if (cached.gameTime == gameTime) {
                final CoasterPathTrackFrame.GraphHit refined = refineOnCachedEdge(
                    level, graph, cached, bearingWorld, maxSearchDistSq);
                if (refined != null) {
                    outPodTrack[0] = cached.podTrack();
                    return refined;
                }
            } else if (!cached.podTrack()
                && bearingWorld.distanceToSqr(cached.bearingX(), cached.bearingY(), cached.bearingZ())
                <= FULL_SEARCH_MOVEMENT_DIST_SQ) {
                final CoasterPathTrackFrame.GraphHit refined = refineOnCachedEdge(
                    level, graph, cached, bearingWorld, maxSearchDistSq);
                // A refined t within ENDPOINT_T_MARGIN of either end may belong to a neighbouring
                // edge, so it falls through to the full search.
                if (refined != null && !nearEdgeEndpoint(refined.t())) {
                    putCartHit(cart, refined, graph, gameTime, bearingWorld, false);
                    outPodTrack[0] = false;
                    return refined;
                }
            }
        }

        // Full search. A hit is cached with its pod-hosting flag; a miss clears the cart's entry
        // so later calls do not refine a stale edge.
        final CoasterPathTrackFrame.GraphHit hit = CoasterPathTrackFrame.nearestGraphHit(
            level, graph, bearingWorld, maxSearchDistSq);
        if (hit != null) {
            final boolean pod = CoasterPathGraphManager.edgeHostedOnPod(level, hit.edge());
            putCartHit(cart, hit, graph, gameTime, bearingWorld, pod);
            outPodTrack[0] = pod;
        } else {
            clearCartHit(cart);
            outPodTrack[0] = false;
        }
        return hit;
    }

    /**
     * Drops both per-cart entries, the cached hit and the engaged frame.
     */
    static void remove(ServerPod cart) {
        clearCartHit(cart);
        ENGAGED_TICK.remove(cart);
    }

    /**
     * Removes only the engaged frame, so the next nearestGraphHit for this tick falls back to the
     * cached-edge or full search.
     */
    static void clearEngagedTick(ServerPod cart) {
        ENGAGED_TICK.remove(cart);
    }

    @Nullable
    static CoasterPathTrackFrame.GraphHit nearestGraphHit(
        ServerLevel level,
        CoasterPathGraph graph,
        ServerPod cart,
        Vec3 bearingWorld,
        double maxSearchDistSq
    ) {
        // Same lookup; the pod-track flag goes to a throwaway array.
        return nearestGraphHit(level, graph, cart, bearingWorld, maxSearchDistSq, new boolean[1]);
    }

    private static void clearCartHit(ServerPod cart) {
        CART_HITS.remove(cart);
    }

    /**
     * Flipping forward and right together while keeping up preserves the basis handedness.
     */
    private static CoasterPathTrackFrame.TrackBasis alignedTrackBasis(
        CoasterPathTrackFrame.TrackBasis raw,
        boolean negate
    ) {
        if (!negate) return raw;
        return new CoasterPathTrackFrame.TrackBasis(
            raw.forward().scale(-1.0),
            raw.right().scale(-1.0),
            raw.up());
    }

    private static void putCartHit(
        ServerPod cart,
        CoasterPathTrackFrame.GraphHit hit,
        CoasterPathGraph graph,
        long gameTime,
        Vec3 bearingWorld,
        boolean podTrack
    ) {
        // A hit whose edge is not in the graph (index -1) is not cached, and the previous entry is
        // left as it was.
        final int edgeIndex = graph.indexOfEdge(hit.edge());
        if (edgeIndex >= 0) {
            CART_HITS.put(
                cart,
                new CartHitEntry(edgeIndex, hit.t(), graph.revision(), gameTime,
                    bearingWorld.x, bearingWorld.y, bearingWorld.z, podTrack));
        }
    }

    @Nullable
    private static CoasterPathTrackFrame.GraphHit refineEngagedHit(
        Level level,
        CoasterPathGraph graph,
        CoasterPathTrackFrame.GraphHit engaged,
        Vec3 sampleWorld,
        double maxNearestDistSq,
        ServerPod cart
    ) {
        final int edgeIndex = graph.indexOfEdge(engaged.edge());
        // A null here makes nearestGraphHit fall back to the unrefined engaged hit.
        if (edgeIndex < 0) return null;
        final CartHitEntry prev = CART_HITS.get(cart);
        // The cart's own entry is reused as the seed when it is on the same edge and revision, so
        // its t and last bearing guide the snap. Otherwise a throwaway entry is built from the
        // engaged t and current sample; its tick of 0 is never stored.
        final CartHitEntry rebuilt = prev != null
            && prev.edgeIndex() == edgeIndex
            && prev.graphRevision() == graph.revision()
            ? prev
            : new CartHitEntry(
                edgeIndex, engaged.t(), graph.revision(), 0L,
                sampleWorld.x, sampleWorld.y, sampleWorld.z, true);
        return refineOnCachedEdge(level, graph, rebuilt, sampleWorld, maxNearestDistSq);
    }

    @Nullable
    private static CoasterPathTrackFrame.GraphHit refineOnCachedEdge(
        Level level,
        CoasterPathGraph graph,
        CartHitEntry cached,
        Vec3 bearingWorld,
        double maxSearchDistSq
    ) {
        final List<CoasterPathEdge> edges = graph.edges();
        if (cached.edgeIndex() < 0 || cached.edgeIndex() >= edges.size()) return null;
        final CoasterPathEdge edge = edges.get(cached.edgeIndex());
        // A stored bearing of exactly (0,0,0) is passed as no previous bearing.
        final Vec3 lastBearing = cached.bearingX() == 0.0 && cached.bearingY() == 0.0 && cached.bearingZ() == 0.0
            ? null
            : new Vec3(cached.bearingX(), cached.bearingY(), cached.bearingZ());
        // Pod-track edges use the engaged snap, seeded with the prior t and bearing; other edges
        // take the plain closest point.
        final CoasterPathTrackFrame.GraphHit hit = cached.podTrack()
            ? CoasterPathTrackFrame.closestHitOnEdgeForEngagedSnap(
                level, edge, bearingWorld, cached.t(), lastBearing)
            : CoasterPathTrackFrame.closestHitOnEdge(level, edge, bearingWorld);
        // Hits farther than the search radius from the bearing are rejected, so the caller falls
        // back to a wider lookup.
        if (hit.point().distanceToSqr(bearingWorld) > maxSearchDistSq) return null;
        return hit;
    }

    private static boolean sameEngagedHit(CoasterPathTrackFrame.GraphHit a, CoasterPathTrackFrame.GraphHit b) {
        // Edges are compared by identity, not equality.
        if (a.edge() != b.edge()) return false;
        return Math.abs(a.t() - b.t()) <= ENGAGED_T_REBUILD_EPS;
    }

    private static boolean nearEdgeEndpoint(double t) {
        // With the 0.06 margin, t = 0.05 or 0.95 counts as near an end, while 0.5 does not.
        return t <= ENDPOINT_T_MARGIN || t >= 1.0 - ENDPOINT_T_MARGIN;
    }

    /**
     * The bearing is stored as three doubles and compared against the next bearing to measure
     * movement.
     */
    private record CartHitEntry(
        int edgeIndex,
        double t,
        int graphRevision,
        long gameTime,
        double bearingX,
        double bearingY,
        double bearingZ,
        boolean podTrack
    ) {}

    private record EngagedTickEntry(
        long gameTime,
        int graphRevision,
        boolean negateEdgeTangent,
        EngagedTickFrame frame
    ) {}

    /**
     * Result of engagedTickFrame: the hit, its possibly flipped basis, and the snap point offset
     * along track up.
     */
    record EngagedTickFrame(
        CoasterPathTrackFrame.GraphHit graphHit,
        CoasterPathTrackFrame.TrackBasis trackBasis,
        Vector3d snapTargetWorld
    ) {}

    private record OpenEndTickEntry(
        long gameTime,
        int graphRevision,
        List<CoasterPathTraceEndpoints.OpenEndRef> refs
    ) {}
}
