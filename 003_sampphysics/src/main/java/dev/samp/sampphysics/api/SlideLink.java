package dev.samp.sampphysics.api;

import org.joml.Quaterniondc;
import org.joml.Vector3dc;

/**
 * A link that holds some axes and leaves the others free.
 */
public interface SlideLink extends Link {
    /** Pulls an axis towards a goal with a spring. */
    void drive(Axis axis, double goal, double spring, double damping);

    void moveFirstEnd(Vector3dc point, Quaterniondc frame);

    void moveSecondEnd(Vector3dc point, Quaterniondc frame);
}
