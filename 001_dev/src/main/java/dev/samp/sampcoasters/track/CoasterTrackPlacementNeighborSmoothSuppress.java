/*
 * Keeps a per-player suppression flag in a concurrent map keyed by player UUID, where a key being
 * present means suppression is on.
 */
package dev.samp.sampcoasters.track;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Server-side per-player flag for suppressing neighbor smoothing during coaster track placement.
 */
public final class CoasterTrackPlacementNeighborSmoothSuppress {
    private CoasterTrackPlacementNeighborSmoothSuppress() {
    }

    /**
     * Only Boolean.TRUE is ever stored, so the map holds just the players whose suppression is on.
     */
    private static final Map<UUID, Boolean> SERVER_SUPPRESS = new ConcurrentHashMap<>();

    public static void setServerSuppress(final UUID playerId, final boolean suppress) {
        if (suppress) {
            SERVER_SUPPRESS.put(playerId, Boolean.TRUE);
        } else {
            SERVER_SUPPRESS.remove(playerId);
        }
    }

    public static boolean isSuppress(final UUID playerId) {
        return SERVER_SUPPRESS.containsKey(playerId);
    }

    /**
     * Same effect as setServerSuppress(id, false); removing an absent id changes nothing.
     */
    public static void clearPlayer(final UUID playerId) {
        SERVER_SUPPRESS.remove(playerId);
    }
}
