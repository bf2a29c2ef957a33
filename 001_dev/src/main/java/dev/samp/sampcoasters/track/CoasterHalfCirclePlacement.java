/*
 * Joins two coaster anchors by completing a half-circle loop of five anchors: a straight leg, two
 * quarter arcs that meet at a mid anchor, and a second straight leg running parallel to the first.
 * tryBuildHalfCircle runs a set of topology detectors, each with the pair in both orders, to
 * assign the five roles from curves already stored on the anchors. It passes each distinct
 * assignment to tryBuildWithRoles and stops at the first one that succeeds. solveHalf fits the
 * circle to the anchor centres, and classifyOrientation reads each anchor's up vector to decide
 * whether track faces lie flat against the loop plane or point toward or away from its centre. All
 * four loop curves are then rebuilt from that solution, and curves leaving the outer anchors on
 * the far side are re-aimed to continue the straights.
 */
package dev.samp.sampcoasters.track;

import com.zurrtum.create.catnip.data.Couple;
import com.zurrtum.create.content.trains.track.BezierConnection;
import com.zurrtum.create.content.trains.track.TrackMaterial;

import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlockEntity;
import dev.samp.sampcoasters.track.graph.CoasterPathGraph;
import dev.samp.sampcoasters.track.graph.CoasterPathGraphLookup;
import dev.samp.sampcoasters.track.graph.CoasterPathNode;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Builds half-circle coaster loops from five anchors: two outer straight anchors, two corner
 * anchors and a mid anchor. The loop is made of a straight leg, two quarter arcs and a second
 * straight leg.
 */
public final class CoasterHalfCirclePlacement {
    /**
     * Cosine limit for "perpendicular": a dot product of unit vectors up to 0.08 in magnitude
     * allows about 4.6 degrees of deviation from a right angle.
     */
    private static final double PERPENDICULAR_DOT_MAX = 0.08D;
    /**
     * Cosine limit for "same direction": unit vectors whose dot product is at least 0.985 lie
     * within roughly 10 degrees of each other.
     */
    private static final double ALIGN_DOT_MIN = 0.985D;
    /**
     * Smallest accepted circle radius. solveHalf halves the corner-to-corner distance, so the two
     * corners must be at least 2.5 blocks apart.
     */
    private static final double MIN_RADIUS_BLOCKS = 1.25D;

    /**
     * An anchor whose up vector has |up·planeN| at least this large (within about 32 degrees of
     * the plane normal) counts as lying flat in the loop plane.
     */
    private static final double PARALLEL_PLANE_NORMAL_DOT = 0.85D;
    /**
     * Minimum |cos| between an anchor's up vector and the in-plane direction to the circle centre
     * (about 63 degrees) for radial facing. detectStraightOffQuarterWithFarParallel also uses it
     * to require that mid lies roughly ahead along the quarter's tangent.
     */
    private static final double RADIAL_FACING_DOT = 0.45D;
    /**
     * 4/3·tan(π/8), about 0.5523. Multiplied by the radius, it gives the handle length of a cubic
     * Bézier that approximates a 90-degree arc, for example 1.105 for r = 2.
     */
    private static final double KAPPA_QUARTER = (4.0D / 3.0D) * Math.tan(Math.PI / 8.0D);
    /**
     * Tangents leaving an outer anchor on opposite sides must have a dot product at or below this,
     * so they are at least about 170 degrees apart.
     */
    private static final double CONTINUITY_OPPOSITE_DOT_MAX = -0.985D;
    /**
     * About 0.7071, the cosine of 45 degrees. This is the angle a quarter-circle chord makes with
     * the tangent at either end of the arc.
     */
    private static final double INV_SQRT2 = 1.0D / Math.sqrt(2.0D);

    private CoasterHalfCirclePlacement() {
    }

    /**
     * Tries to build a half-circle loop where {@code anchorA} and {@code anchorB} are two of its
     * anchors. The remaining roles are detected from the existing curves around the pair. The curve
     * between the pair becomes the primary of the result, all other rebuilt curves are returned as
     * neighbours. Returns {@code null} when no valid configuration matches.
     */
    @Nullable
    public static CoasterAnchorBezierOptimizer.AnchorAnchorBuildResult tryBuildHalfCircle(
        Level level,
        BlockPos anchorA,
        BlockPos anchorB,
        TrackMaterial material,
        boolean girder
    ) {
        // A pair at one position, or a position without an anchor block entity, can never be a
        // loop edge.
        if (anchorA.equals(anchorB)) {
            return null;
        }
        if (!(level.getBlockEntity(anchorA) instanceof CoasterAnchorpointBlockEntity)
            || !(level.getBlockEntity(anchorB) instanceof CoasterAnchorpointBlockEntity)) {
            return null;
        }
        // The pair must not already be joined, checked from either anchor's side, because this
        // placement only fills in a missing edge.
        if (existingPrimaryBetween(level, anchorA, anchorB) != null) {
            return null;
        }

        // Candidates are tried in collectRoleCandidates order, so an earlier detector wins when
        // several assignments would all build.
        for (Roles roles : collectRoleCandidates(level, anchorA, anchorB)) {
            CoasterAnchorBezierOptimizer.AnchorAnchorBuildResult built = tryBuildWithRoles(level, roles, anchorA, anchorB, material, girder);
            if (built != null) {
                return built;
            }
        }
        return null;
    }

