package dev.samp.sampcoasters.balloon;

import net.minecraft.world.level.block.Block;
import dev.samp.sampcoasters.SampCoastersBlocks;
import dev.samp.sampphysics.api.LevelPods;
import dev.samp.sampphysics.api.Pod;
import dev.samp.sampphysics.api.PodZone;
import dev.samp.sampphysics.api.Pods;
import dev.samp.sampphysics.api.PoseCopy;
import dev.samp.sampphysics.api.ServerPod;
import dev.samp.sampphysics.api.ServerPods;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Materializes a balloon as a freshly-allocated {@link ServerPod} with
 * its own plot block, bound to a (hostPodId, hostCell) anchor.
 * <p>
 * Uses {@link ServerPods#create(PoseCopy)} so the new
 * sub-level has a fresh, empty plot.
 */
public final class BalloonSpawner {

    private BalloonSpawner() {}

    /**
     * Validate, allocate, register. Returns the new balloon {@link ServerPod}
     * on success, {@code null} on any precondition failure (not a host block,
     * host already has a live balloon, host sub-level missing, allocation
     * throw, block placement or block entity init failed).
     */
    @Nullable
    public static ServerPod tryAttach(ServerLevel level, BlockPos hostCell) {
        // Re-checked here because callers other than the attach payload may reach this without
        // validating the host.
        if (!BalloonPlacement.isValidHost(level, hostCell)) return null;
        var hostKeyOpt = BalloonHostKey.of(level, hostCell);
        if (hostKeyOpt == null) return null;
        BalloonHostKey hostKey = hostKeyOpt;
        // At most one live balloon per host key; the index is consulted first and a live match
        // refuses the attach.
        if (BalloonHostIndex.get(level).hasBalloonAt(hostKey)) {
            ServerPod existing = BalloonHostIndex.get(level).findByHost(level, hostKey);
            if (existing != null) return null;
            // Stale index entry: the registered balloon no longer exists.
            BalloonHostIndex.get(level).unregisterHost(hostKey);
        }

        LevelPods raw = Pods.in(level);
        if (!(raw instanceof ServerPods container)) return null;
        // A missing id gives null and is rejected below.
        ServerPod hostSub = container.byId(hostKey.hostPodId());
        if (hostSub == null || hostSub.isRemoved()) return null;

        // Seed the spawn at the tethered target above the host.
        Vector3d spawnAnchor = BalloonPlacement.desiredStringWorld(hostSub, hostKey.cell());
        if (spawnAnchor == null) return null;

        PoseCopy pose = new PoseCopy();
        pose.position().set(spawnAnchor);
        pose.rotation().set(new Quaterniond());

        try {
            // The fresh zone's centre chunk is ready, so the origin block can be placed at once.
            Pod sub = container.create(pose);

            PodZone plot = sub.zone();
            BlockState balloonState = SampCoastersBlocks.RED_BALLOON.get().defaultBlockState();
            var embedded = plot.localBlocks();
            // Flag 3 is the usual block update plus client notify; the origin block is what
            // isBalloonPod later checks.
            var placed = embedded.setBlock(BlockPos.ZERO, balloonState, Block.UPDATE_ALL);
            if (!placed) {
                // Clean up the orphan sub-level so a half-constructed balloon
                // body without a readable centre block isn't leaked.
                ((ServerPod) sub).remove();
                return null;
            }

            ServerPod balloonSub = (ServerPod) sub;
            var bbe = embedded.getBlockEntity(BlockPos.ZERO);
            if (!(bbe instanceof BalloonBlockEntity be)) {
                // No balloon block entity means the host cannot be bound, so the sub-level is
                // discarded rather than left as an untracked balloon.
                balloonSub.remove();
                return null;
            }
            be.bindHost(hostKey);

            // Alignment runs before registration so the index and tether controller never see the
            // balloon at its unaligned spawn pose.
            BalloonPoseAlignment.alignToNominal(level, container, balloonSub, hostSub, hostKey.cell());

            BalloonHostIndex.get(level).register(hostKey, balloonSub.id());
            // Register the balloon body with the tether controller so it is
            // tracked every physics tick.
            BalloonTetherController.register(balloonSub, be);
            return balloonSub;
        } catch (IllegalStateException ex) {
            return null;
        }
    }
}
