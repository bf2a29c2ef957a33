/*
 * Sets the tangent sign of path edges so that travel along increasing t runs the same way across
 * each connected group of edges. Groups are found by breadth-first search over two kinds of link:
 * block positions that edges share, and sampled end positions that fall within a fixed join
 * distance, looked up through a hash grid of 1/16-block cells. Within each selected group, a
 * second breadth-first search fixes the first edge at +1 and gives each newly reached edge the
 * sign implied by comparing end tangents. The resolved signs are written back into the graph's
 * edge list through withTangentSign.
 */
package dev.samp.sampcoasters.track.graph;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Propagates a consistent tangent sign through each connected component of the path graph.
 *
 * <p>Edges are connected through shared block endpoints and through sampled endpoint positions
 * that lie close to each other; only components touching the given region are re-oriented.
 */
public final class CoasterPathTangentOrientation {
    /**
     * Step in curve parameter t for the finite-difference tangents in tangentAtEndpoint; it is
     * clamped to the open-end extension span or to the 0 to 1 range.
     */
    private static final double DT = 1.0E-3D;
    /**
     * Squared join distance, 0.22 blocks squared; end samples at most 0.22 apart link their edges.
     */
    private static final double ENDPOINT_JOIN_EPS_SQ = 0.0484D;
    /**
     * Cells per block on each axis for the endpoint hash grid, so each cell is 1/16 block wide.
     */
    private static final int ENDPOINT_BUCKETS_PER_BLOCK = 16;
    /**
     * Number of buckets per axis that the join distance can reach from an endpoint's own bucket.
     */
    private static final int ENDPOINT_SCAN_RADIUS = (int) Math.ceil(Math.sqrt(ENDPOINT_JOIN_EPS_SQ) * ENDPOINT_BUCKETS_PER_BLOCK);

    private CoasterPathTangentOrientation() {}

    /**
     * Passes a null region, so every component counts as touching and is re-oriented.
     */
    public static void alignConnectedComponents(Level level, CoasterPathGraph graph) {
        alignComponentsTouchingRegion(level, graph, null);
    }

    public static void alignComponentsTouchingRegion(Level level, CoasterPathGraph graph, @Nullable Set<BlockPos> region) {
        List<CoasterPathEdge> list = graph.edges();
        int n = list.size();
        if (n == 0) {
            return;
        }

        // A self-loop edge is stored once under its single block.
        final Map<BlockPos, List<Integer>> adj = buildAdjacency(list);
        // Samples are stored two per edge in edge order, so edge i owns index 2i (from end, t = 0)
        // and 2i + 1 (to end, t = 1); the component search below depends on that layout.
        final List<EndpointSample> endpoints = collectEndpointSamples(level, list);
        final Map<Long, List<EndpointSample>> endpointBuckets = bucketizeEndpoints(endpoints);
        // Starts from the current signs, so edges in skipped components, or left unreached inside
        // an oriented one, keep them.
        int[] flip = new int[n];
        for (int i = 0; i < n; i++) {
            flip[i] = list.get(i).tangentSign();
        }

        boolean[] componentAssigned = new boolean[n];
        for (int start = 0; start < n; start++) {
            if (componentAssigned[start]) {
                continue;
            }
            List<Integer> component = new ArrayList<>();
            // A null region accepts every component; otherwise one edge with a from or to block in
            // the region is enough, while sampled positions are not checked. An empty region
            // therefore leaves every sign as it was.
            boolean touchesRegion = region == null;
            ArrayDeque<Integer> componentQ = new ArrayDeque<>();
            componentQ.addLast(start);
            // Edges are marked when queued, not when dequeued, so an edge reachable by several
            // links is queued only once.
            componentAssigned[start] = true;
            // The component is found through shared blocks and through sampled endpoints that lie
            // within the join distance of each other.
            while (!componentQ.isEmpty()) {
                int idx = componentQ.removeFirst();
                component.add(idx);
                CoasterPathEdge e = list.get(idx);
                if (region != null) {
                    if (region.contains(e.from()) || region.contains(e.to())) {
                        touchesRegion = true;
                    }
                }
                for (BlockPos v : endpoints(e)) {
                    List<Integer> neigh = adj.get(v);
                    if (neigh == null) {
                        continue;
                    }
                    for (int j : neigh) {
                        if (!componentAssigned[j]) {
                            componentAssigned[j] = true;
                            componentQ.addLast(j);
                        }
                    }
                }
                // Reads this edge's own two samples; the nearby results include the edge itself,
                // which is already marked.
                for (int k = 2 * idx; k <= 2 * idx + 1; k++) {
                    for (EndpointSample near : nearbyEndpointSamples(endpoints.get(k).pos(), endpointBuckets)) {
                        int j = near.edgeIndex();
                        if (!componentAssigned[j]) {
                            componentAssigned[j] = true;
                            componentQ.addLast(j);
                        }
                    }
                }
            }

            if (touchesRegion) {
                orientComponentEdges(level, list, component, adj, endpointBuckets, flip);
            }
        }

        // Replaces each edge in the list from graph.edges() with a copy carrying its resolved
        // sign, including edges whose sign did not change.
        for (int i = 0; i < n; i++) {
            list.set(i, list.get(i).withTangentSign(flip[i]));
        }
    }

