package dev.samp.sampcoasters.track.graph;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Collects sub-level block moves per dimension and hands them to
 * {@link CoasterTrackPropagator#afterPodBulkMove} in one batch later.
 */
public final class CoasterPathAssemblyGraphDeferral {

    /**
     * Concurrent map, and concurrent sets inside each entry, since moves may be scheduled from
     * more than one thread.
     */
    private static final Map<ResourceKey<Level>, PendingAssembly> PENDING = new ConcurrentHashMap<>();

    private CoasterPathAssemblyGraphDeferral() {
    }

    /** Records the old world cell and the new cell of one moved block; either may be null. */
    public static void scheduleSubLevelBlockMove(
            final ServerLevel level,
            final BlockPos oldWorldPos,
            final BlockPos newPos
    ) {
        // Entries are created on first move and stay after a flush with empty sets, until
        // clearDimension removes them.
        final PendingAssembly p = PENDING.computeIfAbsent(level.dimension(), dim -> new PendingAssembly());
        if (oldWorldPos != null) {
            p.vacatedWorldCells.add(oldWorldPos.immutable());
        }
        if (newPos != null) {
            p.plotDestinationCells.add(newPos.immutable());
        }
    }

    /** Runs the pending moves of every level that has any, then empties them. */
    public static void flushPending(final MinecraftServer server) {
        if (PENDING.isEmpty()) {
            return;
        }
        for (final ServerLevel sl : server.getAllLevels()) {
            final ResourceKey<Level> dim = sl.dimension();
            final PendingAssembly p = PENDING.get(dim);
            if (p == null) {
                continue;
            }
            if (p.vacatedWorldCells.isEmpty() && p.plotDestinationCells.isEmpty()) {
                continue;
            }
            // Sets are cleared even if the propagator throws, so a failing batch is not retried on
            // every flush.
            final Set<BlockPos> vacated = new HashSet<>(p.vacatedWorldCells);
            final Set<BlockPos> destinations = new HashSet<>(p.plotDestinationCells);
            try {
                // Copies of the sets are passed; moves added while this runs stay pending for the
                // next flush.
                CoasterTrackPropagator.afterPodBulkMove(
                        sl,
                        vacated,
                        destinations
                );
            } finally {
                p.vacatedWorldCells.removeAll(vacated);
                p.plotDestinationCells.removeAll(destinations);
            }
        }
    }

    public static void clearDimension(final ResourceKey<Level> dim) {
        PENDING.remove(dim);
    }

    private static final class PendingAssembly {
        private final Set<BlockPos> vacatedWorldCells = ConcurrentHashMap.newKeySet();
        private final Set<BlockPos> plotDestinationCells = ConcurrentHashMap.newKeySet();
    }
}
