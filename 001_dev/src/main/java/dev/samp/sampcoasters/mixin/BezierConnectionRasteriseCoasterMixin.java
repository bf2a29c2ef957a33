/*
 * Replaces the two endpoint handle-length scalings inside Create's rasterise with coaster-specific
 * lengths. Both wrappers target the first and second Vec3.scale calls found between the
 * getHandleLength call and the bezier evaluation, and both hand off to scaleRaster with an
 * endpoint index. scaleRaster uses the original scale when the connection is not a coaster or has
 * no canonical lengths. Otherwise it ignores the vanilla factor and scales by the stored length
 * for that endpoint.
 */
package dev.samp.sampcoasters.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.zurrtum.create.catnip.data.Couple;
import com.zurrtum.create.content.trains.track.BezierConnection;

import dev.samp.sampcoasters.track.CoasterPeerCurveHandleLengths;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Slice;

/**
 * Vanilla {@code rasterise} scales the endpoint directions by {@link BezierConnection#getHandleLength}.
 * For coaster connections with canonical handle lengths, those lengths are used instead, ordered by
 * the lexicographically smaller endpoint.
 */
@Mixin(BezierConnection.class)
public class BezierConnectionRasteriseCoasterMixin {
    /**
     * Wraps the first scale call in the slice and passes endpoint index 0, so it gets the length
     * that belongs to the first bePosition.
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
        return scaleRaster((BezierConnection) (Object) this, axis, factor, original, 0);
    }

    /**
     * Wraps the second scale call in the same slice and passes endpoint index 1, so it gets the
     * length that belongs to the second bePosition.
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
        return scaleRaster((BezierConnection) (Object) this, axis, factor, original, 1);
    }

    /**
     * The canonical pair is stored in lexMin order, and h0 and h1 put it back into bePositions
     * order. For example, if bePositions is (B, A) and A is the lexicographic minimum, then canon
     * is (hA, hB) and firstIsLo is false. That gives h0 = hB and h1 = hA, so index 0 scales the
     * axis by hB.
     */
    private static Vec3 scaleRaster(BezierConnection self, Vec3 axis, double factor, Operation<Vec3> original, int endpointIndex) {
        if (!CoasterPeerCurveHandleLengths.isCoaster(self)) {
            return original.call(axis, factor);
        }
        // A coaster connection with no canonical lengths keeps the vanilla scale.
        Couple<Double> canon = CoasterPeerCurveHandleLengths.getCanonicalLengths(self);
        if (canon == null) {
            return original.call(axis, factor);
        }
        // Keying on the lexicographically smaller position lets one stored pair map to the same
        // endpoints, whichever way round bePositions is ordered.
        BlockPos lo = CoasterPeerCurveHandleLengths.lexMin(self.bePositions.getFirst(), self.bePositions.getSecond());
        boolean firstIsLo = self.bePositions.getFirst().equals(lo);
        double h0 = firstIsLo ? canon.getFirst() : canon.getSecond();
        double h1 = firstIsLo ? canon.getSecond() : canon.getFirst();
        double h = endpointIndex == 0 ? h0 : h1;
        return axis.scale(h);
    }
}