    @Nullable
    private static CoasterAnchorBezierOptimizer.AnchorAnchorBuildResult tryBuildWithRoles(
        Level level,
        Roles roles,
        BlockPos anchorA,
        BlockPos anchorB,
        TrackMaterial material,
        boolean girder
    ) {
        List<BlockPos> involved = List.of(roles.outerA(), roles.cornerA(), roles.mid(), roles.cornerB(), roles.outerB());
        // Banked anchors are rejected because faceNormal derives every face direction from the
        // circle geometry alone and has no input for bank.
        if (!allAnchorsHaveDefaultTilt(level, involved)) {
            return null;
        }

        // solveHalf supplies the radius, centre, plane, directions and start points, or null when
        // the five anchors do not fit a half circle.
        HalfSolve solve = solveHalf(level, roles);
        if (solve == null) {
            return null;
        }

        // Curves run outerA→cornerA, cornerA→mid, mid→cornerB and cornerB→outerB. The first
        // quarter leaves cornerA along travel, both quarters share the dirAB tangent at mid, and
        // the second quarter reaches cornerB moving against travel, hence travel scaled by -1.
        BezierConnection straightA = buildStraightLeg(roles.outerA(), roles.cornerA(), solve.startOuterA(), solve.startCornerA(), material, girder, solve);
        BezierConnection quarter1 = buildQuarter(roles.cornerA(), roles.mid(), solve.startCornerA(), solve.startMid(), solve.travel(), solve.dirAB(), solve, material, girder);
        BezierConnection quarter2 = buildQuarter(roles.mid(), roles.cornerB(), solve.startMid(), solve.startCornerB(), solve.dirAB(), solve.travel().scale(-1.0D), solve, material, girder);
        BezierConnection straightB = buildStraightLeg(roles.outerB(), roles.cornerB(), solve.startOuterB(), solve.startCornerB(), material, girder, solve);
        // buildStraightLeg gives null when outer and corner share a start point.
        if (straightA == null || quarter1 == null || quarter2 == null || straightB == null) {
            return null;
        }

        // Each curve must also pass the optimizer's placement check, so the loop is accepted only
        // when all four would be placeable.
        if (!CoasterAnchorBezierOptimizer.isBuiltPlacementCurveValid(straightA)
            || !CoasterAnchorBezierOptimizer.isBuiltPlacementCurveValid(quarter1)
            || !CoasterAnchorBezierOptimizer.isBuiltPlacementCurveValid(quarter2)
            || !CoasterAnchorBezierOptimizer.isBuiltPlacementCurveValid(straightB)) {
            return null;
        }

        List<BezierConnection> all = List.of(straightA, quarter1, quarter2, straightB);
        // One must be the user's chosen primary pair (anchorA ↔ anchorB).
        BezierConnection primary = null;
        // Capacity 6 leaves room for the three other loop curves plus curves re-aimed at the two
        // outer anchors.
        List<BezierConnection> neighbors = new ArrayList<>(6);
        for (BezierConnection bc : all) {
            if (isEdge(bc, anchorA, anchorB)) {
                primary = bc;
            } else {
                neighbors.add(bc);
            }
        }
        if (primary == null) {
            return null;
        }
        // Either outer anchor may carry curves beyond the loop. Each is re-aimed to continue the
        // new straight, and any curve that cannot be aligned aborts the whole build.
        if (!appendOuterContinuityAdjustments(level, neighbors, roles.outerA(), roles.cornerA(), straightA)) {
            return null;
        }
        if (!appendOuterContinuityAdjustments(level, neighbors, roles.outerB(), roles.cornerB(), straightB)) {
            return null;
        }

        // The primary is the curve between the pair. neighbors holds the other rebuilt loop curves
        // and the re-aimed outer curves, which may also replace curves already stored.
        return new CoasterAnchorBezierOptimizer.AnchorAnchorBuildResult(
            primary,
            List.of(),
            List.copyOf(neighbors)
        );
    }

    /**
     * Enumerates plausible role assignments for the pair, trying each detector in both directions
     * and skipping duplicates.
     */
    private static List<Roles> collectRoleCandidates(Level level, BlockPos a, BlockPos b) {
        // Five detectors, each called with the pair in both orders, because the caller's argument
        // order says nothing about which anchor plays which role.
        List<Roles> out = new ArrayList<>(12);
        addCandidate(out, detectPlacingNearQuarter(level, a, b));
        addCandidate(out, detectPlacingNearQuarter(level, b, a));
        addCandidate(out, detectPlacingFarQuarter(level, a, b));
        addCandidate(out, detectPlacingFarQuarter(level, b, a));
        addCandidate(out, detectClosingOntoEmptyMid(level, a, b));
        addCandidate(out, detectClosingOntoEmptyMid(level, b, a));
        addCandidate(out, detectPlacingStraight(level, a, b));
        addCandidate(out, detectPlacingStraight(level, b, a));
        addCandidate(out, detectStraightOffQuarterWithFarParallel(level, a, b));
        addCandidate(out, detectStraightOffQuarterWithFarParallel(level, b, a));
        return out;
    }

    /**
     * Null results are dropped. Roles records compare by their five positions, so when two
     * detectors reach the same assignment only one attempt is made. detectPlacingStraight and case
     * a of detectStraightOffQuarterWithFarParallel can both do this.
     */
    private static void addCandidate(List<Roles> out, @Nullable Roles roles) {
        if (roles == null) {
            return;
        }
        for (Roles existing : out) {
            if (existing.equals(roles)) {
                return;
            }
        }
        out.add(roles);
    }

