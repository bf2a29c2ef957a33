package dev.samp.sampphysics.physics.links;

import dev.samp.sampphysics.api.Axis;
import dev.samp.sampphysics.api.SlideLink;
import dev.samp.sampphysics.physics.Joint;

import org.joml.Quaterniondc;
import org.joml.Vector3dc;

/**
 * A slide whose axes can be driven and whose ends can be moved.
 */
final class EngineSlide extends EngineLink implements SlideLink {

    EngineSlide(final LinkRecipe recipe, final LevelLinks level) {
        super(recipe, level);
    }

    @Override
    public void drive(final Axis axis, final double goal, final double spring, final double damping) {
        // The recipe is written first, so a joint made again gets the same drive.
        recipe.drive(axis.ordinal(), goal, spring, damping);
        final Joint now = live();
        if (now != null) now.drive(axis.ordinal(), goal, spring, damping);
    }

    @Override
    public void moveFirstEnd(final Vector3dc point, final Quaterniondc frame) {
        // Side 0 is the first end and side 1 the second, matching the pods order in the recipe.
        moveEnd(0, point, frame);
    }

    @Override
    public void moveSecondEnd(final Vector3dc point, final Quaterniondc frame) {
        moveEnd(1, point, frame);
    }

    @Override
    void settle(final Joint made) {
        for (int axis = 0; axis < Axis.values().length; axis++) {
            if ((recipe.driven & 1 << axis) != 0) {
                // Each axis has a bit in driven and three numbers at axis * 3: goal, spring,
                // damping. For example, axis 2 reads drives[6], [7] and [8].
                made.drive(axis, recipe.drives[axis * 3], recipe.drives[axis * 3 + 1], recipe.drives[axis * 3 + 2]);
            }
        }
    }

    /**
     * Writes the moved end into the recipe, so a joint made from it again
     * uses it, and moves the end of the live joint.
     */
    private void moveEnd(final int side, final Vector3dc point, final Quaterniondc frame) {
        // set copies the values, so the caller may reuse its point and frame afterwards.
        recipe.points[side].set(point);
        recipe.frames[side].set(frame);
        final Joint now = live();
        if (now != null) now.moveEnd(side, point, frame);
    }
}
