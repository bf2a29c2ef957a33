// Stand-in for Create's DisplayLinkContext: what a display source sees when a link reads it.
package com.zurrtum.create.content.redstone.displayLink;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public class DisplayLinkContext {
    private final Level level;
    private final BlockPos sourcePos;
    private final CompoundTag sourceConfig;

    /**
     * This stub builds the context from a source position and config rather than from the link
     * block entity, as Create does.
     */
    public DisplayLinkContext(Level level, BlockPos sourcePos, CompoundTag sourceConfig) {
        this.level = level;
        this.sourcePos = sourcePos;
        this.sourceConfig = sourceConfig;
    }

    public Level level() {
        return level;
    }

    public BlockEntity getSourceBlockEntity() {
        return level.getBlockEntity(sourcePos);
    }

    public CompoundTag sourceConfig() {
        return sourceConfig;
    }
}
