/*
 * Finds the closest point on coaster path graph edges to a world position and builds an
 * orthonormal track frame there, returned either as a basis or as a quaternion. Nearest searches
 * skip edges whose centerline box, grown by the search radius, excludes the point. Straight edges
 * are solved by a clamped projection; Bezier edges use a 64-band coarse scan, then a ternary
 * refinement around each local minimum. Engaged snaps on sub-level-hosted edges work in the host's
 * plot-local space and may warm-start from a previous chainage, falling back to the full scan when
 * the warm result looks doubtful. Everything is static and stateless; each call samples positions
 * through CoasterPathGraphManager.
 */
package dev.samp.sampcoasters.track.graph;

import com.zurrtum.create.content.trains.track.BezierConnection;

import dev.samp.sampcoasters.CoasterTrackMaterials;
import dev.samp.sampcoasters.track.CoasterBezierRailFrames;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3d;
import org.joml.Quaterniond;

/**
 * Track-aligned orientation helpers for coaster rails (nearest graph hit + basis at hit).
 */
public final class CoasterPathTrackFrame {
    /**
     * Default squared max distance for nearest-track quaternion (96 blocks).
     */
    public static final double DEFAULT_MAX_LINK_SQ = 96.0 * 96.0;

    /**
     * Fallback up hint for straight edges and for Bezier normals that come back as zero.
     */
    private static final Vec3 WORLD_UP = new Vec3(0, 1, 0);

    /** Coarse-band resolution for Bezier closest-point searches. */
    private static final int BEZIER_COARSE_STEPS = 64;
    /** Ternary refine iterations around each coarse local minimum. */
    private static final int BEZIER_TERNARY_ITERS = 48;

    /**
     * Warm start is refused once the bearing has moved more than this since the last sample; it is
     * compared squared, so 1.25 blocks becomes 1.5625.
     */
    private static final double WARM_START_MAX_BEARING_MOVE_BLOCKS = 1.25;
    private static final double WARM_START_MAX_BEARING_MOVE_SQ = WARM_START_MAX_BEARING_MOVE_BLOCKS * WARM_START_MAX_BEARING_MOVE_BLOCKS;
    /**
     * Floor half-width in chainage {@code t} for the warm-start window when the bearing barely moved since the
     * last sample.
     */
    private static final double WARM_START_T_HALF_WIDTH_BASE = 0.045;
    /** Extra {@code t} half-width per block of bearing movement. */
    private static final double WARM_START_T_HALF_WIDTH_PER_BLOCK = 0.03;
    /**
     * Fewer refine steps than the full search's 48, because the warm window is at most about 0.165
     * wide.
     */
    private static final int WARM_TERNARY_ITERS = 28;
    /** Small coarse ring check to reject warm hits trapped between far local minima. */
    private static final int WARM_QUICK_COARSE_STEPS = 12;
    /** Warm candidate must not be beaten by the window edges by more than this squared distance. */
    private static final double WARM_WINDOW_EDGE_DIST_EPS = 1.0e-5;
    /**
     * The 12-step coarse ring must beat the warm distance by more than this before the warm result
     * is dropped.
     */
    private static final double WARM_QUICK_COARSE_IMPROVE_EPS = 1.0e-4;
    /**
     * Smallest distance in t from either end of the search range at which a warm hint is still
     * used. It widens to 8% of the span when the span is large.
     */
    private static final double ENDPOINT_T_MARGIN = 0.06;

    /**
     * Static-only helper; it is never instantiated.
     */
    private CoasterPathTrackFrame() {
    }

    /**
     * Nearest graph hit to {@code worldPos} and a quaternion mapping local +X (right), +Y (up), +Z (backward) to world.
     * Uses optional edge sub-level pose via {@link #trackBasisAtHit(Level, GraphHit)}.
     */
    @Nullable
    public static Quaterniond quaternionWorldFromTrackAt(
        Level level,
        CoasterPathGraph graph,
        Vec3 worldPos,
        double maxDistSq
    ) {
        // Null when the graph is empty or no edge lies within maxDistSq.
        GraphHit hit = nearestGraphHit(level, graph, worldPos, maxDistSq);
        if (hit == null) {
            return null;
        }
        TrackBasis b = trackBasisAtHit(level, hit);
        return quaternionFromTrackBasis(b);
    }

    /**
     * Rotation from {@link TrackBasis} from local right/up/backward into world.
     */
    public static Quaterniond quaternionFromTrackBasis(TrackBasis b) {
        // Columns are right, up and negated forward, so local +Z maps to backward. For forward
        // (0,0,1) the basis gives right (-1,0,0) and up (0,1,0), so the matrix has determinant +1,
        // a proper rotation.
        Vec3 r = b.right();
        Vec3 u = b.up();
        Vec3 f = b.forward();
        Matrix3d m = new Matrix3d();
        m.setColumn(0, r.x, r.y, r.z);
        m.setColumn(1, u.x, u.y, u.z);
        m.setColumn(2, -f.x, -f.y, -f.z);
        // setFromNormalized treats the matrix as orthonormal. Bases from trackBasisZoneLocalAtHit
        // are unit length and mutually perpendicular.
        return new Quaterniond().setFromNormalized(m);
    }

