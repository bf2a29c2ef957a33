// Stand-in for Create's catnip SchematicLevel: a small client-side level holding a structure's blocks and block entities.
package com.zurrtum.create.catnip.levelWrappers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.ChunkSource;

public class SchematicLevel extends Level {
    private final ChunkSource chunkSource = new ChunkSource() {
    };
    /**
     * Create's SchematicLevel also keeps the structure's block states in a map of its own; this
     * one keeps only block entities.
     */
    protected final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    protected final List<BlockEntity> renderedBlockEntities = new ArrayList<>();

    public SchematicLevel(RegistryAccess registryAccess) {
        super(Level.OVERWORLD, true, registryAccess);
    }

    @Override
    public ChunkSource getChunkSource() {
        return chunkSource;
    }

    @Override
    public List<? extends Player> players() {
        return List.of();
    }

    /** Also keeps the block entity in the schematic's own lists. */
    @Override
    public void setBlockEntity(BlockEntity be) {
        super.setBlockEntity(be);
        BlockEntity old = blockEntities.put(be.getBlockPos(), be);
        if (old != null)
            renderedBlockEntities.remove(old);
        renderedBlockEntities.add(be);
    }
}
