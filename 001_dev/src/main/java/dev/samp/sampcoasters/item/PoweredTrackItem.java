package dev.samp.sampcoasters.item;

import dev.samp.sampcoasters.SampCoasters;
import dev.samp.sampcoasters.track.effector.AnchorMode;
import dev.samp.sampcoasters.wiring.registry.RegisteredItem;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Item form for an {@link AnchorMode}; each registered instance carries one mode.
 */
public class PoweredTrackItem extends Item {
    /**
     * Fixed per item instance and never changes.
     */
    private final AnchorMode mode;

    public PoweredTrackItem(Properties properties, AnchorMode mode) {
        super(properties);
        this.mode = mode;
    }

    public AnchorMode mode() { return mode; }

    /** Resolve the {@link AnchorMode} of a stack, or {@code null} when it's not a powered-track item. */
    @Nullable
    public static AnchorMode modeOf(ItemStack stack) {
        // A null stack or a non-powered item both give null.
        return stack == null || !(stack.getItem() instanceof PoweredTrackItem p) ? null : p.mode;
    }

    /** Convenience: a fresh stack of the requested mode, or {@link ItemStack#EMPTY} if none is registered. */
    public static ItemStack stackFor(AnchorMode mode) {
        // Linear scan over the registered items. The first item with a matching mode wins, and
        // with no match the result is EMPTY, never null.
        for (RegisteredItem<PoweredTrackItem> h : SampCoasters.poweredTrackItems()) {
            if (h.get().mode() == mode) return new ItemStack(h.get());
        }
        return ItemStack.EMPTY;
    }
}