    /**
     * Same as the full overload, with positions sampled without a partial tick.
     */
    @Nullable
    public static GraphHit nearestGraphHit(Level level, CoasterPathGraph graph, Vec3 from, double maxDistSq) {
        return nearestGraphHit(level, graph, from, maxDistSq, null);
    }

    /**
     * Null when the graph has no edges or the best squared distance exceeds maxDistSq.
     */
    @Nullable
    public static GraphHit nearestGraphHit(
        Level level,
        CoasterPathGraph graph,
        Vec3 from,
        double maxDistSq,
        @Nullable Double partialTickForRender
    ) {
        List<CoasterPathEdge> edges = graph.edges();
        if (edges.isEmpty()) {
            return null;
        }
        // One bounds array per edge, indexed in step with edges. Each array holds min x, y, z at
        // indices 0 to 2 and max x, y, z at indices 3 to 5.
        List<double[]> bounds = graph.ensureEdgeCenterlineBounds(level);
        // The search radius plus a tiny epsilon. For DEFAULT_MAX_LINK_SQ the margin is about
        // 96.001 blocks on every side of each box.
        double margin = Math.sqrt(maxDistSq) + 1e-3D;
        GraphHit best = null;
        double bestD = Double.POSITIVE_INFINITY;
        for (int i = 0; i < edges.size(); i++) {
            if (!pointInsideInflatedAabb(bounds.get(i), from, margin)) {
                continue;
            }
            CoasterPathEdge e = edges.get(i);
            // Bezier edges are ranked with spineOnlyForDistance true, so sub-level-hosted edges
            // use their live position and other edges use the nearest-query centerline.
            GraphHit cand = e.bezier() != null
                ? closestHitOnBezierEdge(level, e, from, partialTickForRender, true)
                : closestHitOnStraightEdge(level, e, from, partialTickForRender);
            // Distance is measured to the hit's returned point. That point comes from
            // sampleEdgePosition at the chosen t, not from the sample used for ranking.
            double d = cand.point().distanceToSqr(from);
            if (d < bestD) {
                bestD = d;
                best = cand;
            }
        }
        // The strict less-than keeps the earlier edge on ties; the radius test runs only once,
        // after every candidate has been compared.
        return best == null || bestD > maxDistSq ? null : best;
    }

    /** Closest hit on a single edge to {@code from}. */
    public static GraphHit closestHitOnEdge(Level level, CoasterPathEdge edge, Vec3 from) {
        // No partial tick; distance ranking uses the nearest-search centerline.
        return closestHitOnEdge(level, edge, from, null);
    }

    /**
     * Same as {@link #closestHitOnEdge(Level, CoasterPathEdge, Vec3)} but samples edge positions at the given
     * partial tick when provided.
     */
    public static GraphHit closestHitOnEdge(Level level, CoasterPathEdge edge, Vec3 from, @Nullable Double partialTickForRender) {
        // Ranks Bezier samples with spineOnlyForDistance true, like the graph-wide nearest search.
        return closestHitOnEdge(level, edge, from, partialTickForRender, true);
    }

    /**
     * Engaged-train snap from a world bearing: sub-level-hosted edges are projected in track-host plot-local space,
     * not through the global AABB nearest-edge walker.
     *
     * @see #closestHitOnEdgeForEngagedSnap(Level, CoasterPathEdge, Vec3, double, Vec3) — preferred when a warm chainage is available
     */
    public static GraphHit closestHitOnEdgeForEngagedSnap(Level level, CoasterPathEdge edge, Vec3 bearingWorld) {
        // A NaN hint makes tryWarmStartCoasterBezierPlotLocal return at its finite check, so this
        // overload always runs the full scan.
        return closestHitOnEdgeForEngagedSnap(level, edge, bearingWorld, Double.NaN, null);
    }

    /**
     * Engaged-train snap from a world bearing. When {@code hintT} is finite and the bearing barely moved since
     * {@code lastBearingWorld}, only a narrow local window is scanned (see {@link #WARM_START_MAX_BEARING_MOVE_BLOCKS}).
     * Falls back to the full coarse scan + ternary refine on a large move or weak warm candidate.
     */
    public static GraphHit closestHitOnEdgeForEngagedSnap(
        Level level,
        CoasterPathEdge edge,
        Vec3 bearingWorld,
        double hintT,
        @Nullable Vec3 lastBearingWorld
    ) {
        // Only sub-level-hosted edges whose bearing converts into host-local space take the
        // plot-local route.
        if (CoasterPathGraphManager.edgeHostedOnPod(level, edge)) {
            Vec3 bearingPlotLocal = CoasterPathGraphManager.bearingWorldInTrackHostZoneLocal(level, edge, bearingWorld);
            if (bearingPlotLocal != null) {
                return closestHitOnEngagedEdgeInTrackHostPlotLocal(
                    level,
                    edge,
                    bearingPlotLocal,
                    hintT,
                    lastBearingWorld,
                    bearingWorld
                );
            }
        }
        // World-space fallback with spineOnlyForDistance false, so Bezier distances use
        // sampleEdgePosition directly.
        return closestHitOnEdge(level, edge, bearingWorld, null, false);
    }