    /**
     * The pair is the missing straight leg {@code outer → corner}, where {@code corner} already has a
     * quarter arc to {@code mid}. {@code outer} must lie on the straight line opposite the arc's
     * tangent at {@code corner}. The far side is either a complete second quarter with its outer
     * straight, or a separate corner with an outer straight found parallel at the mirrored position.
     */
    @Nullable
    private static Roles detectStraightOffQuarterWithFarParallel(Level level, BlockPos outer, BlockPos corner) {
        if (!(level.getBlockEntity(outer) instanceof CoasterAnchorpointBlockEntity beOuter)
            || !(level.getBlockEntity(corner) instanceof CoasterAnchorpointBlockEntity beCorner)) {
            return null;
        }
        // outer may be free or have one curve elsewhere, which appendOuterContinuityAdjustments
        // later re-aims. A curve to corner would mean the edge being placed already exists.
        if (beOuter.legCount() > 1) {
            return null;
        }
        if (beOuter.legCount() == 1) {
            BlockPos outerPeer = solePeer(beOuter);
            if (outerPeer == null || outerPeer.equals(corner)) {
                return null;
            }
        }

        // corner's only curve must be the existing quarter, so its single peer is taken as mid.
        if (beCorner.legCount() != 1) {
            return null;
        }
        BlockPos mid = solePeer(beCorner);
        if (mid == null || mid.equals(outer)) {
            return null;
        }
        if (!(level.getBlockEntity(mid) instanceof CoasterAnchorpointBlockEntity beMid)) {
            return null;
        }

        BezierConnection quarter = existingPrimaryBetween(level, mid, corner);
        if (quarter == null) {
            return null;
        }
        // Tangent leaving corner into the quarter. In a correct loop it points along travel, the
        // outer-to-corner direction, so it stands in for travel in the rest of this method.
        Vec3 intoQuarter = CoasterBezierHandleEdit.tangentIntoFromAnchor(quarter, corner);
        if (intoQuarter == null) {
            return null;
        }
        intoQuarter = intoQuarter.normalize();

        Vec3 cCorner = CoasterAnchorpointBlockEntity.worldCenter(level, corner);
        Vec3 cPeer = CoasterAnchorpointBlockEntity.worldCenter(level, mid);
        Vec3 toPeer = cPeer.subtract(cCorner);
        if (toPeer.lengthSqr() < 1.0e-8D) {
            return null;
        }
        // A true quarter arc gives 0.707 here, since its chord is at 45 degrees to the tangent.
        // Rejects a stored curve whose far end lies more than about 63 degrees off that tangent.
        if (toPeer.normalize().dot(intoQuarter) < RADIAL_FACING_DOT) {
            return null;
        }

        // outer must sit behind corner on the backward extension of the tangent: at least half a
        // block away and within about 10 degrees of that line.
        Vec3 alongStraight = intoQuarter.scale(-1.0D);
        Vec3 cOuter = CoasterAnchorpointBlockEntity.worldCenter(level, outer);
        Vec3 delta = cOuter.subtract(cCorner);
        double len = delta.length();
        if (len < 0.5D) {
            return null;
        }
        if (delta.scale(1.0D / len).dot(alongStraight) < ALIGN_DOT_MIN) {
            return null;
        }

        // Two cases for the far side:
        //  a) mid already has a second quarter arc to cornerB, which continues to outerB.
        //  b) mid has only the arc to corner; cornerB is searched at the mirrored position.
        BlockPos cornerB;
        BlockPos outerB;
        // Case a checks topology only and leaves the geometric fit to solveHalf.
        if (beMid.legCount() == 2) {
            cornerB = otherPeer(beMid, corner);
            if (cornerB == null || cornerB.equals(outer)) {
                return null;
            }
            // cornerB needs its quarter back to mid and at least one more leg. otherPeer returns
            // null unless exactly one peer besides mid remains, and that peer becomes outerB.
            if (!(level.getBlockEntity(cornerB) instanceof CoasterAnchorpointBlockEntity beCornerB) || beCornerB.legCount() < 2) {
                return null;
            }
            outerB = otherPeer(beCornerB, mid);
            if (outerB == null || outerB.equals(outer) || outerB.equals(corner) || outerB.equals(mid)) {
                return null;
            }
            if (existingPrimaryBetween(level, mid, cornerB) == null) {
                return null;
            }
            if (existingPrimaryBetween(level, cornerB, outerB) == null) {
                return null;
            }
        } else if (beMid.legCount() == 1) {
            // Reconstruct the circle from the corner → mid chord, which should be r·√2 long at 45°
            // to the quarter's tangent.
            Vec3 cM = CoasterAnchorpointBlockEntity.worldCenter(level, mid);
            // Worked example: corner (0,0,0), mid (2,2,0) and intoQuarter (0,1,0) give chord
            // (2,2,0) with length 2.828 and |cos| 0.707. That yields radius 2, dirAB (1,1,0) −
            // (0,1,0) = (1,0,0), centre (2,0,0), expected corner (0,0,0) and expectedB (4,0,0).
            Vec3 chord = cM.subtract(cCorner);
            double chordLen = chord.length();
            // Rules out near-zero chords before they are normalized. The radius check below sets
            // the real minimum chord of about 1.77 blocks.
            if (chordLen < MIN_RADIUS_BLOCKS * Math.sqrt(2.0D) * 0.5D) {
                return null;
            }
            double chordDot = Math.abs(chord.normalize().dot(intoQuarter));
            // Accepts |cos| from about 0.43 to 0.99 around the ideal 0.707. This loose window is
            // tightened by the fits that follow.
            if (Math.abs(chordDot - INV_SQRT2) > 0.28D) {
                return null;
            }
            double radius = chordLen / Math.sqrt(2.0D);
            if (radius < MIN_RADIUS_BLOCKS) {
                return null;
            }
            // For an ideal arc, chord = r·(dirAB + tangent), so chord/r − tangent recovers dirAB.
            // Its length must be within 0.12 of 1, and it must be perpendicular to the tangent.
            Vec3 dirAB = chord.scale(1.0D / radius).subtract(intoQuarter);
            if (dirAB.lengthSqr() < 1.0e-8D || Math.abs(dirAB.length() - 1.0D) > 0.12D) {
                return null;
            }
            dirAB = dirAB.normalize();
            if (Math.abs(dirAB.dot(intoQuarter)) > PERPENDICULAR_DOT_MAX) {
                return null;
            }
            Vec3 center = cM.subtract(intoQuarter.scale(radius));
            // The tolerance grows with the radius: 0.75 blocks up to r = 6.25, then 12 % of r.
            double fitTol = Math.max(0.75D, radius * 0.12D);
            if (cCorner.distanceToSqr(center.subtract(dirAB.scale(radius))) > fitTol * fitTol) {
                return null;
            }
            // Look for the cornerB anchor at center + dirAB·r: it must have exactly one peer
            // (outerB) whose straight runs parallel to the quarter's tangent.
            Vec3 expectedB = center.add(dirAB.scale(radius));
            // Excluding the three known anchors stops the search from matching the near side of
            // the loop.
            cornerB = findParallelFarCorner(level, expectedB, intoQuarter, fitTol, corner, mid, outer);
            if (cornerB == null) {
                return null;
            }
            if (!(level.getBlockEntity(cornerB) instanceof CoasterAnchorpointBlockEntity beCornerB)
                || beCornerB.legCount() != 1) {
                return null;
            }
            outerB = solePeer(beCornerB);
            if (outerB == null
                || outerB.equals(outer)
                || outerB.equals(corner)
                || outerB.equals(mid)
                || outerB.equals(cornerB)) {
                return null;
            }
            if (existingPrimaryBetween(level, cornerB, outerB) == null) {
                return null;
            }
            // mid must not already be connected to cornerB.
            if (existingPrimaryBetween(level, mid, cornerB) != null) {
                return null;
            }
        } else {
            return null;
        }
        // In case b the mid→cornerB quarter is still missing. tryBuildWithRoles builds it as a
        // neighbour alongside the straight between the pair.
        return new Roles(
            outer.immutable(),
            corner.immutable(),
            mid.immutable(),
            cornerB.immutable(),
            outerB.immutable()
        );
    }

