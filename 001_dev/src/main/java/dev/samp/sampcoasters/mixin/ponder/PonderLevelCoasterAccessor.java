/*
 * Exposes the ponder level's originalBlockEntities map. It maps block positions to saved
 * block-entity tags, for coaster code to read or modify.
 */
package dev.samp.sampcoasters.mixin.ponder;

import com.zurrtum.create.client.ponder.api.level.PonderLevel;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(PonderLevel.class)
public interface PonderLevelCoasterAccessor {
	@Accessor("originalBlockEntities") Map<BlockPos, CompoundTag> sampcoasters$originalBlockEntities();
}
