package dev.samp.sampcoasters.physics;

import dev.samp.sampcoasters.balloon.BalloonAssembly;
import dev.samp.sampcoasters.rivet.RivetAssembly;
import dev.samp.sampcoasters.rivet.RivetAssemblyMoveContext;
import dev.samp.sampcoasters.rivet.RivetDisassemblyEnforcer;
import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlockEntity;
import dev.samp.sampcoasters.track.assembly.CoasterBezierAssemblyRotationFix;
import dev.samp.sampcoasters.track.cart.CoasterCartResolve;
import dev.samp.sampcoasters.track.cart.CoasterCartSeatedEntityCollision;
import dev.samp.sampcoasters.track.cart.CoasterCartTrainLinkConstraint;
import dev.samp.sampcoasters.track.cart.CoasterCartTrainLinkSync;
import dev.samp.sampcoasters.track.glue.CoasterGlueAssemblyRailSplitter;
import dev.samp.sampphysics.api.BlockMove;
import dev.samp.sampphysics.api.Pod;
import dev.samp.sampphysics.api.PodEvents;
import dev.samp.sampphysics.api.Pods;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Wires sampcoasters rider/track code into generic pod/world engine events.
 */
public final class EngineExtensions {

    private EngineExtensions() {}

    public static void register() {
        // The engine calls beforeAssemble, then moving, then moved. The hooks share state through
        // RIVET_MOVE_SOURCE_POD and ASSEMBLING.
        PodEvents.onBlockMoves(new PodEvents.BlockMoves() {
            @Override public void beforeAssemble(ServerLevel level, Iterable<BlockPos> blocks) {
                // Glue assembly rule first.
                CoasterGlueAssemblyRailSplitter.splitRailsSpanningGlueBoundary(level, blocks);
            }

            @Override public void moving(ServerLevel level, BlockMove move, Iterable<BlockPos> blocks) {
                // Record the move's source pod for rivet assembly.
                beginRivetMove(level, blocks);
                // Prepare anchors' kinetic state for the move.
                for (BlockPos src : blocks) {
                    if (src != null && level.getBlockEntity(src) instanceof CoasterAnchorpointBlockEntity anchor) {
                        anchor.prepareKineticForAssemblyMove();
                    }
                }
                // Stays true until the finally block in moved clears it.
                CoasterAnchorpointBlockEntity.ASSEMBLING.set(true);
            }

            @Override public void moved(ServerLevel level, BlockMove move, Iterable<BlockPos> blocks) {
                // Break track-owned cart blocks.
                CoasterCartResolve.breakCartBlocksAfterAssemblyMove(level, move, blocks);
                // Hand the source pod to rivet and balloon assemblies.
                try {
                    // Rivet and balloon assemblies get the same source pod, which is null if no
                    // moved block sat in a pod.
                    RivetAssembly.onHostBlocksMoved(level, move, blocks, RIVET_MOVE_SOURCE_POD.get());
                    BalloonAssembly.onHostBlocksMoved(level, move, blocks, RIVET_MOVE_SOURCE_POD.get());
                    RivetDisassemblyEnforcer.cleanupRivetBlocksAfterMove(level, move, blocks);
                } finally {
                    // Cleared in finally even if a handler throws, so a later move on this thread
                    // never sees this move's pod or rivet context.
                    RIVET_MOVE_SOURCE_POD.remove();
                    RivetAssemblyMoveContext.end();
                }
                // Fix bezier rotations, then clear the assembling flag.
                try {
                    CoasterBezierAssemblyRotationFix.afterMoveBlocks(level, move, blocks);
                } finally {
                    // Reset even if the rotation fix throws.
                    CoasterAnchorpointBlockEntity.ASSEMBLING.set(false);
                }
            }
        });

        // Extend the loading dependency chain with train-linked carts.
        PodEvents.onLoadGroup(CoasterCartTrainLinkConstraint::augmentLoadingDependencyChain);
        // Let the seated-entity filter skip entity/cart collisions.
        PodEvents.onCollision(CoasterCartSeatedEntityCollision::shouldSkipEntityCartCollision);
        // Send train link data for carts shown to a player.
        PodEvents.onShown((player, pod) -> {
            if (CoasterCartResolve.isCartPod(pod)) {
                CoasterCartTrainLinkSync.sendCartToPlayer(player, pod);
            }
        });
    }

    /** Source pod for a rigid move on the current thread, if one was found. */
    private static final ThreadLocal<UUID> RIVET_MOVE_SOURCE_POD = new ThreadLocal<>();

    /**
     * Find source pod on this move's source blocks.
     */
    private static void beginRivetMove(ServerLevel level, Iterable<net.minecraft.core.BlockPos> blocks) {
        RivetAssemblyMoveContext.begin();
        java.util.UUID sourcePodId = null;
        for (net.minecraft.core.BlockPos src : blocks) {
            if (src == null) continue;
            Pod sub = Pods.at(level, src);
            if (sub != null) {
                // The first block found inside a pod decides. Any other pods among the blocks are
                // ignored.
                sourcePodId = sub.id();
                break;
            }
        }
        // Set even when null, which replaces any pod left from an earlier move.
        RIVET_MOVE_SOURCE_POD.set(sourcePodId);
    }
}