    /**
     * Routes a plot-local bearing by edge kind. Coaster Beziers are searched in plot-local space;
     * other Beziers go back to world space; straight edges are projected in plot-local space.
     */
    private static GraphHit closestHitOnEngagedEdgeInTrackHostPlotLocal(
        Level level,
        CoasterPathEdge edge,
        Vec3 bearingPlotLocal,
        double hintT,
        @Nullable Vec3 lastBearingWorld,
        Vec3 bearingWorld
    ) {
        if (edge.bezier() != null) {
            if (CoasterPathGraphManager.isCoasterGraphBezier(edge.bezier())) {
                return closestHitOnCoasterBezierEdgePlotLocalEngaged(
                    level,
                    edge,
                    bearingPlotLocal,
                    hintT,
                    lastBearingWorld,
                    bearingWorld
                );
            }
            // Non-coaster Beziers have no plot-local sampler here, so the bearing is mapped back
            // to world space and searched there.
            Vec3 bearingWorldFromPlot = CoasterPathGraphManager.trackHostZoneLocalToWorld(level, edge, bearingPlotLocal);
            return closestHitOnEdge(level, edge, bearingWorldFromPlot, null, false);
        }
        return closestHitOnStraightEdgePlotLocalEngaged(level, edge, bearingPlotLocal);
    }

    /**
     * Projects the bearing onto the chord between the edge's plot-local ends and samples the world
     * point at the clamped t. For ends (0,0,0) and (10,0,0) with bearing (4,3,0), t = 40/100 =
     * 0.4; a bearing at x = -2 gives -0.2, which is clamped to 0.
     */
    private static GraphHit closestHitOnStraightEdgePlotLocalEngaged(
        Level level,
        CoasterPathEdge edge,
        Vec3 bearingPlotLocal
    ) {
        Vec3 p0 = CoasterPathGraphManager.sampleEdgePositionZoneLocal(level, edge, 0.0);
        Vec3 p1 = CoasterPathGraphManager.sampleEdgePositionZoneLocal(level, edge, 1.0);
        Vec3 ab = p1.subtract(p0);
        double ab2 = ab.lengthSqr();
        // A zero-length edge has no direction to project onto, so it snaps to its start.
        if (ab2 < 1.0e-16D) {
            Vec3 point = CoasterPathGraphManager.sampleEdgePosition(level, edge, 0.0D);
            return new GraphHit(point, edge, 0.0D);
        }
        double t = bearingPlotLocal.subtract(p0).dot(ab) / ab2;
        t = Mth.clamp(t, 0.0D, 1.0D);
        // The projection happens in plot-local space, but the returned point is the world sample
        // at the same t.
        Vec3 point = CoasterPathGraphManager.sampleEdgePosition(level, edge, t);
        return new GraphHit(point, edge, t);
    }

    private static GraphHit closestHitOnCoasterBezierEdgePlotLocalEngaged(
        Level level,
        CoasterPathEdge edge,
        Vec3 bearingPlotLocal,
        double hintT,
        @Nullable Vec3 lastBearingWorld,
        Vec3 bearingWorld
    ) {
        // Without a sampling context the plot-local search cannot run, so it falls back to a
        // world-space search of the whole edge.
        CoasterBezierEdgeSamplingContext bezierContext =
            CoasterBezierEdgeSamplingContext.forCoasterEdge(level, edge);
        if (bezierContext == null) {
            Vec3 bearingWorldFromPlot = CoasterPathGraphManager.trackHostZoneLocalToWorld(level, edge, bearingPlotLocal);
            return closestHitOnEdge(level, edge, bearingWorldFromPlot, null, false);
        }

        Double warmT = tryWarmStartCoasterBezierPlotLocal(
            level,
            edge,
            bearingPlotLocal,
            bezierContext,
            hintT,
            lastBearingWorld,
            bearingWorld
        );
        // A non-null value means the warm window passed every check below.
        if (warmT != null) {
            Vec3 point = CoasterPathGraphManager.sampleEdgePosition(level, edge, warmT);
            return new GraphHit(point, edge, warmT);
        }

        // Any warm rejection ends here with the 64-band scan over the full context range.
        return closestHitOnCoasterBezierEdgePlotLocalEngagedFull(level, edge, bearingPlotLocal, bezierContext);
    }

