// Stand-in for Create's ItemStackHandler: a fixed number of item slots.
package com.zurrtum.create.infrastructure.items;

import java.util.Arrays;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class ItemStackHandler implements Container {
    private final ItemStack[] stacks;

    public ItemStackHandler(int size) {
        stacks = new ItemStack[size];
        Arrays.fill(stacks, ItemStack.EMPTY);
    }

    @Override
    public int getContainerSize() {
        return stacks.length;
    }

    @Override
    public ItemStack getItem(int slot) {
        return stacks[slot];
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        stacks[slot] = stack;
    }
}
