/*
 * Exposes the schematic level's internals to coaster code: the position-to-block-entity map, the
 * rendered block-entity list, and the onBEadded registration method.
 */
package dev.samp.sampcoasters.mixin.ponder;

import com.zurrtum.create.catnip.levelWrappers.SchematicLevel;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(SchematicLevel.class)
public interface SchematicLevelCoasterAccessor {
	@Accessor("blockEntities") Map<BlockPos, BlockEntity> sampcoasters$blockEntities();
	@Accessor("renderedBlockEntities") List<BlockEntity> sampcoasters$renderedBlockEntities();
	/**
	 * The name here uses a lowercase "a", unlike the ponder level's onBEAdded.
	 */
	@Invoker("onBEadded") void sampcoasters$onBEadded(BlockEntity be, BlockPos pos);
}
