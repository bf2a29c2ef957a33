// Stand-in for Minecraft's Item: an item kind with its id, stack size, durability and use hooks.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;

public class Item implements ItemLike {
    /** The item each block places, filled by BlockItem. */
    static final Map<Block, Item> BY_BLOCK = new HashMap<>();
    private final ResourceKey<Item> id;
    private final int maxStackSize;
    private final int maxDamage;
    private final Set<TagKey<Item>> tags;

    public Item(Properties properties) {
        this.id = properties.id;
        this.maxStackSize = properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
        this.tags = Set.copyOf(properties.tags);
    }

    public static Item byBlock(Block block) { return BY_BLOCK.getOrDefault(block, Items.AIR); }

    @Override
    public Item asItem() { return this; }

    public int getDefaultMaxStackSize() { return maxStackSize; }
    public int getMaxDamage() { return maxDamage; }
    public boolean is(TagKey<Item> tag) { return tags.contains(tag); }

    public String getDescriptionId() {
        return "item." + id.identifier().getNamespace() + "." + id.identifier().getPath();
    }

    public InteractionResult useOn(UseOnContext context) { return InteractionResult.PASS; }

    public boolean isFoil(ItemStack stack) { return false; }

    @Override
    public String toString() { return id == null ? "unnamed item" : id.identifier().toString(); }

    public static class Properties {
        ResourceKey<Item> id;
        int maxStackSize = 64;
        int maxDamage;
        final Set<TagKey<Item>> tags = new HashSet<>();

        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }

        public Properties stacksTo(int max) {
            maxStackSize = max;
            return this;
        }

        /** Puts the item in the tag (the stand-in's item tags are held by the items). */
        public Properties tag(TagKey<Item> tag) {
            tags.add(tag);
            return this;
        }

        public Properties durability(int damage) {
            maxDamage = damage;
            maxStackSize = 1;
            return this;
        }
    }
}
