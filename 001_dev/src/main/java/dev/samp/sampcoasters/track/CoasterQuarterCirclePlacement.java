/*
 * Decides whether a new link between two anchors fits a quarter-circle layout and, if so, returns
 * the curve to install plus any rebuilt neighboring curves. The public entry tries the two
 * open-end builders first, then runs both the closing and completing builders and scores them by
 * how much existing track they would alter. Every builder reads the anchors' block entities and
 * peer-curve maps and hands the geometry to solveQuarter. It then turns the solution into Bezier
 * connections with canonical handle lengths and rejects anything the optimizer's placement
 * validity check refuses. The class has no fields.
 */
package dev.samp.sampcoasters.track;

import com.zurrtum.create.catnip.data.Couple;
import com.zurrtum.create.content.trains.track.BezierConnection;
import com.zurrtum.create.content.trains.track.TrackMaterial;

import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlockEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Auto-places a true quarter-circle arc (Bezier handles at {@code (4/3)·tan(π/8)·r})
 * between two anchors, or the straight that continues an existing quarter.
 *
 * <ol>
 *   <li><b>Open ends.</b> A quarter from a corner whose single approach is straight onto an
 *   open anchor, or a straight from a corner whose single approach is a quarter onto an
 *   open anchor.
 *
 *   <li><b>Closing / completing.</b> A quarter between two corners that each have one outer
 *   peer, or a straight onto a corner whose other side leads to a further corner. The
 *   adjacent straights and the curves beyond them are rebuilt to match; when both apply,
 *   the one that changes the existing track less wins.
 * </ol>
 *
 * All involved anchors must have zero bank and a radius of {@code r = |A−B| / √2}.
 */
public final class CoasterQuarterCirclePlacement {
    /** Dot tolerance for "axes perpendicular" tests. */
    private static final double PERPENDICULAR_DOT_MAX = 0.08;
    /** Dot tolerance for "collinear, same direction". */
    private static final double ALIGN_DOT_MIN = 0.985;
    /** Smallest accepted quarter radius in blocks. */
    private static final double MIN_RADIUS_BLOCKS = 1.25;
    /** Minimum length (blocks) of a straight built from a quarter onto an open anchor. */
    private static final double MIN_OPEN_STRAIGHT_BLOCKS = 0.5;
    /** Minimum |up·planeNormal| for an anchor to count as lying parallel to the curve plane. */
    private static final double PARALLEL_PLANE_NORMAL_DOT = 0.85;
    /** Minimum |up·towardCenter| for an anchor to count as facing radially. */
    private static final double RADIAL_FACING_DOT = 0.45;
    /** Standard cubic-Bezier quarter-arc handle length factor. */
    private static final double KAPPA_QUARTER =
        (4.0 / 3.0) * Math.tan(Math.PI / 8.0);
    /** Open-segment direction vs chord: near-linear. */
    private static final double STRAIGHT_AXIS_DOT_MIN = 0.985;
    /** Shared strips through a quarter junction should stay on the same line. */
    private static final double CONTINUITY_OPPOSITE_DOT_MAX = -0.985;
    /** Drama penalty when an edge switches between straight and curved. */
    private static final double CLASS_FLIP_COST = 100.0;

    /**
     * Static helper class; the private constructor keeps it from being instantiated.
     */
    private CoasterQuarterCirclePlacement() {
    }

    /**
     * Either null, or a *valid* result that the caller can install via
     * {@link CoasterAnchorBezierOptimizer.AnchorAnchorBuildResult}. Closing and completing
     * builds fill {@code circularLoopNeighbors} with the rebuilt neighboring curves; open-end
     * builds only supply the new main curve.
     *
     * Open-end straight→quarter and quarter→straight builds run first; then the closing and
     * completing builds, preferring the less dramatic rewrite when both succeed.
     */
    @Nullable
    public static CoasterAnchorBezierOptimizer.AnchorAnchorBuildResult tryBuildQuarterCircle(
        Level level,
        BlockPos anchorA,
        BlockPos anchorB,
        TrackMaterial material,
        boolean girder
    ) {
        // Open-end builds return as soon as they succeed. A pair that also matches a closing or
        // completing shape is therefore built as the open-end variant, with no neighbors
        // rewritten.
        CoasterAnchorBezierOptimizer.AnchorAnchorBuildResult fromStraight =
            tryBuildOpenQuarterFromStraight(level, anchorA, anchorB, material, girder);
        if (fromStraight != null) {
            return fromStraight;
        }
        CoasterAnchorBezierOptimizer.AnchorAnchorBuildResult fromQuarter =
            tryBuildOpenStraightFromQuarter(level, anchorA, anchorB, material, girder);
        if (fromQuarter != null) {
            return fromQuarter;
        }

        // Both remaining builders are evaluated even when the first succeeds, because choosing
        // between them needs both results.
        CoasterAnchorBezierOptimizer.AnchorAnchorBuildResult closing =
            tryBuildClosingQuarter(level, anchorA, anchorB, material, girder);
        CoasterAnchorBezierOptimizer.AnchorAnchorBuildResult completing =
            tryBuildStraightCompletingQuarter(level, anchorA, anchorB, material, girder);
        if (closing == null) {
            return completing;
        }
        if (completing == null) {
            return closing;
        }
        // On a tie in drama the closing quarter is kept, since the comparison is
        // less-than-or-equal and the closing result is passed first.
        return preferLessDramaticRewrite(level, closing, completing);
    }

    /**
     * Place a quarter from a corner whose single existing neighbor is straight onto an open anchor.
     */
    @Nullable
    private static CoasterAnchorBezierOptimizer.AnchorAnchorBuildResult tryBuildOpenQuarterFromStraight(
        Level level,
        BlockPos a,
        BlockPos b,
        TrackMaterial material,
        boolean girder
    ) {
        // Rejects pairs whose ends are not both anchor block entities, or that are already linked
        // in either peer map. It then tries each endpoint as the corner in turn, and the first
        // role assignment that yields a quarter wins.
        if (!(level.getBlockEntity(a) instanceof CoasterAnchorpointBlockEntity beA)
            || !(level.getBlockEntity(b) instanceof CoasterAnchorpointBlockEntity beB)) {
            return null;
        }
        if (beA.getAnchorPeerCurvesView().containsKey(b) || beB.getAnchorPeerCurvesView().containsKey(a)) {
            return null;
        }
        CoasterAnchorBezierOptimizer.AnchorAnchorBuildResult forward =
            openQuarterFromStraightRoles(level, a, beA, b, beB, material, girder);
        if (forward != null) {
            return forward;
        }
        return openQuarterFromStraightRoles(level, b, beB, a, beA, material, girder);
    }

