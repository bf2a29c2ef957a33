/*
 * Redirects the server-side destruction of an anchor that has a chain-lift shaft onto one
 * connected Create kinetic block beside it on the shaft axis, choosing the one with the lowest
 * theoretical speed. In every other case, including the client side, the requested position is
 * destroyed as asked. A per-thread flag marks a redirected destroy in progress, so a nested call
 * made during it destroys its own target directly instead of redirecting again.
 */
package dev.samp.sampcoasters.track.chainlift;

import com.zurrtum.create.content.kinetics.RotationPropagator;
import com.zurrtum.create.content.kinetics.base.KineticBlockEntity;

import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Routes destruction of an anchor with an active chain-lift shaft to its weaker-speed connected Create kinetic
 * neighbour along the shaft axis.
 */
public final class ChainLiftKineticConflict {

    /**
     * Per-thread reentrancy guard. It is reset in finally, so an exception during the destroy
     * cannot leave redirection switched off on this thread.
     */
    private static final ThreadLocal<Boolean> REDIRECTING = ThreadLocal.withInitial(() -> false);

    private ChainLiftKineticConflict() {}

    public static boolean redirectDestroyAwayFromAnchor(Level level, BlockPos pos, boolean drop) {
        if (level.isClientSide() || Boolean.TRUE.equals(REDIRECTING.get())) {
            return level.destroyBlock(pos, drop);
        }
        if (!(level.getBlockEntity(pos) instanceof CoasterAnchorpointBlockEntity anchor) || !anchor.hasChainLiftShaft()) {
            return level.destroyBlock(pos, drop);
        }
        KineticBlockEntity weaker = findWeakerShaftNeighbour(level, anchor);
        if (weaker == null) {
            return level.destroyBlock(pos, drop);
        }
        REDIRECTING.set(true);
        try {
            return level.destroyBlock(weaker.getBlockPos(), drop);
        } finally {
            REDIRECTING.set(false);
        }
    }

    @Nullable
    private static KineticBlockEntity findWeakerShaftNeighbour(Level level, CoasterAnchorpointBlockEntity anchor) {
        Direction.Axis axis = anchor.getChainLiftShaftAxis();
        // With no stored axis there is no candidate, and the caller destroys the anchor itself.
        if (axis == null) {
            return null;
        }
        KineticBlockEntity weaker = null;
        float weakerAbsSpeed = Float.POSITIVE_INFINITY;
        long weakerPosKey = Long.MAX_VALUE;
        for (Direction face : Direction.values()) {
            // Only the two faces along the shaft axis are examined; for Y, that means UP and DOWN.
            if (face.getAxis() != axis) {
                continue;
            }
            BlockPos neighbourPos = anchor.getBlockPos().relative(face);
            BlockEntity neighbourEntity = level.getBlockEntity(neighbourPos);
            if (!(neighbourEntity instanceof KineticBlockEntity neighbour)) {
                continue;
            }

            // Other anchors are never chosen, so destruction is never passed on to a second
            // anchor.
            if (neighbour instanceof CoasterAnchorpointBlockEntity) {
                continue;
            }
            // A link in either direction counts as connected.
            boolean connected = RotationPropagator.isConnected(anchor, neighbour)
                || RotationPropagator.isConnected(neighbour, anchor);
            if (!connected) {
                continue;
            }
            // The sign is dropped, so opposite rotations are compared by magnitude alone.
            float absSpeed = Math.abs(neighbour.getTheoreticalSpeed());
            long posKey = neighbourPos.asLong();

            // Lowest absolute speed wins; near-equal speeds fall back to the smaller position key.
            boolean weakerSpeed = absSpeed < weakerAbsSpeed - 1.0e-4f;
            // With a tolerance of 1.0e-4, speeds 8.00005 and 8.0 count as a tie, and the smaller
            // packed position wins, which keeps the choice independent of face order.
            boolean tieBreak = Math.abs(absSpeed - weakerAbsSpeed) <= 1.0e-4f && posKey < weakerPosKey;
            if (weaker == null || weakerSpeed || tieBreak) {
                weaker = neighbour;
                weakerAbsSpeed = absSpeed;
                weakerPosKey = posKey;
            }
        }
        return weaker;
    }
}
