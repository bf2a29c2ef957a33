package dev.samp.sampcoasters.network;

import dev.samp.sampphysics.api.PodWorld;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side validation for client-originated building requests.
 */
public final class ServerGuard {

    /**
     * Max distance (blocks) between player and target block centre.
     */
    public static final double MAX_EDIT_DISTANCE = 96.0;

    private ServerGuard() {}

    /**
     * True if player can edit, all targets are loaded and at least one is within distance.
     */
    public static boolean canEdit(ServerPlayer player, BlockPos... positions) {
        // An empty list is rejected here. Otherwise the loops below would pass with nothing
        // checked.
        if (positions.length == 0 || !mayEdit(player, positions)) return false;
        Level level = player.level();
        boolean near = false;
        for (BlockPos pos : positions) {
            // One unloaded target rejects the whole request, even when the other targets are near.
            if (!level.isLoaded(pos)) return false;
            // Accumulates, so a single target within range makes the request count as near.
            near |= isNear(player, level, pos);
        }
        return near;
    }

    /**
     * Player-state checks: alive, not spectator, can build, may interact.
     */
    public static boolean mayEdit(ServerPlayer player, BlockPos... positions) {
        if (player == null || player.isSpectator() || !player.isAlive()) return false;
        if (!player.mayBuild()) return false;
        for (BlockPos pos : positions) {
            if (pos == null || !player.level().mayInteract(player, pos)) return false;
        }
        return true;
    }

    /** True if the block is loaded and near the player. */
    public static boolean isLoadedNear(ServerPlayer player, BlockPos pos) {
        return player != null && pos != null
                && player.level().isLoaded(pos)
                && isNear(player, player.level(), pos);
    }

    private static boolean isNear(ServerPlayer player, Level level, BlockPos pos) {
        Vec3 at = Vec3.atCenterOf(pos);
        // Maps a position inside a pod to world space. If that throws, the raw block coordinates
        // are used instead.
        try { at = PodWorld.toWorld(level, at); }
        catch (Throwable ignored) { /* fall back to plain coordinates */ }
        // Compares squared distances: 96 * 96 = 9216, so a target 100 blocks away (10000) fails.
        return player.distanceToSqr(at) <= MAX_EDIT_DISTANCE * MAX_EDIT_DISTANCE;
    }
}