    /**
     * Searches for the anchor closest to {@code expectedCorner} (within {@code tol}) that has exactly
     * one peer, none of the excluded positions, and whose straight from that peer runs parallel to
     * {@code travel}.
     */
    @Nullable
    private static BlockPos findParallelFarCorner(
        Level level,
        Vec3 expectedCorner,
        Vec3 travel,
        double tol,
        BlockPos excludeCorner,
        BlockPos excludeMid,
        BlockPos excludeOuter
    ) {
        // The graph pass keeps the nearest qualifying node. On equal distances the first one found
        // stays, because distSqr >= bestDist is skipped.
        double tolSqr = tol * tol;
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        CoasterPathGraph graph = CoasterPathGraphLookup.get(level);
        for (CoasterPathNode node : graph.nodes()) {
            BlockPos p = node.pos();
            if (p.equals(excludeCorner) || p.equals(excludeMid) || p.equals(excludeOuter)) {
                continue;
            }
            double distSqr = CoasterAnchorpointBlockEntity.worldCenter(level, p).distanceToSqr(expectedCorner);
            if (distSqr > tolSqr || distSqr >= bestDist) {
                continue;
            }
            // A candidate's single peer is its outer anchor. The vector from that peer to the
            // candidate must point along travel, as outerA→cornerA does, so both straights run the
            // same way.
            if (!(level.getBlockEntity(p) instanceof CoasterAnchorpointBlockEntity be) || be.legCount() != 1) {
                continue;
            }
            BlockPos outerPeer = solePeer(be);
            if (outerPeer == null
                || outerPeer.equals(excludeCorner)
                || outerPeer.equals(excludeMid)
                || outerPeer.equals(excludeOuter)
                || outerPeer.equals(p)) {
                continue;
            }
            Vec3 t = CoasterAnchorpointBlockEntity.worldCenter(level, p).subtract(CoasterAnchorpointBlockEntity.worldCenter(level, outerPeer));
            if (t.lengthSqr() < 1.0e-8D) {
                continue;
            }
            if (t.normalize().dot(travel) < ALIGN_DOT_MIN) {
                continue;
            }
            best = p.immutable();
            bestDist = distSqr;
        }
        if (best != null) {
            return best;
        }
        // Fallback: scan block entities in a small box around the expected position.
        BlockPos guess = BlockPos.containing(expectedCorner);
        // Covers 9×9×9 = 729 positions around the block containing the expected point. Candidates
        // must still lie within tol, so whichever of the box and tol is tighter bounds this pass.
        for (BlockPos p : BlockPos.betweenClosed(guess.offset(-4, -4, -4), guess.offset(4, 4, 4))) {
            if (p.equals(excludeCorner) || p.equals(excludeMid) || p.equals(excludeOuter)) {
                continue;
            }
            double distSqr = CoasterAnchorpointBlockEntity.worldCenter(level, p).distanceToSqr(expectedCorner);
            if (distSqr > tolSqr || distSqr >= bestDist) {
                continue;
            }
            if (!(level.getBlockEntity(p) instanceof CoasterAnchorpointBlockEntity be) || be.legCount() != 1) {
                continue;
            }
            BlockPos outer = solePeer(be);
            if (outer == null
                || outer.equals(excludeCorner)
                || outer.equals(excludeMid)
                || outer.equals(excludeOuter)
                || outer.equals(p)) {
                continue;
            }
            Vec3 t = CoasterAnchorpointBlockEntity.worldCenter(level, p).subtract(CoasterAnchorpointBlockEntity.worldCenter(level, outer));
            if (t.lengthSqr() < 1.0e-8D) {
                continue;
            }
            if (t.normalize().dot(travel) < ALIGN_DOT_MIN) {
                continue;
            }
            // betweenClosed reuses one mutable position across iterations, so the winner is copied
            // with immutable() before the loop moves on.
            best = p.immutable();
            bestDist = distSqr;
        }
        return best;
    }

    /**
     * The pair is {@code corner} (with one straight leg to outerA) and an unconnected {@code mid}.
     * Validates that the chord from {@code corner} to {@code mid} is roughly {@code r·√2} at 45° to
     * the straight travel, then looks for the mirrored far corner with its own outer straight.
     */
    @Nullable
    private static Roles detectClosingOntoEmptyMid(Level level, BlockPos corner, BlockPos mid) {
        if (!(level.getBlockEntity(corner) instanceof CoasterAnchorpointBlockEntity beCorner)
            || !(level.getBlockEntity(mid) instanceof CoasterAnchorpointBlockEntity beMid)) {
            return null;
        }
        // corner holds only the straight from outerA, and mid must be completely unconnected.
        if (beCorner.legCount() != 1 || beMid.legCount() != 0) {
            return null;
        }
        BlockPos outerA = solePeer(beCorner);
        if (outerA == null || outerA.equals(mid)) {
            return null;
        }

        Vec3 cOA = CoasterAnchorpointBlockEntity.worldCenter(level, outerA);
        Vec3 cA = CoasterAnchorpointBlockEntity.worldCenter(level, corner);
        Vec3 cM = CoasterAnchorpointBlockEntity.worldCenter(level, mid);
        // travel points from outerA into corner, the direction the track enters the first quarter.
        Vec3 travel = cA.subtract(cOA);
        if (travel.lengthSqr() < 1.0e-8D) {
            return null;
        }
        travel = travel.normalize();

        Vec3 chord = cM.subtract(cA);
        double chordLen = chord.length();
        if (chordLen < MIN_RADIUS_BLOCKS * Math.sqrt(2.0D) * 0.5D) {
            return null;
        }
        double chordDotTravel = Math.abs(chord.normalize().dot(travel));
        if (Math.abs(chordDotTravel - INV_SQRT2) > 0.28D) {
            return null;
        }
        double radius = chordLen / Math.sqrt(2.0D);
        if (radius < MIN_RADIUS_BLOCKS) {
            return null;
        }

        // Same circle reconstruction as in detectStraightOffQuarterWithFarParallel, with the outer
        // straight's direction in place of the quarter tangent.
        Vec3 dirAB = chord.scale(1.0D / radius).subtract(travel);
        if (dirAB.lengthSqr() < 1.0e-8D) {
            return null;
        }
        if (Math.abs(dirAB.length() - 1.0D) > 0.12D) {
            return null;
        }
        dirAB = dirAB.normalize();
        if (Math.abs(dirAB.dot(travel)) > PERPENDICULAR_DOT_MAX) {
            return null;
        }

        Vec3 center = cM.subtract(travel.scale(radius));
        Vec3 expectedA = center.subtract(dirAB.scale(radius));
        // Slightly tighter than the other detector: 0.75 blocks up to r = 7.5, then 10 % of r.
        double fitTol = Math.max(0.75D, radius * 0.1D);
        if (cA.distanceToSqr(expectedA) > fitTol * fitTol) {
            return null;
        }

        Vec3 expectedB = center.add(dirAB.scale(radius));
        BlockPos cornerB = findParallelFarCorner(level, expectedB, travel, fitTol, corner, mid, outerA);
        if (cornerB == null) {
            return null;
        }
        if (!(level.getBlockEntity(cornerB) instanceof CoasterAnchorpointBlockEntity beCornerB)
            || beCornerB.legCount() != 1) {
            return null;
        }
        BlockPos outerB = solePeer(beCornerB);
        if (outerB == null
            || outerB.equals(corner)
            || outerB.equals(mid)
            || outerB.equals(outerA)
            || outerB.equals(cornerB)) {
            return null;
        }
        // Both straights must exist and mid must not yet reach cornerB. The build then creates
        // both quarters: the one between the pair as primary and mid→cornerB as a neighbour.
        if (existingPrimaryBetween(level, outerA, corner) == null) {
            return null;
        }
        if (existingPrimaryBetween(level, cornerB, outerB) == null) {
            return null;
        }
        if (existingPrimaryBetween(level, mid, cornerB) != null) {
            return null;
        }
        return new Roles(
            outerA.immutable(),
            corner.immutable(),
            mid.immutable(),
            cornerB.immutable(),
            outerB.immutable()
        );
    }

