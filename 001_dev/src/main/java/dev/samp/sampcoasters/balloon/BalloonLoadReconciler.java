/*
 * Keeps a per-dimension countdown of ticks and, once a short delay passes, re-runs balloon
 * reconciliation every server tick until the countdown ends. Reconciling walks the level's server
 * pods, keeps live balloon pods, and reads each one's balloon block entity. It recomputes the host
 * key, then rebinds or refreshes the host binding. The pod is recorded in the host index, and when
 * the host pod resolves, the balloon is optionally snapped to its nominal pose and its tether is
 * registered.
 */
package dev.samp.sampcoasters.balloon;

import dev.samp.sampphysics.api.LevelPods;
import dev.samp.sampphysics.api.Pod;
import dev.samp.sampphysics.api.Pods;
import dev.samp.sampphysics.api.ServerPod;
import dev.samp.sampphysics.api.ServerPods;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class BalloonLoadReconciler {
    private static final int INITIAL_DELAY_TICKS = 2;
    // Reconciliation is repeated every tick for this many ticks after the initial delay.
    private static final int RETRY_TICKS = 40;
    /**
     * Maps each dimension to its remaining ticks. It is static, so it is shared by all levels of
     * the server.
     */
    private static final Map<ResourceKey<Level>, Integer> PENDING = new HashMap<>();

    private BalloonLoadReconciler() {
    }

    public static void schedule(ServerLevel level) {
        // Calling this again for a scheduled dimension overwrites its value, so the full delay and
        // retry window restart.
        PENDING.put(level.dimension(), INITIAL_DELAY_TICKS + RETRY_TICKS);
    }

    public static void clear(ServerLevel level) {
        PENDING.remove(level.dimension());
    }

    public static void serverTick(MinecraftServer server) {
        if (PENDING.isEmpty()) {
            return;
        }

        var iterator = PENDING.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            ServerLevel level = server.getLevel(entry.getKey());
            // A dimension the server no longer returns is dropped rather than counted down.
            if (level == null) {
                iterator.remove();
                continue;
            }

            int ticksLeft = entry.getValue() - 1;
            // Still inside the initial delay: with a start of 42, values 41 and 40 both pass this
            // test, so the first reconcile happens on the third tick.
            if (ticksLeft >= RETRY_TICKS) {
                entry.setValue(ticksLeft);
                continue;
            }

            reconcile(level);
            // From a start of 42, reconciles run at values 39 down to 0, which gives 40 runs
            // before the entry is removed.
            if (ticksLeft <= 0) {
                iterator.remove();
            } else {
                entry.setValue(ticksLeft);
            }
        }
    }

    /**
     * This overload snaps balloons to their nominal pose, while the single-balloon overloads
     * without a flag do not.
     */
    public static void reconcile(ServerLevel level) {
        reconcile(level, true);
    }

    /**
     * @param snapNominalPose when true, also snap each balloon to its nominal pose above the host; when false, only fix host bindings.
     */
    public static void reconcile(ServerLevel level, boolean snapNominalPose) {
        LevelPods raw = Pods.in(level);
        // Only a server-side pod container is handled; otherwise the call does nothing.
        if (!(raw instanceof ServerPods container)) {
            return;
        }

        for (Pod rawSub : container.all()) {
            if (!(rawSub instanceof ServerPod balloonSub) || balloonSub.isRemoved()) {
                continue;
            }
            if (!BalloonResolve.isBalloonPod(balloonSub)) {
                continue;
            }

            reconcileBalloon(level, container, balloonSub, snapNominalPose);
        }
    }

    public static void reconcileBalloon(ServerLevel level, ServerPod balloonSub) {
        // Defaults to fixing host bindings only, without moving the balloon.
        reconcileBalloon(level, balloonSub, false);
    }

    public static void reconcileBalloon(ServerLevel level, ServerPod balloonSub, boolean snapNominalPose) {
        LevelPods raw = Pods.in(level);
        if (!(raw instanceof ServerPods container)) {
            return;
        }
        reconcileBalloon(level, container, balloonSub, snapNominalPose);
    }

    public static void reconcileBalloon(ServerLevel level, ServerPods container, ServerPod balloonSub) {
        reconcileBalloon(level, container, balloonSub, false);
    }

    public static void reconcileBalloon(ServerLevel level, ServerPods container, ServerPod balloonSub, boolean snapNominalPose) {
        if (!balloonSub.isRemoved() && BalloonResolve.isBalloonPod(balloonSub)) {
            // The balloon's block entity is looked up at the origin of the pod's local block
            // space.
            BlockEntity blockEntity = balloonSub.zone().localBlocks().getBlockEntity(BlockPos.ZERO);
            if (blockEntity instanceof BalloonBlockEntity be) {
                BalloonHostIndex hostIndex = BalloonHostIndex.get(level);
                BalloonHostKey hostKey = BalloonHostKey.relocateHostKey(level, be, balloonSub);
                // With no host key, the block entity is left unchanged, nothing is added to the
                // index and no tether is registered.
                if (hostKey == null) {
                    return;
                }
                if (!hostKey.equals(be.hostKey())) {
                    be.rebindHost(hostKey);
                } else {
                    be.refreshHostLattice(level, hostKey);
                }

                // Reads be.hostKey() after the possible rebind, so the index records the key just
                // applied.
                hostIndex.registerLoaded(be.hostKey(), balloonSub.id());
                ServerPod hostSub = BalloonPlacement.resolveHostSub(level, be.hostPodId());
                // The pose snap and tether registration both need a resolved host pod and are
                // skipped when there is none.
                if (hostSub != null) {
                    if (snapNominalPose) {
                        BalloonPoseAlignment.alignToNominal(level, container, balloonSub, hostSub, hostKey.cell());
                    }
                    BalloonTetherController.register(balloonSub, be);
                }
            }
        }
    }
}
