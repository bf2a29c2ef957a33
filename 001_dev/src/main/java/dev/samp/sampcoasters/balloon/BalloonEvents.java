package dev.samp.sampcoasters.balloon;

import dev.samp.sampphysics.api.LevelPods;
import dev.samp.sampphysics.api.Pod;
import dev.samp.sampphysics.api.Pods;
import dev.samp.sampphysics.api.ServerPod;
import dev.samp.sampphysics.api.ServerPods;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.jetbrains.annotations.Nullable;

/**
 * Subscribes on the mod event bus for the "sampcoasters" mod; all handlers run server-side only
 * and return early for client levels.
 */
@EventBusSubscriber(modid = "sampcoasters")
public final class BalloonEvents {
    /**
     * Tracks which levels already carry the observer, so a repeated load event never adds the
     * observer or schedules reconciliation twice.
     */
    private static final Set<Level> OBSERVER_REGISTERED = ConcurrentHashMap.newKeySet();

    private static final SubLevelObserver BALLOON_OBSERVER = new SubLevelObserver() {
        @Override
        public void onSubLevelAdded(Pod subLevel) {
            // Client sublevels and sublevels outside a server level are ignored.
            if (!(subLevel instanceof ServerPod server) || !(subLevel.getLevel() instanceof ServerLevel level)) {
                return;
            }
            UUID splitFromId = server.getSplitFromSubLevel();
            // Only sublevels created by splitting another one are acted on; freshly created
            // sublevels pass through untouched.
            if (splitFromId != null) {
                ServerPod splitFrom = subLevelById(level, splitFromId);
                // A balloon that splits has lost its shape, so the original is popped; any other
                // split may have moved host blocks, so every balloon host is refreshed.
                if (splitFrom != null && BalloonResolve.isBalloonPod(splitFrom)) {
                    BalloonRemoval.pop(level, splitFrom);
                } else {
                    BalloonAssembly.refreshAllBalloonHosts(level);
                }
            }
        }

        @Override
        public void onSubLevelRemoved(Pod subLevel, SubLevelRemovalReason reason) {
            // Only a true removal clears index and tether state; other reasons, such as unloading,
            // keep the balloon registered so it can be restored later.
            if (reason != SubLevelRemovalReason.REMOVED || !(subLevel.getLevel() instanceof ServerLevel level)) {
                return;
            }
            BalloonHostIndex.get(level).unregisterBalloon(subLevel.id());
            BalloonTetherController.unregister(subLevel.id());
        }
    };

    private BalloonEvents() {
    }

    @SubscribeEvent
    public static void onLevelLoad(LevelEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        LevelPods raw = Pods.in(level);
        if (!(raw instanceof ServerPods container)) {
            return;
        }
        // The add doubles as the once-per-level guard, so observer and reconciler scheduling
        // happen together or not at all.
        if (OBSERVER_REGISTERED.add(level)) {
            container.addObserver(BALLOON_OBSERVER);
            BalloonLoadReconciler.schedule(level);
        }
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        // Removing the level lets a later load of the same level register the observer again.
        OBSERVER_REGISTERED.remove(event.getLevel());
        if (event.getLevel() instanceof ServerLevel level) {
            BalloonLoadReconciler.clear(level);
        }
    }

    @SubscribeEvent
    public static void onServerTickPost(ServerTickEvent.Post event) {
        BalloonLoadReconciler.serverTick(event.getServer());
    }

    @SubscribeEvent
    public static void onHostBroken(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // The broken position is matched against each host's live lattice cell, not against the
        // stored plot-local cell.
        BalloonHostIndex.get(level).breakBalloonsOnHostCell(level, event.getPos());
    }

    /**
     * Runs at high priority so a balloon hit is consumed before normal-priority listeners react to
     * the impact.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onProjectileImpact(ProjectileImpactEvent event) {
        if (!(event.getProjectile().level() instanceof ServerLevel level)) {
            return;
        }
        HitResult hit = event.getRayTraceResult();
        // Only block hits can strike a balloon; entity and miss results pass through.
        if (hit.getType() != HitResult.Type.BLOCK) {
            return;
        }
        ServerPod balloon = BalloonResolve.findBalloonAtImpact(level, (BlockHitResult) hit);
        if (balloon != null) {
            BalloonRemoval.pop(level, balloon);
            // Cancelling stops the projectile's normal block impact after the balloon has popped.
            event.setCanceled(true);
        }
    }

    @Nullable
    private static ServerPod subLevelById(ServerLevel level, UUID id) {
        LevelPods raw = Pods.in(level);
        if (!(raw instanceof ServerPods container)) {
            return null;
        }
        // Removed sublevels count as absent, so a split source that is already gone leads to a
        // host refresh instead of a pop.
        return container.byId(id) instanceof ServerPod server && !server.isRemoved() ? server : null;
    }
}
