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
    /** Where changes go to the other side (the server's menus only), and what that side was last told. */
    private ContainerSynchronizer synchronizer;
    private final List<ItemStack> remoteSlots = new ArrayList<>();
    private ItemStack remoteCarried = ItemStack.EMPTY;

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

    /** Sets where changes are sent and sends every slot and the carried stack. */
    public void setSynchronizer(ContainerSynchronizer synchronizer) {
        this.synchronizer = synchronizer;
        remoteSlots.clear();
        remoteCarried = null;
        broadcastChanges();
    }

    /** Sends each slot and the carried stack that changed since last sent. */
    public void broadcastChanges() {
        if (synchronizer == null) return;
        for (int i = 0; i < slots.size(); i++) {
            ItemStack now = slots.get(i).getItem();
            if (i < remoteSlots.size() && ItemStack.matches(remoteSlots.get(i), now)) continue;
            if (i < remoteSlots.size()) remoteSlots.set(i, now.copy());
            else remoteSlots.add(now.copy());
            synchronizer.sendSlotChange(this, i, now.copy());
        }
        if (remoteCarried == null || !ItemStack.matches(remoteCarried, carried)) {
            remoteCarried = carried.copy();
            synchronizer.sendCarriedChange(this, carried.copy());
        }
    }

    /** The menu is closed: the server gives the carried stack back to the player. */
    public void removed(Player player) {
        if (!carried.isEmpty() && !player.level().isClientSide()) player.getInventory().placeItemBackInInventory(carried);
        carried = ItemStack.EMPTY;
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
