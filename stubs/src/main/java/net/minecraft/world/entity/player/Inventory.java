// Stand-in for Minecraft's Inventory: a player's 36 item slots, armor slots 36-39 and the off hand (40).
package net.minecraft.world.entity.player;

import java.util.Arrays;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    public static final int SLOT_OFFHAND = 40;
    public final Player player;
    private final ItemStack[] slots = new ItemStack[41];
    private int selected;

    public Inventory(Player player) {
        this.player = player;
        Arrays.fill(slots, ItemStack.EMPTY);
    }

    public List<ItemStack> getNonEquipmentItems() { return Arrays.asList(slots).subList(0, INVENTORY_SIZE); }
    public int getSelectedSlot() { return selected; }
    public void setSelectedSlot(int slot) { selected = slot; }
    public ItemStack getSelectedItem() { return slots[selected]; }

    @Override public int getContainerSize() { return slots.length; }
    @Override public ItemStack getItem(int slot) { return slots[slot]; }
    @Override public void setItem(int slot, ItemStack stack) { slots[slot] = stack; }

    public int findSlotMatchingItem(ItemStack stack) {
        for (int i = 0; i < INVENTORY_SIZE; i++) {
            if (!slots[i].isEmpty() && ItemStack.isSameItemSameComponents(stack, slots[i])) return i;
        }
        return -1;
    }

    /**
     * The creative pick: a hotbar stack like it is selected, one elsewhere is swapped into the selected slot; else
     * the stack goes into the selected slot if empty, else the first empty hotbar slot (selected), else replaces the
     * selected one.
     */
    public void addAndPickItem(ItemStack stack) {
        int found = findSlotMatchingItem(stack);
        if (found >= 0 && found < 9) {
            selected = found;
            return;
        }
        if (found >= 0) {
            stack = slots[found];
            slots[found] = slots[selected];
        } else {
            for (int i = 0; i < 9 && !slots[selected].isEmpty(); i++) if (slots[i].isEmpty()) selected = i;
        }
        slots[selected] = stack;
    }

    /** Moves as much of the stack as fits (same stacks first); true if any moved. A creative player's unfitting stack is used up. */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        int before = stack.getCount();
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int k = 0; k < INVENTORY_SIZE && !stack.isEmpty(); k++) {
                int i = k == 0 ? selected : (k <= selected ? k - 1 : k);
                ItemStack in = slots[i];
                if (pass == 0 && !in.isEmpty() && ItemStack.isSameItemSameComponents(in, stack)) {
                    int moved = Math.min(stack.getCount(), in.getMaxStackSize() - in.getCount());
                    if (moved > 0) {
                        in.grow(moved);
                        stack.shrink(moved);
                    }
                } else if (pass == 1 && in.isEmpty()) {
                    slots[i] = stack.split(stack.getMaxStackSize());
                }
            }
        }
        if (stack.getCount() == before && player.getAbilities().instabuild) {
            stack.setCount(0);
            return true;
        }
        return stack.getCount() < before;
    }

    /** Adds the stack; what does not fit is dropped at the player. */
    public void placeItemBackInInventory(ItemStack stack) {
        add(stack);
        if (!stack.isEmpty()) player.drop(stack, false);
    }
}
