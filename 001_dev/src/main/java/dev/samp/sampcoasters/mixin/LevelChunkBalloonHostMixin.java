package dev.samp.sampcoasters.mixin;

import dev.samp.sampcoasters.balloon.BalloonHostIndex;
import dev.samp.sampcoasters.balloon.BalloonIntegrity;
import dev.samp.sampcoasters.rivet.RivetAssemblyMoveContext;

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
 * Server-side hook on block changes in a {@link LevelChunk}: breaks balloons hosted on a cell that
 * becomes air and reports other changed non-air states to {@link BalloonIntegrity}. Skipped while a
 * rivet assembly move is active.
 */
@Mixin(LevelChunk.class)
public class LevelChunkBalloonHostMixin {

    @Shadow @Final Level level;

    /**
     * At RETURN the return value is the previous state; null means nothing was changed, so the
     * hook skips it.
     */
    @Inject(method = "setBlockState", at = @At("RETURN"))
    private void sampcoasters$balloonPlotBlockChanged(
        BlockPos pos,
        BlockState state,
        int isMoving,
        CallbackInfoReturnable<BlockState> cir
    ) {
        if (this.level.isClientSide() || !(this.level instanceof ServerLevel serverLevel)) return;
        // Blocks moved by a rivet assembly must not break balloons or trigger integrity checks.
        if (RivetAssemblyMoveContext.isActive()) return;

        BlockState prev = cir.getReturnValue();
        if (prev == null) return;

        // Only a non-air to air change breaks hosted balloons.
        if (!prev.isAir() && state.isAir()) {
            BalloonHostIndex.get(serverLevel).breakBalloonsOnHostCell(serverLevel, pos);
        }

        // Reference comparison, so only a different state instance counts; an air result never
        // gets reported.
        if (!state.isAir() && prev != state) {
            BalloonIntegrity.onPlotBlockChanged(serverLevel, pos, state);
        }
    }
}