    /**
     * Returns a refined t near hintT, or null when the warm result cannot be trusted and the
     * caller must run the full scan.
     */
    @Nullable
    private static Double tryWarmStartCoasterBezierPlotLocal(
        Level level,
        CoasterPathEdge edge,
        Vec3 bearingPlotLocal,
        CoasterBezierEdgeSamplingContext bezierContext,
        double hintT,
        @Nullable Vec3 lastBearingWorld,
        Vec3 bearingWorld
    ) {
        if (!Double.isFinite(hintT)) {
            return null;
        }
        double tLo = bezierContext.tLo();
        double tHi = bezierContext.tHi();
        // Hints close to either end are refused, since the true minimum may lie just past the
        // range boundary or on the far side of the edge.
        if (nearBezierSearchEndpoint(hintT, tLo, tHi)) {
            return null;
        }
        if (lastBearingWorld != null
            && bearingWorld.distanceToSqr(lastBearingWorld) > WARM_START_MAX_BEARING_MOVE_SQ) {
            return null;
        }

        // Without a previous bearing the move counts as zero, giving the base half-width.
        double bearingMove = lastBearingWorld != null
            ? Math.sqrt(bearingWorld.distanceToSqr(lastBearingWorld))
            : 0.0D;
        // For a 1-block move, halfWidth = 0.045 + 0.03 = 0.075, so hint 0.5 searches [0.425,
        // 0.575], clipped to [tLo, tHi]. Larger moves were rejected above, which caps halfWidth at
        // 0.0825.
        double halfWidth = WARM_START_T_HALF_WIDTH_BASE + bearingMove * WARM_START_T_HALF_WIDTH_PER_BLOCK;
        double lo = Math.max(tLo, hintT - halfWidth);
        double hi = Math.min(tHi, hintT + halfWidth);
        // The window collapsed against a range end.
        if (hi - lo < 1.0e-9D) {
            return null;
        }

        double warmT = ternaryMinimizeDistancePlotLocal(
            level,
            edge,
            bearingPlotLocal,
            lo,
            hi,
            WARM_TERNARY_ITERS,
            bezierContext
        );
        // The window's two edge samples are compared with the refined point next.
        double warmD = plotLocalBankedDistSq(level, edge, warmT, bearingPlotLocal, bezierContext);
        double dLo = plotLocalBankedDistSq(level, edge, lo, bearingPlotLocal, bezierContext);
        double dHi = plotLocalBankedDistSq(level, edge, hi, bearingPlotLocal, bezierContext);
        // If either window edge is closer than the refined point, the distance is still falling
        // toward the boundary, so the real minimum likely lies outside the window.
        if (dLo + WARM_WINDOW_EDGE_DIST_EPS < warmD || dHi + WARM_WINDOW_EDGE_DIST_EPS < warmD) {
            return null;
        }

        // If warm window is trapped between far local minima, coarse ring improves clearly — fall back to full scan.
        double quickBestT = warmT;
        double quickBestD = warmD;
        // Thirteen samples spread evenly from tLo to tHi, both ends included.
        for (int i = 0; i <= WARM_QUICK_COARSE_STEPS; i++) {
            double ti = Mth.lerp(i / (double) WARM_QUICK_COARSE_STEPS, tLo, tHi);
            double d = plotLocalBankedDistSq(level, edge, ti, bearingPlotLocal, bezierContext);
            if (d < quickBestD) {
                quickBestD = d;
                quickBestT = ti;
            }
        }
        // A coarse sample that is clearly closer means the window holds only a local minimum.
        if (quickBestD + WARM_QUICK_COARSE_IMPROVE_EPS < warmD) {
            return null;
        }
        // Coarse best lies well outside the warm band — keep full scan so far segments can win.
        if (quickBestT < lo - halfWidth * 0.25D || quickBestT > hi + halfWidth * 0.25D) {
            return null;
        }

        return warmT;
    }

    /**
     * Same coarse-plus-refine search as closestHitOnBezierEdge, but with distances taken in
     * plot-local space through the sampling context.
     */
    private static GraphHit closestHitOnCoasterBezierEdgePlotLocalEngagedFull(
        Level level,
        CoasterPathEdge edge,
        Vec3 bearingPlotLocal,
        CoasterBezierEdgeSamplingContext bezierContext
    ) {
        double tLo = bezierContext.tLo();
        double tHi = bezierContext.tHi();
        int n = BEZIER_COARSE_STEPS;
        // 65 samples spaced evenly over [tLo, tHi].
        double[] d = new double[n + 1];
        for (int i = 0; i <= n; i++) {
            double ti = Mth.lerp(i / (double) n, tLo, tHi);
            d[i] = plotLocalBankedDistSq(level, edge, ti, bearingPlotLocal, bezierContext);
        }
        // The best coarse sample is kept as the answer when no refinement improves on it.
        double bestT = tLo;
        double bestD = d[0];
        for (int i = 1; i <= n; i++) {
            if (d[i] < bestD) {
                bestD = d[i];
                bestT = Mth.lerp(i / (double) n, tLo, tHi);
            }
        }
        for (int i = 0; i <= n; i++) {
            // Less-or-equal counts plateaus as minima; the end samples are compared with their
            // single neighbour only.
            boolean localMin = (i == 0 || d[i] <= d[i - 1]) && (i == n || d[i] <= d[i + 1]);
            if (!localMin) {
                continue;
            }
            // The bracket spans the neighbouring samples, so it is two bands wide, or one band at
            // either end.
            double lo = i == 0 ? tLo : Mth.lerp((i - 1) / (double) n, tLo, tHi);
            double hi = i == n ? tHi : Mth.lerp((i + 1) / (double) n, tLo, tHi);
            double tRef = ternaryMinimizeDistancePlotLocal(
                level,
                edge,
                bearingPlotLocal,
                lo,
                hi,
                BEZIER_TERNARY_ITERS,
                bezierContext
            );
            double dRef = plotLocalBankedDistSq(level, edge, tRef, bearingPlotLocal, bezierContext);
            if (dRef < bestD) {
                bestD = dRef;
                bestT = tRef;
            }
        }
        // The search ran in plot-local space, but the hit stores the world position at bestT.
        Vec3 point = CoasterPathGraphManager.sampleEdgePosition(level, edge, bestT);
        return new GraphHit(point, edge, bestT);
    }

