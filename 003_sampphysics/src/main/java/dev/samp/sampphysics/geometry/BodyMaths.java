package dev.samp.sampphysics.geometry;

import org.joml.Matrix3d;
import org.joml.Vector3dc;

/**
 * Inertia sums.
 */
public final class BodyMaths {
    private BodyMaths() {
    }

    /** Adds the inertia of a point mass at {@code r}: m(|r|²·1 − r⊗r). */
    public static void addPointInertia(final Vector3dc r, final double kilograms, final Matrix3d into) {
        final double x = r.x(), y = r.y(), z = r.z();
        into.m00 += kilograms * (y * y + z * z);
        into.m11 += kilograms * (x * x + z * z);
        into.m22 += kilograms * (x * x + y * y);
        into.m01 -= kilograms * x * y;
        into.m10 -= kilograms * x * y;
        into.m02 -= kilograms * x * z;
        into.m20 -= kilograms * x * z;
        into.m12 -= kilograms * y * z;
        into.m21 -= kilograms * y * z;
    }

    /** The outer product a⊗b: row i, column j holds a_i·b_j. */
    public static Matrix3d fillOuter(final Vector3dc a, final Vector3dc b, final Matrix3d into) {
        // JOML names fields column first: m01 is column 0, row 1.
        return into.set(a.x() * b.x(), a.y() * b.x(), a.z() * b.x(),
                a.x() * b.y(), a.y() * b.y(), a.z() * b.y(),
                a.x() * b.z(), a.y() * b.z(), a.z() * b.z());
    }
}