    /**
     * Builds the quarter corner→open when the corner ends exactly one curve, that curve looks
     * straight, and the open anchor has no curves. The straight's far end is passed to
     * solveQuarter as outerA, so travel into the corner comes from the straight. Travel out of the
     * quarter is derived from the chord, because the open end has no further peer.
     */
    @Nullable
    private static CoasterAnchorBezierOptimizer.AnchorAnchorBuildResult openQuarterFromStraightRoles(
        Level level,
        BlockPos corner,
        CoasterAnchorpointBlockEntity beCorner,
        BlockPos open,
        CoasterAnchorpointBlockEntity beOpen,
        TrackMaterial material,
        boolean girder
    ) {
        if (beCorner.legCount() != 1 || beOpen.legCount() != 0) {
            return null;
        }
        BlockPos outer = solePeer(beCorner);
        if (outer == null || outer.equals(open)) {
            return null;
        }
        BezierConnection approach = existingPrimaryBetween(level, outer, corner);
        if (approach == null || !looksStraight(approach)) {
            return null;
        }

        QuarterSolve solve = solveQuarter(level, outer, corner, open, null);
        if (solve == null) {
            return null;
        }
        BezierConnection quarter = buildQuarterCurve(corner, open, solve, material, girder);
        if (quarter == null || !CoasterAnchorBezierOptimizer.isBuiltPlacementCurveValid(quarter)) {
            return null;
        }
        // At the corner, the tangents into the existing straight and into the new quarter must
        // point almost exactly opposite, with dot at most -0.985 (within about 10 degrees), so the
        // track runs through the corner without a kink.
        Vec3 intoApproach = CoasterBezierHandleEdit.tangentIntoFromAnchor(approach, corner);
        Vec3 intoQuarter = CoasterBezierHandleEdit.tangentIntoFromAnchor(quarter, corner);
        if (intoApproach == null || intoQuarter == null) {
            return null;
        }
        if (intoApproach.normalize().dot(intoQuarter.normalize()) > CONTINUITY_OPPOSITE_DOT_MAX) {
            return null;
        }
        return new CoasterAnchorBezierOptimizer.AnchorAnchorBuildResult(quarter, List.of(), List.of());
    }

    /**
     * Mirror of tryBuildOpenQuarterFromStraight. It applies the same entity and not-already-linked
     * guards, then tries each endpoint as the corner that already ends a quarter.
     */
    @Nullable
    private static CoasterAnchorBezierOptimizer.AnchorAnchorBuildResult tryBuildOpenStraightFromQuarter(
        Level level,
        BlockPos a,
        BlockPos b,
        TrackMaterial material,
        boolean girder
    ) {
        if (!(level.getBlockEntity(a) instanceof CoasterAnchorpointBlockEntity beA)
            || !(level.getBlockEntity(b) instanceof CoasterAnchorpointBlockEntity beB)) {
            return null;
        }
        if (beA.getAnchorPeerCurvesView().containsKey(b) || beB.getAnchorPeerCurvesView().containsKey(a)) {
            return null;
        }
        CoasterAnchorBezierOptimizer.AnchorAnchorBuildResult forward =
            openStraightFromQuarterRoles(level, a, beA, b, beB, material, girder);
        if (forward != null) {
            return forward;
        }
        return openStraightFromQuarterRoles(level, b, beB, a, beA, material, girder);
    }

    /**
     * Extends an existing quarter with a straight from its end at the corner onto an open anchor.
     * This path does not call solveQuarter, so only the corner and the open anchor are checked for
     * zero bank. The straight's direction is taken from the quarter's own tangent rather than from
     * anchor positions.
     */
    @Nullable
    private static CoasterAnchorBezierOptimizer.AnchorAnchorBuildResult openStraightFromQuarterRoles(
        Level level,
        BlockPos corner,
        CoasterAnchorpointBlockEntity beCorner,
        BlockPos open,
        CoasterAnchorpointBlockEntity beOpen,
        TrackMaterial material,
        boolean girder
    ) {
        if (beCorner.legCount() != 1 || beOpen.legCount() != 0) {
            return null;
        }
        BlockPos otherCorner = solePeer(beCorner);
        if (otherCorner == null || otherCorner.equals(open)) {
            return null;
        }
        if (!allAnchorsHaveDefaultTilt(level, List.of(corner, open))) {
            return null;
        }
        BezierConnection quarter = existingPrimaryBetween(level, otherCorner, corner);
        if (quarter == null || !looksQuarter(quarter)) {
            return null;
        }
        Vec3 intoQuarter = CoasterBezierHandleEdit.tangentIntoFromAnchor(quarter, corner);
        if (intoQuarter == null) {
            return null;
        }
        intoQuarter = intoQuarter.normalize();
        // Travel leaves the corner opposite to the tangent that points into the quarter,
        // continuing the arc's direction outward.
        Vec3 travel = intoQuarter.scale(-1.0);
        // The straight starts at the quarter's stored start point for this corner, not at a
        // recomputed anchor center, so both curves share the exact endpoint.
        Vec3 startCorner = quarter.bePositions.getFirst().equals(corner)
            ? quarter.starts.getFirst()
            : quarter.starts.getSecond();
        Vec3 startOpen = CoasterAnchorpointBlockEntity.worldCenter(level, open);
        Vec3 delta = startOpen.subtract(startCorner);
        double len = delta.length();
        // Rejects open anchors closer than half a block, and any open anchor more than about 10
        // degrees off the quarter's exit line (unit chord dot travel below 0.985).
        if (len < MIN_OPEN_STRAIGHT_BLOCKS) {
            return null;
        }
        if (delta.scale(1.0 / len).dot(travel) < STRAIGHT_AXIS_DOT_MIN) {
            return null;
        }

        // At the open end the axis points back toward the corner. The corner normal is re-derived
        // from the quarter's stored normal at that end, so the face orientation carries across the
        // junction.
        Vec3 axisOpen = travel.scale(-1.0);
        Vec3 nCornerStored = quarter.bePositions.getFirst().equals(corner)
            ? quarter.normals.getFirst()
            : quarter.normals.getSecond();
        Vec3 normalCorner =
            CoasterTrackPlacement.orthonormalFaceNormalForAxis(level, corner, nCornerStored, travel);
        Vec3 normalOpen = CoasterTrackPlacement.anchorFaceNormalForAxis(level, open, axisOpen);
        BezierConnection straight = primaryCurve(
            corner,
            open,
            startCorner,
            startOpen,
            travel,
            axisOpen,
            normalCorner,
            normalOpen,
            material,
            girder
        );
        // Handles of one third of the chord on each end put both control points on the line, which
        // gives an evenly parameterised straight; a 6-block straight gets handles of 2. The 1e-4
        // floor keeps the value positive.
        double h = Math.max(1.0e-4, len / 3.0);
        CoasterPeerCurveHandleLengths.putCanonical(straight, h, h);
        // The built straight must also pass looksStraight, the same test used to classify existing
        // track as straight.
        if (!CoasterAnchorBezierOptimizer.isBuiltPlacementCurveValid(straight) || !looksStraight(straight)) {
            return null;
        }
        Vec3 intoStraight = CoasterBezierHandleEdit.tangentIntoFromAnchor(straight, corner);
        if (intoStraight == null) {
            return null;
        }
        // Same continuity rule as the quarter-from-straight builder: the tangents into the quarter
        // and into the straight at the corner must be nearly opposite.
        if (intoQuarter.dot(intoStraight.normalize()) > CONTINUITY_OPPOSITE_DOT_MAX) {
            return null;
        }
        return new CoasterAnchorBezierOptimizer.AnchorAnchorBuildResult(straight, List.of(), List.of());
    }

