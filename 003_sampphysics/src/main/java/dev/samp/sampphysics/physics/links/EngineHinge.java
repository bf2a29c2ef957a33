/*
 * Settings for a hinge link that turns about one axis. Each setter first records its values in the
 * shared recipe and then, if a joint is live, applies them to it at slot 3. The recipe copy lets
 * settle put the limit and the drive back on a freshly made joint. The angle is read from slot 1
 * of the joint's measurements.
 */
package dev.samp.sampphysics.physics.links;

import dev.samp.sampphysics.api.HingeLink;
import dev.samp.sampphysics.physics.Joint;

import org.joml.Vector3dc;

/**
 * A hinge turning about one axis.
 */
final class EngineHinge extends EngineLink implements HingeLink {

    /** The slot of the turn measured about the axis. */
    private static final int ANGLE = 1;

    EngineHinge(final LinkRecipe recipe, final LevelLinks level) {
        super(recipe, level);
    }

    @Override
    public double angle() {
        // Returns NaN while a kept link waits for its joint.
        return measured(ANGLE);
    }

    @Override
    public void driveAt(final double speed, final double strength) {
        drive(0, speed, 0, strength);
    }

    @Override
    public void driveTo(final double speed, final double angle, final double maxForce) {
        // As in driveAt, the force goes in the damping place.
        drive(angle, speed, 0, maxForce);
    }

    @Override
    public void limit(final double low, final double high) {
        // Written as a negated conjunction so that NaN bounds fail too, since every comparison
        // with NaN is false; for example, low 1 and high 0.5 are rejected.
        if (!(low >= -Math.PI && low <= high && high <= Math.PI)) {
            throw new IllegalArgumentException("a hinge limit runs from low to high within -pi to pi, not " + low + " to " + high);
        }
        recipe.limited = true;
        recipe.low = low;
        recipe.high = high;
        final Joint now = live();
        // While a kept link waits, live() returns null, so only the recipe changes and settle
        // applies the limit later.
        if (now != null) now.limit(3, true, low, high);
    }

    @Override
    public void stopDrive() {
        recipe.motorOn = false;
        final Joint now = live();
        if (now != null) now.motor(3, false, 0, 0, 0, 0);
    }

    @Override
    public void unlimit() {
        recipe.limited = false;
        final Joint now = live();
        if (now != null) now.limit(3, false, 0, 0);
    }

    /** Rejects an axis that is not finite or has next to no length. */
    static void checkAxis(final Vector3dc axis, final String side) {
        // A squared length under 1e-18 means the axis is shorter than 1e-9.
        if (!axis.isFinite() || axis.lengthSquared() < 1.0E-18) {
            throw new IllegalArgumentException("a hinge needs an axis on the " + side + " side, not " + axis);
        }
    }

    @Override
    void settle(final Joint made) {
        if (recipe.limited) {
            made.limit(3, true, recipe.low, recipe.high);
        }
        if (recipe.motorOn) {
            final double[] motor = recipe.motor;
            // The motor array holds goal, speed, spring and damping, in the order drive writes
            // them.
            made.motor(3, true, motor[0], motor[1], motor[2], motor[3]);
        }
    }

    private void drive(final double goal, final double speed, final double spring, final double damping) {
        // Every check runs before anything is stored, so rejected input leaves the recipe and the
        // joint unchanged.
        if (!Double.isFinite(goal) || !Double.isFinite(speed)
                || spring < 0 || damping < 0
                || !Double.isFinite(spring) || !Double.isFinite(damping)) {
            throw new IllegalArgumentException("a hinge drive needs plain numbers and a spring and damping from 0 up");
        }
        recipe.motorOn = true;
        recipe.motor[0] = goal;
        recipe.motor[1] = speed;
        recipe.motor[2] = spring;
        recipe.motor[3] = damping;
        final Joint now = live();
        if (now != null) now.motor(3, true, goal, speed, spring, damping);
    }
}
