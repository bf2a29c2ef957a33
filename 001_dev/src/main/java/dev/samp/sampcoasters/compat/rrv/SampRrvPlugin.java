/*
 * When RRV initializes, registers a client recipe provider that turns each RecipeViewerInfo item
 * with at least one description line into an info page showing that item in a slot.
 */
package dev.samp.sampcoasters.compat.rrv;

import cc.cassian.rrv.api.ReliableRecipeViewerClientPlugin;
import cc.cassian.rrv.api.recipe.ItemView;
import cc.cassian.rrv.common.builtin.info.InfoClientRecipe;
import cc.cassian.rrv.common.recipe.inventory.SlotContent;

import dev.samp.sampcoasters.compat.RecipeViewerInfo;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

/** Item descriptions as RRV item info pages (via {@link RecipeViewerInfo}). */
public final class SampRrvPlugin implements ReliableRecipeViewerClientPlugin {
    @Override
    public void onIntegrationInitialize() {
        ItemView.addClientRecipeProvider(recipes -> {
            for (final Item item : RecipeViewerInfo.items()) {
                final List<String> lines = RecipeViewerInfo.lines(item);
                if (!lines.isEmpty()) {
                    // The page id reuses the item's registry path under this mod's namespace, so
                    // an item with path track gives sampcoasters:info/track; the lines are joined
                    // into a single literal component with a blank line between each pair.
                    recipes.add(new InfoClientRecipe(
                            Identifier.fromNamespaceAndPath("sampcoasters",
                                    "info/" + BuiltInRegistries.ITEM.getKey(item).getPath()),
                            SlotContent.of(item),
                            Component.literal(String.join("\n\n", lines))));
                }
            }
        });
    }
}
