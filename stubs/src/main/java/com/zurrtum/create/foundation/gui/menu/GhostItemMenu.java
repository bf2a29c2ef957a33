// Stand-in for Create's GhostItemMenu: a menu whose extra slots hold copies ("ghosts") of items instead of the items.
package com.zurrtum.create.foundation.gui.menu;

import com.zurrtum.create.infrastructure.items.ItemStackHandler;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public abstract class GhostItemMenu<T> extends MenuBase<T> {
    public ItemStackHandler ghostInventory;

    protected GhostItemMenu(MenuType<T> type, int id, Inventory inv, T contentHolder) {
        super(type, id, inv, contentHolder);
    }

    @Override
    protected void initAndReadInventory(T contentHolder) {
        ghostInventory = createGhostInventory();
    }

    protected abstract ItemStackHandler createGhostInventory();

    /** Whether the same item may sit in more than one ghost slot. */
    protected abstract boolean allowRepeats();

    /** Ghost slots copy one of the carried item on click and clear on throw; other slots behave as usual. */
    @Override
    public void clicked(int slotId, int button, ContainerInput input, Player player) {
        Slot slot = slotId >= 0 && slotId < slots.size() ? slots.get(slotId) : null;
        if (slot == null || slot.container != ghostInventory) {
            super.clicked(slotId, button, input, player);
            return;
        }
        if (input == ContainerInput.THROW) {
            ghostInventory.setItem(slot.getContainerSlot(), ItemStack.EMPTY);
        } else if (input == ContainerInput.PICKUP) {
            ItemStack carried = getCarried();
            if (!carried.isEmpty() && !allowRepeats())
                for (int i = 0; i < ghostInventory.getContainerSize(); i++)
                    if (ItemStack.isSameItem(ghostInventory.getItem(i), carried))
                        return;
            ghostInventory.setItem(slot.getContainerSlot(), carried.isEmpty() ? ItemStack.EMPTY : carried.copyWithCount(1));
        }
    }
}