    /**
     * Picks whichever result has the lower rewriteDrama score; both arguments are non-null at the
     * only call site.
     */
    private static CoasterAnchorBezierOptimizer.AnchorAnchorBuildResult preferLessDramaticRewrite(
        Level level,
        CoasterAnchorBezierOptimizer.AnchorAnchorBuildResult a,
        CoasterAnchorBezierOptimizer.AnchorAnchorBuildResult b
    ) {
        double da = rewriteDrama(level, a);
        double db = rewriteDrama(level, b);
        return da <= db ? a : b;
    }

    /** Lower = changes less of the existing neighboring track. */
    private static double rewriteDrama(
        Level level,
        CoasterAnchorBezierOptimizer.AnchorAnchorBuildResult result
    ) {
        // Sums edgeRewriteDrama over the result's rebuilt neighbors. A result without neighbors
        // scores zero. A neighbor with no existing curve between its ends is skipped, so only
        // changes to track that already exists count.
        List<BezierConnection> neighbors = result.circularLoopNeighbors();
        if (neighbors == null || neighbors.isEmpty()) {
            return 0.0;
        }
        double drama = 0.0;
        for (BezierConnection after : neighbors) {
            // The existing curve is looked up by the neighbor's own endpoints and compared on its
            // primary side.
            BezierConnection before = existingPrimaryBetween(
                level,
                after.bePositions.getFirst(),
                after.bePositions.getSecond()
            );
            if (before == null) {
                continue;
            }
            drama += edgeRewriteDrama(before, after);
        }
        return drama;
    }

    /**
     * Cost of replacing one curve: 100 if it switches between straight and curved, plus endpoint
     * movement in blocks, plus the axis change at each end (0 to 1 each), plus each handle-length
     * change divided by the old chord. A chord-5 straight rebuilt in place as a quarter, with axes
     * turned 45 degrees and handles going from 1.67 to 1.95, costs 100 + 0 + 2·0.293 + 2·0.056 ≈
     * 100.70.
     */
    private static double edgeRewriteDrama(BezierConnection before, BezierConnection after) {
        boolean wasStraight = looksStraight(before);
        boolean nowStraight = looksStraight(after);
        double drama = wasStraight != nowStraight ? CLASS_FLIP_COST : 0.0;

        Vec3 before0 = before.starts.getFirst();
        Vec3 before1 = before.starts.getSecond();
        Vec3 after0 = after.starts.getFirst();
        Vec3 after1 = after.starts.getSecond();
        // Endpoint order is matched on the first block position so each old end is compared with
        // the same anchor's new end. When the orders differ, the new curve's starts and axes are
        // swapped before comparing.
        boolean sameOrder = before.bePositions.getFirst().equals(after.bePositions.getFirst());
        if (!sameOrder) {
            after0 = after.starts.getSecond();
            after1 = after.starts.getFirst();
        }
        drama += before0.distanceTo(after0) + before1.distanceTo(after1);

        Vec3 ax0b = before.axes.getFirst();
        Vec3 ax1b = before.axes.getSecond();
        Vec3 ax0a = sameOrder ? after.axes.getFirst() : after.axes.getSecond();
        Vec3 ax1a = sameOrder ? after.axes.getSecond() : after.axes.getFirst();
        drama += axisDelta(ax0b, ax0a) + axisDelta(ax1b, ax1a);

        // Handle lengths count only when both curves have canonical lengths recorded. The 0.001
        // chord floor avoids dividing by zero when the old ends coincide.
        Couple<Double> hb = CoasterPeerCurveHandleLengths.getCanonicalLengths(before);
        Couple<Double> ha = CoasterPeerCurveHandleLengths.getCanonicalLengths(after);
        if (hb != null && ha != null) {
            double chord = Math.max(1.0e-3, before0.distanceTo(before1));
            drama += Math.abs(ha.getFirst() - hb.getFirst()) / chord;
            drama += Math.abs(ha.getSecond() - hb.getSecond()) / chord;
        }
        return drama;
    }

    /**
     * Returns 1 − |cos| between two axes, so reversed directions count as unchanged and
     * perpendicular ones as a full change of 1. A near-zero vector is scored as a full change.
     */
    private static double axisDelta(Vec3 a, Vec3 b) {
        if (a.lengthSqr() < 1.0e-12 || b.lengthSqr() < 1.0e-12) {
            return 1.0;
        }
        return 1.0 - Math.abs(a.normalize().dot(b.normalize()));
    }

    /**
     * A curve is straight when the first axis points along the chord from the first start to the
     * second, and the second axis points back along it, both within dot 0.985. Coincident starts
     * count as straight; a zero axis makes the curve not straight.
     */
    private static boolean looksStraight(BezierConnection bc) {
        Vec3 chord = bc.starts.getSecond().subtract(bc.starts.getFirst());
        if (chord.lengthSqr() < 1.0e-12) {
            return true;
        }
        chord = chord.normalize();
        Vec3 a0 = bc.axes.getFirst();
        Vec3 a1 = bc.axes.getSecond();
        if (a0.lengthSqr() < 1.0e-12 || a1.lengthSqr() < 1.0e-12) {
            return false;
        }
        a0 = a0.normalize();
        a1 = a1.normalize();
        return a0.dot(chord) >= ALIGN_DOT_MIN && a1.dot(chord.scale(-1.0)) >= ALIGN_DOT_MIN;
    }