    /**
     * The pair is the missing first quarter {@code cornerA → mid}: cornerA has a straight to outerA,
     * and mid already has the second quarter to cornerB, which continues to outerB.
     */
    @Nullable
    private static Roles detectPlacingNearQuarter(Level level, BlockPos cornerA, BlockPos mid) {
        if (!(level.getBlockEntity(cornerA) instanceof CoasterAnchorpointBlockEntity beCornerA)
            || !(level.getBlockEntity(mid) instanceof CoasterAnchorpointBlockEntity beMid)) {
            return null;
        }
        // cornerA holds only its straight and mid holds only its quarter to cornerB, so the curve
        // between the pair is the missing first quarter.
        if (beCornerA.legCount() != 1 || beMid.legCount() != 1) {
            return null;
        }
        BlockPos outerA = solePeer(beCornerA);
        BlockPos cornerB = solePeer(beMid);
        if (outerA == null || cornerB == null) {
            return null;
        }
        if (outerA.equals(mid) || cornerB.equals(cornerA) || outerA.equals(cornerB)) {
            return null;
        }
        // cornerB must carry the quarter back to mid and at least one other leg. otherPeer returns
        // null unless exactly one peer besides mid remains, and that peer becomes outerB.
        if (!(level.getBlockEntity(cornerB) instanceof CoasterAnchorpointBlockEntity beCornerB)
            || beCornerB.legCount() < 2) {
            return null;
        }
        BlockPos outerB = otherPeer(beCornerB, mid);
        if (outerB == null || outerB.equals(cornerA) || outerB.equals(outerA)) {
            return null;
        }
        if (!(level.getBlockEntity(outerB) instanceof CoasterAnchorpointBlockEntity)) {
            return null;
        }
        // Only topology is checked here. solveHalf later checks the geometry.
        if (existingPrimaryBetween(level, outerA, cornerA) == null) {
            return null;
        }
        if (existingPrimaryBetween(level, mid, cornerB) == null) {
            return null;
        }
        if (existingPrimaryBetween(level, cornerB, outerB) == null) {
            return null;
        }
        return new Roles(
            outerA.immutable(),
            cornerA.immutable(),
            mid.immutable(),
            cornerB.immutable(),
            outerB.immutable()
        );
    }

    /**
     * Mirrors {@link #detectPlacingNearQuarter} on the far end: the pair is the missing second quarter
     * {@code mid → cornerB}, where cornerB has a straight to outerB and mid already has the first
     * quarter to cornerA, which continues to outerA.
     */
    @Nullable
    private static Roles detectPlacingFarQuarter(Level level, BlockPos mid, BlockPos cornerB) {
        if (!(level.getBlockEntity(mid) instanceof CoasterAnchorpointBlockEntity beMid)
            || !(level.getBlockEntity(cornerB) instanceof CoasterAnchorpointBlockEntity beCornerB)) {
            return null;
        }
        // mid holds only the first quarter and cornerB only its straight, so the pair's curve is
        // the missing second quarter.
        if (beMid.legCount() != 1 || beCornerB.legCount() != 1) {
            return null;
        }
        BlockPos cornerA = solePeer(beMid);
        BlockPos outerB = solePeer(beCornerB);
        if (cornerA == null || outerB == null) {
            return null;
        }
        if (cornerA.equals(cornerB) || outerB.equals(mid) || cornerA.equals(outerB)) {
            return null;
        }
        // cornerA must carry the quarter to mid plus exactly one other peer, which becomes outerA.
        if (!(level.getBlockEntity(cornerA) instanceof CoasterAnchorpointBlockEntity beCornerA)
            || beCornerA.legCount() < 2) {
            return null;
        }
        BlockPos outerA = otherPeer(beCornerA, mid);
        if (outerA == null || outerA.equals(cornerB) || outerA.equals(outerB) || outerA.equals(mid)) {
            return null;
        }
        if (!(level.getBlockEntity(outerA) instanceof CoasterAnchorpointBlockEntity)) {
            return null;
        }
        if (existingPrimaryBetween(level, outerA, cornerA) == null) {
            return null;
        }
        if (existingPrimaryBetween(level, cornerA, mid) == null) {
            return null;
        }
        if (existingPrimaryBetween(level, cornerB, outerB) == null) {
            return null;
        }
        return new Roles(
            outerA.immutable(),
            cornerA.immutable(),
            mid.immutable(),
            cornerB.immutable(),
            outerB.immutable()
        );
    }

    /**
     * The pair is the missing straight leg {@code outer → corner}, where both quarter arcs
     * (corner → mid → cornerB) and the far straight (cornerB → outerB) already exist.
     */
    @Nullable
    private static Roles detectPlacingStraight(Level level, BlockPos outer, BlockPos corner) {
        if (!(level.getBlockEntity(outer) instanceof CoasterAnchorpointBlockEntity beOuter)
            || !(level.getBlockEntity(corner) instanceof CoasterAnchorpointBlockEntity beCorner)) {
            return null;
        }
        if (beOuter.legCount() > 1) {
            return null;
        }
        if (beOuter.legCount() == 1) {
            // outer's single existing leg must not already go to corner
            BlockPos outerPeer = solePeer(beOuter);
            if (outerPeer == null || outerPeer.equals(corner)) {
                return null;
            }
        }
        if (beCorner.legCount() != 1) {
            return null;
        }
        BlockPos mid = solePeer(beCorner);
        if (mid == null || mid.equals(outer)) {
            return null;
        }
        // mid must already hold both quarters, and its peer other than corner is cornerB.
        if (!(level.getBlockEntity(mid) instanceof CoasterAnchorpointBlockEntity beMid)
            || beMid.legCount() != 2) {
            return null;
        }
        BlockPos cornerB = otherPeer(beMid, corner);
        if (cornerB == null || cornerB.equals(outer)) {
            return null;
        }
        if (!(level.getBlockEntity(cornerB) instanceof CoasterAnchorpointBlockEntity beCornerB)
            || beCornerB.legCount() < 2) {
            return null;
        }
        BlockPos outerB = otherPeer(beCornerB, mid);
        if (outerB == null || outerB.equals(outer) || outerB.equals(corner) || outerB.equals(mid)) {
            return null;
        }
        if (!(level.getBlockEntity(outerB) instanceof CoasterAnchorpointBlockEntity)) {
            return null;
        }
        if (existingPrimaryBetween(level, corner, mid) == null) {
            return null;
        }
        if (existingPrimaryBetween(level, mid, cornerB) == null) {
            return null;
        }
        if (existingPrimaryBetween(level, cornerB, outerB) == null) {
            return null;
        }
        return new Roles(
            outer.immutable(),
            corner.immutable(),
            mid.immutable(),
            cornerB.immutable(),
            outerB.immutable()
        );
    }

