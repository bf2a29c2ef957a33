package dev.samp.sampphysics.world;

import dev.samp.sampphysics.geometry.Bounds;
import dev.samp.sampphysics.grid.PodGrid;
import dev.samp.sampphysics.physics.blocks.BlockShapes;
import dev.samp.sampphysics.pod.Pod;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Which pod a place belongs to.
 */
public final class Where {
    private Where() {
    }

    /** The pod whose zone holds the block position. */
    @Nullable
    public static Pod pod(final Level level, final BlockPos pos) {
        return chunk(level, pos.getX() >> 4, pos.getZ() >> 4);
    }

    /** The pod whose zone holds the chunk. */
    @Nullable
    public static Pod chunk(final Level level, final int chunkX, final int chunkZ) {
        final PodGrid grid = PodGrid.forLevel(level);
        return grid == null ? null : grid.podOfChunk(chunkX, chunkZ);
    }

    /** The pods whose world box meets the box. */
    public static List<dev.samp.sampphysics.api.Pod> overlapping(final Level level, final Bounds box) {
        final List<dev.samp.sampphysics.api.Pod> found = new ArrayList<>();
        final PodGrid grid = PodGrid.forLevel(level);
        if (grid == null) return found;
        for (final Pod pod : grid.allPods()) {
            if (!pod.isRemoved() && pod.enclosingBox().intersects(box)) found.add(pod);
        }
        return found;
    }

    /** The pod with a solid block just under the entity's feet. */
    @Nullable
    public static Pod carrying(final Entity entity) {
        final Vec3 feet = entity.position();
        final Bounds below = new Bounds(feet.x - 0.01, feet.y - 0.2, feet.z - 0.01, feet.x + 0.01, feet.y, feet.z + 0.01);
        for (final var found : overlapping(entity.level(), below)) {
            final Pod pod = (Pod) found;
            final BlockPos under = BlockPos.containing(pod.pose().toZone(feet.add(0, -0.1, 0)));
            if (BlockShapes.hasBody(entity.level(), entity.level().getBlockState(under))) return pod;
        }
        return null;
    }
}
