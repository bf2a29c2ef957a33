// Stand-in for Create's FakeTrackBlock: an invisible block along a curve that lets players aim at the track; it goes
// away unless kept alive.
package com.zurrtum.create.content.trains.track;

import com.zurrtum.create.AllBlocks;
import com.zurrtum.create.foundation.block.ProperWaterloggedBlock;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class FakeTrackBlock extends Block implements ProperWaterloggedBlock {
    /** Ticks a fake track survives after its last keep-alive. */
    public static final int TIMEOUT = 100;
    private static final Map<ServerLevel, Map<BlockPos, Long>> KEPT = new WeakHashMap<>();

    public FakeTrackBlock(Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(BlockStateProperties.WATERLOGGED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BlockStateProperties.WATERLOGGED);
    }

    /** It has no outline: a look passes through it to the track and the blocks beyond (the curve is picked by TrackBlockOutline). */
    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.empty();
    }

    /** Nothing bumps into it: carts and riders pass along the curve through it. */
    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.empty();
    }

    public static void keepAlive(ServerLevel level, BlockPos pos) {
        synchronized (KEPT) {
            KEPT.computeIfAbsent(level, l -> new HashMap<>()).put(pos.immutable(), level.getGameTime());
        }
        level.scheduleTick(pos, AllBlocks.FAKE_TRACK, TIMEOUT);
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        Long last;
        synchronized (KEPT) {
            last = KEPT.computeIfAbsent(level, l -> new HashMap<>()).get(pos);
        }
        long age = last == null ? TIMEOUT : level.getGameTime() - last;
        if (age < TIMEOUT) {
            level.scheduleTick(pos, this, (int) (TIMEOUT - age));
            return;
        }
        synchronized (KEPT) {
            KEPT.get(level).remove(pos);
        }
        level.removeBlock(pos, false);
    }
}
