/*
 * Gives the engine's weight of a block in kilograms, found by passing the level, position and
 * state to BlockTable.
 */
package dev.samp.sampphysics.api;

import dev.samp.sampphysics.physics.blocks.BlockTable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * What the engine reckons a block to be.
 */
public final class BlockValues {
    private BlockValues() {
    }

    public static double kilograms(final Level level, final BlockPos pos, final BlockState state) {
        return BlockTable.weightAt(level, pos, state);
    }
}
