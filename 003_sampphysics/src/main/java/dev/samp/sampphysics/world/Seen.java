package dev.samp.sampphysics.world;

import dev.samp.sampphysics.pod.Pod;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Position;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * Points as they stand in the world: a point in a pod's zone is where the pod carries it.
 */
public final class Seen {
    private Seen() {
    }

    public static Vec3 inWorld(final Level level, final Position point) {
        final Vec3 at = new Vec3(point.x(), point.y(), point.z());
        final Pod pod = Where.pod(level, BlockPos.containing(at));
        return pod == null ? at : pod.pose().toWorld(at);
    }

    /** The point in the world, written into dest. */
    public static Vector3d inWorld(final Level level, final Vector3d point, final Vector3d dest) {
        final Pod pod = Where.pod(level, BlockPos.containing(point.x, point.y, point.z));
        dest.set(point);
        return pod == null ? dest : pod.pose().toWorld(dest);
    }

    /** How fast the point moves, in blocks a second: with its pod, or not at all. */
    public static Vec3 motionAt(final Level level, final Position point) {
        final Pod pod = Where.pod(level, BlockPos.containing(point.x(), point.y(), point.z()));
        return pod == null ? Vec3.ZERO : pod.velocityAt(inWorld(level, point));
    }

    public static double apartSquared(final Level level, final Position from, final Position to) {
        return inWorld(level, from).distanceToSqr(inWorld(level, to));
    }
}
