// Stand-in for Create's TrackBlock: a straight piece of train track of some material.
package com.zurrtum.create.content.trains.track;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.Vec3;

public class TrackBlock extends Block {
    /** Whether the track carries curves in a block entity; the stand-in's tracks never do. */
    public static final BooleanProperty HAS_BE = BooleanProperty.create("turn");
    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.HORIZONTAL_AXIS;
    private final TrackMaterial material;

    public TrackBlock(Properties properties, TrackMaterial material) {
        super(properties);
        this.material = material;
        registerDefaultState(defaultBlockState().setValue(HAS_BE, false).setValue(AXIS, Direction.Axis.X));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(HAS_BE, AXIS);
    }

    public TrackMaterial getMaterial() {
        return material;
    }

    /** The directions the track runs in at this block: one for a straight piece. */
    public List<Vec3> getTrackAxes(BlockGetter world, BlockPos pos, BlockState state) {
        return List.of(state.getValue(AXIS) == Direction.Axis.X ? new Vec3(1, 0, 0) : new Vec3(0, 0, 1));
    }
}
