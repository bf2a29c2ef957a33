/*
 * Wraps Create's resolve with a thread-local marker that is set at entry and removed at return.
 * While resolve runs, code on the same thread can read CoasterTrackGauge.RESOLVING_BEZIER to learn
 * which connection is being resolved.
 */
package dev.samp.sampcoasters.mixin;

import com.zurrtum.create.content.trains.track.BezierConnection;

import dev.samp.sampcoasters.track.CoasterTrackGauge;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Records on the current thread which bezier connection Create is resolving, via
 * {@link CoasterTrackGauge#RESOLVING_BEZIER}.
 */
@Mixin(BezierConnection.class)
public class BezierConnectionResolveCoasterMixin {
    @Inject(method = "resolve", at = @At("HEAD"))
    private void sampcoasters$enterResolve(CallbackInfoReturnable<Object> cir) {
        CoasterTrackGauge.RESOLVING_BEZIER.set((BezierConnection) (Object) this);
    }

    /**
     * A RETURN injection runs before each return instruction, so every normal exit from resolve
     * removes the marker.
     */
    @Inject(method = "resolve", at = @At("RETURN"))
    private void sampcoasters$exitResolve(CallbackInfoReturnable<Object> cir) {
        CoasterTrackGauge.RESOLVING_BEZIER.remove();
    }
}
