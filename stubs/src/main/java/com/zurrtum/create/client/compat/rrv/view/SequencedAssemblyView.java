// Stand-in for the Create port's RRV view of a sequenced-assembly recipe: its render pass reads the recipe viewer's
// hovered slot (to mark the step under the mouse); drawing does nothing here.
package com.zurrtum.create.client.compat.rrv.view;

import cc.cassian.rrv.common.recipe.inventory.RecipeViewScreen;
import net.minecraft.world.inventory.Slot;

public class SequencedAssemblyView {
    /** The slot under the mouse while the recipe was last drawn. */
    public Slot hovered;

    public void renderRecipe(RecipeViewScreen screen, int mouseX, int mouseY) {
        hovered = screen.hoveredSlot;
    }
}
