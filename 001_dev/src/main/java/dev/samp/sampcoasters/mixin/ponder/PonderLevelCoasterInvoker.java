/*
 * Exposes the ponder level's onBEAdded method, so that coaster code can register a block entity at
 * a given position.
 */
package dev.samp.sampcoasters.mixin.ponder;

import com.zurrtum.create.client.ponder.api.level.PonderLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(PonderLevel.class)
public interface PonderLevelCoasterInvoker {
	@Invoker("onBEAdded") void sampcoasters$onBEAdded(BlockEntity be, BlockPos pos);
}
