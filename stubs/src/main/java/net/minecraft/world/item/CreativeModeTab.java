// Stand-in for Minecraft's CreativeModeTab: a titled creative-inventory tab whose items a generator lists.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;

public class CreativeModeTab {
    private final Row row;
    private final int column;
    private final Component displayName;
    private final Supplier<ItemStack> icon;
    private final DisplayItemsGenerator generator;

    private CreativeModeTab(Builder b) {
        this.row = b.row;
        this.column = b.column;
        this.displayName = b.title;
        this.icon = b.icon;
        this.generator = b.generator;
    }

    public static Builder builder(Row row, int column) { return new Builder(row, column); }

    public Component getDisplayName() { return displayName; }
    /**
     * The supplier runs on every call; Minecraft computes the icon once and keeps it.
     */
    public ItemStack getIconItem() { return icon.get(); }

    /** The tab's items, in the order the generator accepts them. */
    public List<ItemStack> getDisplayItems() {
        // The generator runs again on each call with empty parameters, whereas Minecraft returns
        // what its last buildContents call collected.
        List<ItemStack> items = new ArrayList<>();
        generator.accept(new ItemDisplayParameters(), items::add);
        return items;
    }

    public enum Row { TOP, BOTTOM }

    public record ItemDisplayParameters() {
    }

    @FunctionalInterface
    public interface Output {
        void accept(ItemStack stack);

        default void accept(ItemLike item) { accept(new ItemStack(item)); }
    }

    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void accept(ItemDisplayParameters params, Output output);
    }

    public static class Builder {
        private final Row row;
        private final int column;
        private Component title = Component.literal("");
        private Supplier<ItemStack> icon = () -> ItemStack.EMPTY;
        private DisplayItemsGenerator generator = (p, o) -> { };

        private Builder(Row row, int column) {
            this.row = row;
            this.column = column;
        }

        public Builder title(Component title) { this.title = title; return this; }
        public Builder icon(Supplier<ItemStack> icon) { this.icon = icon; return this; }
        public Builder displayItems(DisplayItemsGenerator generator) { this.generator = generator; return this; }
        public CreativeModeTab build() { return new CreativeModeTab(this); }
    }
}
