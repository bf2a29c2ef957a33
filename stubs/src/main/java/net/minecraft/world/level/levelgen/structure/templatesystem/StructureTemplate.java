// Stand-in for Minecraft's StructureTemplate: a saved set of blocks (with block-entity data) relative to an origin.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class StructureTemplate {
    private final List<StructureBlockInfo> blocks = new ArrayList<>();

    public void addBlock(StructureBlockInfo info) {
        blocks.add(info);
    }

    /** The blocks of {@code block}, with positions mirrored, rotated about the origin and moved by {@code offset}. */
    public List<StructureBlockInfo> filterBlocks(BlockPos offset, StructurePlaceSettings settings, Block block) {
        List<StructureBlockInfo> out = new ArrayList<>();
        for (StructureBlockInfo info : blocks) {
            if (info.state().is(block)) {
                out.add(new StructureBlockInfo(transform(info.pos(), settings).offset(offset), info.state(), info.nbt()));
            }
        }
        return out;
    }

    private static BlockPos transform(BlockPos p, StructurePlaceSettings s) {
        int x = s.getMirror() == Mirror.FRONT_BACK ? -p.getX() : p.getX();
        int z = s.getMirror() == Mirror.LEFT_RIGHT ? -p.getZ() : p.getZ();
        return switch (s.getRotation()) {
            case NONE -> new BlockPos(x, p.getY(), z);
            case CLOCKWISE_90 -> new BlockPos(-z, p.getY(), x);
            case CLOCKWISE_180 -> new BlockPos(-x, p.getY(), -z);
            case COUNTERCLOCKWISE_90 -> new BlockPos(z, p.getY(), -x);
        };
    }

    public record StructureBlockInfo(BlockPos pos, BlockState state, @Nullable CompoundTag nbt) {
    }
}
