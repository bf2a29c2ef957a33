package dev.samp.sampcoasters.track.anchor;

import com.zurrtum.create.content.decoration.girder.GirderBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.ticks.LevelTickAccess;

/** Helpers for connecting the stock Create girder to a coaster anchor. */
public final class CoasterAnchorGirderConnection {

    private CoasterAnchorGirderConnection() {}

    /**
     * Face of the anchor toward the mounted neighbor: the opposite of its {@link CoasterAnchorpointBlock#FACING}.
     */
    public static Direction mountFace(BlockState anchorState) {
        // The mounting neighbor sits on the side opposite the direction the anchor faces.
        return anchorState.getValue(CoasterAnchorpointBlock.FACING).getOpposite();
    }

    /**
     * True when {@code neighborState} is a coaster anchor whose {@link CoasterAnchorpointBlock#FACING} equals
     * {@code towardNeighbor}.
     */
    public static boolean acceptsGirderConnection(BlockState neighborState, Direction towardNeighbor) {
        // Checked before reading FACING, since other blocks may lack that property and reading it
        // would throw.
        if (!(neighborState.getBlock() instanceof CoasterAnchorpointBlock))
            return false;
        // Only an anchor facing exactly toward the girder accepts the connection; any other facing
        // is rejected.
        return neighborState.getValue(CoasterAnchorpointBlock.FACING) == towardNeighbor;
    }

    /**
     * Schedules a one-tick update for each adjacent girder that has no tick pending yet.
     */
    public static void scheduleAdjacentGirderUpdates(
        Level level,
        BlockPos pos,
        LevelTickAccess<Block> blockTicks
    ) {
        for (Direction direction : Direction.values()) {
            BlockPos neighbor = pos.relative(direction);
            BlockState neighborState = level.getBlockState(neighbor);
            Block block = neighborState.getBlock();
            // A girder with an update already queued is skipped, so repeated calls do not stack
            // duplicate ticks.
            if (block instanceof GirderBlock girder && !blockTicks.hasScheduledTick(neighbor, girder))
                level.scheduleTick(neighbor, girder, 1);
        }
    }
}
