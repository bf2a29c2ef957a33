/*
 * Places a rivet as its own physics sub-level at a host block face. It checks the placement and
 * that the anchor is free, then creates a pod posed at the face anchor with the placement's world
 * orientation. An upward-facing rivet block is written at the pod's local origin, and its block
 * entity is bound to the host, aligned, locked and recorded in the host index. A failed step
 * discards the pod and yields null.
 */
package dev.samp.sampcoasters.rivet;

import dev.samp.sampcoasters.SampCoastersBlocks;
import dev.samp.sampphysics.api.LevelPods;
import dev.samp.sampphysics.api.Pod;
import dev.samp.sampphysics.api.PodZone;
import dev.samp.sampphysics.api.Pods;
import dev.samp.sampphysics.api.PoseCopy;
import dev.samp.sampphysics.api.ServerPod;
import dev.samp.sampphysics.api.ServerPods;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;

/**
 * Creates the rivet sub-level that sits at a host face anchor.
 */
public final class RivetSpawner {
    private RivetSpawner() {
    }

    /**
     * Returns null for an invalid placement, an occupied anchor, a container that is not
     * server-side, a failed block write, a missing rivet block entity or an IllegalStateException;
     * otherwise returns the registered pod.
     */
    @Nullable
    public static ServerPod tryPlace(final ServerLevel level, final RivetPlacement.Resolved placement) {
        if (!RivetPlacement.isValidPlacement(level, placement)) {
            return null;
        }

        final RivetAnchorKey anchor = RivetAnchorKey.from(level, placement);
        if (RivetHostIndex.get(level).hasRivetAt(anchor)) {
            return null;
        }

        final RivetHostKey hostKey = anchor.host();
        final LevelPods raw = Pods.in(level);
        // Only a server-side container is used here, since it is what creates the pod and allows
        // removing it.
        if (!(raw instanceof ServerPods container)) {
            return null;
        }

        final Vec3 faceAnchor = RivetPlacement.faceAnchorWorld(level, placement);
        final Quaterniond orientation = RivetPlacement.worldOrientation(level, placement);
        final PoseCopy pose = new PoseCopy();
        pose.position().set(faceAnchor.x, faceAnchor.y, faceAnchor.z);
        pose.rotation().set(orientation);

        try {
            // The new zone's centre chunk is ready, so the local setBlock can store the rivet at
            // origin.
            final Pod sub = container.create(pose);
            final PodZone plot = sub.zone();

            final BlockState rivetState = SampCoastersBlocks.RIVET.get().defaultBlockState()
                .setValue(RivetBlock.FACING, Direction.UP);
            // A failed write removes the new pod, so no empty sub-level remains.
            if (!plot.localBlocks().setBlock(BlockPos.ZERO, rivetState, Block.UPDATE_ALL)) {
                ((ServerPod) sub).remove();
                return null;
            }

            final ServerPod serverSub = (ServerPod) sub;
            serverSub.reweigh(1f);

            if (plot.localBlocks().getBlockEntity(BlockPos.ZERO) instanceof RivetBlockEntity be) {
                be.bindHost(
                    hostKey,
                    placement.face(),
                    RivetPlacement.attachment(placement),
                    placement.yRotationDegrees()
                );
                RivetPoseAlignment.alignToNominal(level, container, serverSub, be);
                be.applyHostLock(serverSub);
                // Registration comes last, so the anchor is only marked taken once the rivet is
                // bound, aligned and locked.
                RivetHostIndex.get(level).register(anchor, serverSub.id());
                return serverSub;
            }

            // A pod without a rivet block entity cannot be bound to the host, so it is discarded.
            serverSub.remove();
            return null;
        } catch (final IllegalStateException ignored) {
            return null;
        }
    }
}
