/*
 * Makes coaster curves take their Bezier handle lengths from a canonical pair supplied by
 * CoasterPeerCurveHandleLengths. getHandleLength returns the larger canonical length whenever a
 * pair exists. In rasterise, the two axis scalings between the getHandleLength call and the bezier
 * evaluation are replaced, so each end's control point uses its own canonical length. During
 * resolve, the connection is stored in CoasterTrackGauge.RESOLVING_BEZIER from just before the
 * Runtime object is constructed, and removed at the AtomicReference set call.
 */
package dev.samp.sampcoasters.hooks.track;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.zurrtum.create.catnip.data.Couple;
import com.zurrtum.create.content.trains.track.BezierConnection;

import dev.samp.sampcoasters.track.CoasterPeerCurveHandleLengths;
import dev.samp.sampcoasters.track.CoasterTrackGauge;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Slice;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BezierConnection.class)
public abstract class CurveHandles {
    @WrapMethod(method = "getHandleLength")
    private double sampcoasters$wrapGetHandleLength(Operation<Double> original) {
        Couple<Double> lengths = CoasterPeerCurveHandleLengths.getCanonicalLengths((BezierConnection) (Object) this);
        // Example: a canonical pair (3.0, 5.0) gives 5.0. A null pair leaves Create's own length.
        return lengths != null ? Math.max(lengths.getFirst(), lengths.getSecond()) : original.call();
    }

    /**
     * Ordinal 0 inside the slice is the first scale after getHandleLength, and it maps to endpoint
     * index 0.
     */
    @WrapOperation(
            method = "rasterise",
            slice = @Slice(
                    from = @At(value = "INVOKE", target = "Lcom/zurrtum/create/content/trains/track/BezierConnection;getHandleLength()D"),
                    to = @At(value = "INVOKE", target = "Lcom/zurrtum/create/catnip/math/VecHelper;bezier(Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/Vec3;F)Lnet/minecraft/world/phys/Vec3;")
            ),
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/phys/Vec3;scale(D)Lnet/minecraft/world/phys/Vec3;", ordinal = 0)
    )
    private Vec3 sampcoasters$rasterScale0(Vec3 axis, double factor, Operation<Vec3> original) {
        return sampcoasters$scaleRaster((BezierConnection) (Object) this, axis, factor, original, 0);
    }

    /**
     * Ordinal 1 is the second scale in the same slice, and it maps to endpoint index 1.
     */
    @WrapOperation(
            method = "rasterise",
            slice = @Slice(
                    from = @At(value = "INVOKE", target = "Lcom/zurrtum/create/content/trains/track/BezierConnection;getHandleLength()D"),
                    to = @At(value = "INVOKE", target = "Lcom/zurrtum/create/catnip/math/VecHelper;bezier(Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/Vec3;F)Lnet/minecraft/world/phys/Vec3;")
            ),
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/phys/Vec3;scale(D)Lnet/minecraft/world/phys/Vec3;", ordinal = 1)
    )
    private Vec3 sampcoasters$rasterScale1(Vec3 axis, double factor, Operation<Vec3> original) {
        return sampcoasters$scaleRaster((BezierConnection) (Object) this, axis, factor, original, 1);
    }

    /**
     * The NEW target fires just before the Runtime constructor, so anything reached during that
     * build can read the connection being resolved.
     */
    @Inject(method = "resolve", at = @At(value = "NEW", target = "com/zurrtum/create/content/trains/track/BezierConnection$Runtime"))
    private void sampcoasters$enterRuntimeBuild(CallbackInfoReturnable<Object> cir) {
        CoasterTrackGauge.RESOLVING_BEZIER.set((BezierConnection) (Object) this);
    }

    /**
     * The holder is removed where resolve stores its result in the AtomicReference.
     */
    @Inject(method = "resolve", at = @At(value = "INVOKE", target = "Ljava/util/concurrent/atomic/AtomicReference;set(Ljava/lang/Object;)V"))
    private void sampcoasters$exitRuntimeBuild(CallbackInfoReturnable<Object> cir) {
        CoasterTrackGauge.RESOLVING_BEZIER.remove();
    }

    // Canonical lengths are ordered from the lexicographically smaller endpoint; map them onto this connection's ends.
    @Unique
    private static Vec3 sampcoasters$scaleRaster(BezierConnection self, Vec3 axis, double factor, Operation<Vec3> original, int endpointIndex) {
        // Non-coaster curves, and coaster curves without a canonical pair, keep Create's own scale
        // factor.
        if (!CoasterPeerCurveHandleLengths.isCoaster(self)) return original.call(axis, factor);
        Couple<Double> canon = CoasterPeerCurveHandleLengths.getCanonicalLengths(self);
        if (canon == null) return original.call(axis, factor);
        BlockPos lo = CoasterPeerCurveHandleLengths.lexMin(self.bePositions.getFirst(), self.bePositions.getSecond());
        // If lexMin returns the second position, firstIsLo is false and h0 takes canon's second
        // value. Each end then keeps its own length whichever end this connection starts from.
        boolean firstIsLo = self.bePositions.getFirst().equals(lo);
        double h0 = firstIsLo ? canon.getFirst() : canon.getSecond();
        double h1 = firstIsLo ? canon.getSecond() : canon.getFirst();
        // Create's factor is ignored here; the axis is scaled by the mapped length directly.
        return axis.scale(endpointIndex == 0 ? h0 : h1);
    }
}
