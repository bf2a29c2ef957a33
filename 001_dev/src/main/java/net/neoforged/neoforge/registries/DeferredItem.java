package net.neoforged.neoforge.registries;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * A {@code DeferredItem} is a {@link DeferredHolder} that represents an {@link Item}.
 *
 * @param <T> The type of the item.
 * @see DeferredHolder
 */
public final class DeferredItem<T extends Item> extends DeferredHolder<Item, T> {
    private DeferredItem(ResourceKey<Item> key, T tItem, Holder<Item> delegate) {
        super(key, tItem, delegate);
    }

    /**
     * Only code in this package can create a DeferredItem, because the constructor is private and
     * this factory is package-private.
     */
    static <T extends Item> DeferredItem<T> ofItem(ResourceKey<Item> key, T value, Holder<Item> delegate) {
        return new DeferredItem<T>(key, value, delegate);
    }

    /**
     * @return An {@link ItemStack} of count 1 of this deferred item.
     */
    public ItemStack toStack() {
        // The stack is built from the inherited value field, so its count is always 1.
        return new ItemStack(value);
    }
}
