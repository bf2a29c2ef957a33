package dev.samp.sampphysics.physics;

import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * A handle on how one body of a scene moves.
 */
public interface Motion {
    Vector3d velocity(Vector3d into);

    Vector3d spin(Vector3d into);

    void addVelocity(Vector3dc speed, Vector3dc spin);

    /** An impulse at a point given in the body's zone coordinates. */
    void impulseAt(Vector3dc zonePoint, Vector3dc impulse);

    void push(Vector3dc push, Vector3dc twist, boolean wake);

    void wake();

    void moveTo(Vector3dc position, Quaterniondc rotation);
}
