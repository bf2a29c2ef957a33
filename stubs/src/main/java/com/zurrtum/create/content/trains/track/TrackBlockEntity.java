// Stand-in for Create's TrackBlockEntity: the curves a track block starts, keyed by the block at their other end.
package com.zurrtum.create.content.trains.track;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class TrackBlockEntity extends BlockEntity {
    private final Map<BlockPos, BezierConnection> connections = new HashMap<>();

    public TrackBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public Map<BlockPos, BezierConnection> getConnections() {
        return connections;
    }

    /** Whether a curve leaves this block with its track surface not facing straight up. */
    public boolean isTilted() {
        for (BezierConnection bc : connections.values())
            if (bc.normals.getFirst().normalize().y < 1 - 1e-6)
                return true;
        return false;
    }
}
