// Stand-in for Minecraft's Items: the vanilla items the code names, registered under minecraft:.
package net.minecraft.world.item;

import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.ItemTags;

public final class Items {
    public static final Item AIR = register("air", Item::new, new Item.Properties());
    public static final ColorSet<Item> DYE = new ColorSet<>(c -> register(c.getName() + "_dye", p -> new DyeItem(c, p), new Item.Properties()));
    public static final Item WHITE_DYE = DYE.pick(DyeColor.WHITE);
    public static final Item ORANGE_DYE = DYE.pick(DyeColor.ORANGE);
    public static final Item MAGENTA_DYE = DYE.pick(DyeColor.MAGENTA);
    public static final Item LIGHT_BLUE_DYE = DYE.pick(DyeColor.LIGHT_BLUE);
    public static final Item YELLOW_DYE = DYE.pick(DyeColor.YELLOW);
    public static final Item LIME_DYE = DYE.pick(DyeColor.LIME);
    public static final Item PINK_DYE = DYE.pick(DyeColor.PINK);
    public static final Item GRAY_DYE = DYE.pick(DyeColor.GRAY);
    public static final Item LIGHT_GRAY_DYE = DYE.pick(DyeColor.LIGHT_GRAY);
    public static final Item CYAN_DYE = DYE.pick(DyeColor.CYAN);
    public static final Item PURPLE_DYE = DYE.pick(DyeColor.PURPLE);
    public static final Item BLUE_DYE = DYE.pick(DyeColor.BLUE);
    public static final Item BROWN_DYE = DYE.pick(DyeColor.BROWN);
    public static final Item GREEN_DYE = DYE.pick(DyeColor.GREEN);
    public static final Item RED_DYE = DYE.pick(DyeColor.RED);
    public static final Item BLACK_DYE = DYE.pick(DyeColor.BLACK);
    public static final Item CHORUS_FRUIT = register("chorus_fruit", ChorusFruitItem::new, new Item.Properties());
    public static final Item ENDER_PEARL = register("ender_pearl", EnderpearlItem::new, new Item.Properties().stacksTo(16));
    public static final Item IRON_CHAIN = register("iron_chain", Item::new, new Item.Properties());
    public static final Item LEAD = register("lead", Item::new, new Item.Properties());
    public static final Item LEVER = register("lever", Item::new, new Item.Properties());
    /**
     * Only durability is set; Minecraft's shears also carry a tool component for their faster
     * mining of some blocks.
     */
    public static final Item SHEARS = register("shears", Item::new, new Item.Properties().durability(238));
    /**
     * Only durability and the axe tag are set; Minecraft's stone axe also carries its tool, attack
     * damage and attack speed components.
     */
    public static final Item STONE_AXE = register("stone_axe", Item::new, new Item.Properties().durability(131).tag(ItemTags.AXES));

    private Items() {
    }

    private static Item register(String name, Function<Item.Properties, Item> factory, Item.Properties properties) {
        Identifier id = Identifier.fromNamespaceAndPath("minecraft", name);
        Item item = factory.apply(properties.setId(ResourceKey.create(Registries.ITEM, id)));
        return Registry.register(BuiltInRegistries.ITEM, id, item);
    }
}