    /**
     * Recognises a quarter by geometry: not straight, end axes perpendicular within dot 0.08,
     * radius chord/√2 at least 1.25 blocks, and the chord bisecting the turn. If canonical handle
     * lengths are recorded they must also be near radius·KAPPA_QUARTER; without them the geometric
     * checks decide alone.
     */
    private static boolean looksQuarter(BezierConnection bc) {
        if (looksStraight(bc)) {
            return false;
        }
        Vec3 a0 = bc.axes.getFirst();
        Vec3 a1 = bc.axes.getSecond();
        if (a0.lengthSqr() < 1.0e-12 || a1.lengthSqr() < 1.0e-12) {
            return false;
        }
        a0 = a0.normalize();
        a1 = a1.normalize();
        if (Math.abs(a0.dot(a1)) > PERPENDICULAR_DOT_MAX) {
            return false;
        }
        Vec3 chord = bc.starts.getSecond().subtract(bc.starts.getFirst());
        double dist = chord.length();
        if (dist < MIN_RADIUS_BLOCKS * Math.sqrt(2.0) * MIN_OPEN_STRAIGHT_BLOCKS) {
            return false;
        }
        double radius = dist / Math.sqrt(2.0);
        if (radius < MIN_RADIUS_BLOCKS) {
            return false;
        }
        chord = chord.normalize();
        // For a quarter built here, the first axis is travelA and the second is −travelB. So a0 −
        // a1 equals travelA + travelB, which points along the chord.
        Vec3 sum = a0.subtract(a1);
        if (sum.lengthSqr() < 1.0e-8) {
            return false;
        }
        if (chord.dot(sum.normalize()) < ALIGN_DOT_MIN) {
            return false;
        }
        Couple<Double> handles = CoasterPeerCurveHandleLengths.getCanonicalLengths(bc);
        if (handles == null) {
            return true;
        }
        // KAPPA_QUARTER is about 0.5523. For radius 4 the expected handle is about 2.21 and the
        // tolerance max(0.2, 25%) is about 0.55; at radius 1.25 the 0.2 floor replaces the 0.17
        // from 25%.
        double expected = radius * KAPPA_QUARTER;
        double tol = Math.max(0.2, expected * 0.25);
        return Math.abs(handles.getFirst() - expected) <= tol
            && Math.abs(handles.getSecond() - expected) <= tol;
    }

    /**
     * Joins two corners that each end exactly one existing curve by laying the quarter between
     * them and rebuilding both approaches as straights. The two outer peers must be different
     * anchors, and neither may be the opposite corner.
     */
    @Nullable
    private static CoasterAnchorBezierOptimizer.AnchorAnchorBuildResult tryBuildClosingQuarter(
        Level level,
        BlockPos cornerA,
        BlockPos cornerB,
        TrackMaterial material,
        boolean girder
    ) {
        if (!(level.getBlockEntity(cornerA) instanceof CoasterAnchorpointBlockEntity beA)
            || !(level.getBlockEntity(cornerB) instanceof CoasterAnchorpointBlockEntity beB)) {
            return null;
        }
        if (beA.legCount() != 1 || beB.legCount() != 1) {
            return null;
        }
        if (beA.getAnchorPeerCurvesView().containsKey(cornerB)
            || beB.getAnchorPeerCurvesView().containsKey(cornerA)) {
            return null;
        }
        BlockPos outerA = solePeer(beA);
        BlockPos outerB = solePeer(beB);
        if (outerA == null || outerB == null || outerA.equals(outerB)
            || outerA.equals(cornerB) || outerB.equals(cornerA)) {
            return null;
        }

        // outerB is passed as otherOuter, so travel out of the quarter at cornerB comes from the
        // existing direction cornerB→outerB rather than being inferred from the chord.
        QuarterSolve solve = solveQuarter(level, outerA, cornerA, cornerB, outerB);
        if (solve == null) {
            return null;
        }

        BezierConnection quarter = buildQuarterCurve(cornerA, cornerB, solve, material, girder);
        // Both approach legs are rebuilt as straights that use the solve's centers and
        // orientation, replacing whatever shape they had.
        BezierConnection straightA = buildStraightLeg(level, outerA, cornerA, material, girder, solve);
        BezierConnection straightB = buildStraightLeg(level, outerB, cornerB, material, girder, solve);
        if (quarter == null || straightA == null || straightB == null) {
            return null;
        }
        if (!CoasterAnchorBezierOptimizer.isBuiltPlacementCurveValid(quarter)
            || !CoasterAnchorBezierOptimizer.isBuiltPlacementCurveValid(straightA)
            || !CoasterAnchorBezierOptimizer.isBuiltPlacementCurveValid(straightB)) {
            return null;
        }

        // The neighbor list holds the two rebuilt straights first, then, for each outer anchor,
        // the curves beyond it realigned to the new straight. Any failed realignment aborts the
        // whole build, so no partial result is returned.
        List<BezierConnection> neighbors = new ArrayList<>(4);
        neighbors.add(straightA);
        neighbors.add(straightB);
        if (!appendOuterContinuityAdjustments(level, neighbors, outerA, cornerA, straightA)) {
            return null;
        }
        if (!appendOuterContinuityAdjustments(level, neighbors, outerB, cornerB, straightB)) {
            return null;
        }
        return new CoasterAnchorBezierOptimizer.AnchorAnchorBuildResult(quarter, List.of(), List.copyOf(neighbors));
    }

    /**
     * Handles a new straight onto a corner whose other side already leads to a further corner. The
     * main result is the straight. The quarter between the corners and the straight beyond the
     * other corner are rebuilt and returned as neighbors, along with curves past each outer anchor
     * realigned to match.
     */
    @Nullable
    private static CoasterAnchorBezierOptimizer.AnchorAnchorBuildResult tryBuildStraightCompletingQuarter(
        Level level,
        BlockPos a,
        BlockPos b,
        TrackMaterial material,
        boolean girder
    ) {
        if (!(level.getBlockEntity(a) instanceof CoasterAnchorpointBlockEntity beA)
            || !(level.getBlockEntity(b) instanceof CoasterAnchorpointBlockEntity beB)) {
            return null;
        }
        if (beA.getAnchorPeerCurvesView().containsKey(b) || beB.getAnchorPeerCurvesView().containsKey(a)) {
            return null;
        }

        CornerStraightRoles roles = resolveStraightOntoCornerRoles(beA, a, beB, b);
        if (roles == null) {
            return null;
        }

        // The other corner must have exactly one peer besides the corner; that peer becomes
        // otherOuter and fixes the travel direction out of the quarter.
        BlockPos otherOuter = otherApproachPeer(level, roles.otherCorner(), roles.corner());
        if (otherOuter == null) {
            return null;
        }

        QuarterSolve solve = solveQuarter(level, roles.outer(), roles.corner(), roles.otherCorner(), otherOuter);
        if (solve == null) {
            return null;
        }

        // All three curves come from one solve, so the new straight, the rebuilt quarter and the
        // far straight share centers, orientation and radius.
        BezierConnection straightNew = buildStraightLeg(level, roles.outer(), roles.corner(), material, girder, solve);
        BezierConnection quarter = buildQuarterCurve(roles.corner(), roles.otherCorner(), solve, material, girder);
        if (straightNew == null || quarter == null) {
            return null;
        }
        if (!CoasterAnchorBezierOptimizer.isBuiltPlacementCurveValid(straightNew)
            || !CoasterAnchorBezierOptimizer.isBuiltPlacementCurveValid(quarter)) {
            return null;
        }

        BezierConnection straightOther = buildStraightLeg(level, otherOuter, roles.otherCorner(), material, girder, solve);
        if (straightOther == null) {
            return null;
        }
        if (!CoasterAnchorBezierOptimizer.isBuiltPlacementCurveValid(straightOther)) {
            return null;
        }

        List<BezierConnection> neighbors = new ArrayList<>(4);
        neighbors.add(quarter);
        neighbors.add(straightOther);
        // The outer anchor of the new straight may be open; its peer map then yields nothing to
        // realign and the call returns true.
        if (!appendOuterContinuityAdjustments(level, neighbors, roles.outer(), roles.corner(), straightNew)) {
            return null;
        }
        if (!appendOuterContinuityAdjustments(level, neighbors, otherOuter, roles.otherCorner(), straightOther)) {
            return null;
        }

        return new CoasterAnchorBezierOptimizer.AnchorAnchorBuildResult(straightNew, List.of(), List.copyOf(neighbors));
    }

