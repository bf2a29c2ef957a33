// Stand-in for Ponder's PonderLevel: the world of a Ponder scene, restored from its schematic when the scene starts,
// with the block entity data it was loaded with.
package com.zurrtum.create.client.ponder.api.level;

import com.zurrtum.create.catnip.levelWrappers.SchematicLevel;
import com.zurrtum.create.client.ponder.api.PonderPlugin;
import com.zurrtum.create.client.ponder.foundation.PonderIndex;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.storage.TagValueInput;

public class PonderLevel extends SchematicLevel {
    protected final Map<BlockPos, CompoundTag> originalBlockEntities = new HashMap<>();
    private final Set<BlockPos> positions = new HashSet<>();
    private final StructureTemplate schematic;

    public PonderLevel(RegistryAccess registryAccess) {
        this(registryAccess, new StructureTemplate());
    }

    public PonderLevel(RegistryAccess registryAccess, StructureTemplate schematic) {
        super(registryAccess);
        this.schematic = schematic;
    }

    /** Every position holding a block other than air. */
    public Set<BlockPos> getAllPositions() {
        return positions;
    }

    /** Back to the schematic's blocks and block entity data, then each Ponder plugin's restore hook. */
    public void restore() {
        for (BlockPos pos : List.copyOf(positions)) setBlock(pos, Blocks.AIR.defaultBlockState(), 0);
        originalBlockEntities.clear();
        for (StructureTemplate.StructureBlockInfo info : schematic.blocks()) {
            setBlock(info.pos(), info.state(), 0);
            if (info.nbt() != null && getBlockEntity(info.pos()) instanceof BlockEntity be) {
                be.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, registryAccess(), info.nbt()));
                originalBlockEntities.put(info.pos(), info.nbt().copy());
            }
        }
        for (PonderPlugin plugin : PonderIndex.getPlugins()) plugin.onPonderLevelRestore(this);
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (!super.setBlock(pos, state, flags, recursionLeft))
            return false;
        if (state.isAir())
            positions.remove(pos);
        else
            positions.add(pos.immutable());
        return true;
    }

    @Override
    public void setBlockEntity(BlockEntity be) {
        super.setBlockEntity(be);
        onBEAdded(be, be.getBlockPos());
    }

    /** Remembers the data a block entity was added with, for restoring the scene. */
    private void onBEAdded(BlockEntity be, BlockPos pos) {
        originalBlockEntities.put(pos.immutable(), be.saveWithoutMetadata(registryAccess()));
    }
}
