package dev.samp.sampphysics.physics.links;

import dev.samp.sampphysics.physics.Joint;

/**
 * A weld, holding two pods rigidly together.
 */
final class EngineWeld extends EngineLink {

    /**
     * Contacts are still put back by again before settle, so a weld needs nothing of its own.
     */
    EngineWeld(final LinkRecipe recipe, final LevelLinks level) {
        super(recipe, level);
    }

    /** A weld has no settings of its own to put back. */
    @Override
    void settle(final Joint made) {
    }
}
