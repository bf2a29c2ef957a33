package dev.samp.sampcoasters.hooks.attached;

import dev.samp.sampcoasters.balloon.BalloonHostIndex;
import dev.samp.sampcoasters.balloon.BalloonIntegrity;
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

/**
 * Reacts when a block is written on the server: a cleared cell breaks the balloons and rivets hosted
 * on it, and a changed non-air cell is reported to {@link BalloonIntegrity}. Changes made while a
 * rivet assembly is moving are ignored.
 */
@Mixin(LevelChunk.class)
public abstract class HostBlockChanged {
    @Shadow @Final Level level;

    /**
     * Injected at RETURN so the return value is the state the cell held before this write.
     */
    @Inject(method = "setBlockState", at = @At("RETURN"))
    private void sampcoasters$hostBlockChanged(BlockPos pos, BlockState state, int flags,
            CallbackInfoReturnable<BlockState> cir) {
        if (level.isClientSide() || !(level instanceof ServerLevel serverLevel)
                || RivetAssemblyMoveContext.isActive()) {
            return;
        }
        BlockState old = cir.getReturnValue();
        // A null previous state means nothing was written, so there is nothing to react to.
        if (old == null) {
            return;
        }
        // Only a non-air cell turning into air counts as cleared; air to air, or one solid block
        // to another, breaks nothing.
        boolean cleared = !old.isAir() && state.isAir();
        if (cleared) {
            BalloonHostIndex.get(serverLevel).breakBalloonsOnHostCell(serverLevel, pos);
        }
        // Block states are shared instances, so a reference compare is enough to detect a real
        // change.
        if (!state.isAir() && old != state) {
            BalloonIntegrity.onZoneBlockChanged(serverLevel, pos, state);
        }
        // The move context is read again after the balloon calls; rivets are only broken if no
        // rivet assembly move is active at this point.
        if (!cleared || RivetAssemblyMoveContext.isActive()) {
            return;
        }
        RivetHostIndex.get(serverLevel).breakRivetsOnHostCell(serverLevel, pos);
    }
}
