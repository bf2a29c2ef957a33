/*
 * Changes how Create's Bezier connections orient their rails. Segment iteration is wrapped so each
 * next() runs with the connection set as the bank blend context, which is cleared afterwards even
 * if building the segment throws. In getNormal, the slerp parameter between the two end face
 * normals is remapped by a joint bank blend. For coaster curves, the face-normal equality test in
 * getNormal and rasterise is forced false, so the slerp branch always runs. The first cross
 * product in getNormal is replaced for coaster curves and guarded against near-zero results for
 * all others.
 */
package dev.samp.sampcoasters.hooks.track;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.zurrtum.create.content.trains.track.BezierConnection;

import dev.samp.sampcoasters.track.BezierBankBlend;
import dev.samp.sampcoasters.track.BezierBankBlendContext;
import dev.samp.sampcoasters.track.BezierRailSpread;
import dev.samp.sampcoasters.track.CoasterBezierRailFrames;

import java.util.Iterator;

import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(BezierConnection.class)
public abstract class CurveFrame {
    // Each segment is computed with this connection set as the bank blend context.
    @ModifyReturnValue(method = "iterator", at = @At("RETURN"))
    private Iterator<BezierConnection.Segment> sampcoasters$wrapIteratorForBankSmooth(Iterator<BezierConnection.Segment> original) {
        BezierConnection self = (BezierConnection) (Object) this;
        return new Iterator<>() {
            @Override
            public boolean hasNext() {
                // hasNext builds nothing, so it delegates without touching the context.
                return original.hasNext();
            }

            @Override
            public BezierConnection.Segment next() {
                // The clear in finally keeps this connection from remaining the context for later,
                // unrelated work when original.next() throws.
                BezierBankBlendContext.set(self);
                try {
                    return original.next();
                } finally {
                    BezierBankBlendContext.clear();
                }
            }
        };
    }

    @WrapOperation(
            method = "getNormal",
            at = @At(value = "INVOKE",
                    target = "Lcom/zurrtum/create/catnip/math/VecHelper;slerp(FLnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/Vec3;)Lnet/minecraft/world/phys/Vec3;"))
    private Vec3 sampcoasters$smoothBankSlerpInGetNormal(float t, Vec3 fn1, Vec3 fn2, Operation<Vec3> original) {
        // Only t is remapped before the slerp; fn1 and fn2 pass through unchanged.
        float tt = BezierBankBlend.smoothJointBankParameter(t, (BezierConnection) (Object) this);
        return original.call(tt, fn1, fn2);
    }

    @WrapOperation(
            method = "getNormal",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/phys/Vec3;equals(Ljava/lang/Object;)Z"))
    private boolean sampcoasters$alwaysSlerpFaceNormalsInGetNormal(Vec3 fn1, Object other, Operation<Boolean> original) {
        return sampcoasters$forceSlerp((BezierConnection) (Object) this, fn1, other, original);
    }

    @WrapOperation(
            method = "rasterise",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/phys/Vec3;equals(Ljava/lang/Object;)Z"))
    private boolean sampcoasters$alwaysSlerpFaceNormalsInRasterise(Vec3 fn1, Object other, Operation<Boolean> original) {
        return sampcoasters$forceSlerp((BezierConnection) (Object) this, fn1, other, original);
    }

    @WrapOperation(
            method = "getNormal",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/phys/Vec3;cross(Lnet/minecraft/world/phys/Vec3;)Lnet/minecraft/world/phys/Vec3;",
                    ordinal = 0))
    private Vec3 sampcoasters$nonDegenerateFaceCrossTangent(Vec3 faceNormal, Vec3 derivative, Operation<Vec3> original, double t) {
        BezierConnection self = (BezierConnection) (Object) this;
        if (CoasterBezierRailFrames.isCoaster(self)) {
            // Coaster curves skip the original cross product entirely and use the lateral vector
            // of the blended face frame at t.
            return CoasterBezierRailFrames.lateralFromBlendedFaceAt(self, derivative, (float) t);
        }
        Vec3 c = original.call(faceNormal, derivative);
        // A squared length below 1e-10 (length under 1e-5) means the face normal and derivative
        // are nearly parallel, so BezierRailSpread's fallback replaces the near-zero vector.
        return c.lengthSqr() >= 1e-10 ? c : BezierRailSpread.faceCrossTangentOrFallback(faceNormal, derivative);
    }

    // Coaster curves report unequal face normals so the slerp path is always taken.
    @Unique
    private static boolean sampcoasters$forceSlerp(BezierConnection self, Vec3 fn1, Object other, Operation<Boolean> original) {
        return CoasterBezierRailFrames.isCoaster(self) ? false : original.call(fn1, other);
    }
}
