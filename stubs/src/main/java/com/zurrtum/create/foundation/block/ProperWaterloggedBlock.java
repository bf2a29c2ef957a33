// Stand-in for Create's ProperWaterloggedBlock: waterlogs a block state placed into still water.
package com.zurrtum.create.foundation.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.Fluids;

public interface ProperWaterloggedBlock {
    static BlockState withWater(LevelAccessor level, BlockState state, BlockPos pos) {
        // A null state throws here, whereas Create's withWater returns null for it.
        if (!state.hasProperty(BlockStateProperties.WATERLOGGED))
            return state;
        return state.setValue(BlockStateProperties.WATERLOGGED, level.getFluidState(pos).isSourceOfType(Fluids.WATER));
    }
}
