package dev.samp.sampcoasters.track;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Maps a surface face normal to a lateral offset direction for twin rails, perpendicular to
 * the track tangent.
 */
public final class BezierRailSpread {

    private BezierRailSpread() {
    }

    public static Vec3 faceCrossTangentOrFallback(Vec3 faceNormal, Vec3 tangentUnit) {
        return faceCrossTangentOrFallback(faceNormal, tangentUnit, null, null);
    }

    public static Vec3 faceCrossTangentOrFallback(
        Vec3 faceNormal,
        Vec3 tangentUnit,
        @Nullable Vec3 endpointFaceA,
        @Nullable Vec3 endpointFaceB
    ) {
        // Projecting the face off the tangent first means the cross product below is normally
        // nonzero and perpendicular to both.
        Vec3 face = orthogonalFaceForTangent(faceNormal, tangentUnit, endpointFaceA, endpointFaceB);
        Vec3 r = face.cross(tangentUnit);
        if (r.lengthSqr() >= 1.0e-10) {
            return r;
        }
        // Each fallback removes the tangent component before crossing, so the result stays
        // perpendicular to the tangent even when the face hint is unusable.
        Vec3 bank = face.subtract(tangentUnit.scale(tangentUnit.dot(face)));
        if (bank.lengthSqr() >= 1.0e-10) {
            return bank.cross(tangentUnit);
        }
        // World up, then world X, are tried as bank hints; a tangent parallel to one of them is
        // caught by the next.
        Vec3 up = new Vec3(0, 1, 0);
        bank = up.subtract(tangentUnit.scale(tangentUnit.dot(up)));
        if (bank.lengthSqr() >= 1.0e-10) {
            return bank.cross(tangentUnit);
        }
        Vec3 ax = new Vec3(1, 0, 0);
        bank = ax.subtract(tangentUnit.scale(tangentUnit.dot(ax)));
        if (bank.lengthSqr() >= 1.0e-10) {
            return bank.cross(tangentUnit);
        }
        r = tangentUnit.cross(up);
        if (r.lengthSqr() >= 1.0e-10) {
            return r;
        }
        r = tangentUnit.cross(ax);
        // Last resort keeps a nonzero vector so callers that normalize never divide by zero.
        return r.lengthSqr() >= 1.0e-10 ? r : new Vec3(0.0001, 0, 0);
    }

    /**
     * Projects a face hint onto the plane normal to {@code tangentUnit}. Tries {@code blendedFace},
     * then each endpoint face in order when the hint is near-parallel to the tangent. If all are
     * degenerate, returns {@code blendedFace} and {@link #faceCrossTangentOrFallback} supplies the
     * fallback.
     */
    public static Vec3 orthogonalFaceForTangent(
        Vec3 blendedFace,
        Vec3 tangentUnit,
        @Nullable Vec3 endpointFaceA,
        @Nullable Vec3 endpointFaceB
    ) {
        // A zero tangent is replaced by world up instead of being normalized, which would give
        // NaN.
        Vec3 t = tangentUnit.lengthSqr() < 1.0e-12 ? new Vec3(0, 1, 0) : tangentUnit.normalize();
        Vec3 perp = blendedFace.subtract(t.scale(t.dot(blendedFace)));
        if (perp.lengthSqr() >= 1.0e-10) {
            return perp.normalize();
        }
        if (endpointFaceA != null) {
            perp = endpointFaceA.subtract(t.scale(t.dot(endpointFaceA)));
            if (perp.lengthSqr() >= 1.0e-10) {
                return perp.normalize();
            }
        }
        if (endpointFaceB != null) {
            perp = endpointFaceB.subtract(t.scale(t.dot(endpointFaceB)));
            if (perp.lengthSqr() >= 1.0e-10) {
                return perp.normalize();
            }
        }
        // Returned unprojected on purpose; the caller then runs its own fallback chain.
        return blendedFace;
    }

    /**
     * Half-gauge offset along the lateral axis from the spine, perpendicular to {@code tangentUnit}.
     */
    public static Vec3 railHalfGaugeOffset(Vec3 faceNormal, Vec3 tangentUnit) {
        // The lateral direction is normalized, so the offset is always 0.9375 blocks regardless of
        // the face normal's length.
        return faceCrossTangentOrFallback(faceNormal, tangentUnit).normalize().scale(0.9375);
    }
}
