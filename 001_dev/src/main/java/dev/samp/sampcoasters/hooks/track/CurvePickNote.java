/*
 * While curve picking is in progress, each getBounds call on a Bezier connection records the track
 * block entity at the connection's first position in CoasterTrackCurvePickContext. Nothing is
 * recorded outside picking, when there is no client or level, or when that position holds no
 * TrackBlockEntity.
 */
package dev.samp.sampcoasters.hooks.track;

import com.zurrtum.create.content.trains.track.BezierConnection;
import com.zurrtum.create.content.trains.track.TrackBlockEntity;

import dev.samp.sampcoasters.track.CoasterTrackCurvePickContext;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BezierConnection.class)
public abstract class CurvePickNote {
    @Inject(method = "getBounds", at = @At("HEAD"))
    private void sampcoasters$noteTrackEntityDuringCurvePick(CallbackInfoReturnable<AABB> cir) {
        if (!CoasterTrackCurvePickContext.inPickCurves()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.level == null) return;
        // Only the first of the two endpoint positions is looked up.
        if (mc.level.getBlockEntity(((BezierConnection) (Object) this).bePositions.getFirst()) instanceof TrackBlockEntity tbe) {
            CoasterTrackCurvePickContext.setTrackEntity(tbe);
        }
    }
}