    /**
     * Realigns every curve leaving the outer anchor, except the one toward the corner, so its axis
     * there points opposite the tangent into the rebuilt straight. Returns true with no additions
     * when the outer position holds no anchor entity. Returns false as soon as a peer has no
     * readable curve or an adjusted curve fails validation.
     */
    private static boolean appendOuterContinuityAdjustments(
        Level level,
        List<BezierConnection> neighbors,
        BlockPos outer,
        BlockPos corner,
        BezierConnection straightenedApproach
    ) {
        if (!(level.getBlockEntity(outer) instanceof CoasterAnchorpointBlockEntity be)) {
            return true;
        }
        Vec3 intoApproach = CoasterBezierHandleEdit.tangentIntoFromAnchor(straightenedApproach, outer);
        if (intoApproach == null) {
            return false;
        }
        Vec3 intoBeyond = intoApproach.scale(-1.0);
        for (BlockPos peer : be.getAnchorPeerCurvesView().keySet()) {
            if (peer.equals(corner)) {
                continue;
            }
            BezierConnection existing = existingPrimaryBetween(level, outer, peer);
            if (existing == null) {
                return false;
            }
            BezierConnection adjusted =
                CoasterTrackPlacement.curveWithAxisAtEndpointPreservingPeerForJoin(level, existing, outer, intoBeyond);
            CoasterPeerCurveHandleLengths.carryLengthsToReplacement(existing, adjusted);
            if (!isAdjustedOuterCurveValid(adjusted)) {
                return false;
            }
            neighbors.add(adjusted);
        }
        return true;
    }

    /**
     * Applies the same placement validity check used for freshly built curves.
     */
    private static boolean isAdjustedOuterCurveValid(BezierConnection bc) {
        return CoasterAnchorBezierOptimizer.isBuiltPlacementCurveValid(bc);
    }

    /**
     * Existing curve between a and b, looked up from either end, returned as its primary side.
     */
    @Nullable
    private static BezierConnection existingPrimaryBetween(Level level, BlockPos a, BlockPos b) {
        // Checks a's peer map first, then b's, so a curve stored on only one side is still found.
        // When the stored connection is not primary, its secondary() side is returned instead.
        if (level.getBlockEntity(a) instanceof CoasterAnchorpointBlockEntity beA) {
            BezierConnection c = beA.getAnchorPeerCurvesView().get(b);
            if (c != null) {
                return c.isPrimary() ? c : c.secondary();
            }
        }
        if (level.getBlockEntity(b) instanceof CoasterAnchorpointBlockEntity beB) {
            BezierConnection c = beB.getAnchorPeerCurvesView().get(a);
            if (c != null) {
                return c.isPrimary() ? c : c.secondary();
            }
        }
        return null;
    }

    /**
     * Finds which endpoint is the corner (one existing peer, the other corner) and which is the
     * outer anchor for a straight-onto-corner completing build, trying both orders. The outer
     * anchor may be open or have one peer that is not the corner.
     */
    @Nullable
    private static CornerStraightRoles resolveStraightOntoCornerRoles(
        CoasterAnchorpointBlockEntity beA,
        BlockPos a,
        CoasterAnchorpointBlockEntity beB,
        BlockPos b
    ) {
        CornerStraightRoles ab = rolesIfStraightOntoCorner(beA, a, beB, b);
        return ab != null ? ab : rolesIfStraightOntoCorner(beB, b, beA, a);
    }

    /**
     * The corner must end exactly one curve, and the outer anchor must have at most one, not
     * leading to the corner. The corner's sole peer becomes the other corner and may not be the
     * outer anchor. Positions are kept as immutable copies.
     */
    @Nullable
    private static CornerStraightRoles rolesIfStraightOntoCorner(
        CoasterAnchorpointBlockEntity beOuter,
        BlockPos outer,
        CoasterAnchorpointBlockEntity beCorner,
        BlockPos corner
    ) {
        if (beCorner.legCount() != 1) {
            return null;
        }
        if (beOuter.legCount() > 1) {
            return null;
        }
        if (beOuter.legCount() == 1) {
            BlockPos outerPeer = solePeer(beOuter);
            if (outerPeer == null || outerPeer.equals(corner)) {
                return null;
            }
        }
        BlockPos otherCorner = solePeer(beCorner);
        if (otherCorner == null || otherCorner.equals(outer)) {
            return null;
        }
        return new CornerStraightRoles(outer.immutable(), corner.immutable(), otherCorner.immutable());
    }

    /**
     * Returns the single peer of otherCorner other than corner. Returns null when otherCorner is
     * not an anchor, or has no such peer or more than one, so a completing build needs an
     * unbranched chain beyond the quarter.
     */
    @Nullable
    private static BlockPos otherApproachPeer(Level level, BlockPos otherCorner, BlockPos corner) {
        if (!(level.getBlockEntity(otherCorner) instanceof CoasterAnchorpointBlockEntity be)) {
            return null;
        }
        BlockPos onlyOther = null;
        for (BlockPos peer : be.getAnchorPeerCurvesView().keySet()) {
            if (peer.equals(corner)) {
                continue;
            }
            if (onlyOther != null) {
                return null;
            }
            onlyOther = peer.immutable();
        }
        return onlyOther;
    }

