package dev.samp.sampcoasters.balloon;

import dev.samp.sampcoasters.SampCoastersBlocks;
import dev.samp.sampphysics.api.Pod;
import dev.samp.sampphysics.api.Pods;
import dev.samp.sampphysics.api.ServerPod;
import dev.samp.sampphysics.api.ServerPods;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * Centralized predicates for finding balloon sub-levels.
 * <p>
 * A sub-level counts as a balloon when the block state at the origin of its
 * embedded plot is the {@code RED_BALLOON} block. Cell targeting compares
 * against the plot's centre cell (see
 * {@link dev.samp.sampphysics.api.PodZone#center()}).
 */
public final class BalloonResolve {
    private BalloonResolve() {
    }

    /**
     * Balloon identity rests only on the plot's origin block, so anything that replaces or clears
     * that block makes every lookup here stop treating the sub-level as a balloon.
     */
    public static boolean isBalloonPod(Pod sub) {
        return sub.zone().localBlocks().getBlockState(BlockPos.ZERO)
                .is(SampCoastersBlocks.RED_BALLOON.get());
    }

    /** Returns {@code true} iff {@code worldCell} is the centre cell of a
     *  balloon sub-level. */
    public static boolean targetsBalloonCell(Level level, BlockPos worldCell) {
        // Unlike findBalloonAt this accepts client-side sub-levels too, so it can gate
        // interactions on both sides before any server-only lookup.
        Pod sub = Pods.at(level, worldCell);
        if (sub == null || sub.isRemoved()) return false;
        if (!isBalloonPod(sub)) return false;
        // Only the exact centre cell counts; a neighbouring cell of the same plot returns false.
        return sub.zone().center().equals(worldCell);
    }

    /** Returns the balloon {@link ServerPod} whose plot centre block is
     *  at {@code worldCell}, otherwise {@code null}. */
    @Nullable
    public static ServerPod findBalloonAt(ServerLevel level, BlockPos worldCell) {
        // The instanceof test also filters out a null result, so a cell outside any sub-level
        // yields null here.
        if (!(Pods.at(level, worldCell) instanceof ServerPod server)) return null;
        if (server.isRemoved()) return null;
        if (!isBalloonPod(server)) return null;
        if (!server.zone().center().equals(worldCell)) return null;
        return server;
    }

    /**
     * Impact resolver with fallbacks. Tries (1) exact centre cell, (2) block
     * containing the hit point, (3) any balloon sub-level containing the hit
     * point.
     */
    @Nullable
    public static ServerPod findBalloonAtImpact(ServerLevel level, BlockHitResult hit) {
        // The hit block position can be the neighbour of the struck face, so the cell containing
        // the exact hit point is tried next.
        ServerPod balloon = findBalloonAt(level, hit.getBlockPos());
        if (balloon != null) return balloon;
        balloon = findBalloonAt(level, BlockPos.containing(hit.getLocation()));
        if (balloon != null) return balloon;
        // Last resort ignores the centre-cell rule and accepts any balloon sub-level whose plot
        // contains the hit point.
        if (!(Pods.at(level, hit.getLocation()) instanceof ServerPod server)) return null;
        if (server.isRemoved() || !isBalloonPod(server)) return null;
        return server;
    }

    /** True for the balloon block state. */
    public static boolean isBalloonBlockState(BlockState state) {
        return state.is(SampCoastersBlocks.RED_BALLOON.get());
    }

    /**
     * Look up a server-side balloon sub-level by Sable {@link UUID}. Returns
     * {@code null} if the UUID is unknown, removed, or assigned to a
     * non-balloon sub-level.
     */
    @Nullable
    public static ServerPod findBalloonById(ServerLevel level, UUID id) {
        // A level whose container is not the server kind has no balloons to look up by id, so null
        // is returned.
        var raw = Pods.in(level);
        if (!(raw instanceof ServerPods container)) return null;
        Pod sub = container.byId(id);
        if (!(sub instanceof ServerPod server)) return null;
        if (server.isRemoved()) return null;
        if (!isBalloonPod(server)) return null;
        return server;
    }
}
