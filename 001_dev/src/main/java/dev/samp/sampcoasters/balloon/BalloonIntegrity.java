package dev.samp.sampcoasters.balloon;

import dev.samp.sampphysics.api.Pods;
import dev.samp.sampphysics.api.ServerPod;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/** Survivability rules: a balloon pops when a non-balloon block lands in its zone. */
public final class BalloonIntegrity {

    private BalloonIntegrity() {}

    public static void onZoneBlockChanged(ServerLevel level, BlockPos latticePos, BlockState newState) {
        if (newState.isAir()) {
            return; // clearing a cell never pops; only placing a block does
        }
        // Acts only on a live pod found at this lattice position.
        if (!(Pods.at(level, latticePos) instanceof ServerPod balloon) || balloon.isRemoved()) {
            return;
        }
        if (!BalloonResolve.isBalloonPod(balloon)) {
            return;
        }
        // The zone-local cell is the offset from the zone centre, e.g. centre (100,64,100) and
        // latticePos (100,65,100) give (0,1,0).
        BlockPos zoneLocal = latticePos.subtract(balloon.zone().center());
        // Any block except a balloon block at the balloon cell pops the balloon, including a
        // balloon block placed in another cell.
        if (!zoneLocal.equals(BalloonHostKey.BALLOON_BLOCK_CELL) || !BalloonResolve.isBalloonBlockState(newState)) {
            BalloonRemoval.pop(level, balloon);
        }
    }
}
