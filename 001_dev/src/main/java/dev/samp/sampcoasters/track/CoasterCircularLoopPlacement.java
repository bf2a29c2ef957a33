/*
 * Detects when two clicked anchors close a four-anchor ring and builds the four track curves that
 * turn it into a circle. tryBuildCircularLoop runs a chain of checks, each of which returns null
 * on failure: detectFourCycle confirms the leg topology, bank must be zero, fitCircle fits a plane
 * circle through base centers, and classifyOrientation decides whether the anchors face along the
 * plane normal or radially. A radial layout also requires the default lift and is refitted through
 * lifted centers. The anchors are then sorted by angle, and each consecutive pair becomes a
 * kappa-handled cubic arc from buildCircularArc. The arc joining the two clicked anchors is
 * returned as primary and the other three as neighbors.
 */
package dev.samp.sampcoasters.track;

import com.zurrtum.create.catnip.data.Couple;
import com.zurrtum.create.content.trains.track.BezierConnection;
import com.zurrtum.create.content.trains.track.TrackMaterial;

import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlockEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Builds {@link BezierConnection}s for a 4-anchor coplanar circular loop: two adjacent-only
 * single-leg anchors plus two double-leg interior anchors form a cycle. Each of the four segments
 * is an approximate circular arc (cubic Bezier with the standard kappa control-handle values).
 */
public final class CoasterCircularLoopPlacement {

    /**
     * Relative radius tolerance: every anchor's distance to the center must lie within 6% of the
     * first anchor's distance, e.g. r0 = 4 accepts 3.76 to 4.24 blocks.
     */
    private static final double RADIUS_RELATIVE_TOL = 0.06;
    private static final double MIN_CIRCLE_RADIUS_BLOCKS = 1.25;
    /**
     * An anchor counts as lying flat in the loop plane when |up · planeNormal| is at least this
     * value.
     */
    private static final double PARALLEL_PLANE_NORMAL_DOT = 0.85;
    /**
     * A non-flat anchor must have |up · in-plane direction to center| at least this value,
     * otherwise the whole layout is rejected.
     */
    private static final double RADIAL_FACING_DOT = 0.45;
    /**
     * Each arc must span 35° to 145°; four evenly spaced anchors give 90° per arc.
     */
    private static final double MIN_ARC_RADIANS = Math.toRadians(35.0);
    private static final double MAX_ARC_RADIANS = Math.toRadians(145.0);
    /**
     * Largest distance, in blocks, that any anchor may sit off the plane through the centroid.
     */
    private static final double COPLANAR_HEIGHT_TOL_BLOCKS = 0.35;

    private CoasterCircularLoopPlacement() {
    }

