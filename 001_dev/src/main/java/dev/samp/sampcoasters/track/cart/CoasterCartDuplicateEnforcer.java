/*
 * Keeps only one cart bearing block per cart pod by destroying the extras, both inside a pod's own
 * zone and on the world grid after blocks are moved. Inside a zone, the representative from the
 * cached bearing scan is kept and every other bearing cell is destroyed through the zone's local
 * block accessor. After a move, each destination that holds a bearing is destroyed unless it is
 * the representative of the cart pod found at that spot.
 */
package dev.samp.sampcoasters.track.cart;

import dev.samp.sampcoasters.SampCoastersBlocks;
import dev.samp.sampphysics.api.BlockMove;
import dev.samp.sampphysics.api.Pod;
import dev.samp.sampphysics.api.PodZone;
import dev.samp.sampphysics.api.Pods;
import dev.samp.sampphysics.api.ServerPod;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** Drops duplicate cart bearing blocks. */
final class CoasterCartDuplicateEnforcer {

    private CoasterCartDuplicateEnforcer() {
    }

    /**
     * Returns true only if at least one extra bearing was actually destroyed; a zone with no
     * representative or with a single bearing is left alone.
     */
    static boolean enforceSingleCart(ServerPod sub) {
        PodZone zone = sub.zone();
        Block bearingBlock = SampCoastersBlocks.COASTER_CART_BLOCK.get();
        CoasterCartZoneScan.BearingScanResult scan = CoasterCartBearingTickCache.scan(sub);
        BlockPos kept = scan.representative();
        if (kept == null) {
            return false;
        }
        if (scan.bearingCount() <= 1) {
            return false;
        }
        BlockPos zoneOrigin = zone.center();
        LevelAccessor embedded = zone.localBlocks();
        // A one-element array lets the lambda record a removal, since captured locals must be
        // effectively final.
        boolean[] removed = {false};
        CoasterCartZoneScan.forEachBearingWorldCell(zone, bearingBlock, mut -> {
            if (kept.equals(mut)) {
                return;
            }
            // Checks the live block so that a listed cell no longer holding a bearing is skipped.
            BlockState state = sub.getLevel().getBlockState(mut);
            if (!state.is(bearingBlock)) {
                return;
            }
            // The world cell is shifted into zone-local coordinates by subtracting the zone
            // center, for example world (10,64,5) with center (8,64,4) gives local (2,0,1); flag 3
            // both updates neighbours and sends the change to clients.
            BlockPos local = mut.immutable().subtract(zoneOrigin);
            if (embedded.destroyBlock(local, true, null, 3)) {
                removed[0] = true;
            }
        });
        return removed[0];
    }

    /**
     * Breaks cart blocks at the moved destinations on the world grid, unless they are the kept bearing of a cart pod.
     */
    static void breakCartBlocksOnWorldGridAfterMove(ServerLevel level, BlockMove transform, Iterable<BlockPos> movedSources) {
        Block bearingBlock = SampCoastersBlocks.COASTER_CART_BLOCK.get();
        for (BlockPos src : movedSources) {
            if (src == null) {
                continue;
            }
            // Each destination is the move transform applied to its source.
            BlockPos dst = transform.apply(src);
            BlockState state = level.getBlockState(dst);
            if (state.is(bearingBlock)) {
                if (shouldRetainCartBlockAt(level, dst, bearingBlock)) {
                    continue;
                }
                level.destroyBlock(dst, true, null, 3);
            }
        }
    }

    /** Keeps a bearing block only if it is the representative bearing of the cart pod at that position. */
    private static boolean shouldRetainCartBlockAt(ServerLevel level, BlockPos levelPos, Block bearingBlock) {
        Pod sub = Pods.at(level, levelPos);
        if (sub == null || !CoasterCartResolve.isCartPod(sub)) {
            return false;
        }
        // Server pods reuse the per-tick cached scan, and other pods fall back to a direct zone
        // scan.
        BlockPos kept = sub instanceof ServerPod serverPod
                ? CoasterCartBearingTickCache.scan(serverPod).representative()
                : CoasterCartZoneScan.representativeBearingZonePos(sub.zone(), bearingBlock);
        return kept != null && kept.equals(levelPos);
    }
}
