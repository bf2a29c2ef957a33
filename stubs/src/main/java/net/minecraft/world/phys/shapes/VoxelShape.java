// Stand-in for Minecraft's VoxelShape: a block shape kept as a union of boxes in block units, with ray and movement
// collision.
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class VoxelShape {
    final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    public List<AABB> toAabbs() {
        return boxes;
    }

    public AABB bounds() {
        if (boxes.isEmpty()) {
            throw new UnsupportedOperationException("No bounds for empty shape.");
        }
        AABB b = boxes.get(0);
        for (AABB o : boxes) {
            b = b.minmax(o);
        }
        return b;
    }

    public void forAllBoxes(DoubleLineConsumer action) {
        for (AABB b : boxes) {
            action.consume(b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ);
        }
    }

    /** This shape placed at the position. */
    public VoxelShape move(BlockPos pos) {
        return new VoxelShape(boxes.stream().map(b -> b.move(pos)).toList());
    }

    /**
     * How far the box may move along the axis (up to the wanted distance, either sign) before it meets this shape;
     * boxes of the shape it already overlaps do not stop it.
     */
    public double collide(Direction.Axis axis, AABB box, double wanted) {
        for (AABB b : boxes) {
            boolean across = true;
            for (Direction.Axis other : Direction.Axis.values()) {
                if (other != axis) across &= b.max(other) > box.min(other) + 1.0E-7 && b.min(other) < box.max(other) - 1.0E-7;
            }
            if (!across) continue;
            if (wanted > 0 && b.min(axis) >= box.max(axis) - 1.0E-7) wanted = Math.min(wanted, b.min(axis) - box.max(axis));
            else if (wanted < 0 && b.max(axis) <= box.min(axis) + 1.0E-7) wanted = Math.max(wanted, b.max(axis) - box.min(axis));
        }
        return wanted;
    }

    /** The first face of this shape, placed at pos, that the segment from..to enters. */
    public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
        double[] t = {1.0};
        Direction face = null;
        for (AABB b : boxes) {
            Direction f = b.move(pos).clipFace(from, to, t);
            face = f != null ? f : face;
        }
        return face == null ? null : new BlockHitResult(from.lerp(to, t[0]), face, pos, false);
    }

    public interface DoubleLineConsumer {
        void consume(double minX, double minY, double minZ, double maxX, double maxY, double maxZ);
    }
}