    /**
     * Solves the inscribed quarter from {@code outerA → cornerA ⇒ cornerB → otherOuter}.
     *
     * Two configurations:
     * <ul>
     *   <li>{@code otherOuter != null}: travel B is recovered from {@code cornerB → otherOuter}.
     *   <li>{@code otherOuter == null}: travel B is derived from the chord, which sits at 45°
     *       of the quarter.
     * </ul>
     *
     * Travel A comes from {@code outerA → cornerA}; both travels must be perpendicular, and the
     * radius is recovered from the chord length. All involved anchors must have zero bank and a
     * consistent parallel or radial orientation.
     */
    @Nullable
    private static QuarterSolve solveQuarter(
        Level level,
        BlockPos outerA,
        BlockPos cornerA,
        BlockPos cornerB,
        @Nullable BlockPos otherOuter
    ) {
        // Every anchor in the chain must have zero bank; the same list is reused later for the
        // orientation and lift checks.
        List<BlockPos> involved = new ArrayList<>(4);
        involved.add(outerA);
        involved.add(cornerA);
        involved.add(cornerB);
        if (otherOuter != null) {
            involved.add(otherOuter);
        }
        if (!allAnchorsHaveDefaultTilt(level, involved)) {
            return null;
        }

        // The first pass works on worldCenter positions. Radial solves keep these results, while
        // parallel solves are redone below on worldCenterBase positions.
        Vec3 cA = CoasterAnchorpointBlockEntity.worldCenter(level, cornerA);
        Vec3 cB = CoasterAnchorpointBlockEntity.worldCenter(level, cornerB);
        Vec3 cP = CoasterAnchorpointBlockEntity.worldCenter(level, outerA);

        Vec3 travelA = cA.subtract(cP);
        if (travelA.lengthSqr() < 1.0e-8) {
            return null;
        }
        travelA = travelA.normalize();

        Vec3 travelB;
        if (otherOuter != null) {
            Vec3 cQ = CoasterAnchorpointBlockEntity.worldCenter(level, otherOuter);
            travelB = cQ.subtract(cB);
            if (travelB.lengthSqr() < 1.0e-8) {
                return null;
            }
            travelB = travelB.normalize();
        } else {
            // Without a further peer, travel B is inferred from the quarter identity cB − cA =
            // r·(travelA + travelB), with r = |cB − cA|/√2. For travelA (1,0,0) and cB − cA =
            // (4,0,4): dist is 5.66, r is 4, delta/r is (1,0,1), and travelB is (0,0,1).
            Vec3 delta = cB.subtract(cA);
            double dist = delta.length();
            // The minimum chord is 1.25·√2·0.5, about 0.88 blocks.
            if (dist < MIN_RADIUS_BLOCKS * Math.sqrt(2.0) * MIN_OPEN_STRAIGHT_BLOCKS) {
                return null;
            }
            double r = dist / Math.sqrt(2.0);
            travelB = delta.scale(1.0 / r).subtract(travelA);
            if (travelB.lengthSqr() < 1.0e-8) {
                return null;
            }
            travelB = travelB.normalize();
        }

        // Entry and exit travel must be perpendicular within dot 0.08, about 4.6 degrees.
        if (Math.abs(travelA.dot(travelB)) > PERPENDICULAR_DOT_MAX) {
            return null;
        }

        Vec3 chordAB = cB.subtract(cA);
        double chordLength = chordAB.length();
        if (chordLength < MIN_RADIUS_BLOCKS * Math.sqrt(2.0) * MIN_OPEN_STRAIGHT_BLOCKS) {
            return null;
        }

        // For a true quarter the chord lies along travelA + travelB, halfway between entry and
        // exit. Chords more than about 10 degrees off that bisector are rejected.
        Vec3 sum = travelA.add(travelB);
        if (sum.lengthSqr() < 1.0e-8) {
            return null;
        }
        sum = sum.normalize();
        if (chordAB.normalize().dot(sum) < ALIGN_DOT_MIN) {
            return null;
        }

        // A 90-degree arc has chord r·√2, so a chord of 5.66 gives r 4. The 1.25 minimum radius
        // corresponds to a chord of about 1.77.
        double radius = chordLength / Math.sqrt(2.0);
        if (radius < MIN_RADIUS_BLOCKS) {
            return null;
        }

        // B's position predicted from A must fall within 6% of the radius of B's actual center
        // (0.24 blocks for r 4). This catches chords whose length or direction does not match the
        // travel directions.
        Vec3 expectedB = cA.add(travelA.add(travelB).scale(radius));
        if (expectedB.distanceToSqr(cB) > radius * 0.06 * radius * 0.06) {
            return null;
        }

        // The plane normal is travelA × travelB, so its sign follows the turning direction.
        Vec3 planeN = travelA.cross(travelB);
        if (planeN.lengthSqr() < 1.0e-12) {
            return null;
        }
        planeN = planeN.normalize();

        // The circle center sits one radius from A along the exit direction travelB, because the
        // arc leaves A along travelA and bends toward travelB.
        Vec3 cornerCenter = cA.add(travelB.scale(radius));
        Orientation orientation = classifyOrientation(level, involved, planeN, cornerCenter);
        if (orientation == null) {
            return null;
        }
        // Radial layouts require every anchor at the default lift and keep the lifted centers.
        // Parallel layouts fall through and rebuild the geometry on base centers.
        if (orientation.radial() && !allAnchorsHaveDefaultLift(level, involved)) {
            return null;
        }
        if (orientation.radial()) {
            return new QuarterSolve(orientation, radius, planeN, cornerCenter,
                cA, cB, travelA, travelB, true);
        }

        // The parallel solve repeats the checks on worldCenterBase positions. Each base travel is
        // flipped if it disagrees in sign with the lifted one. In the open case, tB is inferred
        // from the base chord the same way travelB was.
        Vec3 baseA = CoasterAnchorpointBlockEntity.worldCenterBase(level, cornerA);
        Vec3 baseB = CoasterAnchorpointBlockEntity.worldCenterBase(level, cornerB);
        Vec3 baseP = CoasterAnchorpointBlockEntity.worldCenterBase(level, outerA);
        Vec3 tA = baseA.subtract(baseP);
        if (tA.lengthSqr() < 1.0e-8) {
            return null;
        }
        tA = tA.normalize();
        if (tA.dot(travelA) < 0.0) {
            tA = tA.scale(-1.0);
        }

        Vec3 tB;
        if (otherOuter != null) {
            Vec3 baseQ = CoasterAnchorpointBlockEntity.worldCenterBase(level, otherOuter);
            tB = baseQ.subtract(baseB);
            if (tB.lengthSqr() < 1.0e-8) {
                return null;
            }
            tB = tB.normalize();
            if (tB.dot(travelB) < 0.0) {
                tB = tB.scale(-1.0);
            }
        } else {
            Vec3 d = baseB.subtract(baseA);
            double br = d.length() / Math.sqrt(2.0);
            if (br < MIN_RADIUS_BLOCKS) {
                return null;
            }
            tB = d.scale(1.0 / br).subtract(tA);
            if (tB.lengthSqr() < 1.0e-8) {
                return null;
            }
            tB = tB.normalize();
        }
        if (Math.abs(tA.dot(tB)) > PERPENDICULAR_DOT_MAX) {
            return null;
        }
        // The returned radius, plane normal and center are the base values. baseN is flipped to
        // agree with the classified plane normal, so the face normals derived later stay on the
        // classified side.
        double baseDist = baseB.distanceTo(baseA);
        double baseR = baseDist / Math.sqrt(2.0);
        if (baseR < MIN_RADIUS_BLOCKS) {
            return null;
        }
        Vec3 baseSum = tA.add(tB);
        if (baseSum.lengthSqr() < 1.0e-8) {
            return null;
        }
        if (baseB.subtract(baseA).normalize().dot(baseSum.normalize()) < ALIGN_DOT_MIN) {
            return null;
        }
        Vec3 baseN = tA.cross(tB);
        if (baseN.lengthSqr() < 1.0e-12) {
            return null;
        }
        baseN = baseN.normalize();
        if (baseN.dot(orientation.planeNormal()) < 0.0) {
            baseN = baseN.scale(-1.0);
        }
        Vec3 baseCenter = baseA.add(tB.scale(baseR));
        return new QuarterSolve(orientation, baseR, baseN, baseCenter,
            baseA, baseB, tA, tB, false);
    }

