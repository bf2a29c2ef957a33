/*
 * Finds the open ends of a chosen set of coaster path-graph edges and decides whether a cart
 * hitting one of those ends should disengage. pathOpenEndRefs handles each self-loop edge (from
 * equals to) through addSelfEdgeTraceEndpoints and counts, for every other edge, how many edges
 * touch each end block. Blocks touched by exactly one edge then get a tip sampled by
 * openCurveEndSample, unless a self-loop has already claimed that block.
 * pathEndpointWorldPositions sorts those tips. shouldDisengageAtOpenEndHit matches a graph hit
 * against the tips and looks for a nearby, tangent-aligned tip on another edge, with tangents
 * taken from straight directions or from finite differences of sampled positions.
 */
package dev.samp.sampcoasters.track.graph;

import com.zurrtum.create.content.trains.track.BezierConnection;
import com.zurrtum.create.content.trains.track.TrackBlock;
import com.zurrtum.create.content.trains.track.TrackBlockEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Open path-graph trace endpoints (valence-1 vertices, self-loop stub ends, and Bézier chord tips whose
 * handle is not on an adjacent highlighted straight) plus open-end handoff helpers.
 */
public final class CoasterPathTraceEndpoints {
    /**
     * Distance in blocks within which a self-loop straight's end counts as lying on a Bézier
     * handle; only its square, 0.0121, is used in addSelfEdgeTraceEndpoints.
     */
    private static final double BEZIER_HANDLE_MATCH_BLOCKS = 0.11;
    /**
     * Curve-parameter step for finite-difference tangents; it also caps how far into an open-end
     * extension the tangent probe reaches.
     */
    private static final double OPEN_END_TANGENT_DT = 0.001;
    public static final double OPEN_END_HANDOFF_JOIN_BLOCKS = 0.22;
    /** Square of {@link #OPEN_END_HANDOFF_JOIN_BLOCKS}: maximum squared distance for “joined” open ends. */
    private static final double OPEN_END_HANDOFF_JOIN_DIST_SQ = 0.0484;
    /**
     * Minimum absolute cosine between two outward tangents; because the absolute value is taken,
     * tangents pointing opposite ways also pass, and 0.85 allows about 31.8 degrees of bend.
     */
    private static final double OPEN_END_HANDOFF_MIN_TANGENT_ALIGN = 0.85;

    private CoasterPathTraceEndpoints() {
    }

    /** Edge indices {@code 0..n-1} for a graph’s full path set. */
    public static Set<Integer> allEdgeIndices(CoasterPathGraph graph) {
        List<CoasterPathEdge> edges = graph.edges();
        // Sizes the set so n entries fit under HashSet's default 0.75 load factor, for example 30
        // edges give capacity 40, with a floor of 16.
        Set<Integer> out = new HashSet<>(Math.max(16, edges.size() * 4 / 3));
        for (int i = 0; i < edges.size(); i++) {
            out.add(i);
        }
        return out;
    }

    /** Sorted trace-tip world positions (same refs as {@link #pathOpenEndRefs}). */
    public static List<Vec3> pathEndpointWorldPositions(Level level, CoasterPathGraph graph, Set<Integer> edgeIndices) {
        List<OpenEndRef> refs = pathOpenEndRefs(level, graph, edgeIndices);
        if (refs.isEmpty()) {
            return List.of();
        }
        List<Vec3> out = new ArrayList<>(refs.size());
        for (OpenEndRef ref : refs) {
            out.add(ref.position());
        }
        // Orders lexicographically by x, then y, then z, so the result does not depend on the
        // HashMap and set iteration order inside pathOpenEndRefs.
        out.sort((a, b) -> {
            int c = Double.compare(a.x, b.x);
            if (c != 0) {
                return c;
            }
            c = Double.compare(a.y, b.y);
            return c != 0 ? c : Double.compare(a.z, b.z);
        });
        return List.copyOf(out);
    }

