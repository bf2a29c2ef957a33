// Stand-in for Minecraft's creative inventory screen: the selected tab and its scrolling item picker.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

public class CreativeModeInventoryScreen extends AbstractContainerScreen<CreativeModeInventoryScreen.ItemPickerMenu> {
    private static CreativeModeTab selectedTab;

    public CreativeModeInventoryScreen(Inventory inventory) {
        super(new ItemPickerMenu(), inventory, Component.empty());
    }

    /** The picker grid: nine columns, five rows shown; scrolling picks the first shown row. */
    public static class ItemPickerMenu extends AbstractContainerMenu {
        public final NonNullList<ItemStack> items = NonNullList.create();
        private int row;

        public ItemPickerMenu() {
            super(null, 0);
        }

        protected int calculateRowCount() {
            return (items.size() + 8) / 9 - 5;
        }

        protected int getRowIndexForScroll(float scroll) {
            return Math.max((int) (scroll * calculateRowCount() + 0.5), 0);
        }

        public void scrollTo(float scroll) {
            row = getRowIndexForScroll(scroll);
        }

        @Override
        public ItemStack quickMoveStack(Player player, int index) {
            return ItemStack.EMPTY;
        }

        @Override
        public boolean stillValid(Player player) {
            return true;
        }
    }
}
