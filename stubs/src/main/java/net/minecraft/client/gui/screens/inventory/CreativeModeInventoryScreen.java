// Stand-in for Minecraft's creative inventory screen: the tabs, the selected tab and its scrolling item picker.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

public class CreativeModeInventoryScreen extends AbstractContainerScreen<CreativeModeInventoryScreen.ItemPickerMenu> {
    private static CreativeModeTab selectedTab;
    private float scrollOffs;

    public CreativeModeInventoryScreen(Inventory inventory) {
        super(new ItemPickerMenu(inventory), inventory, Component.empty());
        imageWidth = 195;
        imageHeight = 136;
    }

    /** The panel, a tab along its top for each creative tab (the first one selected if none was yet), and the selected tab's items. */
    @Override
    protected void init() {
        super.init();
        int column = 0;
        for (CreativeModeTab tab : BuiltInRegistries.CREATIVE_MODE_TAB) {
            addRenderableWidget(new AbstractWidget(leftPos + 27 * column++, topPos - 28, 26, 28, tab.getDisplayName()) {
                @Override
                public void onClick(MouseButtonEvent event, boolean doubled) {
                    selectTab(tab);
                }
            });
            if (selectedTab == null) selectedTab = tab;
        }
        if (selectedTab != null) selectTab(selectedTab);
    }

    /** The tab's items fill the picker, scrolled to the top. */
    private void selectTab(CreativeModeTab tab) {
        selectedTab = tab;
        menu.items.clear();
        menu.items.addAll(tab.getDisplayItems());
        scrollOffs = 0;
        menu.scrollTo(0);
    }

    /** The selected tab's name stands where other screens show their title. */
    @Override
    public Component getTitle() {
        return selectedTab == null ? title : selectedTab.getDisplayName();
    }

    /** One frame of the screen: the panel, the tabs and the picker's rows (nothing is drawn). */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    /** The mouse wheel scrolls the picker a row a notch. */
    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        if (menu.calculateRowCount() <= 0) return false;
        scrollOffs = Mth.clamp(scrollOffs - (float) scrollY / menu.calculateRowCount(), 0.0F, 1.0F);
        menu.scrollTo(scrollOffs);
        return true;
    }

    /** The picker grid: nine columns, five rows shown from the scrolled row on, then the hotbar. */
    public static class ItemPickerMenu extends AbstractContainerMenu {
        public final NonNullList<ItemStack> items = NonNullList.create();
        private int row;

        public ItemPickerMenu(Inventory inventory) {
            super(null, 0);
            Container shown = new Container() {
                @Override public int getContainerSize() { return 45; }
                @Override public ItemStack getItem(int slot) {
                    return row * 9 + slot < items.size() ? items.get(row * 9 + slot) : ItemStack.EMPTY;
                }
                @Override public void setItem(int slot, ItemStack stack) { }
            };
            for (int i = 0; i < 45; i++) addSlot(new Slot(shown, i, 9 + i % 9 * 18, 18 + i / 9 * 18));
            for (int i = 0; i < 9; i++) addSlot(new Slot(inventory, i, 9 + i * 18, 112));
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
