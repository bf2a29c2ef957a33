/*
 * Routes server-side level, tick, block-break and projectile events to balloon bookkeeping, and
 * returns early for anything that is not a ServerLevel. A level load schedules reconciliation at
 * most once per level, using a shared concurrent set that an unload empties again for that level.
 * Each post-server tick drives the reconciler. Breaking a block pops the balloons hosted on that
 * cell, and a projectile that hits a balloon block pops it and cancels the hit. Loading the class
 * registers a pod-removal listener that drops the removed pod from the host index and the tether
 * controller.
 */
package dev.samp.sampcoasters.balloon;

import dev.samp.sampcoasters.wiring.events.BlockMoment;
import dev.samp.sampcoasters.wiring.events.ProjectileHit;
import dev.samp.sampcoasters.wiring.events.ServerTick;
import dev.samp.sampcoasters.wiring.events.WorldMoment;
import dev.samp.sampphysics.api.LevelPods;
import dev.samp.sampphysics.api.PodEvents;
import dev.samp.sampphysics.api.Pods;
import dev.samp.sampphysics.api.ServerPod;
import dev.samp.sampphysics.api.ServerPods;
import dev.samp.sampphysics.pod.RemovalKind;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.jetbrains.annotations.Nullable;

/**
 * Balloon listeners fed by CoasterFabricEventBridge; all handlers run server-side only
 * and return early for client levels.
 */
public final class BalloonEvents {
    /**
     * Tracks which levels were already seen, so a repeated load event never schedules
     * reconciliation twice.
     */
    private static final Set<Level> OBSERVER_REGISTERED = ConcurrentHashMap.newKeySet();

    /** Splits refresh balloon hosts through PodEvents.onSplit (SampCoasters). */
    private static final BiConsumer<ServerPod, RemovalKind> BALLOON_REMOVED = (subLevel, reason) -> {
        // Only REMOVED clears bookkeeping; any other removal kind leaves the pod's host-index
        // entry and tether registration in place.
        if (reason != RemovalKind.REMOVED) {
            return;
        }
        BalloonHostIndex.get(subLevel.getLevel()).unregisterBalloon(subLevel.id());
        BalloonTetherController.unregister(subLevel.id());
    };

    static {
        // Runs at class initialization, which any first call to a static handler here triggers, so
        // the listener is in place before the first event is handled.
        PodEvents.onRemoved(BALLOON_REMOVED);
    }

    private BalloonEvents() {
    }

    public static void onLevelLoad(WorldMoment.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        LevelPods raw = Pods.in(level);
        // A level whose pod container is not the server implementation is not added to the set, so
        // a later load can still schedule reconciliation for it.
        if (!(raw instanceof ServerPods)) {
            return;
        }
        // The add doubles as the once-per-level guard for reconciler scheduling.
        if (OBSERVER_REGISTERED.add(level)) {
            BalloonLoadReconciler.schedule(level);
        }
    }

    public static void onLevelUnload(WorldMoment.Unload event) {
        // Removing the level lets a later load of the same level schedule reconciliation again.
        OBSERVER_REGISTERED.remove(event.getLevel());
        // The set entry is dropped for any level, but reconciler state is cleared only for server
        // levels.
        if (event.getLevel() instanceof ServerLevel level) {
            BalloonLoadReconciler.clear(level);
        }
    }

    public static void onServerTickPost(ServerTick.Post event) {
        BalloonLoadReconciler.serverTick(event.getServer());
    }

    public static void onHostBroken(BlockMoment.Breaking event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        BalloonHostIndex.get(level).breakBalloonsOnHostCell(level, event.getPos());
    }

    public static void onProjectileImpact(ProjectileHit event) {
        if (!(event.getProjectile().level() instanceof ServerLevel level)) {
            return;
        }
        HitResult hit = event.getRayTraceResult();
        // Entity hits and misses are left untouched, because only a block hit can land on a
        // balloon.
        if (hit.getType() != HitResult.Type.BLOCK) {
            return;
        }
        ServerPod balloon = BalloonResolve.findBalloonAtImpact(level, (BlockHitResult) hit);
        if (balloon != null) {
            BalloonRemoval.pop(level, balloon);
            // Cancelling only after a balloon was found and popped leaves the normal impact
            // handling for every other block hit.
            event.setCanceled(true);
        }
    }

    @Nullable
    private static ServerPod subLevelById(ServerLevel level, UUID id) {
        LevelPods raw = Pods.in(level);
        if (!(raw instanceof ServerPods container)) {
            return null;
        }
        return container.byId(id) instanceof ServerPod server && !server.isRemoved() ? server : null;
    }
}
