/*
 * Keeps a static, lock-guarded index from track edges to the chain-lift anchors whose span paths
 * cross them, so a hit on an edge can be traced back to its owning anchor and span. BY_EDGE and
 * BY_ANCHOR are two views of the same registrations and must change together. Registering first
 * drops an anchor's old entries, then adds one parameter interval per path segment; removal walks
 * the anchor's recorded keys to prune them. Public methods take ChainLiftCaches.LOCK, and the
 * package-private Internal variants assume the caller already holds it.
 */
package dev.samp.sampcoasters.track.chainlift;

import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlockEntity;
import dev.samp.sampcoasters.track.graph.CoasterPathEdge;
import dev.samp.sampcoasters.track.graph.CoasterPathGraphSpans;
import dev.samp.sampcoasters.track.graph.CoasterPathTrackFrame;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Global index of chain lifts keyed by edge endpoints.
 */
public final class ChainLiftEdgeIndex {

    /**
     * Slack on the edge parameter, so hits that land on a segment boundary still match despite
     * rounding.
     */
    private static final double T_EPS = 1.0e-5;

    /**
     * Maps each edge key to every interval registered on that edge; it is a list because several
     * anchors, or several segments of one path, can cover the same edge.
     */
    private static final Map<EdgeKey, List<Registration>> BY_EDGE = new HashMap<>();
    /**
     * Keyed by object identity, so anchors that compare equal are still tracked apart. A key may
     * appear twice for one anchor; the second pass in removal just finds nothing left to remove.
     */
    private static final Map<CoasterAnchorpointBlockEntity, List<EdgeKey>> BY_ANCHOR = new IdentityHashMap<>();

    private ChainLiftEdgeIndex() {}

    public static void register(CoasterAnchorpointBlockEntity anchor, CoasterPathGraphSpans.SpanPath path) {
        synchronized (ChainLiftCaches.LOCK) {
            registerInternal(anchor, path);
        }
    }

    static void registerInternal(CoasterAnchorpointBlockEntity anchor, CoasterPathGraphSpans.SpanPath path) {
        // Clearing first makes registration replace an anchor's earlier intervals rather than add
        // to them, so an empty path simply unregisters the anchor.
        removeInternal(anchor);
        if (path.segments().isEmpty()) {
            return;
        }
        List<EdgeKey> keys = new ArrayList<>();
        for (CoasterPathGraphSpans.PathSegment segment : path.segments()) {
            EdgeKey key = EdgeKey.of(segment.edge());
            // A segment may run against the edge direction, so its interval is stored ordered:
            // tStart 0.8 and tEnd 0.3 become [0.3, 0.8].
            double lo = Math.min(segment.tStart(), segment.tEnd());
            double hi = Math.max(segment.tStart(), segment.tEnd());
            BY_EDGE.computeIfAbsent(key, k -> new ArrayList<>()).add(new Registration(anchor, lo, hi));
            keys.add(key);
        }
        BY_ANCHOR.put(anchor, keys);
    }

    public static void remove(CoasterAnchorpointBlockEntity anchor) {
        synchronized (ChainLiftCaches.LOCK) {
            removeInternal(anchor);
        }
    }

    static void removeInternal(CoasterAnchorpointBlockEntity anchor) {
        List<EdgeKey> keys = BY_ANCHOR.remove(anchor);
        if (keys == null) {
            return;
        }
        for (EdgeKey key : keys) {
            List<Registration> registrations = BY_EDGE.get(key);
            if (registrations == null) {
                continue;
            }
            Iterator<Registration> it = registrations.iterator();
            while (it.hasNext()) {
                Registration reg = it.next();
                if (reg != null && reg.anchor == anchor) {
                    it.remove();
                }
            }
            // Dropping emptied lists stops keys for unused edges from piling up.
            if (registrations.isEmpty()) {
                BY_EDGE.remove(key);
            }
        }
    }

    public static void clear() {
        synchronized (ChainLiftCaches.LOCK) {
            clearInternal();
        }
    }

    static void clearInternal() {
        BY_EDGE.clear();
        BY_ANCHOR.clear();
    }

    @Nullable
    public static ChainLiftSpanQuery.ChainLiftSpanHit findAtGraphHit(
        Level level,
        CoasterPathTrackFrame.GraphHit hit,
        double partialTickForRender) {
        synchronized (ChainLiftCaches.LOCK) {
            // EdgeKey normalises endpoint order, so a hit reported on either direction of an edge
            // finds the same list.
            List<Registration> registrations = BY_EDGE.get(EdgeKey.of(hit.edge()));
            if (registrations == null || registrations.isEmpty()) {
                return null;
            }
            // Iterate over a copy so changes to the index while resolving a path cannot break iteration.
            for (Registration registration : new ArrayList<>(registrations)) {
                if (registration == null) {
                    continue;
                }
                CoasterAnchorpointBlockEntity anchor = registration.anchor;
                // The index spans all levels, so anchors from other levels, and anchors already
                // removed, are skipped.
                if (anchor.isRemoved() || anchor.getLevel() != level) {
                    continue;
                }
                // Cheap interval test before resolving the path: for [0.3, 0.8], t = 0.299995
                // passes within T_EPS but t = 0.29 is skipped.
                if (hit.t() < registration.tLo - T_EPS || hit.t() > registration.tHi + T_EPS) {
                    continue;
                }
                CoasterPathGraphSpans.SpanPath path =
                    ChainLiftSpanPathCache.resolve(anchor, partialTickForRender, false);
                if (path == null) {
                    continue;
                }
                // The final check runs against the resolved path, and the first matching
                // registration in list order wins.
                if (ChainLiftSpanQuery.graphHitOnSpan(path, hit)) {
                    return new ChainLiftSpanQuery.ChainLiftSpanHit(anchor, path);
                }
            }
            return null;
        }
    }

    private record EdgeKey(BlockPos a, BlockPos b) {
        static EdgeKey of(CoasterPathEdge edge) {
            return of(edge.from(), edge.to());
        }

        static EdgeKey of(BlockPos from, BlockPos to) {
            // Orders the endpoints by BlockPos comparison, so an edge and its reverse give equal
            // keys.
            return from.compareTo(to) <= 0 ? new EdgeKey(from, to) : new EdgeKey(to, from);
        }
    }

    private record Registration(CoasterAnchorpointBlockEntity anchor, double tLo, double tHi) {
    }
}
