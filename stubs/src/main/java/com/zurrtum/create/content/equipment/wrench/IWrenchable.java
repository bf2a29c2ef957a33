// Stand-in for Create's IWrenchable: a block that reacts to Create's wrench.
package com.zurrtum.create.content.equipment.wrench;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

public interface IWrenchable {
    /** Turns the block a quarter turn if it can be turned. */
    default InteractionResult onWrenched(BlockState state, UseOnContext context) {
        BlockState rotated = state.rotate(Rotation.CLOCKWISE_90);
        if (rotated == state)
            return InteractionResult.PASS;
        if (!context.getLevel().isClientSide())
            context.getLevel().setBlock(context.getClickedPos(), rotated, 3);
        return InteractionResult.SUCCESS;
    }

    /** Breaks the block, dropping it unless the player is in creative mode. */
    default InteractionResult onSneakWrenched(BlockState state, UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        Player player = context.getPlayer();
        if (!level.isClientSide())
            level.destroyBlock(pos, player == null || !player.isCreative());
        return InteractionResult.SUCCESS;
    }
}