    /**
     * Squared plot-local distance from the bearing to the edge sample at t, using the prepared
     * context.
     */
    private static double plotLocalBankedDistSq(
        Level level,
        CoasterPathEdge edge,
        double t,
        Vec3 bearingPlotLocal,
        CoasterBezierEdgeSamplingContext bezierContext
    ) {
        return CoasterPathGraphManager.sampleEdgePositionZoneLocal(level, edge, t, bezierContext)
            .distanceToSqr(bearingPlotLocal);
    }

    /**
     * With a span of 1.0 the margin is max(0.06, 0.08) = 0.08, so hints at or below tLo + 0.08 are
     * refused. With a span of 0.5 it stays 0.06.
     */
    private static boolean nearBezierSearchEndpoint(double t, double tLo, double tHi) {
        double span = Math.max(tHi - tLo, 1.0e-9D);
        double margin = Math.max(ENDPOINT_T_MARGIN, span * 0.08D);
        return t <= tLo + margin || t >= tHi - margin;
    }

    /**
     * Ternary search, which assumes a single distance minimum inside [lo, hi]; with several minima
     * it may settle on any of them.
     */
    private static double ternaryMinimizeDistancePlotLocal(
        Level level,
        CoasterPathEdge edge,
        Vec3 fromPlotLocal,
        double lo,
        double hi,
        int iters,
        CoasterBezierEdgeSamplingContext bezierContext
    ) {
        // Each step keeps two thirds of the bracket. For a 2/64 bracket over [0, 1], the 1e-9
        // cutoff stops the loop after about 43 of the 48 iterations.
        for (int k = 0; k < iters && hi - lo > 1.0e-9D; k++) {
            double m1 = lo + (hi - lo) / 3.0D;
            double m2 = hi - (hi - lo) / 3.0D;
            double d1 = CoasterPathGraphManager.sampleEdgePositionZoneLocal(level, edge, m1, bezierContext)
                .distanceToSqr(fromPlotLocal);
            double d2 = CoasterPathGraphManager.sampleEdgePositionZoneLocal(level, edge, m2, bezierContext)
                .distanceToSqr(fromPlotLocal);
            // Ties move lo, dropping the lower third.
            if (d1 < d2) {
                hi = m2;
            } else {
                lo = m1;
            }
        }
        // The midpoint of the final bracket is the estimate.
        return (lo + hi) * 0.5D;
    }

    /**
     * Dispatches on edge kind. spineOnlyForDistance chooses how Bezier samples are positioned
     * while ranking.
     */
    private static GraphHit closestHitOnEdge(
        Level level,
        CoasterPathEdge edge,
        Vec3 from,
        @Nullable Double partialTickForRender,
        boolean spineOnlyForDistance
    ) {
        return edge.bezier() != null
            ? closestHitOnBezierEdge(level, edge, from, partialTickForRender, spineOnlyForDistance)
            : closestHitOnStraightEdge(level, edge, from, partialTickForRender);
    }

    /**
     * Nearest graph hit using the same Bezier {@code t} sampling as the path snap (64 coarse bands + ternary refines).
     */
    @Nullable
    public static GraphHit nearestGraphHit(Level level, List<CoasterPathEdge> edges, Vec3 from, double maxDistSq) {
        // No partial tick.
        return nearestGraphHit(level, edges, from, maxDistSq, null);
    }

    /**
     * @param partialTickForRender when non-null, edge positions are sampled at this partial tick
     */
    @Nullable
    public static GraphHit nearestGraphHit(
        Level level,
        List<CoasterPathEdge> edges,
        Vec3 from,
        double maxDistSq,
        @Nullable Double partialTickForRender
    ) {
        // Unlike the graph overload, this has no bounding-box prefilter, so every listed edge is
        // searched; an empty list returns null.
        GraphHit best = null;
        double bestD = Double.POSITIVE_INFINITY;
        for (CoasterPathEdge e : edges) {
            GraphHit cand = e.bezier() != null
                ? closestHitOnBezierEdge(level, e, from, partialTickForRender, true)
                : closestHitOnStraightEdge(level, e, from, partialTickForRender);
            double d = cand.point().distanceToSqr(from);
            if (d < bestD) {
                bestD = d;
                best = cand;
            }
        }
        return best == null || bestD > maxDistSq ? null : best;
    }

    /**
     * Inclusive test against box b grown by margin on all six sides.
     */
    private static boolean pointInsideInflatedAabb(double[] b, Vec3 p, double margin) {
        return p.x >= b[0] - margin && p.x <= b[3] + margin
            && p.y >= b[1] - margin && p.y <= b[4] + margin
            && p.z >= b[2] - margin && p.z <= b[5] + margin;
    }

    /**
     * Basis without a partial tick, transformed to world space only if the host anchor is on a
     * sub-level.
     */
    public static TrackBasis trackBasisAtHit(Level level, GraphHit hit) {
        return trackBasisAtHit(level, hit, null);
    }

    /**
     * The float tick is widened and always forces the sub-level transform.
     */
    public static TrackBasis trackBasisAtHit(Level level, GraphHit hit, float partialTick) {
        return trackBasisAtHit(level, hit, (double) partialTick);
    }

