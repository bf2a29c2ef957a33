package dev.samp.sampphysics.zone;

import dev.samp.sampphysics.grid.PodGrid;

import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Which grid a chunk position of a level belongs to.
 */
public final class ZoneChunkAnswers {
    private ZoneChunkAnswers() {
    }

    /** The level's grid when the chunk lies in it, else null. */
    @Nullable
    public static PodGrid gridHolding(final Level level, final int x, final int z) {
        final PodGrid grid = PodGrid.forLevel(level);
        return grid != null && grid.withinGrid(x, z) ? grid : null;
    }
}
