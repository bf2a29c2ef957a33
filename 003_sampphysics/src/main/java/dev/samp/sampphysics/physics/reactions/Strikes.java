package dev.samp.sampphysics.physics.reactions;

import dev.samp.sampphysics.grid.PodPhysics;
import dev.samp.sampphysics.grid.StepLoop;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Blocks struck by a pod during a step: a brittle block struck hard enough breaks.
 */
public final class Strikes {
    /** Blocks this quick to break count as brittle. */
    private static final float BRITTLE = 0.5F;
    /** The speed, in blocks a second, that breaks a brittle block. */
    private static final double BREAKING_SPEED = 8;

    private Strikes() {
    }

    /** Whether the struck block at x, y, z broke. */
    public static boolean struck(final int x, final int y, final int z, final int otherX, final int otherY, final int otherZ,
                                 final double hitX, final double hitY, final double hitZ, final double speed, final boolean hasOther) {
        final PodPhysics physics = StepLoop.stepping();
        if (physics == null || speed < BREAKING_SPEED) return false;
        final ServerLevel level = physics.getLevel();
        final boolean broke = breaks(level, new BlockPos(x, y, z));
        return hasOther ? breaks(level, new BlockPos(otherX, otherY, otherZ)) || broke : broke;
    }

    private static boolean breaks(final ServerLevel level, final BlockPos pos) {
        final BlockState state = level.getBlockState(pos);
        final float hardness = state.getDestroySpeed();
        return !state.isAir() && hardness >= 0 && hardness < BRITTLE && level.destroyBlock(pos, true);
    }
}
