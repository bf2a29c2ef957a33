/*
 * On the server, watches each chunk block write and breaks rivets on a cell once a non-air block
 * there has been replaced by air. It does this through the level's RivetHostIndex. Writes made
 * while RivetAssemblyMoveContext is active are ignored.
 */
package dev.samp.sampcoasters.mixin;

import dev.samp.sampcoasters.rivet.RivetAssemblyMoveContext;
import dev.samp.sampcoasters.rivet.RivetHostIndex;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LevelChunk.class)
public class LevelChunkRivetHostMixin {
    @Shadow @Final Level level;

    @Inject(method = "setBlockState", at = @At("RETURN"))
    private void sampcoasters$breakRivetsWhenHostCleared(
            BlockPos pos, BlockState state, int isMoving, CallbackInfoReturnable<BlockState> cir
    ) {
        // Blocks cleared by an assembly move are relocated, not destroyed, so their rivets stay.
        if (level.isClientSide() || !(level instanceof ServerLevel serverLevel)) {
            return;
        }
        if (RivetAssemblyMoveContext.isActive()) {
            return;
        }
        // setBlockState returns the state it replaced, and a null here means the write changed
        // nothing, so there is nothing to react to.
        BlockState previous = cir.getReturnValue();
        // Only a non-air to air change counts: stone replaced by air breaks rivets, but air to
        // stone or stone to dirt does not.
        if (previous == null || previous.isAir() || !state.isAir()) {
            return;
        }
        RivetHostIndex.get(serverLevel).breakRivetsOnHostCell(serverLevel, pos);
    }
}