    /**
     * Returns one OpenEndRef per open tip of the selected edges, with order following HashMap and
     * edgeIndices iteration; indices outside the edge list are ignored.
     */
    public static List<OpenEndRef> pathOpenEndRefs(Level level, CoasterPathGraph graph, Set<Integer> edgeIndices) {
        if (edgeIndices.isEmpty()) {
            return List.of();
        }
        List<CoasterPathEdge> edges = graph.edges();
        Map<BlockPos, Integer> degree = new HashMap<>();
        List<OpenEndRef> out = new ArrayList<>();
        // Blocks whose tip has already been emitted (or deliberately suppressed) by a self-loop,
        // so the degree-one pass below must not add a second tip there.
        Set<BlockPos> skipDegreeOneHandledBySelfEdge = new HashSet<>();
        for (int i : edgeIndices) {
            if (i < 0 || i >= edges.size()) {
                continue;
            }
            CoasterPathEdge e = edges.get(i);
            if (e.from().equals(e.to())) {
                addSelfEdgeTraceEndpoints(level, i, e, out, skipDegreeOneHandledBySelfEdge, edges, edgeIndices);
                continue;
            }
            // Each non-loop edge adds one to both of its end blocks; for a chain A-B-C, A and C
            // end at 1 and B at 2, so only A and C become tips.
            degree.merge(e.from(), 1, Integer::sum);
            degree.merge(e.to(), 1, Integer::sum);
        }
        for (Map.Entry<BlockPos, Integer> entry : degree.entrySet()) {
            if (entry.getValue() != 1) {
                continue;
            }
            BlockPos p = entry.getKey();
            if (skipDegreeOneHandledBySelfEdge.contains(p)) {
                continue;
            }
            // Degree one means exactly one non-loop selected edge touches p, and this rescan
            // recovers its index; the helper's -1 result is treated as no tip.
            int incIdx = uniqueHighlightedEdgeIndexIncidentOnDistinctEndpoints(edges, edgeIndices, p);
            if (incIdx < 0) {
                continue;
            }
            CoasterPathEdge inc = edges.get(incIdx);
            // atFrom records which end of the edge p is, so the tip is sampled at or beyond t=0
            // for the from end and at or beyond t=1 for the to end.
            if (p.equals(inc.from())) {
                out.add(new OpenEndRef(openCurveEndSample(level, inc, true), incIdx, true));
            } else {
                out.add(new OpenEndRef(openCurveEndSample(level, inc, false), incIdx, false));
            }
        }
        return List.copyOf(out);
    }

    /**
     * True when the hit is at an open end that is <em>not</em> part of an aligned joint with another open end of
     * this path graph.
     */
    public static boolean shouldDisengageAtOpenEndHit(
        Level level,
        CoasterPathGraph graph,
        @Nullable CoasterPathTrackFrame.GraphHit hit,
        List<OpenEndRef> openEndRefs,
        double hitMatchDistSq
    ) {
        // With no hit or no open ends there is nothing to disengage at, so the cart stays engaged.
        if (hit == null || openEndRefs.isEmpty()) {
            return false;
        }
        // Several tips can sit near one hit, for example the ends of two edges that meet at the
        // same block.
        List<OpenEndRef> atHit = new ArrayList<>();
        for (OpenEndRef ref : openEndRefs) {
            if (ref.position().distanceToSqr(hit.point()) <= hitMatchDistSq) {
                atHit.add(ref);
            }
        }
        if (atHit.isEmpty()) {
            return false;
        }
        List<CoasterPathEdge> edges = graph.edges();
        // Returns true as soon as any matched tip lacks a partner; false means every matched tip
        // formed an aligned handoff.
        for (OpenEndRef a : atHit) {
            boolean hasHandoff = false;
            for (OpenEndRef b : openEndRefs) {
                // Tips on the same edge never partner, so the two ends of one self-loop cannot
                // hand off to each other.
                if (a.edgeIndex() == b.edgeIndex()) {
                    continue;
                }
                // Cheap distance filter before tangents are sampled: 0.22 squared is 0.0484, so
                // tips more than 0.22 blocks apart are rejected.
                if (a.position().distanceToSqr(b.position()) > OPEN_END_HANDOFF_JOIN_DIST_SQ) {
                    continue;
                }
                if (openEndsFormAlignedHandoff(level, edges, a, b)) {
                    hasHandoff = true;
                    break;
                }
            }
            if (!hasHandoff) {
                return true;
            }
        }
        return false;
    }