    // ─────────────────────────── geometry ──────────────────────────────────────────────────────

    @Nullable
    private static HalfSolve solveHalf(Level level, Roles roles) {
        // The first fit uses lifted centres (worldCenter). For example, outerA (0,-3,0), cornerA
        // (0,0,0) and cornerB (4,0,0) give travel (0,1,0), diameter 4, r = 2, dirAB (1,0,0),
        // centre (2,0,0), expected mid (2,2,0) and planeN = dirAB × travel = (0,0,1).
        Vec3 cOA = CoasterAnchorpointBlockEntity.worldCenter(level, roles.outerA());
        Vec3 cA = CoasterAnchorpointBlockEntity.worldCenter(level, roles.cornerA());
        Vec3 cM = CoasterAnchorpointBlockEntity.worldCenter(level, roles.mid());
        Vec3 cB = CoasterAnchorpointBlockEntity.worldCenter(level, roles.cornerB());
        Vec3 cOB = CoasterAnchorpointBlockEntity.worldCenter(level, roles.outerB());

        Vec3 travelA = cA.subtract(cOA);
        Vec3 travelB = cB.subtract(cOB);
        if (travelA.lengthSqr() < 1.0e-8D || travelB.lengthSqr() < 1.0e-8D) {
            return null;
        }
        travelA = travelA.normalize();
        travelB = travelB.normalize();
        // Both straights must point the same way, from outer into corner, so the legs are parallel
        // and enter the arc on the same side.
        if (travelA.dot(travelB) < ALIGN_DOT_MIN) {
            return null;
        }

        Vec3 diameter = cB.subtract(cA);
        double dist = diameter.length();
        if (dist < MIN_RADIUS_BLOCKS) {
            return null;
        }
        double radius = dist / 2.0D;
        // Because radius is half of dist, this is the binding limit: dist must be at least 2.5.
        if (radius < MIN_RADIUS_BLOCKS) {
            return null;
        }

        Vec3 dirAB = diameter.scale(1.0D / dist);
        // The diameter must cross the straights at a right angle, within about 4.6 degrees.
        if (Math.abs(travelA.dot(dirAB)) > PERPENDICULAR_DOT_MAX) {
            return null;
        }

        Vec3 center = cA.add(cB).scale(0.5D);
        Vec3 expectedMid = center.add(travelA.scale(radius));
        // Tolerance is 1 block up to r ≈ 6.67, then 15 % of r. mid must lie near the top of the
        // arc and also near the circle itself.
        double midTol = Math.max(1.0D, radius * 0.15D);
        if (cM.distanceToSqr(expectedMid) > midTol * midTol) {
            return null;
        }
        if (Math.abs(cM.subtract(center).length() - radius) > midTol) {
            return null;
        }

        Vec3 planeN = dirAB.cross(travelA);
        if (planeN.lengthSqr() < 1.0e-12D) {
            return null;
        }
        planeN = planeN.normalize();

        List<BlockPos> involved = List.of(roles.outerA(), roles.cornerA(), roles.mid(), roles.cornerB(), roles.outerB());
        // Classification uses the plane and centre from the lifted fit, including for the parallel
        // re-solve below.
        Orientation orientation = classifyOrientation(level, involved, planeN, center);
        if (orientation == null) {
            return null;
        }
        if (orientation.radial()) {
            // Radial loops are built on the lifted centres and require the default lift everywhere.
            if (!allAnchorsHaveDefaultLift(level, involved)) {
                return null;
            }
            return new HalfSolve(
                orientation,
                radius,
                center,
                planeN,
                travelA,
                dirAB,
                cOA,
                cA,
                cM,
                cB,
                cOB,
                true
            );
        }
        // Parallel-face orientation: re-solve the half circle on the anchors' base centres so the
        // result does not depend on each anchor's lift.
        Vec3 bOA = CoasterAnchorpointBlockEntity.worldCenterBase(level, roles.outerA());
        Vec3 bA = CoasterAnchorpointBlockEntity.worldCenterBase(level, roles.cornerA());
        Vec3 bM = CoasterAnchorpointBlockEntity.worldCenterBase(level, roles.mid());
        Vec3 bB = CoasterAnchorpointBlockEntity.worldCenterBase(level, roles.cornerB());
        Vec3 bOB = CoasterAnchorpointBlockEntity.worldCenterBase(level, roles.outerB());

        Vec3 tA = bA.subtract(bOA);
        Vec3 tB = bB.subtract(bOB);
        if (tA.lengthSqr() < 1.0e-8D || tB.lengthSqr() < 1.0e-8D) {
            return null;
        }
        tA = tA.normalize();
        tB = tB.normalize();
        // Base-centre directions are flipped where needed to agree with the lifted travel, so the
        // alignment tests compare like directions.
        if (tA.dot(travelA) < 0.0D) {
            tA = tA.scale(-1.0D);
        }
        if (tB.dot(travelB) < 0.0D) {
            tB = tB.scale(-1.0D);
        }
        if (tA.dot(tB) < ALIGN_DOT_MIN) {
            return null;
        }
        Vec3 baseDiam = bB.subtract(bA);
        double baseDist = baseDiam.length();
        double baseR = baseDist / 2.0D;
        if (baseR < MIN_RADIUS_BLOCKS) {
            return null;
        }
        Vec3 baseDir = baseDiam.scale(1.0D / baseDist);
        if (Math.abs(tA.dot(baseDir)) > PERPENDICULAR_DOT_MAX) {
            return null;
        }
        Vec3 baseCenter = bA.add(bB).scale(0.5D);
        Vec3 baseExpectedMid = baseCenter.add(tA.scale(baseR));
        double baseTol = Math.max(1.0D, baseR * 0.15D);
        if (bM.distanceToSqr(baseExpectedMid) > baseTol * baseTol) {
            return null;
        }
        // baseN is kept on the same side as the plane normal stored in the orientation, so the
        // result stays consistent with the classification.
        Vec3 baseN = baseDir.cross(tA);
        if (baseN.lengthSqr() < 1.0e-12D) {
            return null;
        }
        baseN = baseN.normalize();
        if (baseN.dot(orientation.planeNormal()) < 0.0D) {
            baseN = baseN.scale(-1.0D);
        }
        return new HalfSolve(
            orientation,
            baseR,
            baseCenter,
            baseN,
            tA,
            baseDir,
            bOA,
            bA,
            bM,
            bB,
            bOB,
            false
        );
    }

