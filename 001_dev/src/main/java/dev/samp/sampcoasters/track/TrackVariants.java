package dev.samp.sampcoasters.track;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Legacy material palette mapping 1-based integer indices to {@code minecraft:} block ids, plus resolution of
 * block ids from item stacks (see {@link #blockId(ItemStack)}).
 */
public final class TrackVariants {

	/** Paths under {@code minecraft:}; legacy index {@code i} maps to {@code IDS.get(i - 1)}. */
	public static final List<String> IDS = List.of(
			"oak_planks", "spruce_planks", "birch_planks", "jungle_planks", "acacia_planks",
			"dark_oak_planks", "mangrove_planks", "cherry_planks", "bamboo_planks", "crimson_planks",
			"warped_planks", "pale_oak_planks",
			"stone", "smooth_stone", "stone_bricks", "deepslate_tiles", "polished_blackstone",
			"quartz_block", "iron_block", "gold_block", "copper_block");

	public static final int PALETTE_START = 128;

	private TrackVariants() {
	}

	/**
	 * Returns an id only for a block item whose default state is not air, renders as a model and
	 * has a full-block collision shape, for example "minecraft:oak_planks". Empty stacks and other
	 * items give null.
	 */
	@Nullable
	public static String blockId(ItemStack stack) {
		if (stack.isEmpty() || !(stack.getItem() instanceof BlockItem item)) return null;
		Block block = item.getBlock();
		BlockState state = block.defaultBlockState();
		if (state.isAir() || state.getRenderShape() != RenderShape.MODEL
				|| !state.isCollisionShapeFullBlock(EmptyBlockGetter.INSTANCE, BlockPos.ZERO)) {
			return null;
		}
		return BuiltInRegistries.BLOCK.getKey(block).toString();
	}

	/** Maps a block id to its 1-based legacy palette index, or 0 if it is not in the palette. */
	public static int legacyIndex(String blockId) {
		// Other namespaces give 0. Otherwise, "minecraft:oak_planks" gives 1 and
		// "minecraft:copper_block" gives 21; a missing path gives indexOf -1 plus 1, which is 0.
		if (!blockId.startsWith("minecraft:")) return 0;
		return IDS.indexOf(blockId.substring("minecraft:".length())) + 1;
	}

	@Nullable
	public static String legacyId(int index) {
		// Inverse of legacyIndex: 13 gives "minecraft:stone". Zero, negatives and values above 21
		// give null.
		return index > 0 && index <= IDS.size() ? "minecraft:" + IDS.get(index - 1) : null;
	}
}