    private static boolean openEndsFormAlignedHandoff(Level level, List<CoasterPathEdge> edges, OpenEndRef a, OpenEndRef b) {
        if (a.edgeIndex() < 0 || a.edgeIndex() >= edges.size() || b.edgeIndex() < 0 || b.edgeIndex() >= edges.size()) {
            return false;
        }
        Vec3 tA = openEndOutwardTangent(level, edges.get(a.edgeIndex()), a.atFrom());
        Vec3 tB = openEndOutwardTangent(level, edges.get(b.edgeIndex()), b.atFrom());
        // A zero tangent from degenerate geometry, which diff or straightDirection can produce,
        // never counts as aligned.
        if (tA.lengthSqr() < 1e-12 || tB.lengthSqr() < 1e-12) {
            return false;
        }
        // Outward tangents of two ends that continue each other point roughly opposite, so the
        // absolute value is taken; for example, dot -0.9 gives 0.9, which is at least 0.85, so it
        // is a handoff.
        double align = Math.abs(tA.normalize().dot(tB.normalize()));
        return align >= OPEN_END_HANDOFF_MIN_TANGENT_ALIGN;
    }

    /**
     * Outward tangent from geometry at the open end (does not depend on cart speed).
     */
    private static Vec3 openEndOutwardTangent(Level level, CoasterPathEdge edge, boolean atFrom) {
        // Straight edges use the from-to direction; at the from end the outward direction is its
        // reverse.
        Vec3 straightDir = straightDirection(level, edge);
        if (straightDir != null) {
            return atFrom ? straightDir.scale(-1.0) : straightDir;
        }
        if (atFrom) {
            // Samples from just beyond t=0 inside the extension back to 0; if the extension span
            // is 0 both samples coincide and diff returns zero.
            if (CoasterPathGraphManager.isOpenCurveEnd(level, edge, true)) {
                double ext = CoasterPathGraphManager.openEndExtensionTSpan(level, edge, true);
                double t0 = -Math.min(OPEN_END_TANGENT_DT, ext);
                return diff(level, edge, t0, 0.0);
            }
            // Without an extension, samples the first 0.001 of the curve; the sign of the result
            // does not matter to the handoff test, which uses the absolute dot product.
            double dt = OPEN_END_TANGENT_DT;
            double t1 = Math.min(1.0, dt);
            return diff(level, edge, 0.0, t1);
        } else {
            if (CoasterPathGraphManager.isOpenCurveEnd(level, edge, false)) {
                double ext = CoasterPathGraphManager.openEndExtensionTSpan(level, edge, false);
                // Mirrors the from side, probing up to 0.001 past t=1 but no further than the
                // extension span.
                double t1 = Math.min(1.0 + OPEN_END_TANGENT_DT, 1.0 + ext);
                return diff(level, edge, 1.0, t1);
            }
            double dt = OPEN_END_TANGENT_DT;
            double t0 = Math.max(0.0, 1.0 - dt);
            return diff(level, edge, t0, 1.0);
        }
    }

    private static Vec3 diff(Level level, CoasterPathEdge edge, double t0, double t1) {
        Vec3 a = CoasterPathGraphManager.sampleEdgePosition(level, edge, t0);
        Vec3 b = CoasterPathGraphManager.sampleEdgePosition(level, edge, t1);
        Vec3 d = b.subtract(a);
        // Returns a unit vector, or Vec3.ZERO when the two samples lie within 1e-7 blocks of each
        // other.
        return d.lengthSqr() < 1.0e-14 ? Vec3.ZERO : d.normalize();
    }

    @Nullable
    private static Vec3 straightDirection(Level level, CoasterPathEdge edge) {
        // Only edges with both straight endpoints have a direction here; null makes the caller
        // fall back to sampling the curve.
        if (edge.straightFromWorld() == null || edge.straightToWorld() == null) {
            return null;
        }
        Vec3 d = edge.straightToWorld().subtract(edge.straightFromWorld());
        if (d.lengthSqr() < 1.0e-14) {
            return null;
        }
        // The raw world delta is passed through podWorldDirection with the edge's pod anchor
        // before normalising; a result that collapses to zero also yields null.
        d = CoasterPathGraphManager.podWorldDirection(
            level,
            CoasterPathGraphManager.edgePodAnchor(level, edge),
            d
        );
        return d.lengthSqr() < 1.0e-14 ? null : d.normalize();
    }

