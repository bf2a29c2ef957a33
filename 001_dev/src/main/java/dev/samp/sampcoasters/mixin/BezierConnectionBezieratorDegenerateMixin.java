/*
 * Chooses the lateral vector each Bezierator step uses in place of Create's
 * normal-cross-derivative. Coaster curves are recognised only through the curve in
 * BezierBankBlendContext, so with no curve in context the original cross product and its fallback
 * run. The segment t recorded by the bank slerp hook selects the more precise coaster path.
 */
package dev.samp.sampcoasters.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.zurrtum.create.content.trains.track.BezierConnection;

import dev.samp.sampcoasters.track.BezierBankBlendContext;
import dev.samp.sampcoasters.track.BezierRailSpread;
import dev.samp.sampcoasters.track.CoasterBezierRailFrames;

import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Replaces Create's {@code Vec3.cross(normal, derivative)} in
 * {@code BezierConnection.Bezierator.next()}: COASTER-material curves use
 * {@link CoasterBezierRailFrames} laterals, other curves fall back to
 * {@link BezierRailSpread#faceCrossTangentOrFallback} when the cross product is near zero.
 */
@Mixin(targets = "com.zurrtum.create.content.trains.track.BezierConnection$Bezierator")
public class BezierConnectionBezieratorDegenerateMixin {

    @WrapOperation(
            method = "next",
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/world/phys/Vec3;cross(Lnet/minecraft/world/phys/Vec3;)Lnet/minecraft/world/phys/Vec3;")
    )
    private Vec3 sampcoasters$nonDegenerateFaceCrossTangent(Vec3 faceNormal, Vec3 derivative, Operation<Vec3> original) {
        BezierConnection bc = BezierBankBlendContext.active();
        if (bc != null && CoasterBezierRailFrames.isCoaster(bc)) {
            // segmentT is null when no t was recorded; the lateral is then derived from the face
            // normal Create passed in instead of from a blended face at t.
            Float segmentT = BezierBankBlendContext.segmentT();
            return segmentT != null
                    ? CoasterBezierRailFrames.lateralFromBlendedFaceAt(bc, derivative, segmentT)
                    : CoasterBezierRailFrames.lateralFromBlendedFace(bc, faceNormal, derivative);
        }
        Vec3 c = original.call(faceNormal, derivative);
        // A squared length below 1e-10 (a length under 1e-5) means the face normal and derivative
        // are nearly parallel. For example, (0,1,0) crossed with (0,2,0) gives (0,0,0), so the
        // fallback supplies the vector instead.
        return c.lengthSqr() >= 1e-10 ? c : BezierRailSpread.faceCrossTangentOrFallback(faceNormal, derivative);
    }

}
