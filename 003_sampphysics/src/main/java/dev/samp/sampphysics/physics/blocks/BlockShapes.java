package dev.samp.sampphysics.physics.blocks;

import dev.samp.sampphysics.api.PodBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The shapes blocks have on a pod.
 */
public final class BlockShapes {
    private BlockShapes() {
    }

    /** The block's shape on a pod: its own as a pod block, else its collision shape. */
    public static VoxelShape bodyShape(final BlockGetter level, final BlockState state) {
        final VoxelShape own = state.getBlock() instanceof PodBlock special ? special.bodyShape(level, state) : null;
        return own != null ? own : state.getCollisionShape(level, BlockPos.ZERO, ShapeContexts.LONE);
    }

    /** Whether the block is part of the solid body. */
    public static boolean hasBody(final BlockGetter level, final BlockState state) {
        return !state.isAir() && !bodyShape(level, state).isEmpty();
    }
}
