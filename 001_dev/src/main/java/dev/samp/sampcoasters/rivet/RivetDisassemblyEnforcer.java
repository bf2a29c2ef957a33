/*
 * After a block move, breaks with drops every rivet block that landed at a destination, unless
 * that spot is the centre of a live pod whose origin block is a rivet. Rivets at such a spot stay.
 */
package dev.samp.sampcoasters.rivet;

import dev.samp.sampcoasters.SampCoastersBlocks;
import dev.samp.sampphysics.api.BlockMove;
import dev.samp.sampphysics.api.Pods;
import dev.samp.sampphysics.api.ServerPod;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

public final class RivetDisassemblyEnforcer {

    private RivetDisassemblyEnforcer() {
    }

    public static void cleanupRivetBlocksAfterMove(ServerLevel level, BlockMove transform, Iterable<BlockPos> movedSources) {
        RivetBlock rivet = SampCoastersBlocks.RIVET.get();
        for (BlockPos src : movedSources) {
            if (src == null) continue;
            BlockPos dst = transform.apply(src);
            BlockState state = level.getBlockState(dst);
            if (!state.is(rivet)) continue;
            if (shouldRetainRivetBlockAt(level, dst)) continue;
            // Flag 3 notifies both neighbours and clients, and the null entity means no breaker is
            // credited.
            level.destroyBlock(dst, true, null, 3);
        }
    }

    private static boolean shouldRetainRivetBlockAt(ServerLevel level, BlockPos levelPos) {
        if (!(Pods.at(level, levelPos) instanceof ServerPod ssl) || ssl.isRemoved()) {
            return false;
        }
        // Local position ZERO of the zone holds the pod's own rivet when the pod is a rivet pod.
        boolean isRivetPod = ssl.zone().localBlocks().getBlockState(BlockPos.ZERO).is(SampCoastersBlocks.RIVET.get());
        return isRivetPod && ssl.zone().center().equals(levelPos);
    }
}