    /**
     * Track-aligned frame at {@code hit}: the plot-local basis, transformed through the edge's sub-level pose when a
     * partial tick is given or the host anchor lies on a sub-level.
     *
     * @param partialTickForRender when non-null, the sub-level pose is taken at this partial tick
     */
    public static TrackBasis trackBasisAtHit(Level level, GraphHit hit, @Nullable Double partialTickForRender) {
        // The edge's host anchor decides whether the sub-level pose applies.
        BlockPos host = CoasterPathGraphManager.edgePodAnchor(level, hit.edge());
        TrackBasis plot = trackBasisZoneLocalAtHit(level, hit);
        // Without a tick and with an anchor that is not on a sub-level, the plot-local basis is
        // returned unchanged.
        return partialTickForRender == null && !CoasterPathGraphManager.anchorBlockIsOnPod(level, host)
            ? plot
            : transformTrackBasisToWorld(level, host, plot, partialTickForRender);
    }

    /** Track-local frame in the same plot-local space as {@link CoasterPathGraphManager#sampleEdgePositionZoneLocal}. */
    public static TrackBasis trackBasisZoneLocalAtHit(Level level, GraphHit hit) {
        CoasterPathEdge edge = hit.edge();
        double t = hit.t();

        // Raw, unnormalized tangent; it is also reused below for the face normal.
        Vec3 forwardPlotLocal = plotLocalTangentAt(level, edge, t);
        Vec3 forward = forwardPlotLocal.lengthSqr() < 1.0e-14D
            ? new Vec3(0.0, 0.0, 1.0)
            : forwardPlotLocal.normalize();
        // tangentSign orients forward with the edge's direction of travel.
        forward = forward.scale(edge.tangentSign());

        Vec3 upHint;
        if (edge.bezier() != null) {
            BezierConnection bc = edge.bezier();
            // Coaster-material Beziers take their up from the rail face normal; other Beziers use
            // the connection's own normal at t.
            if (bc.getMaterial().getId().equals(CoasterTrackMaterials.COASTER.getId())) {
                // Clamped because the face-normal call takes a float in [0, 1], while t may come
                // from a sampled subrange.
                float faceT = (float) Mth.clamp(t, 0.0, 1.0);
                // Face normal uses the unsigned geometric curve tangent at t, not the signed forward.
                Vec3 geomTanPlot = forwardPlotLocal.lengthSqr() < 1.0e-14D
                    ? new Vec3(0.0, 0.0, 1.0)
                    : forwardPlotLocal.normalize();
                upHint = CoasterBezierRailFrames.faceNormalAt(bc, faceT, geomTanPlot, level);
            } else {
                upHint = bc.getNormal(t);
            }
            // A degenerate normal falls back to world up.
            if (upHint.lengthSqr() < 1.0e-14D) {
                upHint = WORLD_UP;
            }
        } else {
            upHint = WORLD_UP;
        }

        // Removes the part of upHint along forward. For forward (0,0,1) and hint (0,1,1) this
        // gives (0,1,0).
        Vec3 upCandidate = upHint.subtract(forward.scale(forward.dot(upHint)));
        // When the hint is parallel to forward, +X is tried, and then +Z.
        if (upCandidate.lengthSqr() < 1.0e-12D) {
            Vec3 alt = new Vec3(1.0, 0.0, 0.0);
            upCandidate = alt.subtract(forward.scale(forward.dot(alt)));
            if (upCandidate.lengthSqr() < 1.0e-12D) {
                upCandidate = new Vec3(0.0, 0.0, 1.0).subtract(
                    forward.scale(forward.dot(new Vec3(0.0, 0.0, 1.0)))
                );
            }
        }
        upCandidate = upCandidate.normalize();

        // Right-handed: forward (0,0,1) with up (0,1,0) gives right (-1,0,0).
        Vec3 right = forward.cross(upCandidate);
        if (right.lengthSqr() < 1.0e-12D) {
            right = forward.cross(new Vec3(1.0, 0.0, 0.0));
            if (right.lengthSqr() < 1.0e-12D) {
                right = forward.cross(new Vec3(0.0, 0.0, 1.0));
            }
        }
        right = right.normalize();
        // Up is rebuilt from right and forward, so all three axes are unit length and mutually
        // perpendicular even if upHint was skewed.
        Vec3 up = right.cross(forward).normalize();
        return new TrackBasis(forward, right, up);
    }

    /**
     * Rotates each axis separately into world space through the host's sub-level pose, at the
     * given tick when there is one.
     */
    private static TrackBasis transformTrackBasisToWorld(
        Level level,
        BlockPos host,
        TrackBasis plot,
        @Nullable Double partialTickForRender
    ) {
        Vec3 forward = CoasterPathGraphManager.podWorldDirection(level, host, plot.forward(), partialTickForRender);
        Vec3 right = CoasterPathGraphManager.podWorldDirection(level, host, plot.right(), partialTickForRender);
        Vec3 up = CoasterPathGraphManager.podWorldDirection(level, host, plot.up(), partialTickForRender);
        return new TrackBasis(forward, right, up);
    }

    /**
     * Snap anchor origin for a block: centerline point plus {@code 0.3125 * upDir}.
     */
    public static Vec3 pathAnchorForSnappedBlock(Level level, GraphHit hit) {
        // The cast picks the private Double overload; a null tick keeps the stored hit point.
        return pathAnchorForSnappedBlock(level, hit, (Double) null);
    }

