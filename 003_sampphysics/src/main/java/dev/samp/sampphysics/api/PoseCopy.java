/*
 * A changeable pose owning its position, rotation and pivot; the getters hand out these fields
 * themselves, so changing what they return changes this pose, and set copies another pose's three
 * values into the existing objects and returns this pose for chaining.
 */
package dev.samp.sampphysics.api;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * A pose of one's own, free to change.
 */
public class PoseCopy implements PodPose {
    private final Vector3d position = new Vector3d();
    private final Quaterniond rotation = new Quaterniond();
    private final Vector3d pivot = new Vector3d();

    @Override
    public Vector3d position() {
        return position;
    }

    @Override
    public Quaterniond rotation() {
        return rotation;
    }

    @Override
    public Vector3d pivot() {
        return pivot;
    }

    /** Copies the other pose into this one. */
    public PoseCopy set(final PodPose other) {
        position.set(other.position());
        rotation.set(other.rotation());
        pivot.set(other.pivot());
        return this;
    }

    @Override
    public String toString() {
        return "at " + position + " turned " + rotation + " about " + pivot;
    }
}
