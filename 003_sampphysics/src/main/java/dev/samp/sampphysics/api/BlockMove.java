package dev.samp.sampphysics.api;

import dev.samp.sampphysics.pod.build.QuarterTurn;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;

/**
 * Where a move of blocks takes each position.
 */
public interface BlockMove {
    BlockPos apply(BlockPos pos);

    Vec3 apply(Vec3 point);

    Rotation rotation();

    /** Quarter turns counter-clockwise seen from above, on top of {@link #rotation()}. */
    int quarterTurns();

    /** A plain shift that takes {@code from} to {@code to}. */
    static BlockMove shift(final BlockPos from, final BlockPos to) {
        return new QuarterTurn(from, to, 0, Rotation.NONE, null);
    }
}
