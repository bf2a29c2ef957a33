/*
 * Keeps rail sounds playing for coaster-cart pods near the listener. Each client tick it scans the
 * level's pods and keeps carts within range. For each newly seen cart it starts one looping
 * instance per layer. It stops the layers of any cart not seen this tick. Each instance reads lift
 * state from the shared ON_LIFT set through a supplier. If the level has no pod container, every
 * sound is stopped.
 */
package dev.samp.sampcoasters.client.sound;

import dev.samp.sampcoasters.client.cart.CoasterCartClientFrameCache;
import dev.samp.sampcoasters.track.cart.CoasterCartResolve;
import dev.samp.sampphysics.api.LevelPods;
import dev.samp.sampphysics.api.Pod;
import dev.samp.sampphysics.api.Pods;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.world.phys.Vec3;

/** Manages one set of layered {@link CoasterCartRailSoundInstance}s per
 * coaster-cart pod near the listener, with a start/stop radius hysteresis. */
@Environment(EnvType.CLIENT)
public final class CoasterCartRailSoundController {

    /**
     * Maps a cart pod id to its playing layers, one per Layer value.
     */
    private static final Map<UUID, List<CoasterCartRailSoundInstance>> ACTIVE = new HashMap<>();
    /**
     * A change here reaches each layer's volume on that layer's next tick.
     */
    private static final Set<UUID> ON_LIFT = new HashSet<>();

    /**
     * Distances are compared squared. A cart 60 blocks away (3600) is not started, since 3600 >
     * 3136. A cart already playing keeps playing, since 3600 <= 4096.
     */
    private static final double START_DIST_SQ = 56.0 * 56.0;
    private static final double STOP_DIST_SQ  = 64.0 * 64.0;

    private CoasterCartRailSoundController() {}

    public static void clientTick(ClientLevel level) {
        LevelPods container = Pods.in(level);
        if (container == null) { stopAll(); return; }

        SoundManager sm = Minecraft.getInstance().getSoundManager();
        // Lift state is refreshed only every fourth game tick. Between refreshes, ON_LIFT keeps
        // its last value.
        boolean liftCheck = level.getGameTime() % 4L == 0L;

        // With no player, distSq is 0, so every cart counts as in range.
        Vec3 listener = Minecraft.getInstance().player == null ? null : Minecraft.getInstance().player.position();

        Set<UUID> present = new HashSet<>();
        for (Pod sub : container.all()) {
            if (sub.isRemoved() || !CoasterCartResolve.isCartPod(sub)) continue;
            UUID id = sub.id();

            double distSq = listener == null ? 0.0 : sub.pose()
                .toWorld(Vec3.atCenterOf(sub.zone().center()))
                .distanceToSqr(listener);
            if (distSq > (ACTIVE.containsKey(id) ? STOP_DIST_SQ : START_DIST_SQ)) continue;

            present.add(id);

            if (liftCheck) {
                if (CoasterCartClientFrameCache.onChainLift(level, sub)) ON_LIFT.add(id);
                else ON_LIFT.remove(id);
            }

            // A cart first seen on a tick without a lift check starts with its lift state false.
            if (!ACTIVE.containsKey(id)) {
                List<CoasterCartRailSoundInstance> layers = new ArrayList<>();
                for (CoasterCartRailSoundInstance.Layer layer : CoasterCartRailSoundInstance.Layer.values()) {
                    CoasterCartRailSoundInstance snd =
                        new CoasterCartRailSoundInstance(sub, layer, () -> ON_LIFT.contains(id));
                    sm.play(snd);
                    layers.add(snd);
                }
                ACTIVE.put(id, layers);
            }
        }

        // This stops and drops carts that were removed, that left range or that the loop skipped.
        ACTIVE.entrySet().removeIf(e -> {
            if (present.contains(e.getKey())) return false;
            e.getValue().forEach(sm::stop);
            return true;
        });
        // This drops lift flags for carts that are no longer present, so a later start begins with
        // lift state false.
        ON_LIFT.retainAll(present);
    }

    private static void stopAll() {
        if (ACTIVE.isEmpty()) return;
        SoundManager sm = Minecraft.getInstance().getSoundManager();
        ACTIVE.values().forEach(l -> l.forEach(sm::stop));
        ACTIVE.clear();
        ON_LIFT.clear();
    }
}
