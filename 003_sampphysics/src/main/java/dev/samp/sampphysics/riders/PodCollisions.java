package dev.samp.sampphysics.riders;

import dev.samp.sampphysics.api.Pod;
import dev.samp.sampphysics.api.PodBlock;
import dev.samp.sampphysics.api.PodEvents;
import dev.samp.sampphysics.api.PodPose;
import dev.samp.sampphysics.api.PodWorld;
import dev.samp.sampphysics.api.Pods;
import dev.samp.sampphysics.world.Where;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3d;

/**
 * Entities against pods: an entity's own movement stops where its box meets a pod's blocks. Each pod is met in its
 * own frame (the box and the movement turned into the zone, the blocks as a rider meets them), unless a listener of
 * {@link PodEvents#onCollision} lets that entity through that pod.
 */
public final class PodCollisions {
    private PodCollisions() {
    }

    /** The part of the movement (already kept clear of the world's blocks) that the pods' blocks let the entity make. */
    public static Vec3 collide(final Entity entity, final Vec3 movement) {
        if (movement.lengthSqr() == 0) return movement;
        final AABB box = entity.getBoundingBox();
        Vec3 left = movement;
        for (final Pod pod : Pods.overlapping(entity.level(), box.expandTowards(movement))) {
            if (PodEvents.skipsCollision(entity, pod)) continue;
            final PodPose pose = pod.pose();
            final Vector3d turned = pose.rotation().transformInverse(new Vector3d(left.x, left.y, left.z));
            final Vec3 wanted = new Vec3(turned.x, turned.y, turned.z);
            final AABB inZone = pose.boxToZone(box);
            final Vec3 made = among(inZone, wanted, shapes(entity, pod, inZone.expandTowards(wanted)));
            if (made.equals(wanted)) continue;
            final Vector3d back = pose.rotation().transform(new Vector3d(made.x, made.y, made.z));
            left = new Vec3(back.x, back.y, back.z);
        }
        return left;
    }

    /** The shapes the entity meets of the pod's blocks in the zone area, each placed at its block. */
    private static List<VoxelShape> shapes(final Entity entity, final Pod pod, final AABB area) {
        final Level level = entity.level();
        final List<VoxelShape> found = new ArrayList<>();
        for (final BlockPos at : BlockPos.betweenClosed(BlockPos.containing(area.minX, area.minY, area.minZ),
                BlockPos.containing(area.maxX, area.maxY, area.maxZ))) {
            final BlockState state = level.getBlockState(at);
            if (state.isAir() || Where.pod(level, at) != pod) continue;
            final VoxelShape own = state.getBlock() instanceof final PodBlock special ? special.riderShape(entity, state, level, at) : null;
            final VoxelShape shape = own != null ? own : state.getCollisionShape(level, at, PodWorld.riderContext(entity));
            if (!shape.isEmpty()) found.add(shape.move(at));
        }
        return found;
    }

    /** The part of the movement the box makes among the shapes, axis by axis: up or down, then the longer level one. */
    private static Vec3 among(AABB box, final Vec3 wanted, final List<VoxelShape> shapes) {
        if (shapes.isEmpty()) return wanted;
        final double[] d = {wanted.x, wanted.y, wanted.z};
        final boolean xLast = Math.abs(wanted.x) < Math.abs(wanted.z);
        for (final Direction.Axis axis : xLast ? new Direction.Axis[] {Direction.Axis.Y, Direction.Axis.Z, Direction.Axis.X}
                : new Direction.Axis[] {Direction.Axis.Y, Direction.Axis.X, Direction.Axis.Z}) {
            final int i = axis.ordinal();
            d[i] = Shapes.collide(axis, box, shapes, d[i]);
            box = box.move(i == 0 ? d[i] : 0, i == 1 ? d[i] : 0, i == 2 ? d[i] : 0);
        }
        return new Vec3(d[0], d[1], d[2]);
    }
}
