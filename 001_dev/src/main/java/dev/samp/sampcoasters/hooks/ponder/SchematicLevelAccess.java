/*
 * Casting a SchematicLevel to this interface returns its position-keyed block-entity map and its
 * rendered block-entity list, both as the level's own field objects.
 */
package dev.samp.sampcoasters.hooks.ponder;

import com.zurrtum.create.catnip.levelWrappers.SchematicLevel;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

// SchematicLevel's internals
@Mixin(SchematicLevel.class)
public interface SchematicLevelAccess {
    @Accessor("blockEntities")
    Map<BlockPos, BlockEntity> sampcoasters$blockEntities();

    @Accessor("renderedBlockEntities")
    List<BlockEntity> sampcoasters$renderedBlockEntities();
}