    private static Map<BlockPos, List<Integer>> buildAdjacency(List<CoasterPathEdge> list) {
        Map<BlockPos, List<Integer>> adj = new HashMap<>();
        for (int i = 0; i < list.size(); i++) {
            CoasterPathEdge e = list.get(i);
            addAdj(adj, e.from(), i);
            if (!e.from().equals(e.to())) {
                addAdj(adj, e.to(), i);
            }
        }
        return adj;
    }

    /**
     * Only the first edge's sign is fixed, at +1; every other reached edge takes its sign from the
     * edge that first reached it, and later conflicting links are ignored. Component edges never
     * reached, because every tangent linking them is degenerate, keep the sign already in flip.
     */
    private static void orientComponentEdges(
            Level level,
            List<CoasterPathEdge> list,
            List<Integer> component,
            Map<BlockPos, List<Integer>> adj,
            Map<Long, List<EndpointSample>> endpointBuckets,
            int[] flip
    ) {
        if (component.isEmpty()) {
            return;
        }
        Set<Integer> componentSet = new HashSet<>(component);
        // Sized to the whole list so edge indices can be used directly; componentSet keeps the
        // search inside this component.
        boolean[] vis = new boolean[list.size()];
        ArrayDeque<Integer> q = new ArrayDeque<>();

        int start = component.get(0);
        vis[start] = true;
        flip[start] = 1;
        q.addLast(start);

        while (!q.isEmpty()) {
            int cur = q.removeFirst();
            CoasterPathEdge e = list.get(cur);

            for (BlockPos v : endpoints(e)) {
                // For a self-loop only the from position, t = 0, is used.
                Vec3 pCur = v.equals(e.from()) ? CoasterPathGraphManager.sampleEdgePosition(level, e, 0.0D) : CoasterPathGraphManager.sampleEdgePosition(level, e, 1.0D);
                // Both ends give the direction of increasing t, so where edge A's to end meets
                // edge B's from end the tangents agree and B keeps A's sign.
                Vec3 tCur = tangentAlongIncreasingT(level, e, v);
                propagateToNeighborsAtVertex(level, list, cur, flip, vis, q, tCur, adj.get(v), componentSet);
                propagateToNearbyEndpointSamples(level, list, cur, flip, vis, q, pCur, tCur, endpointBuckets, componentSet);
            }
        }
    }

    private static void propagateToNeighborsAtVertex(
            Level level,
            List<CoasterPathEdge> list,
            int cur,
            int[] flip,
            boolean[] vis,
            ArrayDeque<Integer> q,
            Vec3 tCur,
            @Nullable List<Integer> neigh,
            Set<Integer> componentSet
    ) {
        // A missing neighbour list or a near-zero tangent gives no evidence, so no sign is passed
        // on.
        if (neigh == null || tCur == null || tCur.lengthSqr() < 1.0E-12D) {
            return;
        }
        for (int j : neigh) {
            if (j == cur || !componentSet.contains(j)) {
                continue;
            }
            CoasterPathEdge eJ = list.get(j);
            Vec3 tJ;
            if (eJ.from().equals(eJ.to())) {
                tJ = tangentAtEndpoint(level, eJ, true);
            } else {
                // Picks the neighbour end whose block matches either end block of the current
                // edge, checking the neighbour's from block first.
                tJ = eJ.from().equals(list.get(cur).from()) || eJ.from().equals(list.get(cur).to()) ? tangentAtEndpoint(level, eJ, true) : tangentAtEndpoint(level, eJ, false);
            }
            if (tJ == null || tJ.lengthSqr() < 1.0E-12D) {
                continue;
            }
            // Example: the current sign is +1 and two edges meet at their to ends, so their
            // increasing-t tangents point opposite ways, the dot product is negative and the
            // neighbour gets -1.
            int want = tCur.dot(tJ) < 0.0D ? -flip[cur] : flip[cur];
            // Only the first sign assigned to an edge is kept.
            if (!vis[j]) {
                vis[j] = true;
                flip[j] = want;
                q.addLast(j);
            }
        }
    }

