// Stand-in for Minecraft's Blocks: the vanilla blocks this project names, registered under minecraft ids.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ColorSet;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.MapColor;

/**
 * Every entry is a plain Block, so slime does not bounce and the log and chain have no axis.
 * Sounds default to stone, apart from the chain's metal, while Minecraft gives planks and logs
 * wood and slime and chain their own. Stone is not marked as needing the correct tool, as it is in
 * Minecraft.
 */
public final class Blocks {
    public static final Block AIR = register("air", Properties.of().air());
    public static final Block STONE = register("stone", Properties.of().mapColor(MapColor.STONE).strength(1.5f, 6.0f));
    public static final Block SPRUCE_PLANKS = register("spruce_planks", Properties.of().strength(2.0f, 3.0f));
    public static final Block STRIPPED_SPRUCE_LOG = register("stripped_spruce_log", Properties.of().strength(2.0f));
    public static final Block SLIME_BLOCK = register("slime_block", Properties.of().friction(0.8f).noOcclusion());
    public static final Block IRON_CHAIN = register("iron_chain", Properties.of().mapColor(MapColor.METAL).strength(5.0f, 6.0f).sound(SoundType.METAL).noOcclusion());
    public static final ColorSet<Block> CONCRETE = new ColorSet<>(c -> register(c.getName() + "_concrete",
        Properties.of().strength(1.8f).requiresCorrectToolForDrops()));
    public static final Block WHITE_CONCRETE = CONCRETE.pick(DyeColor.WHITE);
    public static final Block ORANGE_CONCRETE = CONCRETE.pick(DyeColor.ORANGE);
    public static final Block MAGENTA_CONCRETE = CONCRETE.pick(DyeColor.MAGENTA);
    public static final Block LIGHT_BLUE_CONCRETE = CONCRETE.pick(DyeColor.LIGHT_BLUE);
    public static final Block YELLOW_CONCRETE = CONCRETE.pick(DyeColor.YELLOW);
    public static final Block LIME_CONCRETE = CONCRETE.pick(DyeColor.LIME);
    public static final Block PINK_CONCRETE = CONCRETE.pick(DyeColor.PINK);
    public static final Block GRAY_CONCRETE = CONCRETE.pick(DyeColor.GRAY);
    public static final Block LIGHT_GRAY_CONCRETE = CONCRETE.pick(DyeColor.LIGHT_GRAY);
    public static final Block CYAN_CONCRETE = CONCRETE.pick(DyeColor.CYAN);
    public static final Block PURPLE_CONCRETE = CONCRETE.pick(DyeColor.PURPLE);
    public static final Block BLUE_CONCRETE = CONCRETE.pick(DyeColor.BLUE);
    public static final Block BROWN_CONCRETE = CONCRETE.pick(DyeColor.BROWN);
    public static final Block GREEN_CONCRETE = CONCRETE.pick(DyeColor.GREEN);
    public static final Block RED_CONCRETE = CONCRETE.pick(DyeColor.RED);
    public static final Block BLACK_CONCRETE = CONCRETE.pick(DyeColor.BLACK);

    private Blocks() {
    }

    private static Block register(String name, Properties properties) {
        Identifier id = Identifier.withDefaultNamespace(name);
        return Registry.register(BuiltInRegistries.BLOCK, id, new Block(properties.setId(ResourceKey.create(Registries.BLOCK, id))));
    }
}