    /**
     * Lays the arc from cornerA to cornerB with both handles r·KAPPA_QUARTER long, the usual cubic
     * approximation of a 90-degree arc; r 4 gives handles of about 2.21 blocks. Face normals are
     * computed per end from the solve's orientation.
     */
    @Nullable
    private static BezierConnection buildQuarterCurve(
        BlockPos cornerA,
        BlockPos cornerB,
        QuarterSolve solve,
        TrackMaterial material,
        boolean girder
    ) {
        // Approach axes: outgoing-from-A = travelA; outgoing-from-B = -travelB.
        Vec3 axisA = solve.travelA();
        // Each axis points out of its end along the curve; at B that is the reverse of the exit
        // travel.
        Vec3 axisB = solve.travelB().scale(-1.0);
        Vec3 normalA = faceNormal(solve.orientation(), solve.startCornerA(), solve.cornerCenter(),
            axisA, solve.planeN());
        Vec3 normalB = faceNormal(solve.orientation(), solve.startCornerB(), solve.cornerCenter(),
            axisB, solve.planeN());
        BezierConnection quarter = primaryCurve(
            cornerA, cornerB,
            solve.startCornerA(), solve.startCornerB(),
            axisA, axisB,
            normalA, normalB,
            material, girder
        );
        double handle = Math.max(1.0e-4, solve.radius() * KAPPA_QUARTER);
        CoasterPeerCurveHandleLengths.putCanonical(quarter, handle, handle);
        return quarter;
    }

    /** Returns parallel/radial plane classification, or null when anchors mix or are ambiguous. */
    @Nullable
    private static Orientation classifyOrientation(
        Level level,
        List<BlockPos> anchors,
        Vec3 planeN,
        Vec3 cornerCenter
    ) {
        // An anchor is parallel when |up·planeN| is at least 0.85. Otherwise it is radial when the
        // in-plane direction from its base to the center gives |up·toward| at least 0.45. All
        // anchors must share one class and one sign. A mix, a sign disagreement, a weak radial
        // facing or an anchor over the center returns null.
        int parallelSign = 0;
        int radialSign = 0;
        int parallelCount = 0;
        int radialCount = 0;
        for (BlockPos pos : anchors) {
            Vec3 up = CoasterAnchorpointBlockEntity.localUp(level, pos);
            double planeDot = up.dot(planeN);
            if (Math.abs(planeDot) >= PARALLEL_PLANE_NORMAL_DOT) {
                int s = planeDot >= 0.0 ? 1 : -1;
                if (parallelSign == 0) {
                    parallelSign = s;
                } else if (parallelSign != s) {
                    return null;
                }
                parallelCount++;
                continue;
            }
            Vec3 toward = cornerCenter.subtract(CoasterAnchorpointBlockEntity.worldCenterBase(level, pos));
            toward = toward.subtract(planeN.scale(toward.dot(planeN)));
            if (toward.lengthSqr() < 1.0e-12) {
                return null;
            }
            toward = toward.normalize();
            double radialDot = up.dot(toward);
            if (Math.abs(radialDot) < RADIAL_FACING_DOT) {
                return null;
            }
            int s = radialDot >= 0.0 ? 1 : -1;
            if (radialSign == 0) {
                radialSign = s;
            } else if (radialSign != s) {
                return null;
            }
            radialCount++;
        }
        // For parallel layouts, face-up is planeN signed to match the anchors. Radial layouts
        // record whether the ups point toward the center and leave parallelFaceUp zero.
        if (parallelCount == anchors.size()) {
            Vec3 faceUp = planeN.normalize();
            if (parallelSign < 0) {
                faceUp = faceUp.scale(-1.0);
            }
            return new Orientation(false, false, planeN, faceUp);
        }
        if (radialCount == anchors.size()) {
            return new Orientation(true, radialSign > 0, planeN, Vec3.ZERO);
        }
        return null;
    }

    /**
     * Per-end track normal. In radial layouts it is the in-plane direction from the start to the
     * center, reversed when anchors face outward; in parallel layouts it is the shared face-up.
     * Either way it is made perpendicular to the end's axis. A start lying on the center's line
     * falls back to ±planeN.
     */
    private static Vec3 faceNormal(
        Orientation orientation,
        Vec3 start,
        Vec3 cornerCenter,
        Vec3 axis,
        Vec3 planeN
    ) {
        if (orientation.radial()) {
            Vec3 toward = cornerCenter.subtract(start);
            toward = toward.subtract(planeN.scale(toward.dot(planeN)));
            if (toward.lengthSqr() < 1.0e-12) {
                toward = orientation.towardCenter() ? planeN : planeN.scale(-1.0);
            } else {
                toward = toward.normalize();
            }
            Vec3 face = orientation.towardCenter() ? toward : toward.scale(-1.0);
            return orthonormalToAxis(face, axis);
        }
        return orthonormalToAxis(orientation.parallelFaceUp(), axis);
    }

