package dev.samp.sampphysics.render;

import dev.samp.sampphysics.api.PodBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Face culling checks for blocks.
 */
public final class HiddenBlocks {

    /**
     * Direction.values() returns a new array on every call, so the array is taken once here.
     */
    private static final Direction[] SIDES = Direction.values();

    private HiddenBlocks() {
    }

    /**
     * Whether every neighbour is a solid, engine-rendered model that hides the face towards it.
     *
     * @param blocks block source
     * @param pos    block position
     * @param state  block at {@code pos}
     * @param scrap  scratch position for the neighbours
     * @return whether no face can be seen
     */
    public static boolean boxedIn(BlockGetter blocks, BlockPos pos, BlockState state, BlockPos.MutableBlockPos scrap) {
        for (Direction side : SIDES) {
            BlockState neighbour = blocks.getBlockState(scrap.setWithOffset(pos, side));
            // A neighbour that is not solid, not a plain model, or not drawn by the engine may
            // leave the face visible, so the check stops at the first such side.
            if (!neighbour.isSolidRender() || neighbour.getRenderShape() != RenderShape.MODEL || !renderedByEngine(neighbour)
                || Block.shouldRenderFace(state, neighbour, side)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether the engine draws this state itself; a {@link PodBlock} may opt out.
     *
     * @param state block state
     * @return whether the engine draws it
     */
    public static boolean renderedByEngine(BlockState state) {
        // Blocks that are not PodBlocks are always drawn by the engine.
        return !(state.getBlock() instanceof PodBlock rule) || rule.renderedByEngine(state);
    }

    /**
     * Number of faces {@link Block#shouldRenderFace} would draw.
     *
     * @param blocks block source
     * @param pos    block position
     * @param state  block at {@code pos}
     * @param scrap  scratch position for the neighbours
     * @return count of open faces
     */
    public static int openFaces(BlockGetter blocks, BlockPos pos, BlockState state, BlockPos.MutableBlockPos scrap) {
        int count = 0;
        for (Direction side : SIDES) {
            if (Block.shouldRenderFace(state, blocks.getBlockState(scrap.setWithOffset(pos, side)), side)) {
                count++;
            }
        }
        return count;
    }
}