    /**
     * Same sign rule as at shared blocks, but the neighbour end is known exactly from the sample's
     * atFrom flag.
     */
    private static void propagateToNearbyEndpointSamples(
            Level level,
            List<CoasterPathEdge> list,
            int cur,
            int[] flip,
            boolean[] vis,
            ArrayDeque<Integer> q,
            Vec3 pCur,
            Vec3 tCur,
            Map<Long, List<EndpointSample>> buckets,
            Set<Integer> componentSet
    ) {
        if (pCur == null || tCur == null || tCur.lengthSqr() < 1.0E-12D) {
            return;
        }
        for (EndpointSample s : nearbyEndpointSamples(pCur, buckets)) {
            if (s.edgeIndex() == cur || !componentSet.contains(s.edgeIndex())) {
                continue;
            }
            Vec3 tJ = tangentAtEndpoint(level, list.get(s.edgeIndex()), s.atFrom());
            if (tJ == null || tJ.lengthSqr() < 1.0E-12D) {
                continue;
            }
            int want = tCur.dot(tJ) < 0.0D ? -flip[cur] : flip[cur];
            if (!vis[s.edgeIndex()]) {
                vis[s.edgeIndex()] = true;
                flip[s.edgeIndex()] = want;
                q.addLast(s.edgeIndex());
            }
        }
    }

    /** The endpoint samples within the join distance of {@code p}. */
    private static List<EndpointSample> nearbyEndpointSamples(Vec3 p, Map<Long, List<EndpointSample>> buckets) {
        List<EndpointSample> out = new ArrayList<>();
        // Quantizing p exactly as the stored samples were gives the cell the scan is centred on.
        int qx = quantize(p.x);
        int qy = quantize(p.y);
        int qz = quantize(p.z);
        // The 0.22 join radius spans up to four 1/16 buckets, so every bucket within that many
        // cells of p on each axis is scanned.
        for (int dx = -ENDPOINT_SCAN_RADIUS; dx <= ENDPOINT_SCAN_RADIUS; dx++) {
            for (int dy = -ENDPOINT_SCAN_RADIUS; dy <= ENDPOINT_SCAN_RADIUS; dy++) {
                for (int dz = -ENDPOINT_SCAN_RADIUS; dz <= ENDPOINT_SCAN_RADIUS; dz++) {
                    List<EndpointSample> bucket = buckets.get(endpointKey(qx + dx, qy + dy, qz + dz));
                    if (bucket == null) {
                        continue;
                    }
                    for (EndpointSample s : bucket) {
                        // The scan yields a cube of candidate cells, and key wrap-around can add
                        // distant ones; this distance check keeps only samples truly within the
                        // join distance.
                        if (s.pos().distanceToSqr(p) <= ENDPOINT_JOIN_EPS_SQ) {
                            out.add(s);
                        }
                    }
                }
            }
        }
        return out;
    }

    private static List<EndpointSample> collectEndpointSamples(Level level, List<CoasterPathEdge> edges) {
        // For each edge the from sample is added before the to sample, which the index arithmetic
        // in the component search relies on.
        List<EndpointSample> out = new ArrayList<>(edges.size() * 2);
        for (int i = 0; i < edges.size(); i++) {
            CoasterPathEdge e = edges.get(i);
            out.add(new EndpointSample(i, true, CoasterPathGraphManager.sampleEdgePosition(level, e, 0.0D)));
            out.add(new EndpointSample(i, false, CoasterPathGraphManager.sampleEdgePosition(level, e, 1.0D)));
        }
        return out;
    }

    /**
     * Groups samples by the cell holding their position, using the same quantize and key as the
     * lookup.
     */
    private static Map<Long, List<EndpointSample>> bucketizeEndpoints(List<EndpointSample> endpoints) {
        Map<Long, List<EndpointSample>> map = new HashMap<>();
        for (EndpointSample s : endpoints) {
            int x = quantize(s.pos().x);
            int y = quantize(s.pos().y);
            int z = quantize(s.pos().z);
            map.computeIfAbsent(endpointKey(x, y, z), k -> new ArrayList<>()).add(s);
        }
        return map;
    }

    private static int quantize(double v) {
        // Floor rather than truncation keeps negative coordinates in the right cell: -0.01 times
        // 16 is -0.16, which floors to cell -1, not 0.
        return (int) Math.floor(v * ENDPOINT_BUCKETS_PER_BLOCK);
    }

