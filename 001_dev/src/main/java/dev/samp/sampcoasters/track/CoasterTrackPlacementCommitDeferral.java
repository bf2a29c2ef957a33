package dev.samp.sampcoasters.track;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Defers coaster track geometry commits per dimension until {@link #flushPending(MinecraftServer)} runs.
 * Each anchor pair (in either order) has at most one pending commit at a time.
 */
public final class CoasterTrackPlacementCommitDeferral {
    private static final Map<ResourceKey<Level>, List<Runnable>> PENDING = new ConcurrentHashMap<>();
    /**
     * Holds one key per pending anchor pair, so the same edge scheduled twice runs only the first
     * commit.
     */
    private static final Set<String> PENDING_EDGE_KEYS = ConcurrentHashMap.newKeySet();

    private CoasterTrackPlacementCommitDeferral() {
    }

    public static boolean isEdgeCommitPending(final ServerLevel level, final BlockPos anchorA, final BlockPos anchorB) {
        return PENDING_EDGE_KEYS.contains(edgeKey(level, anchorA, anchorB));
    }

    public static void scheduleGeometryCommit(
        final ServerLevel level,
        final BlockPos anchorA,
        final BlockPos anchorB,
        final Runnable geometryCommit
    ) {
        final String key = edgeKey(level, anchorA, anchorB);
        if (!PENDING_EDGE_KEYS.add(key)) {
            return;
        }
        // The per-dimension lists are ArrayLists, so adding and flushing must happen on the server
        // thread.
        PENDING.computeIfAbsent(level.dimension(), d -> new ArrayList<>()).add(() -> {
            try {
                geometryCommit.run();
            } finally {
                PENDING_EDGE_KEYS.remove(key);
            }
        });
    }

    /**
     * Runs and removes the pending commits of every server level.
     */
    public static void flushPending(final MinecraftServer server) {
        for (ServerLevel sl : server.getAllLevels()) {
            // The list is removed before it runs, so any commit scheduled during the flush waits
            // for the next one.
            final List<Runnable> work = PENDING.remove(sl.dimension());
            if (work == null || work.isEmpty()) {
                continue;
            }
            for (Runnable r : work) {
                r.run();
            }
        }
    }

    public static void clearDimension(final ResourceKey<Level> dim) {
        // Edge keys for the dropped commits are removed too, so those anchor pairs can be
        // scheduled again in that dimension.
        PENDING.remove(dim);
        final String prefix = String.valueOf(dim.identifier()) + '|';
        PENDING_EDGE_KEYS.removeIf(k -> k.startsWith(prefix));
    }

    private static String edgeKey(final ServerLevel level, final BlockPos a, final BlockPos b) {
        final long al = a.asLong();
        final long bl = b.asLong();
        // The smaller packed position always comes first, so (A,B) and (B,A) produce the same key.
        return String.valueOf(level.dimension().identifier()) + '|' + (al <= bl ? (al + "|" + bl) : (bl + "|" + al));
    }
}