    /**
     * Builds a straight from a to b on lifted centers for radial solves and on base centers
     * otherwise, matching the quarter's start points. The axis is the chord direction at a and its
     * reverse at b, and each handle is a third of the chord. Returns null when both centers
     * coincide.
     */
    @Nullable
    private static BezierConnection buildStraightLeg(
        Level level,
        BlockPos a,
        BlockPos b,
        TrackMaterial material,
        boolean girder,
        QuarterSolve solve
    ) {
        Vec3 startA = solve.useLiftedCenters()
            ? CoasterAnchorpointBlockEntity.worldCenter(level, a)
            : CoasterAnchorpointBlockEntity.worldCenterBase(level, a);
        Vec3 startB = solve.useLiftedCenters()
            ? CoasterAnchorpointBlockEntity.worldCenter(level, b)
            : CoasterAnchorpointBlockEntity.worldCenterBase(level, b);
        Vec3 chord = startB.subtract(startA);
        if (chord.lengthSqr() < 1.0e-8) {
            return null;
        }
        Vec3 dir = chord.normalize();
        Vec3 axisB = dir.scale(-1.0);
        Vec3 normalA = faceNormal(solve.orientation(), startA, solve.cornerCenter(), dir, solve.planeN());
        Vec3 normalB = faceNormal(solve.orientation(), startB, solve.cornerCenter(), axisB, solve.planeN());
        BezierConnection bc = primaryCurve(
            a, b, startA, startB, dir, axisB, normalA, normalB, material, girder
        );
        double h = Math.max(1.0e-4, startA.distanceTo(startB) / 3.0);
        CoasterPeerCurveHandleLengths.putCanonical(bc, h, h);
        return bc;
    }

    /**
     * Orders the endpoints by BlockPos.asLong and swaps starts, axes and normals along with the
     * positions, so a pair yields the same ordering whichever way it was requested. Axes are
     * normalised here; normals are used as given. True is passed as the primary flag.
     */
    private static BezierConnection primaryCurve(
        BlockPos a,
        BlockPos b,
        Vec3 startA,
        Vec3 startB,
        Vec3 axisA,
        Vec3 axisB,
        Vec3 normalA,
        Vec3 normalB,
        TrackMaterial material,
        boolean girder
    ) {
        long al = a.asLong();
        long bl = b.asLong();
        BlockPos lo = al <= bl ? a : b;
        BlockPos hi = al <= bl ? b : a;
        Vec3 startLo = lo.equals(a) ? startA : startB;
        Vec3 startHi = hi.equals(a) ? startA : startB;
        Vec3 axisLo = lo.equals(a) ? axisA : axisB;
        Vec3 axisHi = hi.equals(a) ? axisA : axisB;
        Vec3 normalLo = lo.equals(a) ? normalA : normalB;
        Vec3 normalHi = hi.equals(a) ? normalA : normalB;
        return new BezierConnection(
            Couple.create(lo, hi),
            Couple.create(startLo, startHi),
            Couple.create(axisLo.normalize(), axisHi.normalize()),
            Couple.create(normalLo, normalHi),
            true,
            girder,
            material
        );
    }

    /**
     * Returns an immutable copy of the one key in the anchor's peer map when it ends exactly one
     * leg. Any other leg count gives null.
     */
    @Nullable
    private static BlockPos solePeer(CoasterAnchorpointBlockEntity be) {
        if (be.legCount() != 1) {
            return null;
        }
        return be.getAnchorPeerCurvesView().keySet().iterator().next().immutable();
    }

    /**
     * Every position must hold an anchor block entity whose joint bank is within 1e-4 radians of
     * zero; any other block entity fails the whole list.
     */
    private static boolean allAnchorsHaveDefaultTilt(Level level, List<BlockPos> anchors) {
        for (BlockPos pos : anchors) {
            if (!(level.getBlockEntity(pos) instanceof CoasterAnchorpointBlockEntity be)) {
                return false;
            }
            if (Math.abs(be.getJointBankRadians() - 0.0F) > 1.0e-4F) {
                return false;
            }
        }
        return true;
    }

    /**
     * Every anchor's lift must be within 0.001 of 0.5 blocks; a non-anchor position fails the
     * list.
     */
    private static boolean allAnchorsHaveDefaultLift(Level level, List<BlockPos> anchors) {
        float def = 0.5F;
        for (BlockPos pos : anchors) {
            if (!(level.getBlockEntity(pos) instanceof CoasterAnchorpointBlockEntity be)) {
                return false;
            }
            if (Math.abs(be.getLiftBlocks() - def) > 1.0e-3F) {
                return false;
            }
        }
        return true;
    }

    /**
     * Removes the axis component from the normal, then normalises. If the normal is parallel to
     * the axis, it tries world up, then axis × X, then axis × Z; axis (0,1,0) with normal (0,1,0)
     * gives (0,0,-1). A zero axis is treated as world up.
     */
    private static Vec3 orthonormalToAxis(Vec3 normal, Vec3 axis) {
        Vec3 a = axis.lengthSqr() < 1.0e-12 ? new Vec3(0, 1, 0) : axis.normalize();
        Vec3 n = normal.subtract(a.scale(a.dot(normal)));
        if (n.lengthSqr() < 1.0e-12) {
            n = new Vec3(0, 1, 0).subtract(a.scale(a.dot(new Vec3(0, 1, 0))));
        }
        if (n.lengthSqr() < 1.0e-12) {
            n = a.cross(new Vec3(1, 0, 0));
        }
        if (n.lengthSqr() < 1.0e-12) {
            n = a.cross(new Vec3(0, 0, 1));
        }
        return n.normalize();
    }

    /**
     * Result of classifyOrientation. When radial is false the layout is parallel and towardCenter
     * is false; for radial layouts parallelFaceUp is zero.
     */
    private record Orientation(
        boolean radial,
        boolean towardCenter,
        Vec3 planeNormal,
        Vec3 parallelFaceUp
    ) {
    }

    /**
     * Geometry shared by every curve of one build. Radial solves take their starts, radius, center
     * and travels from lifted centers and set useLiftedCenters true. Parallel solves take them
     * from base centers and set it false, which tells buildStraightLeg which centers to use.
     */
    private record QuarterSolve(
        Orientation orientation,
        double radius,
        Vec3 planeN,
        Vec3 cornerCenter,
        Vec3 startCornerA,
        Vec3 startCornerB,
        Vec3 travelA,
        Vec3 travelB,
        boolean useLiftedCenters
    ) {
    }

    /**
     * Roles for a completing build: the new straight runs outer→corner, and the quarter is rebuilt
     * corner→otherCorner.
     */
    private record CornerStraightRoles(
        BlockPos outer,
        BlockPos corner,
        BlockPos otherCorner
    ) {
    }
}
