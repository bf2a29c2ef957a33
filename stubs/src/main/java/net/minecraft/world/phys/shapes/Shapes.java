// Stand-in for Minecraft's Shapes: building block shapes, and how far a box moves among them.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = box(0, 0, 0, 1, 1, 1);

    private Shapes() {
    }

    public static VoxelShape empty() {
        return EMPTY;
    }

    public static VoxelShape block() {
        return BLOCK;
    }

    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return new VoxelShape(List.of(new AABB(x1, y1, z1, x2, y2, z2)));
    }

    /** How far the box may move along the axis before it meets one of the shapes. */
    public static double collide(Direction.Axis axis, AABB box, Iterable<VoxelShape> shapes, double wanted) {
        for (VoxelShape shape : shapes) {
            if (Math.abs(wanted) < 1.0E-7) return 0;
            wanted = shape.collide(axis, box, wanted);
        }
        return wanted;
    }

    public static VoxelShape or(VoxelShape first, VoxelShape... more) {
        List<AABB> all = new ArrayList<>(first.boxes);
        for (VoxelShape s : more) {
            all.addAll(s.boxes);
        }
        return new VoxelShape(all);
    }
}
