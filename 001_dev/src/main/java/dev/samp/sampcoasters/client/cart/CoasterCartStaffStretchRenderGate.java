package dev.samp.sampcoasters.client.cart;

import dev.samp.sampphysics.api.Pod;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.multiplayer.ClientLevel;

/**
 * Client-only staff-stretch visual: keeps the stretch on for {@link #RELEASE_COOLDOWN_TICKS}
 * after the staff grab is released while the snap stays engaged.
 */
@Environment(EnvType.CLIENT)
final class CoasterCartStaffStretchRenderGate {
    /**
     * Example: released at game tick 100 with snap still on, the stretch stays on for ticks 100 to
     * 103 and ends at 104.
     */
    static final int RELEASE_COOLDOWN_TICKS = 4;

    private static final Map<UUID, Long> COOLDOWN_UNTIL_GAME_TIME = new HashMap<>();
    private static final Map<UUID, Boolean> PREV_STAFF_GRABBING = new HashMap<>();
    /**
     * MIN_VALUE ensures the first call always starts a fresh tick scope.
     */
    private static long resultTickScope = Long.MIN_VALUE;
    private static final Map<UUID, Boolean> STRETCH_THIS_TICK = new HashMap<>();

    private CoasterCartStaffStretchRenderGate() {
    }

    static void clearSub(UUID subId) {
        COOLDOWN_UNTIL_GAME_TIME.remove(subId);
        PREV_STAFF_GRABBING.remove(subId);
        STRETCH_THIS_TICK.remove(subId);
    }

    /**
     * Stretch visual for {@code sub}, computed once per game tick. {@code snapEngaged} is the
     * client snap state; {@code staffGrabbingNow} is whether the staff is grabbing right now.
     */
    static boolean stretchRendering(ClientLevel level, Pod sub, boolean snapEngaged, boolean staffGrabbingNow) {
        long now = level.getGameTime();
        // Caches one result per sub per game tick. computeStretch updates the previous-grab state,
        // so running it twice in one tick would lose the release edge.
        if (now != resultTickScope) {
            resultTickScope = now;
            STRETCH_THIS_TICK.clear();
        }

        UUID id = sub.id();
        return STRETCH_THIS_TICK.computeIfAbsent(id,
            k -> computeStretch(id, snapEngaged, staffGrabbingNow, now));
    }

    private static boolean computeStretch(UUID id, boolean snapEngaged, boolean staffGrabbingNow, long now) {
        // put returns the prior value. No entry counts as not grabbing.
        boolean wasGrabbing = Boolean.TRUE.equals(PREV_STAFF_GRABBING.put(id, staffGrabbingNow));

        if (staffGrabbingNow) {
            COOLDOWN_UNTIL_GAME_TIME.remove(id);
            return snapEngaged;
        }
        // Losing the snap cancels any pending cooldown at once.
        if (!snapEngaged) {
            COOLDOWN_UNTIL_GAME_TIME.remove(id);
            return false;
        }

        // Release edge: grabbing on the last computed tick, not grabbing now, with snap still
        // engaged.
        if (wasGrabbing) {
            COOLDOWN_UNTIL_GAME_TIME.put(id, now + RELEASE_COOLDOWN_TICKS);
        }

        Long until = COOLDOWN_UNTIL_GAME_TIME.get(id);
        if (until == null) {
            return false;
        }
        if (now < until) {
            return true;
        }
        COOLDOWN_UNTIL_GAME_TIME.remove(id);
        return false;
    }
}
