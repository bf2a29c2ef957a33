package dev.samp.sampphysics.geometry;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Shared vectors and the step between JOML and Minecraft vectors.
 */
public final class Vectors {
    public static final Vector3dc ZERO = new Vector3d();
    /** The middle of a block cell. */
    public static final Vector3dc ALL_HALVES = new Vector3d(0.5, 0.5, 0.5);

    private Vectors() {
    }

    public static Vector3d fromMinecraft(final Vec3 v) {
        return new Vector3d(v.x, v.y, v.z);
    }

    public static Vec3 toMinecraft(final Vector3dc v) {
        return new Vec3(v.x(), v.y(), v.z());
    }
}