    @Nullable
    public static CoasterAnchorBezierOptimizer.AnchorAnchorBuildResult tryBuildCircularLoop(
        Level level,
        BlockPos anchorA,
        BlockPos anchorB,
        TrackMaterial material,
        boolean girder
    ) {
        // The cycle comes back as [A, P, Q, B], and the later steps need exactly these four
        // positions.
        List<BlockPos> cycle = detectFourCycle(level, anchorA, anchorB);
        if (cycle == null) {
            return null;
        }
        if (!allAnchorsHaveDefaultTilt(level, cycle)) {
            return null;
        }
        // This first fit uses base (unlifted) centers; it only serves to classify orientation
        // unless the layout turns out to be flat.
        var baseFit = fitCircle(level, cycle, false);
        if (baseFit == null) {
            return null;
        }
        OrientationLayout orientation = classifyOrientation(level, cycle, baseFit);
        if (orientation == null) {
            return null;
        }
        CircleFit fit;
        // Radial anchors get a second fit through lifted centers so the arcs pass through the
        // lifted track points; this is only allowed when every lift equals the default.
        if (orientation.radial()) {
            if (!allAnchorsHaveDefaultLift(level, cycle)) {
                return null;
            }
            fit = fitCircle(level, cycle, true);
            if (fit == null) {
                return null;
            }
        } else {
            fit = baseFit;
        }

        List<BlockPos> ordered = orderAroundCircle(level, cycle, fit, orientation.radial());
        if (ordered.size() != 4) {
            return null;
        }

        List<com.zurrtum.create.content.trains.track.BezierConnection> arcs = new ArrayList<>(4);
        // Index (i + 1) % 4 joins the last anchor back to the first, so the four arcs cover the
        // full circle, each running toward increasing angle.
        for (int i = 0; i < 4; i++) {
            BlockPos from = ordered.get(i);
            BlockPos to = ordered.get((i + 1) % 4);
            var arc = buildCircularArc(level, from, to, fit, orientation, material, girder);
            // One out-of-range span or invalid curve aborts the whole loop, so partial loops are
            // never returned.
            if (arc == null || !CoasterAnchorBezierOptimizer.isBuiltPlacementCurveValid(arc)) {
                return null;
            }
            arcs.add(arc);
        }

        com.zurrtum.create.content.trains.track.BezierConnection primary = null;
        List<com.zurrtum.create.content.trains.track.BezierConnection> neighbors = new ArrayList<>(3);
        for (var arc : arcs) {
            BlockPos lo = arc.bePositions.getFirst();
            BlockPos hi = arc.bePositions.getSecond();
            // bePositions are stored in canonical lo/hi order, so both orientations of the clicked
            // pair are tested.
            boolean isClosing = (lo.equals(anchorA) && hi.equals(anchorB))
                || (lo.equals(anchorB) && hi.equals(anchorA));
            if (isClosing) {
                primary = arc;
            } else {
                neighbors.add(arc);
            }
        }
        // The angular order may not place A and B next to each other (e.g. A, Q, B, P), and then
        // no arc closes the clicked pair and the build fails.
        if (primary == null || neighbors.size() != 3) {
            return null;
        }
        return new CoasterAnchorBezierOptimizer.AnchorAnchorBuildResult(primary, List.of(), List.copyOf(neighbors));
    }

    /**
     * Returns false if any position lacks an anchor block entity or its joint bank differs from
     * zero by more than 1e-4 radians.
     */
    private static boolean allAnchorsHaveDefaultTilt(Level level, List<BlockPos> cycle) {
        for (BlockPos pos : cycle) {
            if (!(level.getBlockEntity(pos) instanceof CoasterAnchorpointBlockEntity be)) {
                return false;
            }
            if (Math.abs(be.getJointBankRadians() - 0f) > 0.0001f) {
                return false;
            }
        }
        return true;
    }

    private static boolean allAnchorsHaveDefaultLift(Level level, List<BlockPos> cycle) {
        // Lift must equal 0.5 blocks within 0.001; an anchor at any other lift fails the radial
        // layout.
        float def = 0.5f;
        for (BlockPos pos : cycle) {
            if (!(level.getBlockEntity(pos) instanceof CoasterAnchorpointBlockEntity be)) {
                return false;
            }
            if (Math.abs(be.getLiftBlocks() - def) > 0.001f) {
                return false;
            }
        }
        return true;
    }

