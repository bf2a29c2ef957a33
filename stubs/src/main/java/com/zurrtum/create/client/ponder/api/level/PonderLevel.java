// Stand-in for Ponder's PonderLevel: the world of a Ponder scene, with the block entity data it was loaded with.
package com.zurrtum.create.client.ponder.api.level;

import com.zurrtum.create.catnip.levelWrappers.SchematicLevel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class PonderLevel extends SchematicLevel {
    protected final Map<BlockPos, CompoundTag> originalBlockEntities = new HashMap<>();
    private final Set<BlockPos> positions = new HashSet<>();

    public PonderLevel(RegistryAccess registryAccess) {
        super(registryAccess);
    }

    /** Every position holding a block other than air. */
    public Set<BlockPos> getAllPositions() {
        return positions;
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
