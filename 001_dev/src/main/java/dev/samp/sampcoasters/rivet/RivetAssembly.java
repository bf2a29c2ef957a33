package dev.samp.sampcoasters.rivet;

import dev.samp.sampcoasters.SampCoastersBlocks;
import dev.samp.sampphysics.api.BlockMove;
import dev.samp.sampphysics.api.LevelPods;
import dev.samp.sampphysics.api.Pod;
import dev.samp.sampphysics.api.Pods;
import dev.samp.sampphysics.api.ServerPod;
import dev.samp.sampphysics.api.ServerPods;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Reconciliation hook for Sable plot assembly. When a host sub-level's
 * blocks move, her rotation may change and Sable may place her at a new
 * world-cell. Any rivet on that plot has her face + attachment point baked
 * in plot-local space -- both of which are stale once the host rotates.
 *
 * <p>The {@link #onHostBlocksMoved} entry point walks every moved source
 * position, asks the per-level {@link RivetHostIndex} which anchors sat on
 * that host cell, and rebakes the face + attachment point in the new plot
 * using {@link RivetPlacement#rotateAttachment}. Anchors with no rivet
 * registered are skipped.</p>
 */
public final class RivetAssembly {

    /**
     * Static utility; not meant to be instantiated.
     */
    private RivetAssembly() {}

    /**
     * Called once Sable has moved host blocks. {@code transform.apply(oldCell)}
     * is the host cell in the resulting (post-move) level.
     *
     * @param level            source server level (for index lookup)
     * @param transform        Sable's pose transform (carries the rotation)
     * @param movedSources     source positions Sable just relocated
     * @param sourceSubLevelId source sub-level UUID; may be null
     */
    public static void onHostBlocksMoved(
        ServerLevel level,
        BlockMove transform,
        Iterable<BlockPos> movedSources,
        @Nullable UUID sourceSubLevelId
    ) {
        // The index and the new host keys both belong to the level the blocks moved within.
        RivetHostIndex index = RivetHostIndex.get(level);
        ServerLevel resultingLevel = level;
        for (BlockPos oldCell : movedSources) {
            // Null entries in the moved set are ignored rather than failing the whole pass.
            if (oldCell == null) continue;
            BlockPos newCell = transform.apply(oldCell);
            // The new cell is taken from the transform, so anchors follow their host even when it
            // lands at a different world-cell.
            RivetHostKey newHostKey = RivetHostKey.of(resultingLevel, newCell);
            rebindAnchorsOnHostCell(index, level, oldCell, newHostKey, transform);
        }
        // Refresh every rivet's host lock so the joint snaps against the
        // new host plot transform, not a stale cached one.
        refreshAllRivetHostLocks(level);
    }

    /**
     * Walk every anchor previously bound to {@code oldCell} and rebind it to
     * {@code newHostKey}, applying the rotation from the transform to the
     * stored face + attachment point.
     */
    private static void rebindAnchorsOnHostCell(
        RivetHostIndex index,
        ServerLevel level,
        BlockPos oldCell,
        RivetHostKey newHostKey,
        BlockMove transform
    ) {
        // Snapshot the set first -- removal modifies the underlying view.
        List<RivetAnchorKey> anchorsAtKey = new ArrayList<>(index.anchorsOnHostCell(oldCell));
        // Each anchor is rebound on its own, so one missing rivet does not stop the rest.
        for (RivetAnchorKey anchor : anchorsAtKey) {
            rebindAnchor(index, level, anchor, newHostKey, transform);
        }
    }

    private static void rebindAnchor(
        RivetHostIndex index,
        ServerLevel level,
        RivetAnchorKey anchor,
        RivetHostKey newHostKey,
        BlockMove transform
    ) {
        // The old key is removed before the new one is registered. If the transform leaves the key
        // unchanged, removing afterwards would drop the fresh entry. A null id means no rivet is
        // bound, so nothing is rebuilt.
        UUID rivetId = index.removeAnchor(anchor);
        if (rivetId == null) return;

        // The face is rotated by the transform's rotation. The attachment is rotated using the old
        // face, since its coordinates were recorded relative to that face.
        Direction newFace = transform.rotation().rotate(anchor.face());
        RivetPlacement.Attachment rotated = RivetPlacement.rotateAttachment(
            anchor.face(), new RivetPlacement.Attachment(anchor.lx(), anchor.ly(), anchor.lz()), transform);
        RivetAnchorKey newAnchor = anchor.withHost(newHostKey).withFaceAndAttachment(newFace, rotated);
        index.register(newAnchor, rivetId);

        // If the rivet's sub-level is gone or removed, only the index is updated and the block
        // entity is left alone.
        ServerPod rivetSub = findRivetSubLevel(level, rivetId);
        if (rivetSub != null) {
            RivetBlockEntity be = rivetBlockEntity(rivetSub);
            if (be != null) {
                be.rebindHost(newHostKey, newFace, rotated);
                // Re-apply the host lock against the moved host.
                be.applyHostLock(rivetSub);
            }
        }
    }

    @Nullable
    private static ServerPod findRivetSubLevel(ServerLevel level, UUID rivetId) {
        LevelPods raw = Pods.in(level);
        // Non-server containers are treated the same as a missing sub-level.
        if (!(raw instanceof ServerPods container)) return null;
        // Removed sub-levels are treated as absent, so callers never touch a plot that is being
        // torn down.
        if (container.byId(rivetId) instanceof ServerPod ssl && !ssl.isRemoved()) return ssl;
        return null;
    }

    @Nullable
    private static RivetBlockEntity rivetBlockEntity(ServerPod rivetSub) {
        LevelAccessor embedded = rivetSub.zone().localBlocks();
        // A rivet plot holds its block at the plot origin, so that is the only position checked.
        BlockEntity blockEntity = embedded.getBlockEntity(BlockPos.ZERO);
        return blockEntity instanceof RivetBlockEntity rivet ? rivet : null;
    }

    /**
     * Re-apply the host lock on every live rivet sub-level in this level.
     */
    public static void refreshAllRivetHostLocks(ServerLevel level) {
        // Runs over every sub-level, not only those touched by the move, so any cached host pose
        // is refreshed.
        LevelPods raw = Pods.in(level);
        if (!(raw instanceof ServerPods container)) return;
        for (Pod sub : container.all()) {
            if (!(sub instanceof ServerPod rivetSub)) continue;
            if (rivetSub.isRemoved()) continue;
            // Only refresh rivet plots -- cheap probe before we fetch the BE.
            if (!rivetSub.zone().localBlocks()
                .getBlockState(BlockPos.ZERO).is((Block) SampCoastersBlocks.RIVET.get())) {
                continue;
            }
            RivetBlockEntity be = rivetBlockEntity(rivetSub);
            if (be != null) be.applyHostLock(rivetSub);
        }
    }
}
