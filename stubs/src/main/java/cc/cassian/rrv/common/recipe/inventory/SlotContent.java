// Stand-in for RRV's SlotContent: what a recipe slot shows.
package cc.cassian.rrv.common.recipe.inventory;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public record SlotContent(ItemStack stack) {
    public static SlotContent of(ItemLike item) {
        return new SlotContent(new ItemStack(item));
    }
}
