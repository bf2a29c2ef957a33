/*
 * Smooths how Create's Bezierator builds each track segment's frame, by wrapping three calls
 * inside its next method. The wrappers share per-segment state through BezierBankBlendContext: the
 * active connection, and the raw slerp parameter that the slerp wrapper stores so the cross
 * wrapper can read it afterwards. Coaster connections get their lateral vector from blended faces
 * and always slerp their face normals. Other connections keep Create's behaviour, except that a
 * near-zero lateral vector is replaced by a fallback.
 */
package dev.samp.sampcoasters.hooks.track;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.zurrtum.create.content.trains.track.BezierConnection;

import dev.samp.sampcoasters.track.BezierBankBlend;
import dev.samp.sampcoasters.track.BezierBankBlendContext;
import dev.samp.sampcoasters.track.BezierRailSpread;
import dev.samp.sampcoasters.track.CoasterBezierRailFrames;

import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Adjusts the frame computation in Create's Bezierator: the face-normal slerp parameter is
 * passed through {@link BezierBankBlend#smoothJointBankParameter}, the lateral vector is
 * computed from blended faces for coaster connections (and kept non-degenerate otherwise),
 * and face normals of coaster connections are always slerped.
 */
@Mixin(targets = "com.zurrtum.create.content.trains.track.BezierConnection$Bezierator")
public abstract class SegmentFrame {

    @WrapOperation(
            method = "next",
            at = @At(value = "INVOKE", target = "Lcom/zurrtum/create/catnip/math/VecHelper;slerp(FLnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/Vec3;)Lnet/minecraft/world/phys/Vec3;")
    )
    private Vec3 sampcoasters$smoothBankSlerpInNext(float t, Vec3 fn1, Vec3 fn2, Operation<Vec3> original) {
        BezierConnection bc = BezierBankBlendContext.active();
        // The raw t is stored before smoothing, so that the lateral computation for coaster
        // connections can evaluate the blended face at the same segment position.
        BezierBankBlendContext.setSegmentT(t);
        // Only the interpolation parameter changes; the two face normals reach Create's slerp
        // unchanged, so the endpoints of the blend stay the same.
        float tt = BezierBankBlend.smoothJointBankParameter(t, bc);
        return original.call(tt, fn1, fn2);
    }

    @WrapOperation(
            method = "next",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/phys/Vec3;cross(Lnet/minecraft/world/phys/Vec3;)Lnet/minecraft/world/phys/Vec3;")
    )
    private Vec3 sampcoasters$nonDegenerateFaceCrossTangent(
            Vec3 faceNormal,
            Vec3 derivative,
            Operation<Vec3> original) {
        BezierConnection bc = BezierBankBlendContext.active();
        // For coaster connections Create's cross product is never computed; the lateral vector
        // comes entirely from the blended face.
        if (bc != null && CoasterBezierRailFrames.isCoaster(bc)) {
            Float segmentT = BezierBankBlendContext.segmentT();
            // When no segment parameter has been recorded, the face normal passed to this call is
            // used instead of a position-based blend.
            return segmentT != null
                ? CoasterBezierRailFrames.lateralFromBlendedFaceAt(bc, derivative, segmentT.floatValue())
                : CoasterBezierRailFrames.lateralFromBlendedFace(bc, faceNormal, derivative);
        }
        Vec3 c = original.call(faceNormal, derivative);
        // A squared length below 1e-10 (a length under 1e-5) means the face normal and the
        // derivative are nearly parallel, so the cross product has no usable direction.
        return c.lengthSqr() >= 1e-10
            ? c
            : BezierRailSpread.faceCrossTangentOrFallback(faceNormal, derivative);
    }

    @WrapOperation(
            method = "next",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/phys/Vec3;equals(Ljava/lang/Object;)Z")
    )
    private boolean sampcoasters$alwaysSlerpFaceNormalsInBezierator(Vec3 fn1, Object other, Operation<Boolean> original) {
        BezierConnection bc = BezierBankBlendContext.active();
        // For coaster connections the face normals are reported as different, so they are always slerped.
        if (bc != null && CoasterBezierRailFrames.isCoaster(bc)) return false;
        // Non-coaster connections keep Create's equality test, so equal normals still skip the
        // slerp there.
        return original.call(fn1, other);
    }
}
