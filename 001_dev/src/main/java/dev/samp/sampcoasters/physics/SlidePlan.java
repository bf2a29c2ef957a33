/*
 * Holds the anchor points, frames and locked axes of a sliding contact; make passes them unchanged
 * to Solver.slide together with the two pods.
 */
package dev.samp.sampcoasters.physics;

import dev.samp.sampphysics.api.Axis;
import dev.samp.sampphysics.api.ServerPod;
import dev.samp.sampphysics.api.SlideLink;
import dev.samp.sampphysics.api.Solver;

import java.util.Set;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniondc;
import org.joml.Vector3dc;

/** A sliding contact's constraint recipe. */
public record SlidePlan(Vector3dc firstPoint, Vector3dc secondPoint,
                        Quaterniondc firstFrame, Quaterniondc secondFrame,
                        Set<Axis> locked) {
    /**
     * Either pod may be null, and the nullable link returned by solver.slide is handed straight
     * back to the caller.
     */
    public @Nullable SlideLink make(Solver solver, @Nullable ServerPod first, @Nullable ServerPod second) {
        return solver.slide(first, second, firstPoint, secondPoint, firstFrame, secondFrame, locked);
    }
}