    /**
     * Detects a 4-anchor adjacent cycle through the two clicked anchors: {A, P, Q, B}, where A/B
     * each have a single anchor-leg and P/Q are the interior anchors (each with two anchor-legs).
     */
    @Nullable
    public static List<BlockPos> detectFourCycle(Level level, BlockPos a, BlockPos b) {
        // One anchor cannot form both ends of the cycle.
        if (a.equals(b)) {
            return null;
        }
        if (!(level.getBlockEntity(a) instanceof CoasterAnchorpointBlockEntity beA)
            || !(level.getBlockEntity(b) instanceof CoasterAnchorpointBlockEntity beB)) {
            return null;
        }
        // Both clicked anchors must be chain ends with exactly one leg.
        if (beA.legCount() != 1 || beB.legCount() != 1) {
            return null;
        }
        // Anchors that are already directly linked are not a loop waiting to be closed.
        if (beA.getAnchorPeerCurvesView().containsKey(b) || beB.getAnchorPeerCurvesView().containsKey(a)) {
            return null;
        }
        BlockPos p = solePeer(beA);
        BlockPos q = solePeer(beB);
        // Requiring p ≠ q and keeping the clicked anchors out of each other's sole-peer slot
        // guarantees four distinct anchors.
        if (p == null || q == null || p.equals(q) || p.equals(b) || q.equals(a)) {
            return null;
        }
        if (!(level.getBlockEntity(p) instanceof CoasterAnchorpointBlockEntity beP)
            || !(level.getBlockEntity(q) instanceof CoasterAnchorpointBlockEntity beQ)) {
            return null;
        }
        if (beP.legCount() != 2 || beQ.legCount() != 2) {
            return null;
        }
        // The interior anchors each link back to their clicked end; otherPeer returns their
        // remaining neighbor.
        BlockPos pOther = otherPeer(beP, a);
        BlockPos qOther = otherPeer(beQ, b);
        if (pOther == null || qOther == null) {
            return null;
        }
        // The chain closes only if P's other neighbor is Q and Q's other neighbor is P, giving
        // A-P-Q-B.
        if (!pOther.equals(q) || !qOther.equals(p)) {
            return null;
        }
        return List.of(a.immutable(), p.immutable(), q.immutable(), b.immutable());
    }

    @Nullable
    private static BlockPos solePeer(CoasterAnchorpointBlockEntity be) {
        if (be.legCount() != 1) {
            return null;
        }
        // Takes the first key of the peer map, relying on the single-leg check above.
        return be.getAnchorPeerCurvesView().keySet().iterator().next().immutable();
    }

