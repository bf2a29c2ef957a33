/*
 * Removes a rivet pod when either its host cell or the rivet block itself is broken. Both full
 * paths unlock the block entity, unregister the pod from the host index, split off attached blocks
 * and refresh host locks before removing the pod. REMOVING marks pods that onHostBroken is
 * currently detaching, so a later call for the same pod made during that work returns early. While
 * an assembly move is active, the rivet-block path only unlocks, unregisters and removes.
 */
package dev.samp.sampcoasters.rivet;

import dev.samp.sampcoasters.SampCoastersBlocks;
import dev.samp.sampphysics.api.ServerPod;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Server-side rivet removal: rivet-block break and host-block break.
 */
public final class RivetRemoval {

    /**
     * Pod ids under host-break removal; the finally block in onHostBroken drops the id even if
     * detaching throws.
     */
    private static final Set<UUID> REMOVING = ConcurrentHashMap.newKeySet();

    private RivetRemoval() {}

    public static boolean isRemoving(UUID rivetPodId) {
        return REMOVING.contains(rivetPodId);
    }

    /** Host cell was broken in the world — detach attached blocks, drop the rivet and remove its pod. */
    public static void onHostBroken(ServerLevel level, ServerPod rivetSub) {
        // add returns false when the id is already present, so a second call for the same pod
        // exits.
        if (rivetSub.isRemoved() || !REMOVING.add(rivetSub.id())) return;
        try {
            detachAndRemove(level, rivetSub, true);
        } finally {
            REMOVING.remove(rivetSub.id());
        }
    }

    /** Rivet block removed while an assembly move is active — only the pod is removed. */
    public static void onRivetBlockRemovedDuringMove(ServerLevel level, ServerPod rivetSub) {
        // Unlike detachAndRemove, this path neither splits attached blocks nor refreshes host
        // locks.
        if (rivetSub.isRemoved() || isRemoving(rivetSub.id())) return;
        RivetBlockEntity be = rivetBlockEntity(rivetSub);
        if (be != null) {
            be.removeWorldLock();
            RivetHostIndex.get(level).unregisterRivet(rivetSub.id());
        }
        if (!rivetSub.isRemoved()) rivetSub.remove();
    }

    /** Rivet block removed — remove the pod. */
    public static void onRivetBlockRemoved(ServerLevel level, ServerPod rivetSub) {
        // An active assembly move takes precedence over the removed and removing checks below.
        if (RivetAssemblyMoveContext.isActive()) {
            onRivetBlockRemovedDuringMove(level, rivetSub);
            return;
        }
        if (rivetSub.isRemoved() || isRemoving(rivetSub.id())) return;
        // false: no drop is spawned and no block is set to air on this path.
        detachAndRemove(level, rivetSub, false);
    }

    private static void detachAndRemove(ServerLevel level, ServerPod rivetSub,
                                        boolean breakRivetBlock) {
        if (rivetSub.isRemoved()) return;
        RivetBlockEntity be = rivetBlockEntity(rivetSub);
        if (be != null) {
            be.removeWorldLock();
            RivetHostIndex.get(level).unregisterRivet(rivetSub.id());
        }
        // Attached blocks are split off before host locks are refreshed for all rivets.
        RivetDisassembly.splitAttachedBlocks(level, rivetSub);
        RivetAssembly.refreshAllRivetHostLocks(level);
        if (breakRivetBlock) {
            BlockPos rivetCell = rivetSub.zone().center();
            BlockState rivetState = level.getBlockState(rivetCell);
            // The drop is spawned only if the zone centre still holds a rivet block, and before
            // the cell becomes air, while its block entity can still be read.
            if (rivetState.is(SampCoastersBlocks.RIVET.get())) {
                BlockEntity blockEntity = level.getBlockEntity(rivetCell);
                RivetDrop.spawn(level, rivetCell, rivetState, blockEntity,
                        null, ItemStack.EMPTY);
                level.setBlock(rivetCell, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
        if (!rivetSub.isRemoved()) rivetSub.remove();
    }

    @Nullable
    private static RivetBlockEntity rivetBlockEntity(ServerPod rivetSub) {
        // The rivet block entity is looked up at BlockPos.ZERO of the pod's local blocks; any
        // other block entity yields null.
        LevelAccessor embedded = rivetSub.zone().localBlocks();
        BlockEntity blockEntity = embedded.getBlockEntity(BlockPos.ZERO);
        return blockEntity instanceof RivetBlockEntity rivet ? rivet : null;
    }
}
