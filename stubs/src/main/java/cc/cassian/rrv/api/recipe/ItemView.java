// Stand-in for RRV's ItemView: the recipe viewer's client recipe providers, kept so their pages can be looked up.
package cc.cassian.rrv.api.recipe;

import cc.cassian.rrv.common.builtin.info.InfoClientRecipe;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class ItemView {
    private static final List<Consumer<List<InfoClientRecipe>>> PROVIDERS = new CopyOnWriteArrayList<>();

    /** The provider is asked for its recipes each time they are collected. */
    public static void addClientRecipeProvider(Consumer<List<InfoClientRecipe>> provider) {
        PROVIDERS.add(provider);
    }

    public static List<InfoClientRecipe> collectClientRecipes() {
        List<InfoClientRecipe> out = new ArrayList<>();
        for (Consumer<List<InfoClientRecipe>> p : PROVIDERS)
            p.accept(out);
        return out;
    }
}