    /** Rail tip on an open endpoint, including outward tangent extension. */
    private static Vec3 openCurveEndSample(Level level, CoasterPathEdge edge, boolean atFrom) {
        // Open curve ends sample outside the 0..1 range, for example t=-0.05 or 1.05 with an
        // extension span of 0.05, so the tip includes the extension.
        if (CoasterPathGraphManager.isOpenCurveEnd(level, edge, atFrom)) {
            double ext = CoasterPathGraphManager.openEndExtensionTSpan(level, edge, atFrom);
            return CoasterPathGraphManager.sampleEdgePosition(level, edge, atFrom ? -ext : 1.0 + ext);
        }
        return CoasterPathGraphManager.sampleEdgePosition(level, edge, atFrom ? 0.0 : 1.0);
    }

    /**
     * Gives 0 when the block lacks the HAS_BE property, has it set false, or its block entity is
     * not a TrackBlockEntity; otherwise it gives the number of Bézier connections stored there.
     */
    private static int trackBezierConnectionCount(Level level, BlockPos p) {
        BlockState state = level.getBlockState(p);
        if (!state.hasProperty(TrackBlock.HAS_BE) || !state.getValue(TrackBlock.HAS_BE)) {
            return 0;
        }
        return level.getBlockEntity(p) instanceof TrackBlockEntity tbe ? tbe.getConnections().size() : 0;
    }

    @Nullable
    private static Vec3 bezierHandleWorldNoOffset(Level level, BezierConnection bc, BlockPos host) {
        // host picks the Bézier end: t=0 for the first block-entity position, t=1 for the second,
        // and null when host is neither; coaster-graph Béziers use the raw parametric spine.
        BlockPos a = bc.bePositions.getFirst();
        BlockPos b = bc.bePositions.getSecond();
        double t;
        if (a.equals(host)) {
            t = 0.0;
        } else if (b.equals(host)) {
            t = 1.0;
        } else {
            return null;
        }
        if (CoasterPathGraphManager.isCoasterGraphBezier(bc)) {
            return CoasterPathGraphManager.coasterBezierParametricSpineRaw(bc, t);
        }
        return bc.getPosition(t);
    }

