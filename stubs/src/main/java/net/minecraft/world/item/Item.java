// Stand-in for Minecraft's Item: an item kind with its id, stack size, durability and use hooks.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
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

    /** A right click with nothing targeted. */
    public InteractionResult use(Level level, Player player, InteractionHand hand) { return InteractionResult.PASS; }

    /** Ticks an item used over time (eaten) takes. */
    public int getUseDuration(ItemStack stack, LivingEntity entity) { return 0; }

    /** What is left in the hand when the use over time ends. */
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) { return stack; }

    /** The item's own tooltip lines below its name. */
    public void appendHoverText(ItemStack stack, Consumer<Component> tooltip) { }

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