    @Nullable
    private static Orientation classifyOrientation(
        Level level,
        List<BlockPos> anchors,
        Vec3 planeN,
        Vec3 circleCenter
    ) {
        // Each anchor falls into exactly one class. It is parallel when up is near ±planeN;
        // otherwise it is radial, and up must point clearly toward or away from the centre within
        // the plane. For example, up (0,0,1) with planeN (0,0,1) is parallel with sign +1, and up
        // (1,0,0) at (0,0,0) with centre (2,0,0) is radial toward the centre.
        int parallelSign = 0;
        int radialSign = 0;
        int parallelCount = 0;
        int radialCount = 0;
        for (BlockPos pos : anchors) {
            Vec3 up = CoasterAnchorpointBlockEntity.localUp(level, pos);
            double planeDot = up.dot(planeN);
            if (Math.abs(planeDot) >= PARALLEL_PLANE_NORMAL_DOT) {
                int sign = planeDot >= 0.0D ? 1 : -1;
                if (parallelSign == 0) {
                    parallelSign = sign;
                } else if (parallelSign != sign) {
                    // Parallel anchors facing opposite sides of the plane cannot share one face
                    // direction.
                    return null;
                }
                parallelCount++;
                continue;
            }
            Vec3 toward = circleCenter.subtract(CoasterAnchorpointBlockEntity.worldCenterBase(level, pos));
            // Removes the out-of-plane part, so only the in-plane direction to the centre is
            // compared with up.
            toward = toward.subtract(planeN.scale(toward.dot(planeN)));
            if (toward.lengthSqr() < 1.0e-12D) {
                // An anchor on the circle's axis has no in-plane direction to the centre, so it
                // cannot be classified.
                return null;
            }
            toward = toward.normalize();
            double radialDot = up.dot(toward);
            if (Math.abs(radialDot) < RADIAL_FACING_DOT) {
                return null;
            }
            int sign = radialDot >= 0.0D ? 1 : -1;
            if (radialSign == 0) {
                radialSign = sign;
            } else if (radialSign != sign) {
                return null;
            }
            radialCount++;
        }
        // faceUp is planeN with the sign the parallel anchors share, so every face points the same
        // way out of the plane.
        if (parallelCount == anchors.size()) {
            Vec3 faceUp = planeN.normalize();
            if (parallelSign < 0) {
                faceUp = faceUp.scale(-1.0D);
            }
            return new Orientation(false, false, planeN, faceUp);
        }
        // A mix of parallel and radial anchors reaches this line with neither count complete and
        // returns null.
        return radialCount == anchors.size()
            ? new Orientation(true, radialSign > 0, planeN, Vec3.ZERO)
            : null;
    }

    private static BezierConnection buildQuarter(
        BlockPos first,
        BlockPos second,
        Vec3 startFirst,
        Vec3 startSecond,
        Vec3 travelFirst,
        Vec3 travelSecond,
        HalfSolve solve,
        TrackMaterial material,
        boolean girder
    ) {
        // The axis at the second end points back into the curve, opposite the travel there.
        // Quarter one arrives at mid moving along dirAB, so its axis at mid is −dirAB.
        Vec3 axisSecond = travelSecond.scale(-1.0D);
        Vec3 normalFirst = faceNormal(solve.orientation(), startFirst, solve.center(), travelFirst, solve.planeN());
        Vec3 normalSecond = faceNormal(solve.orientation(), startSecond, solve.center(), axisSecond, solve.planeN());
        BezierConnection bc = primaryCurve(first, second, startFirst, startSecond, travelFirst, axisSecond, normalFirst, normalSecond, material, girder);
        // Standard cubic Bézier handle length for approximating a quarter circle.
        double handle = Math.max(1.0e-4D, solve.radius() * KAPPA_QUARTER);
        CoasterPeerCurveHandleLengths.putCanonical(bc, handle, handle);
        return bc;
    }

    @Nullable
    private static BezierConnection buildStraightLeg(
        BlockPos outer,
        BlockPos corner,
        Vec3 startOuter,
        Vec3 startCorner,
        TrackMaterial material,
        boolean girder,
        HalfSolve solve
    ) {
        Vec3 chord = startCorner.subtract(startOuter);
        if (chord.lengthSqr() < 1.0e-8D) {
            return null;
        }
        Vec3 dir = chord.normalize();
        // dir is forced to the travel side, so outer's axis points toward corner and corner's axis
        // points back toward outer.
        if (dir.dot(solve.travel()) < 0.0D) {
            dir = dir.scale(-1.0D);
        }
        Vec3 axisCorner = dir.scale(-1.0D);
        Vec3 normalOuter = faceNormal(solve.orientation(), startOuter, solve.center(), dir, solve.planeN());
        Vec3 normalCorner = faceNormal(solve.orientation(), startCorner, solve.center(), axisCorner, solve.planeN());
        BezierConnection bc = primaryCurve(outer, corner, startOuter, startCorner, dir, axisCorner, normalOuter, normalCorner, material, girder);
        // Handles of one third of the chord put the control points at 1/3 and 2/3 of the segment,
        // which gives a straight line traversed at even speed. A 3-block leg gets handles of 1.
        double h = Math.max(1.0e-4D, startOuter.distanceTo(startCorner) / 3.0D);
        CoasterPeerCurveHandleLengths.putCanonical(bc, h, h);
        return bc;
    }

    private static Vec3 faceNormal(Orientation orientation, Vec3 start, Vec3 circleCenter, Vec3 axis, Vec3 planeN) {
        if (orientation.radial()) {
            // In radial mode the in-plane direction to the centre is used. An endpoint on the axis
            // falls back to ±planeN according to towardCenter.
            Vec3 toward = circleCenter.subtract(start);
            toward = toward.subtract(planeN.scale(toward.dot(planeN)));
            if (toward.lengthSqr() < 1.0e-12D) {
                toward = orientation.towardCenter() ? planeN : planeN.scale(-1.0D);
            } else {
                toward = toward.normalize();
            }
            // The face points toward or away from the centre per the orientation, then is made
            // perpendicular to the local axis.
            Vec3 face = orientation.towardCenter() ? toward : toward.scale(-1.0D);
            return orthonormalToAxis(face, axis);
        }
        // In parallel mode every endpoint starts from the same faceUp, adjusted only to be
        // perpendicular to its axis.
        return orthonormalToAxis(orientation.parallelFaceUp(), axis);
    }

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
        // Endpoints are ordered by BlockPos.asLong, so a pair gives the same lo/hi order whichever
        // way round it is passed. Each per-end start, axis and normal follows its position through
        // the swap.
        long aLong = a.asLong();
        long bLong = b.asLong();
        BlockPos lo = aLong <= bLong ? a : b;
        BlockPos hi = aLong <= bLong ? b : a;
        Vec3 startLo = lo.equals(a) ? startA : startB;
        Vec3 startHi = hi.equals(a) ? startA : startB;
        Vec3 axisLo = lo.equals(a) ? axisA : axisB;
        Vec3 axisHi = hi.equals(a) ? axisA : axisB;
        Vec3 normalLo = lo.equals(a) ? normalA : normalB;
        Vec3 normalHi = hi.equals(a) ? normalA : normalB;
        // Axes are normalized here; the normals already come out of orthonormalToAxis at unit
        // length unless they fell back to an unnormalized axis.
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

