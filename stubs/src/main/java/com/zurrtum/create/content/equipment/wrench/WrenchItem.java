// Stand-in for Create's WrenchItem: the wrench, which hands block clicks to IWrenchable blocks.
package com.zurrtum.create.content.equipment.wrench;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.state.BlockState;

public class WrenchItem extends Item {
    public WrenchItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        BlockState state = context.getLevel().getBlockState(context.getClickedPos());
        // No mayBuild check here, unlike Create, which defers to Item when building is denied.
        if (!(state.getBlock() instanceof IWrenchable wrenchable))
            return InteractionResult.PASS;
        boolean sneaking = context.getPlayer() != null && context.getPlayer().isShiftKeyDown();
        return sneaking ? wrenchable.onSneakWrenched(state, context) : wrenchable.onWrenched(state, context);
    }
}
