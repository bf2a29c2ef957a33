// Stand-in for Minecraft's StructureTemplate: a saved set of blocks (with block-entity data) relative to an origin.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class StructureTemplate {
    private final List<StructureBlockInfo> blocks = new ArrayList<>();

    /** Reads a saved structure: its palette of block states and its blocks (position, palette index, block-entity data). */
    public void load(Registry<Block> blockRegistry, CompoundTag tag) {
        blocks.clear();
        List<BlockState> palette = new ArrayList<>();
        for (Tag state : tag.getListOrEmpty("palette")) palette.add(NbtUtils.readBlockState(blockRegistry, (CompoundTag) state));
        for (Tag entry : tag.getListOrEmpty("blocks")) {
            CompoundTag block = (CompoundTag) entry;
            ListTag pos = block.getListOrEmpty("pos");
            blocks.add(new StructureBlockInfo(new BlockPos(((NumericTag) pos.get(0)).box().intValue(), ((NumericTag) pos.get(1)).box().intValue(),
                ((NumericTag) pos.get(2)).box().intValue()), palette.get(block.getIntOr("state", 0)), block.getCompound("nbt").orElse(null)));
        }
    }

    /** Every block of the template, at its place relative to the origin. */
    public List<StructureBlockInfo> blocks() {
        return List.copyOf(blocks);
    }

    /** The template's blocks of {@code block}, moved by {@code offset}. */
    public List<StructureBlockInfo> filterBlocks(BlockPos offset, StructurePlaceSettings settings, Block block) {
        List<StructureBlockInfo> out = new ArrayList<>();
        for (StructureBlockInfo info : blocks) {
            if (info.state().is(block)) {
                out.add(new StructureBlockInfo(info.pos().offset(offset), info.state(), info.nbt()));
            }
        }
        return out;
    }

    public record StructureBlockInfo(BlockPos pos, BlockState state, @Nullable CompoundTag nbt) {
    }
}
