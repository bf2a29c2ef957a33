package dev.samp.sampcoasters.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.zurrtum.create.catnip.data.Couple;
import com.zurrtum.create.content.trains.track.BezierConnection;

import dev.samp.sampcoasters.track.CoasterPeerCurveHandleLengths;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Wraps {@code BezierConnection#getHandleLength()} so curves with a canonical per-side length
 * pair return the larger of the two; all other curves keep the original behavior.
 */
@Mixin(BezierConnection.class)
public class BezierConnectionGetHandleLengthCoasterMixin {

    /**
     * With canonical lengths, for example 3.0 and 5.0, this returns 5.0, so both handles use the
     * longer length. Without them, Create's own computation runs.
     */
    @WrapMethod(method = "getHandleLength")
    private double sampcoasters$wrapGetHandleLength(Operation<Double> original) {
        BezierConnection self = (BezierConnection) (Object) this;
        Couple<Double> L = CoasterPeerCurveHandleLengths.getCanonicalLengths(self);
        if (L != null) return Math.max(L.getFirst(), L.getSecond());
        return original.call();
    }

}