    /** @see #pathAnchorForSnappedBlock(Level, GraphHit) */
    public static Vec3 pathAnchorForSnappedBlock(Level level, GraphHit hit, float partialTick) {
        // Boxing the float tick makes the anchor sample the edge and the sub-level pose at that
        // tick.
        return pathAnchorForSnappedBlock(level, hit, Double.valueOf(partialTick));
    }

    private static Vec3 pathAnchorForSnappedBlock(Level level, GraphHit hit, @Nullable Double partialTickForRender) {
        // With a tick, the position is resampled at the hit's t rather than reusing the stored
        // point.
        Vec3 p = partialTickForRender == null ? hit.point()
            : CoasterPathGraphManager.sampleEdgePosition(level, hit.edge(), hit.t(), partialTickForRender);
        TrackBasis basis = trackBasisAtHit(level, hit, partialTickForRender);
        Vec3 up = basis.up();
        // Lifts 0.3125 along the unit up axis, or straight up in world space when up is
        // degenerate. With up (0,1,0) the anchor sits 0.3125 above p.
        return up.lengthSqr() < 1.0e-12D
            ? p.add(0.0, 0.3125D, 0.0)
            : p.add(up.normalize().scale(0.3125D));
    }

    /**
     * Same anchor lift as {@link #pathAnchorForSnappedBlock(Level, GraphHit)} but for a caller-supplied center
     * origin while basis still comes from {@code basisHit}.
     */
    public static Vec3 pathAnchorForSnappedBlockAtSpine(Level level, GraphHit basisHit, Vec3 spineWorld) {
        // The basis is taken without a partial tick; only spineWorld sets the lifted position.
        TrackBasis basis = trackBasisAtHit(level, basisHit);
        Vec3 up = basis.up();
        return up.lengthSqr() < 1.0e-12D
            ? spineWorld.add(0.0, 0.3125D, 0.0)
            : spineWorld.add(up.normalize().scale(0.3125D));
    }

    /**
     * World-space projection onto the chord. Unlike the plot-local variant, the point is linearly
     * interpolated from the two end samples, not resampled.
     */
    private static GraphHit closestHitOnStraightEdge(
        Level level,
        CoasterPathEdge edge,
        Vec3 from,
        @Nullable Double partialTickForRender
    ) {
        Vec3 p0 = CoasterPathGraphManager.sampleEdgePosition(level, edge, 0.0D, partialTickForRender);
        Vec3 p1 = CoasterPathGraphManager.sampleEdgePosition(level, edge, 1.0D, partialTickForRender);
        Vec3 ab = p1.subtract(p0);
        double ab2 = ab.lengthSqr();
        // A degenerate edge returns its start at t 0.
        if (ab2 < 1.0e-16D) {
            return new GraphHit(p0, edge, 0.0D);
        }
        // For ends (0,0,0) and (0,0,8) with from at (1,0,2), t = 16/64 = 0.25 and the point is
        // (0,0,2).
        double t = from.subtract(p0).dot(ab) / ab2;
        t = Mth.clamp(t, 0.0D, 1.0D);
        Vec3 point = p0.add(ab.scale(t));
        return new GraphHit(point, edge, t);
    }

    /**
     * Coarse scan of 65 samples, then ternary refinement around every coarse local minimum. The
     * closest refined or coarse t wins, which copes with curves that pass near the query point
     * more than once.
     */
    private static GraphHit closestHitOnBezierEdge(
        Level level,
        CoasterPathEdge edge,
        Vec3 from,
        @Nullable Double partialTickForRender,
        boolean spineOnlyForDistance
    ) {
        // Coaster Beziers search only their sampled t range; other Beziers use the full [0, 1].
        double[] tRange = CoasterPathGraphManager.isCoasterGraphBezier(edge.bezier())
            ? CoasterPathGraphManager.coasterBezierSampleTRange(level, edge)
            : new double[]{0.0, 1.0};
        // Non-coaster Beziers search the full [0, 1].
        double tLo = tRange[0];
        double tHi = tRange[1];
        final int n = BEZIER_COARSE_STEPS;
        double[] d = new double[n + 1];
        for (int i = 0; i <= n; i++) {
            double ti = Mth.lerp(i / (double) n, tLo, tHi);
            d[i] = sampleForDistance(level, edge, ti, partialTickForRender, spineOnlyForDistance).distanceToSqr(from);
        }
        double bestT = tLo;
        double bestD = d[0];
        for (int i = 1; i <= n; i++) {
            if (d[i] < bestD) {
                bestD = d[i];
                bestT = Mth.lerp(i / (double) n, tLo, tHi);
            }
        }
        for (int i = 0; i <= n; i++) {
            // Plateaus and the two end samples can each count as minima, as in the plot-local
            // search.
            boolean localMin = (i == 0 || d[i] <= d[i - 1]) && (i == n || d[i] <= d[i + 1]);
            if (!localMin) {
                continue;
            }
            double lo = i == 0 ? tLo : Mth.lerp((i - 1) / (double) n, tLo, tHi);
            double hi = i == n ? tHi : Mth.lerp((i + 1) / (double) n, tLo, tHi);
            double tRef = ternaryMinimizeDistance(
                level,
                edge,
                from,
                lo,
                hi,
                BEZIER_TERNARY_ITERS,
                partialTickForRender,
                spineOnlyForDistance
            );
            double dRef = sampleForDistance(level, edge, tRef, partialTickForRender, spineOnlyForDistance).distanceToSqr(from);
            if (dRef < bestD) {
                bestD = dRef;
                bestT = tRef;
            }
        }
        // The returned point is always the sampleEdgePosition at bestT, whichever sampler ranked
        // the candidates.
        Vec3 point = CoasterPathGraphManager.sampleEdgePosition(level, edge, bestT, partialTickForRender);
        return new GraphHit(point, edge, bestT);
    }

