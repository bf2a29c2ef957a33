package dev.samp.sampphysics.physics.blocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * What blocks weigh: a full solid block weighs one, a smaller body its share of the cell.
 */
public final class BlockTable {
    private static final AABB CELL = new AABB(0, 0, 0, 1, 1, 1);

    private BlockTable() {
    }

    public static double weightAt(final BlockGetter level, final BlockPos pos, final BlockState state) {
        if (!BlockShapes.hasBody(level, state)) return 0;
        double volume = 0;
        for (final AABB box : BlockShapes.bodyShape(level, state).toAabbs()) {
            final AABB in = box.intersect(CELL);
            volume += Math.max(0, in.getXsize()) * Math.max(0, in.getYsize()) * Math.max(0, in.getZsize());
        }
        return volume;
    }

    /** The block's own inertia per kilogram about its middle, or null for that of a full cell. */
    @Nullable
    public static Vec3 spinWeightAt(final BlockGetter level, final BlockPos pos, final BlockState state) {
        if (!BlockShapes.hasBody(level, state)) return null;
        final AABB box = BlockShapes.bodyShape(level, state).bounds().intersect(CELL);
        final double x = box.getXsize(), y = box.getYsize(), z = box.getZsize();
        if (x == 1 && y == 1 && z == 1) return null;
        // A solid box: m(b² + c²)/12 about each axis.
        return new Vec3((y * y + z * z) / 12, (x * x + z * z) / 12, (x * x + y * y) / 12);
    }
}
