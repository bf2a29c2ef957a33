package dev.samp.sampcoasters.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.zurrtum.create.content.trains.track.BezierConnection;

import dev.samp.sampcoasters.track.BezierRailSpread;
import dev.samp.sampcoasters.track.CoasterBezierRailFrames;

import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * {@link BezierConnection#getNormal} uses {@code faceNormal.cross(tan)}; perpendicular/degenerate
 * inputs give a zero vector. For coaster connections we use a lateral axis derived from the blended
 * face normal; otherwise a near-zero cross product is replaced by a fallback.
 */
@Mixin(BezierConnection.class)
public class BezierConnectionGetNormalDegenerateMixin {

    /**
     * Wraps only the first cross call in getNormal; the extra t parameter captures getNormal's
     * argument so coaster frames can be sampled at the same curve position.
     */
    @WrapOperation(
        method = "getNormal",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/phys/Vec3;cross(Lnet/minecraft/world/phys/Vec3;)Lnet/minecraft/world/phys/Vec3;", ordinal = 0)
    )
    private Vec3 sampcoasters$nonDegenerateFaceCrossTangent(Vec3 faceNormal, Vec3 tangent, Operation<Vec3> original, double t) {
        BezierConnection self = (BezierConnection) (Object) this;
        if (CoasterBezierRailFrames.isCoaster(self)) {
            return CoasterBezierRailFrames.lateralFromBlendedFaceAt(self, tangent, (float) t);
        }
        // Non-coaster connections keep the normal cross product unless its squared length is below
        // 1e-10, about a length of 1e-5, where it is treated as degenerate.
        Vec3 c = original.call(faceNormal, tangent);
        return c.lengthSqr() >= 1.0e-10 ? c : BezierRailSpread.faceCrossTangentOrFallback(faceNormal, tangent);
    }

}