    private static long endpointKey(int x, int y, int z) {
        // Packs the low 21 bits of each cell coordinate into one long, x highest. Negative values
        // keep their two's complement low bits, so -1 becomes 0x1fffff; cells 2^21 apart on one
        // axis share a key, and nearbyEndpointSamples filters those out by distance.
        long xx = (long) x & 0x1fffffL;
        long yy = (long) y & 0x1fffffL;
        long zz = (long) z & 0x1fffffL;
        return (xx << 42) | (yy << 21) | zz;
    }

    private static void addAdj(Map<BlockPos, List<Integer>> adj, BlockPos p, int idx) {
        // Keys on an immutable position, so the key cannot change if the caller later mutates a
        // mutable position.
        adj.computeIfAbsent(p.immutable(), k -> new ArrayList<>()).add(idx);
    }

    private static List<BlockPos> endpoints(CoasterPathEdge e) {
        // A self-loop yields its single block once, so it is not processed twice.
        return e.from().equals(e.to()) ? List.of(e.from()) : List.of(e.from(), e.to());
    }

    /** Direction along graph traversal t increasing at this endpoint (outgoing tangent). */
    private static Vec3 tangentAlongIncreasingT(Level level, CoasterPathEdge edge, BlockPos v) {
        // A straight edge has one direction for both ends, so it is returned before v is checked;
        // a null result, when v is neither end, is skipped by callers.
        Vec3 straightDir = straightDirection(level, edge);
        if (straightDir != null) {
            return straightDir;
        }
        if (v.equals(edge.from())) {
            return tangentAtEndpoint(level, edge, true);
        }
        return v.equals(edge.to()) ? tangentAtEndpoint(level, edge, false) : null;
    }

    private static Vec3 tangentAtEndpoint(Level level, CoasterPathEdge edge, boolean atFrom) {
        Vec3 straightDir = straightDirection(level, edge);
        if (straightDir != null) {
            return straightDir;
        }
        // Both ends return the increasing-t direction: a forward difference over about DT of t
        // inside the edge or, at an open curve end, over the extension beyond it.
        if (atFrom) {
            if (CoasterPathGraphManager.isOpenCurveEnd(level, edge, true)) {
                double ext = CoasterPathGraphManager.openEndExtensionTSpan(level, edge, true);
                // Example: with an extension span of 0.0005 the step shrinks to t = -0.0005 to 0,
                // staying inside the extension.
                double t0 = -Math.min(DT, ext);
                return diff(level, edge, t0, 0.0D);
            }
            double t1 = Math.min(1.0D, DT);
            return diff(level, edge, 0.0D, t1);
        }
        if (CoasterPathGraphManager.isOpenCurveEnd(level, edge, false)) {
            double ext = CoasterPathGraphManager.openEndExtensionTSpan(level, edge, false);
            double t1 = Math.min(1.0D + DT, 1.0D + ext);
            return diff(level, edge, 1.0D, t1);
        }
        // Max guards against a step wider than the edge; with DT = 0.001 it samples t = 0.999 to
        // 1.
        double t0 = Math.max(0.0D, 1.0D - DT);
        return diff(level, edge, t0, 1.0D);
    }

    private static Vec3 diff(Level level, CoasterPathEdge edge, double t0, double t1) {
        Vec3 a = CoasterPathGraphManager.sampleEdgePosition(level, edge, t0);
        Vec3 b = CoasterPathGraphManager.sampleEdgePosition(level, edge, t1);
        Vec3 d = b.subtract(a);
        // A near-zero difference returns the zero vector rather than normalizing it, and callers
        // reject tangents of near-zero length.
        return d.lengthSqr() < 1.0E-14D ? Vec3.ZERO : d.normalize();
    }

    private static Vec3 straightDirection(Level level, CoasterPathEdge edge) {
        // Only edges with both straight end points set take this path; others fall back to sampled
        // tangents.
        if (edge.straightFromWorld() == null || edge.straightToWorld() == null) {
            return null;
        }
        Vec3 d = edge.straightToWorld().subtract(edge.straightFromWorld());
        if (d.lengthSqr() < 1.0E-14D) {
            return null;
        }
        // The raw from-to difference is mapped through the pod anchor's world direction before
        // normalizing, and a mapping that collapses it also yields null.
        d = CoasterPathGraphManager.podWorldDirection(level, CoasterPathGraphManager.edgePodAnchor(level, edge), d);
        return d.lengthSqr() < 1.0E-14D ? null : d.normalize();
    }

    /**
     * One sampled end of an edge: atFrom is true for t = 0 and false for t = 1.
     */
    private record EndpointSample(int edgeIndex, boolean atFrom, Vec3 pos) {}
}
