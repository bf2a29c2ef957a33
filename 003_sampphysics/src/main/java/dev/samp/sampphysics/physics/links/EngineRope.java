package dev.samp.sampphysics.physics.links;

import dev.samp.sampphysics.api.RopeLink;
import dev.samp.sampphysics.physics.Joint;

/**
 * A rope held to a length, with an optional give.
 */
final class EngineRope extends EngineLink implements RopeLink {

    /** The lowest give allowed, in bounces per second. */
    private static final double LEAST_GIVE = 2.0;
    /** The least damping a give can have. */
    private static final double LEAST_DAMPING = 0.5;
    /** The most damping a give can have. */
    private static final double MOST_DAMPING = 4.0;

    /** The slot of the distance between the ends. */
    private static final int SPAN = 0;
    /** The slot of the force the rope pulls with. */
    private static final int PULL = 3;

    EngineRope(final LinkRecipe recipe, final LevelLinks level) {
        super(recipe, level);
    }

    @Override
    public double length() {
        return recipe.length;
    }

    @Override
    public double pull() {
        return measured(PULL);
    }

    @Override
    public void setGive(final double bouncesPerSecond, final double damping) {
        if (!Double.isFinite(bouncesPerSecond) || !Double.isFinite(damping)) {
            throw new IllegalArgumentException("give needs plain numbers, not " + bouncesPerSecond + " and " + damping);
        }
        // Zero or less turns the give off, stored as 0 for both. A positive give is raised to at
        // least 2, so 0.5 becomes 2. Damping is held to 0.5..4, so 10 becomes 4 and 0.1 becomes
        // 0.5.
        final boolean on = bouncesPerSecond > 0;
        recipe.giveHertz = on ? Math.max(LEAST_GIVE, bouncesPerSecond) : 0;
        recipe.giveDamping = on ? Math.clamp(damping, LEAST_DAMPING, MOST_DAMPING) : 0;
        final Joint now = live();
        // The joint gets the clamped values, the same ones stored for a remake.
        if (now != null) now.give(recipe.giveHertz, recipe.giveDamping);
    }

    @Override
    public void setLength(final double length) {
        checkLength(length);
        recipe.length = length;
        final Joint now = live();
        // The span may run from 0 up to the length, so the rope can go slack but not stretch past
        // it.
        if (now != null) now.limit(SPAN, true, 0, length);
    }

    @Override
    public double span() {
        return measured(SPAN);
    }

    static void checkLength(final double length) {
        // The finite check also rejects NaN, which passes "<= 0".
        if (length <= 0 || !Double.isFinite(length)) {
            throw new IllegalArgumentException("a rope needs a length above 0, not " + length);
        }
    }

    @Override
    void settle(final Joint made) {
        // A give of 0 means off, so nothing is set on the fresh joint.
        if (recipe.giveHertz > 0) {
            made.give(recipe.giveHertz, recipe.giveDamping);
        }
    }
}
