/*
 * Tracks, in one concurrent map shared by all callers, which players currently have link snap
 * suppressed on the server.
 */
package dev.samp.sampcoasters.track.cart;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Server-side per-player flag for suppressing link snap. Updated from {@link CoasterCartLinkSnapSuppressPayload}.
 */
public final class CoasterCartLinkSnap {
    /**
     * Only TRUE is ever stored, so the presence of a key is the whole flag; a null player ID
     * throws NullPointerException here.
     */
    private static final Map<UUID, Boolean> SERVER_SUPPRESS = new ConcurrentHashMap<>();

    private CoasterCartLinkSnap() {}

    public static void setServerSuppress(UUID playerId, boolean suppress) {
        if (suppress) {
            SERVER_SUPPRESS.put(playerId, Boolean.TRUE);
        } else {
            // Removing the entry rather than storing FALSE keeps the lookup a plain key check.
            SERVER_SUPPRESS.remove(playerId);
        }
    }

    public static boolean isSuppressLinkSnap(UUID playerId) {
        return SERVER_SUPPRESS.containsKey(playerId);
    }

    public static void clearPlayer(UUID playerId) {
        SERVER_SUPPRESS.remove(playerId);
    }
}
