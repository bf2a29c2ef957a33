package dev.samp.sampcoasters.track;

import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class CoasterAnchorCoplanarPlane {

    private CoasterAnchorCoplanarPlane() {}

    /**
     * Unit normal of the plane through the three anchor centers, or {@code null} when the anchors
     * are duplicate or collinear.
     */
    @Nullable
    public static Vec3 planeNormalFromAnchors(
        net.minecraft.world.level.Level level,
        BlockPos a,
        BlockPos b,
        BlockPos c
    ) {
        // Two equal positions give no plane, so they are rejected before reading block entities.
        if (a.equals(b) || a.equals(c) || b.equals(c)) {
            return null;
        }
        Vec3 ca = CoasterAnchorpointBlockEntity.worldCenterBase(level, a);
        Vec3 cb = CoasterAnchorpointBlockEntity.worldCenterBase(level, b);
        Vec3 cc = CoasterAnchorpointBlockEntity.worldCenterBase(level, c);
        return planeNormalFromWorldCenters(ca, cb, cc);
    }

    @Nullable
    public static Vec3 planeNormalFromWorldCenters(Vec3 ca, Vec3 cb, Vec3 cc) {
        Vec3 ab = cb.subtract(ca);
        Vec3 ac = cc.subtract(ca);
        double ab2 = ab.lengthSqr();
        double ac2 = ac.lengthSqr();
        // Checked before the collinear test, which divides nothing but would pass trivially if
        // either edge were zero.
        if (ab2 < 1.0e-12 || ac2 < 1.0e-12) {
            return null;
        }
        Vec3 n = ab.cross(ac);
        double n2 = n.lengthSqr();
        double eps = 1.0e-6;
        // Scale-free collinearity test: |ab x ac|^2 = ab2 * ac2 * sin^2 of the angle, so this
        // rejects sin^2 below 1e-6, an angle under about 0.057 degrees, for any edge lengths.
        if (n2 < eps * ab2 * ac2) {
            return null;
        }
        return n.normalize();
    }

    /**
     * Plane through another peer of {@code endpoint}, {@code endpoint} and {@code spanPeer}, or
     * {@code null} when {@code endpoint} has no other peer.
     */
    @Nullable
    public static Vec3 placementTangentPlaneNormal(
        net.minecraft.world.level.Level level,
        BlockPos endpoint,
        BlockPos spanPeer
    ) {
        if (!(level.getBlockEntity(endpoint) instanceof CoasterAnchorpointBlockEntity be)) {
            return null;
        }
        BlockPos r = null;
        // Takes the first peer other than spanPeer in map iteration order; with several peers the
        // choice depends on that order.
        for (BlockPos n : be.getAnchorPeerCurvesView().keySet()) {
            if (!n.equals(spanPeer)) {
                r = n.immutable();
                break;
            }
        }
        if (r == null) {
            return null;
        }
        return planeNormalFromAnchors(level, r, endpoint, spanPeer);
    }

    @Nullable
    public static Vec3 hubJoinPlaneNormal(
        net.minecraft.world.level.Level level,
        BlockPos hub,
        BlockPos existingPeer,
        BlockPos newPeer
    ) {
        // Argument order puts the hub in the middle, matching placementTangentPlaneNormal's
        // (other, endpoint, span) order so normals point the same way.
        return planeNormalFromAnchors(level, existingPeer, hub, newPeer);
    }

    /**
     * Plane for the leg from {@code openPos} to {@code hubPos}: same construction as
     * {@link #placementTangentPlaneNormal} with endpoint {@code hubPos} and span peer {@code openPos}.
     */
    @Nullable
    public static Vec3 openEndApproachPlaneNormal(
        net.minecraft.world.level.Level level,
        BlockPos openPos,
        BlockPos hubPos
    ) {
        return placementTangentPlaneNormal(level, hubPos, openPos);
    }

    /** {@code axis} after removing components along {@code planeUnitNormal}, normalized; falls back when degenerate. */
    public static Vec3 projectAxisOntoPlane(Vec3 axis, @Nullable Vec3 planeUnitNormal, Vec3 fallbackIfDegenerate) {
        if (planeUnitNormal == null || axis.lengthSqr() < 1.0e-12) {
            // Without a plane, the axis is only normalized; a zero axis returns the fallback as
            // given, not normalized.
            return axis.lengthSqr() < 1.0e-12 ? fallbackIfDegenerate : axis.normalize();
        }
        Vec3 p = axis.subtract(planeUnitNormal.scale(axis.dot(planeUnitNormal)));
        if (p.lengthSqr() < 1.0e-10) {
            // An axis along the normal projects to zero; a zero fallback then reuses the axis, so
            // the result stays nonzero.
            Vec3 fb = fallbackIfDegenerate.lengthSqr() < 1.0e-12 ? axis : fallbackIfDegenerate;
            return fb.normalize();
        }
        return p.normalize();
    }

    public static Vec3 projectAxisOntoPlane(Vec3 axis, @Nullable Vec3 planeUnitNormal) {
        return projectAxisOntoPlane(axis, planeUnitNormal, axis);
    }
}
