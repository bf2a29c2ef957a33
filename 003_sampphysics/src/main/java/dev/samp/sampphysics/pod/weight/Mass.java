package dev.samp.sampphysics.pod.weight;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3d;
import org.joml.Matrix3dc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * A body's mass as the solver takes it: kilograms, centre in zone coordinates and inertia about it.
 */
public class Mass {
    protected double kilograms;
    /** Null while nothing was counted. */
    @Nullable
    protected Vector3d centre;
    protected final Matrix3d spread = new Matrix3d().zero();
    protected final Matrix3d spreadInverse = new Matrix3d().zero();
    protected double perKilogram;

    public double kilograms() {
        return kilograms;
    }

    @Nullable
    public Vector3dc centre() {
        return centre;
    }

    public Matrix3dc spread() {
        return spread;
    }

    public Matrix3dc spreadInverse() {
        return spreadInverse;
    }
}
