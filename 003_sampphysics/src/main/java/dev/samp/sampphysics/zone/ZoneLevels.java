package dev.samp.sampphysics.zone;

import dev.samp.sampphysics.Engine;
import dev.samp.sampphysics.grid.PodGrid;
import dev.samp.sampphysics.grid.ServerPodGrid;
import dev.samp.sampphysics.kit.Diag;
import dev.samp.sampphysics.world.WorldBorderExtra;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProgressListener;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;

import org.jetbrains.annotations.Nullable;

/**
 * A level's pod grid through the level's life: opening, closing, saving and ticking with the level,
 * and the level's border.
 */
public final class ZoneLevels {

    private ZoneLevels() {
    }

    /**
     * Ties a level border to its level.
     *
     * @return the same border
     */
    public static WorldBorder borderOf(Level level, WorldBorder border) {
        ((WorldBorderExtra) border).sampphysics$setBorderLevel(level);

        // The border is returned as passed in, so the call can wrap an expression.
        return border;
    }

    /**
     * Initializes the level's pod grid, if it has one.
     */
    public static void open(ServerLevel level) {
        ServerPodGrid grid = PodGrid.forLevel(level);

        if (grid != null) {
            grid.initialize();
        }
    }

    /**
     * Closes the level's pod grid, if it has one.
     */
    public static void close(ServerLevel level) {
        ServerPodGrid grid = PodGrid.forLevel(level);

        if (grid != null) {
            grid.close();
        }
    }

    /**
     * If the packed chunk position is in a zone.
     */
    public static boolean holdsZone(ServerLevel level, long posLong) {
        // The long is unpacked into its x and z chunk coordinates.
        return PodGrid.forLevel(level).homeZone(
                ChunkPos.getX(posLong), ChunkPos.getZ(posLong)) != null;
    }

    /**
     * If the chunk position is in a zone.
     */
    public static boolean holdsZone(ServerLevel level, ChunkPos pos) {
        return PodGrid.forLevel(level).homeZone(pos) != null;
    }

    /**
     * If the chunk lies within the level's pod grid.
     */
    public static boolean inGrid(ServerLevel level, LevelChunk chunk) {
        PodGrid grid = PodGrid.forLevel(level);

        // A level without a pod grid never counts a chunk as inside it.
        return grid != null && grid.withinGrid(chunk.getPos());
    }

    /**
     * The progress message is shown even for a level without a pod grid. In that case nothing is
     * saved after it.
     */
    public static void save(ServerLevel level, @Nullable ProgressListener progress) {
        if (progress != null) {
            progress.progressStartNoAbort(Component.translatable("menu.savingPods"));
        }

        ServerPodGrid grid = PodGrid.forLevel(level);

        if (grid == null) {
            return;
        }

        // The two saves have their own try blocks, so a failure while saving pods still lets the
        // links save.
        try {
            grid.getParking().saveEverything();
        } catch (Throwable t) {
            Engine.LOGGER.error("Could not save the pods of {}", level.dimension().identifier(), t);

            Diag.log("pod saveAll failed for " + level.dimension().identifier(), t);
        }

        // Only RuntimeException is caught here, so an Error from the link save propagates. The log
        // keeps only the exception's class name.
        try {
            grid.podPhysics().links().save();
        } catch (RuntimeException t) {
            Engine.LOGGER.error("Could not save the kept links of {} ({})", level.dimension().identifier(), t.getClass().getSimpleName());
        }
    }

    /**
     * Ticks the level's pod grid while the level is running.
     */
    public static void tick(ServerLevel level, boolean running) {
        ServerPodGrid grid = PodGrid.forLevel(level);

        // When the level is not running, the grid is not ticked at all.
        if (running) {
            grid.tick();
        }
    }
}
