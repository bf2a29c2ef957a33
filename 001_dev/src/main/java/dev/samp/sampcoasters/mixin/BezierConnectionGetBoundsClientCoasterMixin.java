/*
 * While CoasterTrackCurvePickContext reports a curve pick in progress, this records which
 * client-level TrackBlockEntity owns the curve whose bounds are being queried. Outside a pick, or
 * with no client level loaded, the injection does nothing. The getBounds result is never altered
 * here.
 */
package dev.samp.sampcoasters.mixin;

import com.zurrtum.create.content.trains.track.BezierConnection;
import com.zurrtum.create.content.trains.track.TrackBlockEntity;

import dev.samp.sampcoasters.track.CoasterTrackCurvePickContext;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Client-side: while curves are being picked, note the {@link TrackBlockEntity} owning the
 * curve before {@link BezierConnection#getBounds} runs.
 */
@Mixin(BezierConnection.class)
public class BezierConnectionGetBoundsClientCoasterMixin {

    @Inject(method = "getBounds", at = @At("HEAD"))
    private void sampcoasters$noteTrackEntityDuringCurvePick(CallbackInfoReturnable<AABB> cir) {
        if (!CoasterTrackCurvePickContext.inPickCurves()) return;
        Minecraft mc = Minecraft.getInstance();
        // mc.level is dereferenced for the block-entity lookup below, so a missing client or level
        // returns early.
        if (mc == null || mc.level == null) return;
        BezierConnection bc = (BezierConnection) (Object) this;
        // Use the first block-entity position as the owning track.
        BlockPos p = bc.bePositions.getFirst();
        // If that position holds no TrackBlockEntity, nothing is recorded for this call.
        if (mc.level.getBlockEntity(p) instanceof TrackBlockEntity tbe) {
            CoasterTrackCurvePickContext.setTrackEntity(tbe);
        }
    }

}
