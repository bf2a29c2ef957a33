package dev.samp.sampphysics.api;

import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * A box turned in space: its centre, its full size along its own axes and its turn.
 */
public final class TiltedBox {
    private final Vector3d centre;
    private final double[] half;
    private final Vector3d[] axes = new Vector3d[3];

    public TiltedBox(final Vector3dc centre, final Vector3dc size, final Quaterniondc turn) {
        this.centre = new Vector3d(centre);
        this.half = new double[] {size.x() / 2, size.y() / 2, size.z() / 2};
        this.axes[0] = turn.transform(new Vector3d(1, 0, 0));
        this.axes[1] = turn.transform(new Vector3d(0, 1, 0));
        this.axes[2] = turn.transform(new Vector3d(0, 0, 1));
    }

    /**
     * The shortest move that takes this box out of the other, by the separating axis test over the
     * 15 axes of two boxes; zero when they do not overlap.
     */
    public Vector3d pushOut(final TiltedBox other) {
        final Vector3d apart = new Vector3d(other.centre).sub(centre);
        final Vector3d best = new Vector3d();
        double least = Double.POSITIVE_INFINITY;
        final Vector3d axis = new Vector3d();
        for (int i = 0; i < 15; i++) {
            if (i < 3) axis.set(axes[i]);
            else if (i < 6) axis.set(other.axes[i - 3]);
            else axes[(i - 6) / 3].cross(other.axes[(i - 6) % 3], axis);
            // Two parallel edges give no axis of their own.
            if (axis.lengthSquared() < 1e-12) continue;
            axis.normalize();
            final double reach = reach(axis) + other.reach(axis);
            final double along = apart.dot(axis);
            final double overlap = reach - Math.abs(along);
            if (overlap <= 0) return new Vector3d();
            if (overlap < least) {
                least = overlap;
                // This box goes away from the other one.
                best.set(axis).mul(along > 0 ? -overlap : overlap);
            }
        }
        return best;
    }

    private double reach(final Vector3dc axis) {
        return half[0] * Math.abs(axes[0].dot(axis)) + half[1] * Math.abs(axes[1].dot(axis)) + half[2] * Math.abs(axes[2].dot(axis));
    }
}
