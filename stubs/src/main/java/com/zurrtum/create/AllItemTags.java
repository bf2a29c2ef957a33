// Stand-in for Create's AllItemTags: item tag helpers.
package com.zurrtum.create;

import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.ItemStack;

public class AllItemTags {
    /** The colour of a dye item, or null for anything else. */
    public static DyeColor getDyeColor(ItemStack stack) {
        return stack.getItem() instanceof DyeItem dye ? dye.getDyeColor() : null;
    }
}
