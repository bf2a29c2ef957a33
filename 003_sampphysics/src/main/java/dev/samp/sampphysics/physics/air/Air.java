package dev.samp.sampphysics.physics.air;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * What the air does to pods.
 */
public final class Air {
    /** Gravity, in blocks a second each second. */
    public static final Vector3dc PULL = new Vector3d(0, -9.81, 0);

    private Air() {
    }
}
