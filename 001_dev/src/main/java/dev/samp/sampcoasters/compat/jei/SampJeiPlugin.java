/*
 * Adds one JEI item info entry for each item that RecipeViewerInfo lists. Each description line
 * becomes its own literal text component, and items with an empty line list get no entry.
 */
package dev.samp.sampcoasters.compat.jei;

import dev.samp.sampcoasters.compat.RecipeViewerInfo;

import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Item descriptions as JEI item info entries (via {@link RecipeViewerInfo}). */
public final class SampJeiPlugin implements IModPlugin {
    @Override
    public Identifier getPluginUid() {
        return Identifier.fromNamespaceAndPath("sampcoasters", "jei");
    }

    @Override
    public void registerRecipes(final IRecipeRegistration registration) {
        // Each line maps to one Component in the array, so a two-line description gives an info
        // entry with two components.
        for (final Item item : RecipeViewerInfo.items()) {
            final List<String> lines = RecipeViewerInfo.lines(item);
            if (!lines.isEmpty()) {
                registration.addItemStackInfo(new ItemStack(item),
                        lines.stream().map(Component::literal).toArray(Component[]::new));
            }
        }
    }
}