    private static Vec3 sampleForDistance(
        Level level,
        CoasterPathEdge edge,
        double t,
        @Nullable Double partialTickForRender,
        boolean spineOnlyForDistance
    ) {
        // With false, distances use sampleEdgePosition at the tick.
        return !spineOnlyForDistance
            ? CoasterPathGraphManager.sampleEdgePosition(level, edge, t, partialTickForRender)
            /* Nearest-hit ranking uses the nearest-query centerline unless the edge is hosted on a sub-level. */
            : edgePositionForNearestSearch(level, edge, t, partialTickForRender);
    }

    /**
     * Unnormalized world direction between the stored straight ends. Null when either end is
     * missing or both coincide.
     */
    private static Vec3 straightForward(CoasterPathEdge edge) {
        if (edge.straightFromWorld() == null || edge.straightToWorld() == null) {
            return null;
        }
        Vec3 d = edge.straightToWorld().subtract(edge.straightFromWorld());
        return d.lengthSqr() < 1.0e-14D ? null : d;
    }

    /**
     * Tangent precedence: straight end direction first; +Z when there is no Bezier; the graph
     * manager's tangent for coaster Beziers; otherwise a central difference of the connection's
     * positions.
     */
    private static Vec3 plotLocalTangentAt(Level level, CoasterPathEdge edge, double t) {
        Vec3 straight = straightForward(edge);
        if (straight != null) {
            return straight;
        }
        BezierConnection bc = edge.bezier();
        if (bc == null) {
            return new Vec3(0.0, 0.0, 1.0);
        }
        if (CoasterPathGraphManager.isCoasterGraphBezier(bc)) {
            return CoasterPathGraphManager.zoneLocalCenterlineTangentAlongIncreasingT(level, edge, t);
        }
        // A step of 1e-4 in t. Near t = 0 it becomes a one-sided difference over [0, 0.0002], and
        // near 1 over [0.9998, 1].
        double dt = 1.0D / 10000.0D;
        double tm = t - dt;
        double tp = t + dt;
        if (tm < 0.0D) {
            tm = 0.0D;
            tp = Math.min(1.0D, 2.0D * dt);
        } else if (tp > 1.0D) {
            tp = 1.0D;
            tm = Math.max(0.0D, 1.0D - 2.0D * dt);
        }
        Vec3 pM = bc.getPosition(tm).add(CoasterPathGraphManager.PATH_CENTER_OFFSET);
        Vec3 pP = bc.getPosition(tp).add(CoasterPathGraphManager.PATH_CENTER_OFFSET);
        Vec3 d = pP.subtract(pM);
        // A zero difference falls back to +Z, which the basis builder then treats as forward.
        return d.lengthSqr() < 1.0e-14D ? new Vec3(0.0, 0.0, 1.0) : d;
    }

    /**
     * Sub-level-hosted edges are sampled at their live position; other edges use the nearest-query
     * sampler.
     */
    private static Vec3 edgePositionForNearestSearch(
        Level level,
        CoasterPathEdge edge,
        double t,
        @Nullable Double partialTickForRender
    ) {
        return CoasterPathGraphManager.edgeHostedOnPod(level, edge)
            ? CoasterPathGraphManager.sampleEdgePosition(level, edge, t, partialTickForRender)
            : CoasterPathGraphManager.sampleEdgePositionForNearestQuery(level, edge, t, partialTickForRender);
    }

    /**
     * World-space twin of ternaryMinimizeDistancePlotLocal, sampling through sampleForDistance
     * with the same single-minimum assumption and 1e-9 cutoff.
     */
    private static double ternaryMinimizeDistance(
        Level level,
        CoasterPathEdge edge,
        Vec3 from,
        double lo,
        double hi,
        int iters,
        @Nullable Double partialTickForRender,
        boolean spineOnlyForDistance
    ) {
        for (int k = 0; k < iters && hi - lo > 1.0e-9D; k++) {
            double m1 = lo + (hi - lo) / 3.0D;
            double m2 = hi - (hi - lo) / 3.0D;
            double d1 = sampleForDistance(level, edge, m1, partialTickForRender, spineOnlyForDistance).distanceToSqr(from);
            double d2 = sampleForDistance(level, edge, m2, partialTickForRender, spineOnlyForDistance).distanceToSqr(from);
            // Ties move lo, dropping the lower third.
            if (d1 < d2) {
                hi = m2;
            } else {
                lo = m1;
            }
        }
        // The midpoint of the final bracket is the refined t.
        return (lo + hi) * 0.5D;
    }

    /** Hit on {@code edge} at parameter {@code t}, located at {@code point}. */
    public record GraphHit(Vec3 point, CoasterPathEdge edge, double t) {
    }

    /** Orthonormal track frame. */
    public record TrackBasis(Vec3 forward, Vec3 right, Vec3 up) {
    }
}
