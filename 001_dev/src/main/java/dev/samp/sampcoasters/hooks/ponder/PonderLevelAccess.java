/*
 * Mixin implements both methods on PonderLevel, so casting a PonderLevel to this interface reads
 * its position-to-CompoundTag map directly and calls its onBEAdded.
 */
package dev.samp.sampcoasters.hooks.ponder;

import com.zurrtum.create.client.ponder.api.level.PonderLevel;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

// PonderLevel's original block entity map and its block entity added hook
@Mixin(PonderLevel.class)
public interface PonderLevelAccess {
    /**
     * Returns the level's own map object, so changes made through it land in the level.
     */
    @Accessor("originalBlockEntities")
    Map<BlockPos, CompoundTag> sampcoasters$originalBlockEntities();

    @Invoker("onBEAdded")
    void sampcoasters$onBEAdded(BlockEntity be, BlockPos pos);
}
