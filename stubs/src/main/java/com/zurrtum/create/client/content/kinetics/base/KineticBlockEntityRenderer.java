// Stand-in for Create's KineticBlockEntityRenderer: shaft states and rotation angles for turning blocks.
package com.zurrtum.create.client.content.kinetics.base;

import com.zurrtum.create.AllBlocks;
import com.zurrtum.create.client.catnip.animation.AnimationTickHolder;
import com.zurrtum.create.client.catnip.render.CachedBuffers;
import com.zurrtum.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public class KineticBlockEntityRenderer {
    public static final CachedBuffers.Compartment KINETIC_BLOCK = new CachedBuffers.Compartment("kinetic_block");

    public static BlockState shaft(Direction.Axis axis) {
        return AllBlocks.SHAFT.defaultBlockState().setValue(BlockStateProperties.AXIS, axis);
    }

    /** Degrees turned so far at the block's speed: an RPM turns 360 degrees per 1200 ticks, so 0.3 degrees per tick. */
    public static float getAngleForBe(KineticBlockEntity be, BlockPos pos, Direction.Axis axis) {
        float time = be.getLevel().getGameTime() + AnimationTickHolder.getPartialTicks(be.getLevel());
        return (time * be.getSpeed() * 0.3f) % 360;
    }
}
