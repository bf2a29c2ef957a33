// Stand-in for Minecraft's InventoryScreen: the survival inventory the E key opens, over the player's own menu.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;

public class InventoryScreen extends AbstractContainerScreen<InventoryMenu> {
    public InventoryScreen(Player player) {
        super(new InventoryMenu(player.getInventory()), player.getInventory(), Component.translatableWithFallback("container.crafting", "Crafting"));
    }
}