    @Nullable
    private static BlockPos otherPeer(CoasterAnchorpointBlockEntity be, BlockPos exclude) {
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

    @Nullable
    private static CircleFit fitCircle(Level level, List<BlockPos> cycle, boolean useLiftedCenters) {
        Vec3[] pts = new Vec3[4];
        Vec3 sum = Vec3.ZERO;
        for (int i = 0; i < 4; i++) {
            pts[i] = anchorPointForFit(level, cycle.get(i), useLiftedCenters);
            sum = sum.add(pts[i]);
        }
        Vec3 centroid = sum.scale(0.25);
        // The plane normal comes from the first three points only; the fourth is held to that
        // plane by the height check below.
        Vec3 planeN = CoasterAnchorCoplanarPlane.planeNormalFromWorldCenters(pts[0], pts[1], pts[2]);
        if (planeN == null) {
            return null;
        }
        // Measures each point's signed distance along the normal from the centroid, keeping the
        // largest magnitude.
        double maxHeight = 0;
        for (Vec3 p : pts) {
            maxHeight = Math.max(maxHeight, Math.abs(p.subtract(centroid).dot(planeN)));
        }
        if (maxHeight > COPLANAR_HEIGHT_TOL_BLOCKS) {
            return null;
        }
        // The circumcenter of the first three points is the candidate center; if those points are
        // degenerate, the centroid is used instead.
        Vec3 center = circumcenterInPlane(pts[0], pts[1], pts[2], planeN);
        if (center == null) {
            center = centroid;
        }
        // Projects the center onto the plane through the centroid, so it lies in the same plane as
        // the anchor set.
        center = center.subtract(planeN.scale(center.subtract(centroid).dot(planeN)));

        double r0 = pts[0].distanceTo(center);
        if (r0 < MIN_CIRCLE_RADIUS_BLOCKS) {
            return null;
        }
        // Each remaining anchor is compared against the first anchor's radius rather than the
        // mean.
        for (int i = 1; i < 4; i++) {
            double ri = pts[i].distanceTo(center);
            if (Math.abs(ri - r0) > RADIUS_RELATIVE_TOL * r0) {
                return null;
            }
        }
        // The stored radius is the mean of the four distances, so small per-anchor errors are
        // spread evenly.
        double radius = 0;
        for (Vec3 p : pts) {
            radius += p.distanceTo(center);
        }
        radius *= 0.25;
        if (radius < MIN_CIRCLE_RADIUS_BLOCKS) {
            return null;
        }
        // An in-plane basis is built by crossing the normal with world up, or with world X when
        // the normal is nearly vertical, so the cross product cannot vanish. Because V = N × U,
        // angles increase from U toward V.
        Vec3 basisU = planeN.cross(Math.abs(planeN.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0));
        if (basisU.lengthSqr() < 1.0E-12) {
            return null;
        }
        basisU = basisU.normalize();
        Vec3 basisV = planeN.cross(basisU).normalize();
        return new CircleFit(center, radius, planeN, basisU, basisV);
    }

    @Nullable
    private static Vec3 circumcenterInPlane(Vec3 a, Vec3 b, Vec3 c, Vec3 planeN) {
        Vec3 ab = b.subtract(a);
        Vec3 ac = c.subtract(a);
        Vec3 n = planeN.normalize();
        Vec3 abPerp = n.cross(ab);
        Vec3 acPerp = n.cross(ac);
        // A zero-length perpendicular means a repeated point.
        if (abPerp.lengthSqr() < 1.0E-12 || acPerp.lengthSqr() < 1.0E-12) {
            return null;
        }
        abPerp = abPerp.normalize();
        acPerp = acPerp.normalize();
        Vec3 midAb = a.add(b).scale(0.5);
        Vec3 midAc = a.add(c).scale(0.5);
        Vec3 v = n.cross(abPerp).normalize();
        double dx = midAc.subtract(midAb).dot(abPerp);
        double dy = midAc.subtract(midAb).dot(v);
        double a12 = -acPerp.dot(abPerp);
        double a22 = -acPerp.dot(v);
        // a22 near zero means the bisectors are parallel, i.e. the three points are collinear.
        if (Math.abs(a22) < 1.0E-12) {
            return null;
        }
        double s = (dx * a22 - a12 * dy) / a22;
        return midAb.add(abPerp.scale(s));
    }

    @Nullable
    private static OrientationLayout classifyOrientation(Level level, List<BlockPos> cycle, CircleFit fit) {
        int parallelSign = 0;
        int radialSign = 0;
        int parallelCount = 0;
        int radialCount = 0;
        for (BlockPos pos : cycle) {
            Vec3 up = CoasterAnchorpointBlockEntity.localUp(level, pos);
            double planeDot = up.dot(fit.planeNormal());
            if (Math.abs(planeDot) >= PARALLEL_PLANE_NORMAL_DOT) {
                int s = planeDot >= 0 ? 1 : -1;
                if (parallelSign == 0) {
                    parallelSign = s;
                } else if (parallelSign != s) {
                    return null;
                }
                parallelCount++;
                continue;
            }
            // Uses base centers, so the radial test does not depend on lift.
            Vec3 towardCenter = inPlaneTowardCenter(level, pos, fit);
            if (towardCenter == null) {
                return null;
            }
            double radialDot = up.dot(towardCenter);
            if (Math.abs(radialDot) < RADIAL_FACING_DOT) {
                return null;
            }
            int s = radialDot >= 0 ? 1 : -1;
            if (radialSign == 0) {
                radialSign = s;
            } else if (radialSign != s) {
                return null;
            }
            radialCount++;
        }
        if (parallelCount == 4) {
            Vec3 faceUp = fit.planeNormal().normalize();
            if (parallelSign < 0) {
                faceUp = faceUp.scale(-1.0);
            }
            return new OrientationLayout(false, false, faceUp);
        }
        if (radialCount == 4) {
            // towardCenter is true when the anchors' up points at the center, so riders are on the
            // inside of the loop.
            return new OrientationLayout(true, radialSign > 0, Vec3.ZERO);
        }
        return null;
    }

    @Nullable
    private static Vec3 inPlaneTowardCenter(Level level, BlockPos pos, CircleFit fit) {
        // Drops the normal component, leaving the in-plane direction from the anchor to the
        // center; returns null when the anchor sits on the center.
        Vec3 toward = fit.center().subtract(anchorPointForFit(level, pos, false));
        toward = toward.subtract(fit.planeNormal().scale(toward.dot(fit.planeNormal())));
        if (toward.lengthSqr() < 1.0E-12) {
            return null;
        }
        return toward.normalize();
    }

    /**
     * Sorts by atan2 angle in (−π, π], giving the anchors in increasing-angle order; the angles
     * must use the same centers as the fit.
     */
    private static List<BlockPos> orderAroundCircle(
        Level level,
        List<BlockPos> cycle,
        CircleFit fit,
        boolean useLiftedCenters
    ) {
        record Angled(BlockPos pos, double angle) {
        }
        List<Angled> angled = new ArrayList<>(4);
        for (BlockPos pos : cycle) {
            angled.add(new Angled(pos, angleOnCircle(anchorPointForFit(level, pos, useLiftedCenters), fit)));
        }
        angled.sort(Comparator.comparingDouble(Angled::angle));
        List<BlockPos> ordered = new ArrayList<>(4);
        for (Angled a : angled) {
            ordered.add(a.pos());
        }
        return ordered;
    }

    private static Vec3 anchorPointForFit(Level level, BlockPos pos, boolean useLiftedCenters) {
        return useLiftedCenters
            ? CoasterAnchorpointBlockEntity.worldCenter(level, pos)
            : CoasterAnchorpointBlockEntity.worldCenterBase(level, pos);
    }

    @Nullable
    private static BezierConnection buildCircularArc(
        Level level,
        BlockPos from,
        BlockPos to,
        CircleFit fit,
        OrientationLayout orientation,
        TrackMaterial material,
        boolean girder
    ) {
        boolean useLifted = orientation.radial();
        double angFrom = angleOnCircle(anchorPointForFit(level, from, useLifted), fit);
        double angTo = angleOnCircle(anchorPointForFit(level, to, useLifted), fit);
        // Arcs always run toward increasing angle. Only the wrap-around pair is negative, e.g.
        // 135° to −135° gives −270° + 360° = 90°.
        double alpha = angTo - angFrom;
        if (alpha <= 1.0E-6) {
            alpha += Math.PI * 2.0;
        }
        if (alpha < MIN_ARC_RADIANS || alpha > MAX_ARC_RADIANS) {
            return null;
        }

        Vec3 startFrom = pointOnCircle(fit, angFrom);
        Vec3 startTo = pointOnCircle(fit, angTo);
        Vec3 travelFrom = unitTangentCcW(fit, angFrom);
        Vec3 travelTo = unitTangentCcW(fit, angTo);
        if (travelFrom.lengthSqr() < 1.0E-12 || travelTo.lengthSqr() < 1.0E-12) {
            return null;
        }
        // The end axis is the reversed tangent, so both axes point from their endpoint into the
        // curve.
        Vec3 axisTo = travelTo.scale(-1.0);

        // Kappa handle length for a cubic Bezier approximating a circular arc of angle alpha.
        double handle = fit.radius() * (4.0 / 3.0) * Math.tan(alpha * 0.25);
        // For 90° the handle is r·(4/3)·tan(22.5°) ≈ 0.552·r, about 2.21 blocks at r = 4. The
        // floor keeps the length positive.
        handle = Math.max(0.0001, handle);

        Vec3 radialFrom = radialAtAngle(fit, angFrom);
        Vec3 radialTo = radialAtAngle(fit, angTo);
        Vec3 normalFrom;
        Vec3 normalTo;
        // Radial track faces outward along the radius by default and inward when anchors face the
        // center. Flat track uses the shared face-up. Either way, the normal is made perpendicular
        // to the axis at each end.
        if (orientation.radial()) {
            Vec3 faceFrom = orientation.towardCenter() ? radialFrom.scale(-1.0) : radialFrom;
            Vec3 faceTo = orientation.towardCenter() ? radialTo.scale(-1.0) : radialTo;
            normalFrom = orthonormalToAxis(faceFrom, travelFrom);
            normalTo = orthonormalToAxis(faceTo, axisTo);
        } else {
            normalFrom = orthonormalToAxis(orientation.parallelFaceUp(), travelFrom);
            normalTo = orthonormalToAxis(orientation.parallelFaceUp(), axisTo);
        }

        // Endpoints are put in canonical order by packed position, and every per-end value swaps
        // together so each end keeps its own point, axis and normal.
        long fl = from.asLong();
        long tl = to.asLong();
        BlockPos lo;
        BlockPos hi;
        Vec3 startLo;
        Vec3 startHi;
        Vec3 axisLo;
        Vec3 axisHi;
        Vec3 normalLo;
        Vec3 normalHi;
        if (fl <= tl) {
            lo = from;
            hi = to;
            startLo = startFrom;
            startHi = startTo;
            axisLo = travelFrom;
            axisHi = axisTo;
            normalLo = normalFrom;
            normalHi = normalTo;
        } else {
            lo = to;
            hi = from;
            startLo = startTo;
            startHi = startFrom;
            axisLo = axisTo;
            axisHi = travelFrom;
            normalLo = normalTo;
            normalHi = normalFrom;
        }

        var bc = new BezierConnection(
            Couple.create(lo, hi),
            Couple.create(startLo, startHi),
            Couple.create(axisLo, axisHi),
            Couple.create(normalLo, normalHi),
            true,
            girder,
            material
        );
        // Both ends get the same kappa handle length, since the arc is symmetric.
        CoasterPeerCurveHandleLengths.putCanonical(bc, handle, handle);
        return bc;
    }

    private static Vec3 pointOnCircle(CircleFit fit, double angle) {
        double c = Math.cos(angle);
        double s = Math.sin(angle);
        return fit.center()
            .add(fit.basisU().scale(fit.radius() * c))
            .add(fit.basisV().scale(fit.radius() * s));
    }

    /**
     * Unit vector from the center toward the given angle.
     */
    private static Vec3 radialAtAngle(CircleFit fit, double angle) {
        double c = Math.cos(angle);
        double s = Math.sin(angle);
        return fit.basisU().scale(c).add(fit.basisV().scale(s)).normalize();
    }

    /**
     * The derivative direction of pointOnCircle, perpendicular to the radial and pointing toward
     * increasing angle.
     */
    private static Vec3 unitTangentCcW(CircleFit fit, double angle) {
        double c = Math.cos(angle);
        double s = Math.sin(angle);
        Vec3 t = fit.basisU().scale(-s).add(fit.basisV().scale(c));
        return t.lengthSqr() < 1.0E-12 ? Vec3.ZERO : t.normalize();
    }

    /**
     * The inverse of pointOnCircle: it projects the point onto the basis and takes atan2, ignoring
     * any off-plane component.
     */
    private static double angleOnCircle(Vec3 worldPoint, CircleFit fit) {
        Vec3 p = worldPoint.subtract(fit.center());
        return Math.atan2(p.dot(fit.basisV()), p.dot(fit.basisU()));
    }

    /**
     * Removes the axis component from the desired normal. If nothing is left, it falls back to
     * world up made perpendicular to the axis, then axis × X, then axis × Z.
     */
    private static Vec3 orthonormalToAxis(Vec3 normal, Vec3 axis) {
        Vec3 a = axis.lengthSqr() < 1.0E-12 ? new Vec3(0, 1, 0) : axis.normalize();
        Vec3 n = normal.subtract(a.scale(a.dot(normal)));
        if (n.lengthSqr() < 1.0E-12) {
            n = new Vec3(0, 1, 0).subtract(a.scale(a.dot(new Vec3(0, 1, 0))));
        }
        if (n.lengthSqr() < 1.0E-12) {
            n = a.cross(new Vec3(1, 0, 0));
        }
        if (n.lengthSqr() < 1.0E-12) {
            n = a.cross(new Vec3(0, 0, 1));
        }
        return n.normalize();
    }

    /**
     * planeNormal, basisU and basisV are unit vectors forming a right-handed frame around center.
     */
    private record CircleFit(Vec3 center, double radius, Vec3 planeNormal, Vec3 basisU, Vec3 basisV) {
    }

    /**
     * towardCenter matters only when radial; parallelFaceUp matters only when not radial and is
     * ZERO otherwise.
     */
    private record OrientationLayout(boolean radial, boolean towardCenter, Vec3 parallelFaceUp) {
    }
}
