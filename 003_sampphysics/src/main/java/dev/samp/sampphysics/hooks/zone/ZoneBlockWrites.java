package dev.samp.sampphysics.hooks.zone;

import dev.samp.sampphysics.grid.PodGrid;
import dev.samp.sampphysics.zone.ZoneBlockChanges;

import net.minecraft.core.BlockPos;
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
 * Every block written into a pod's zone, whoever writes it (a player placing or breaking, a block's own update), is
 * told to the zone and the physics through {@link ZoneBlockChanges}, so the pod grows by a placed block and reweighs.
 */
@Mixin(LevelChunk.class)
public abstract class ZoneBlockWrites {
    @Shadow @Final Level level;

    /**
     * At RETURN, where the return value is the state the cell held before; null means nothing changed.
     */
    @Inject(method = "setBlockState", at = @At("RETURN"))
    private void sampphysics$zoneBlockWritten(final BlockPos pos, final BlockState state, final int flags,
                                              final CallbackInfoReturnable<BlockState> cir) {
        final BlockState before = cir.getReturnValue();
        final PodGrid grid = PodGrid.forLevel(level);
        if (before == null || grid == null || grid.homeZone(pos.getX() >> 4, pos.getZ() >> 4) == null) return;
        ZoneBlockChanges.afterSet(level, pos, state, before);
        ZoneBlockChanges.sectionChanged(level, (LevelChunk) (Object) this, pos, before, state);
    }
}
