/*
 * Moves a set of blocks by a quarter-turn move in four passes. First it records each non-air block
 * with its rotated state and block entity data, then it clears every source, then it places every
 * target and restores its data, then it runs the pod blocks' after-move hooks. Moving and moved
 * events bracket the whole move with the same block list. Pod blocks get beforeMove while their
 * source is still intact, and afterMove only once every block has landed.
 */
package dev.samp.sampphysics.pod.build;

import dev.samp.sampphysics.api.PodBlock;
import dev.samp.sampphysics.api.PodEvents;
import dev.samp.sampphysics.save.PodTag;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Carries blocks and their block entity data along a move, leaving air behind and dropping nothing.
 */
public final class MovePlan {
    private MovePlan() {
    }

    private record Carried(BlockPos from, BlockPos to, BlockState state, CompoundTag data) {
    }

    /**
     * The blocks are iterated twice, for the records and for the moved event, so they must yield
     * the same positions both times.
     */
    public static void carry(final ServerLevel level, final QuarterTurn move, final Iterable<BlockPos> blocks) {
        PodEvents.fireMoving(level, move, blocks);
        final List<Carried> carried = new ArrayList<>();
        for (final BlockPos from : blocks) {
            final BlockState state = level.getBlockState(from);
            if (state.isAir()) continue;
            final BlockEntity entity = level.getBlockEntity(from);
            // The target position and the rotation both come from the move. A block with no entity
            // gets an empty tag, which the landing pass skips.
            final Carried one = new Carried(from.immutable(), move.apply(from), state.rotate(move.turn()),
                    entity == null ? new CompoundTag() : PodTag.blockEntityData(entity, level.registryAccess()));
            if (one.state.getBlock() instanceof PodBlock special) special.beforeMove(level, level, one.state, one.from, one.to);
            carried.add(one);
        }
        // Everything is taken away before anything lands, so a move may overlap itself.
        for (final Carried one : carried) {
            level.removeBlockEntity(one.from);
            // The entity is removed before the block turns to air. Only clients are updated, with
            // the piston-move flag, so no neighbour updates run here.
            level.setBlock(one.from, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_MOVE_BY_PISTON);
        }
        for (final Carried one : carried) {
            level.setBlock(one.to, one.state, Block.UPDATE_CLIENTS | Block.UPDATE_MOVE_BY_PISTON);
            if (!one.data.isEmpty()) PodTag.loadBlockEntity(level, one.to, one.data);
        }
        for (final Carried one : carried) {
            // Runs only after every block has landed, so each hook sees the whole move finished.
            if (one.state.getBlock() instanceof PodBlock special) special.afterMove(level, level, one.state, one.from, one.to);
        }
        PodEvents.fireMoved(level, move, blocks);
    }
}
