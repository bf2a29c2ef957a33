// Stand-in for JEI's IModPlugin: a mod's JEI plug-in, found through the "jei_mod_plugin" entrypoint.
package mezz.jei.api;

import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.resources.Identifier;

public interface IModPlugin {
    Identifier getPluginUid();

    default void registerRecipes(IRecipeRegistration registration) {
    }
}