    /**
     * Emits tips for a self-loop edge and, in the single-connection case, marks its block so the
     * degree-one pass skips it.
     */
    private static void addSelfEdgeTraceEndpoints(
        Level level,
        int edgeIndex,
        CoasterPathEdge e,
        List<OpenEndRef> out,
        Set<BlockPos> skipDegreeOneForBlock,
        List<CoasterPathEdge> allEdges,
        Set<Integer> edgeIndices
    ) {
        BlockPos p = e.from();
        // Bézier self-loops, or those without straight endpoints, expose both ends as tips.
        if (e.bezier() != null || e.straightFromWorld() == null || e.straightToWorld() == null) {
            out.add(new OpenEndRef(CoasterPathGraphManager.sampleEdgePosition(level, e, 0.0), edgeIndex, true));
            out.add(new OpenEndRef(CoasterPathGraphManager.sampleEdgePosition(level, e, 1.0), edgeIndex, false));
            return;
        }
        int nConn = trackBezierConnectionCount(level, p);
        // With two or more Bézier connections on the block, neither end is open, so nothing is
        // added.
        if (nConn >= 2) {
            return;
        }
        // With no Bézier connection, both ends of the straight stub are open.
        if (nConn == 0) {
            out.add(new OpenEndRef(CoasterPathGraphManager.sampleEdgePosition(level, e, 0.0), edgeIndex, true));
            out.add(new OpenEndRef(CoasterPathGraphManager.sampleEdgePosition(level, e, 1.0), edgeIndex, false));
            return;
        }
        // A selected straight running from p to another block that has a Bézier connection carries
        // the path on, so no tip is added here.
        if (highlightedInterBlockStraightConnectsCurveCapToAnotherCurveTrack(level, allEdges, edgeIndices, p)) {
            return;
        }
        if (!(level.getBlockEntity(p) instanceof TrackBlockEntity tbe)) {
            return;
        }
        // Exactly one connection exists here, because 0 and 2 or more returned above.
        BezierConnection bc = tbe.getConnections().values().iterator().next();
        Vec3 handleRaw = bezierHandleWorldNoOffset(level, bc, p);
        // If the connection does not actually end at p, both stub ends are treated as open.
        if (handleRaw == null) {
            out.add(new OpenEndRef(CoasterPathGraphManager.sampleEdgePosition(level, e, 0.0), edgeIndex, true));
            out.add(new OpenEndRef(CoasterPathGraphManager.sampleEdgePosition(level, e, 1.0), edgeIndex, false));
            return;
        }
        Vec3 fromWorld = e.straightFromWorld();
        Vec3 toWorld = e.straightToWorld();
        // Square of BEZIER_HANDLE_MATCH_BLOCKS
        double m2 = 0.0121;
        double d0 = fromWorld.distanceToSqr(handleRaw);
        double d1 = toWorld.distanceToSqr(handleRaw);
        skipDegreeOneForBlock.add(p);
        // The end sitting on the handle joins the curve, so the opposite end is the tip; for
        // example, d0=0.005 and d1=0.8 put the from end on the handle, giving a tip at t=1.
        if (d0 <= m2 && d0 <= d1) {
            out.add(new OpenEndRef(CoasterPathGraphManager.sampleEdgePosition(level, e, 1.0), edgeIndex, false));
        } else if (d1 <= m2 && d1 <= d0) {
            out.add(new OpenEndRef(CoasterPathGraphManager.sampleEdgePosition(level, e, 0.0), edgeIndex, true));
        } else {
            // When neither end is within 0.11 blocks of the handle, the end farther from it
            // becomes the tip.
            if (d0 > d1) {
                out.add(new OpenEndRef(CoasterPathGraphManager.sampleEdgePosition(level, e, 0.0), edgeIndex, true));
            } else {
                out.add(new OpenEndRef(CoasterPathGraphManager.sampleEdgePosition(level, e, 1.0), edgeIndex, false));
            }
        }
    }

    /**
     * True when some selected non-loop straight edge touches p and its other block carries at
     * least one Bézier connection.
     */
    private static boolean highlightedInterBlockStraightConnectsCurveCapToAnotherCurveTrack(
        Level level,
        List<CoasterPathEdge> allEdges,
        Set<Integer> edgeIndices,
        BlockPos p
    ) {
        for (int i : edgeIndices) {
            if (i < 0 || i >= allEdges.size()) {
                continue;
            }
            CoasterPathEdge e = allEdges.get(i);
            if (e.bezier() != null || e.from().equals(e.to()) || e.straightFromWorld() == null || e.straightToWorld() == null) {
                continue;
            }
            BlockPos other;
            if (e.from().equals(p)) {
                other = e.to();
            } else if (e.to().equals(p)) {
                other = e.from();
            } else {
                continue;
            }
            if (other.equals(p)) {
                continue;
            }
            if (trackBezierConnectionCount(level, other) >= 1) {
                return true;
            }
        }
        return false;
    }

    private static int uniqueHighlightedEdgeIndexIncidentOnDistinctEndpoints(
        List<CoasterPathEdge> edges,
        Set<Integer> edgeIndices,
        BlockPos p
    ) {
        // Returns -1 when no edge touches p and also when a second touching edge is found, so a
        // non-negative result is the only non-loop edge at p.
        int found = -1;
        for (int i : edgeIndices) {
            if (i < 0 || i >= edges.size()) {
                continue;
            }
            CoasterPathEdge e = edges.get(i);
            if (e.from().equals(e.to())) {
                continue;
            }
            if (e.from().equals(p) || e.to().equals(p)) {
                if (found >= 0) {
                    return -1;
                }
                found = i;
            }
        }
        return found;
    }

    /**
     * position is the tip in world space, edgeIndex indexes graph.edges(), and atFrom tells
     * whether the tip belongs to the edge's from end.
     */
    public record OpenEndRef(Vec3 position, int edgeIndex, boolean atFrom) {
    }
}
