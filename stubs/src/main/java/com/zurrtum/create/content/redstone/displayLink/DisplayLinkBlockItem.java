// Stand-in for Create's Display Link item: a first click selects the source block (kept on the stack), the next places
// the link on the clicked face of its target, reading that source.
package com.zurrtum.create.content.redstone.displayLink;

import com.zurrtum.create.AllDataComponents;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;

public class DisplayLinkBlockItem extends BlockItem {
    public DisplayLinkBlockItem(Block block, Properties properties) {
        super(block, properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        ItemStack stack = context.getItemInHand();
        BlockPos source = stack.get(AllDataComponents.DISPLAY_LINK_SOURCE);
        if (source == null) {
            stack.set(AllDataComponents.DISPLAY_LINK_SOURCE, context.getClickedPos().immutable());
            return InteractionResult.SUCCESS;
        }
        BlockPlaceContext place = new BlockPlaceContext(context);
        InteractionResult r = place(place);
        if (r.consumesAction()) {
            stack.remove(AllDataComponents.DISPLAY_LINK_SOURCE);
            if (context.getLevel().getBlockEntity(place.getClickedPos()) instanceof DisplayLinkBlockEntity link)
                link.setSource(source);
        }
        return r;
    }
}
