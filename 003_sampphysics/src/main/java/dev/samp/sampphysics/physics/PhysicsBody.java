package dev.samp.sampphysics.physics;

import dev.samp.sampphysics.pod.weight.Mass;

/**
 * Something a scene moves.
 */
public interface PhysicsBody {
    /** The body's slot in the scene. */
    int bodySlot();

    /** Whether the body left the scene. */
    boolean isGone();

    Mass weights();
}