    private static boolean appendOuterContinuityAdjustments(
        Level level,
        List<BezierConnection> neighbors,
        BlockPos outer,
        BlockPos corner,
        BezierConnection straightenedApproach
    ) {
        // A position without an anchor has no stored curves to adjust, so it counts as success.
        if (!(level.getBlockEntity(outer) instanceof CoasterAnchorpointBlockEntity be)) {
            return true;
        }
        // Tangent from outer into the newly built straight. Every other curve at outer must leave
        // in the opposite direction.
        Vec3 intoApproach = CoasterBezierHandleEdit.tangentIntoFromAnchor(straightenedApproach, outer);
        if (intoApproach == null) {
            return false;
        }
        // Curves leaving outer on the other side must continue the straight in the opposite direction.
        final Vec3 intoBeyond = intoApproach.scale(-1.0D);
        for (BlockPos peer : be.getAnchorPeerCurvesView().keySet()) {
            // The loop's own straight to corner is skipped; it is the curve being replaced.
            if (peer.equals(corner)) {
                continue;
            }
            BezierConnection existing = existingPrimaryBetween(level, outer, peer);
            if (existing == null) {
                // A peer listed at outer without a resolvable curve aborts the build instead of
                // leaving it unaligned.
                return false;
            }
            BezierConnection adjusted = CoasterTrackPlacement.curveWithAxisAtEndpointPreservingPeerForJoin(level, existing, outer, intoBeyond);
            // Carry the existing handle lengths over to the adjusted curve.
            CoasterPeerCurveHandleLengths.carryLengthsToReplacement(existing, adjusted);
            if (!CoasterAnchorBezierOptimizer.isBuiltPlacementCurveValid(adjusted)) {
                return false;
            }
            Vec3 intoAdj = CoasterBezierHandleEdit.tangentIntoFromAnchor(adjusted, outer);
            if (intoAdj == null) {
                return false;
            }
            // The adjusted curve must leave outer within about 10 degrees of straight back from
            // the approach, or the whole build is abandoned.
            if (intoApproach.normalize().dot(intoAdj.normalize()) > CONTINUITY_OPPOSITE_DOT_MAX) {
                return false;
            }
            neighbors.add(adjusted);
        }
        return true;
    }

    private static boolean isEdge(BezierConnection bc, BlockPos a, BlockPos b) {
        // Matches in either order, although curves from primaryCurve always store the lower asLong
        // position first.
        BlockPos lo = bc.bePositions.getFirst();
        BlockPos hi = bc.bePositions.getSecond();
        return (lo.equals(a) && hi.equals(b)) || (lo.equals(b) && hi.equals(a));
    }

    @Nullable
    private static BezierConnection existingPrimaryBetween(Level level, BlockPos a, BlockPos b) {
        // Looks in a's peer map first, then b's. A stored curve that is not primary is replaced by
        // its secondary() before returning.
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

    @Nullable
    private static BlockPos solePeer(CoasterAnchorpointBlockEntity be) {
        // Returns the single key of the peer map when exactly one leg exists; immutable() guards
        // against a mutable key object.
        if (be.legCount() != 1) {
            return null;
        }
        return be.getAnchorPeerCurvesView().keySet().iterator().next().immutable();
    }

    @Nullable
    private static BlockPos otherPeer(CoasterAnchorpointBlockEntity be, BlockPos exclude) {
        // Returns null when there is no other peer or more than one. exclude need not be a peer:
        // peers {mid, x} with exclude mid give x, and {mid, x, y} give null.
        BlockPos found = null;
        for (BlockPos peer : be.getAnchorPeerCurvesView().keySet()) {
            if (peer.equals(exclude)) {
                continue;
            }
            if (found != null) {
                return null;
            }
            found = peer.immutable();
        }
        return found;
    }

    /** True iff every position holds an anchor with zero joint bank. */
    private static boolean allAnchorsHaveDefaultTilt(Level level, List<BlockPos> anchors) {
        for (BlockPos pos : anchors) {
            if (!(level.getBlockEntity(pos) instanceof CoasterAnchorpointBlockEntity be)) {
                return false;
            }
            // Bank must be within 0.0001 radians of zero.
            if (Math.abs(be.getJointBankRadians() - 0.0F) > 0.0001F) {
                return false;
            }
        }
        return true;
    }

    /** True iff every position holds an anchor with the default lift of 0.5 blocks. */
    private static boolean allAnchorsHaveDefaultLift(Level level, List<BlockPos> anchors) {
        // Radial loops are solved on lifted centres, so every anchor must match this lift to
        // within 0.001 blocks.
        float def = 0.5F;
        for (BlockPos pos : anchors) {
            if (!(level.getBlockEntity(pos) instanceof CoasterAnchorpointBlockEntity be)) {
                return false;
            }
            if (Math.abs(be.getLiftBlocks() - def) > 0.001F) {
                return false;
            }
        }
        return true;
    }

    private static Vec3 orthonormalToAxis(Vec3 normal, Vec3 axis) {
        // Removes the axis component from normal by Gram–Schmidt: normal (0,1,1) with axis (0,0,1)
        // gives (0,1,0). If normal is parallel to the axis, the axis itself is returned.
        Vec3 a = axis.lengthSqr() < 1.0e-12D ? axis : axis.normalize();
        Vec3 n = normal.subtract(a.scale(normal.dot(a)));
        return n.lengthSqr() < 1.0e-12D ? a : n.normalize();
    }

    /**
     * Solved half-circle geometry. {@code useLiftedCenters} tells whether the positions were taken
     * from the lifted anchor centres (radial orientation) or from the base centres (parallel).
     */
    private record HalfSolve(
        Orientation orientation,
        double radius,
        Vec3 center,
        Vec3 planeN,
        Vec3 travel,
        Vec3 dirAB,
        Vec3 startOuterA,
        Vec3 startCornerA,
        Vec3 startMid,
        Vec3 startCornerB,
        Vec3 startOuterB,
        boolean useLiftedCenters
    ) {
    }

    /**
     * radial tells whether faces point within the loop plane. towardCenter is only used when
     * radial is true. parallelFaceUp is ±planeNormal for flat faces and Vec3.ZERO for radial ones.
     */
    private record Orientation(boolean radial, boolean towardCenter, Vec3 planeNormal, Vec3 parallelFaceUp) {
    }

    /**
     * The five anchors in loop order outerA → cornerA → mid → cornerB → outerB. Record equality
     * over these positions drives the duplicate check in addCandidate.
     */
    private record Roles(
        BlockPos outerA,
        BlockPos cornerA,
        BlockPos mid,
        BlockPos cornerB,
        BlockPos outerB
    ) {
    }
}
