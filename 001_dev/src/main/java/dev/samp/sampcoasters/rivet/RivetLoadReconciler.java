/*
 * Re-links rivet sub-levels to the saved index after a level loads. schedule stores a countdown
 * per dimension in the static PENDING map. serverTick decrements it each tick and, after the
 * initial delay, calls reconcile every tick until it reaches zero. reconcile scans every live pod
 * whose local origin holds a rivet block and its block entity. For each one it refreshes the host
 * key, re-registers the rivet's anchor in RivetHostIndex, and then either breaks the rivet when
 * its host block is air or aligns its pose and reapplies the host lock.
 */
package dev.samp.sampcoasters.rivet;

import dev.samp.sampcoasters.SampCoastersBlocks;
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

/** Re-registers saved rivet sub-levels after world load. */
public final class RivetLoadReconciler {
    /**
     * The pending counter starts at INITIAL_DELAY_TICKS + RETRY_TICKS = 42 and counts down;
     * reconcile runs on ticks where the counter is below 40, so 40 runs after a 2-tick wait.
     */
    private static final int INITIAL_DELAY_TICKS = 2;
    private static final int RETRY_TICKS = 40;
    /**
     * Keyed by dimension rather than by level object. clear cancels the pending work for one
     * dimension.
     */
    private static final Map<ResourceKey<Level>, Integer> PENDING = new HashMap<>();

    private RivetLoadReconciler() {}

    public static void schedule(ServerLevel level) {
        // Calling schedule again restarts the full countdown, including the initial delay.
        PENDING.put(level.dimension(), INITIAL_DELAY_TICKS + RETRY_TICKS);
    }

    public static void clear(ServerLevel level) {
        PENDING.remove(level.dimension());
    }

    public static void serverTick(MinecraftServer server) {
        if (PENDING.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<ResourceKey<Level>, Integer>> it = PENDING.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<ResourceKey<Level>, Integer> entry = it.next();
            ServerLevel level = server.getLevel(entry.getKey());
            // A dimension the server no longer has is dropped without reconciling.
            if (level == null) {
                it.remove();
                continue;
            }
            int ticksLeft = entry.getValue() - 1;
            // Wait out the initial delay, then reconcile every tick for the retry window
            if (ticksLeft >= RETRY_TICKS) {
                entry.setValue(ticksLeft);
                continue;
            }
            reconcile(level);
            // The run made at ticksLeft 0 is the last one; the entry is then removed.
            if (ticksLeft <= 0) {
                it.remove();
            } else {
                entry.setValue(ticksLeft);
            }
        }
    }

    public static void reconcile(ServerLevel level) {
        // Levels without a server pod container are skipped.
        if (!(Pods.in(level) instanceof ServerPods container)) {
            return;
        }
        RivetHostIndex index = RivetHostIndex.get(level);
        for (Pod rawSub : container.all()) {
            if (!(rawSub instanceof ServerPod rivetSub) || rivetSub.isRemoved()) {
                continue;
            }
            // A pod counts as a rivet only when its local origin has both a RivetBlockEntity and
            // the rivet block state.
            BlockEntity actualHost = rivetSub.zone().localBlocks().getBlockEntity(BlockPos.ZERO);
            if (!(actualHost instanceof RivetBlockEntity be)
                    || !rivetSub.zone().localBlocks().getBlockState(BlockPos.ZERO).is(SampCoastersBlocks.RIVET.get())) {
                continue;
            }
            // The host key is recomputed from the current world at the stored host position. On a
            // mismatch the rivet is rebound, keeping its face and attachment.
            RivetHostKey resolvedHostKey = RivetHostKey.of(level, be.hostPos());
            if (!resolvedHostKey.equals(be.hostKey())) {
                be.rebindHost(resolvedHostKey, be.face(), be.attachment());
            }
            // Registration comes after the rebind, so the anchor key reflects the resolved host.
            // Stale anchors for this pod id are pruned.
            index.registerLoadedRivet(be.anchorKey(), rivetSub.id());
            // The host check reads the world block at hostPos. An air host breaks the rivet after
            // it has been registered, and alignment is skipped.
            if (level.getBlockState(be.hostPos()).isAir()) {
                RivetRemoval.onHostBroken(level, rivetSub);
                continue;
            }
            // Alignment runs before the host lock is applied to the pod.
            RivetPoseAlignment.alignToNominal(level, container, rivetSub, be);
            be.applyHostLock(rivetSub);
        }
    }
}
