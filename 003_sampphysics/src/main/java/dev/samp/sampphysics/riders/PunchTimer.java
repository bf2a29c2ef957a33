package dev.samp.sampphysics.riders;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * How often a player may punch pods: once in a few ticks.
 */
public final class PunchTimer {
    private static final int TICKS_BETWEEN = 4;

    private final Map<UUID, Long> last = new HashMap<>();
    private long tick;

    public void tick() {
        tick++;
        last.values().removeIf(at -> tick - at >= TICKS_BETWEEN);
    }

    /** Whether the player may punch now; a punch let through starts the wait again. */
    public boolean allows(final UUID player) {
        return last.putIfAbsent(player, tick) == null;
    }
}
