// Stand-in for RRV's RecipeViewScreen: the recipe viewer's screen and the slot under the mouse.
package cc.cassian.rrv.common.recipe.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;

public class RecipeViewScreen extends Screen {
    public Slot hoveredSlot;

    public RecipeViewScreen(Component title) {
        super(title);
    }
}
