// Stand-in for Create's MenuBase: a container menu built around a content holder, with the player's inventory slots.
package com.zurrtum.create.foundation.gui.menu;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;

public abstract class MenuBase<T> extends AbstractContainerMenu {
    public final MenuType<T> type;
    public final Inventory playerInventory;
    public T contentHolder;

    protected MenuBase(MenuType<T> type, int id, Inventory inv, T contentHolder) {
        super(null, id);
        this.type = type;
        this.playerInventory = inv;
        this.contentHolder = contentHolder;
        initAndReadInventory(contentHolder);
        addSlots();
        broadcastChanges();
    }

    protected void initAndReadInventory(T contentHolder) {
    }

    protected abstract void addSlots();

    protected abstract void saveData(T contentHolder);

    /** Closing the menu saves its content holder's data. */
    @Override
    public void removed(Player player) {
        super.removed(player);
        saveData(contentHolder);
    }

    /** The 27 main inventory slots, then the 9 hotbar slots 58 pixels lower. */
    protected void addPlayerSlots(int x, int y) {
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                addSlot(new Slot(playerInventory, col + row * 9 + 9, x + col * 18, y + row * 18));
        for (int col = 0; col < 9; col++)
            addSlot(new Slot(playerInventory, col, x + col * 18, y + 58));
    }
}
