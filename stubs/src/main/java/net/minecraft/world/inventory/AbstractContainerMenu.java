// Stand-in for Minecraft's AbstractContainerMenu: a menu's slots, the carried stack and slot clicks.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();
    public final int containerId;
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.containerId = containerId;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    public ItemStack getCarried() { return carried; }
    public void setCarried(ItemStack stack) { carried = stack; }

    /** Sends slot changes to the watching client; the stand-in shares the menu, so there is nothing to send. */
    public void broadcastChanges() {
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    /** Left (button 0) or right click, shift-click, throw and creative clone on a slot. */
    public void clicked(int slotId, int button, ContainerInput input, Player player) {
        if (slotId < 0 || slotId >= slots.size()) return;
        Slot slot = slots.get(slotId);
        ItemStack in = slot.getItem();
        switch (input) {
            case QUICK_MOVE -> quickMoveStack(player, slotId);
            case THROW -> {
                if (carried.isEmpty() && !in.isEmpty()) {
                    player.drop(in.split(button == 0 ? 1 : in.getCount()), true);
                    slot.setChanged();
                }
            }
            case CLONE -> {
                if (player.getAbilities().instabuild && carried.isEmpty() && !in.isEmpty())
                    carried = in.copyWithCount(in.getMaxStackSize());
            }
            case PICKUP -> {
                if (carried.isEmpty()) {
                    if (!in.isEmpty()) carried = in.split(button == 0 ? in.getCount() : (in.getCount() + 1) / 2);
                } else if (in.isEmpty()) {
                    if (slot.mayPlace(carried)) slot.set(carried.split(button == 0 ? carried.getCount() : 1));
                } else if (ItemStack.isSameItemSameComponents(in, carried)) {
                    int n = Math.min(button == 0 ? carried.getCount() : 1, in.getMaxStackSize() - in.getCount());
                    in.grow(n);
                    carried.shrink(n);
                } else if (slot.mayPlace(carried)) {
                    ItemStack held = carried;
                    carried = in;
                    slot.set(held);
                    return;
                }
                slot.setChanged();
            }
            default -> { }
        }
    }
}
