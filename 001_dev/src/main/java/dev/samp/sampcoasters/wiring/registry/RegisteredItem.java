/*
 * Pairs a registered item with its resource key and holder, built by Registrations.Items through
 * ofItem after registering, and can turn the item into a stack.
 */
package dev.samp.sampcoasters.wiring.registry;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public final class RegisteredItem<T extends Item> extends Registered<Item, T> {

    private RegisteredItem(ResourceKey<Item> key, T value, Holder<Item> holder) {
        super(key, value, holder);
    }

    static <T extends Item> RegisteredItem<T> ofItem(ResourceKey<Item> key, T value, Holder<Item> holder) {
        return new RegisteredItem<>(key, value, holder);
    }

    /**
     * Each call builds a new stack of count one, as the single-argument ItemStack constructor
     * does.
     */
    public ItemStack toStack() {
        return new ItemStack((ItemLike) value);
    }
}
