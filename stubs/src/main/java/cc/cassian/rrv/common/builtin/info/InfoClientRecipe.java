// Stand-in for RRV's InfoClientRecipe: an information page about an item.
package cc.cassian.rrv.common.builtin.info;

import cc.cassian.rrv.common.recipe.inventory.SlotContent;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public record InfoClientRecipe(Identifier id, SlotContent content, Component text) {
}
