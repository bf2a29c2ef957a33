/*
 * Forces the same face-normal equals test to report false for coaster curves in getNormal and
 * rasterise, matching the Bezierator hook. Here the connection is this instance, so no context
 * lookup is needed.
 */
package dev.samp.sampcoasters.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.zurrtum.create.content.trains.track.BezierConnection;

import dev.samp.sampcoasters.track.CoasterBezierRailFrames;

import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(BezierConnection.class)
public class BezierConnectionFaceNormalSlerpCoasterMixin {

    /**
     * Shared by both injections. Coaster material yields false, which sends Create down its slerp
     * path; any other material keeps the real Vec3 equality result.
     */
    private static boolean sampcoasters$forceSlerp(BezierConnection self, Vec3 fn1, Object other,
                                                    Operation<Boolean> original) {
        if (CoasterBezierRailFrames.isCoaster(self)) return false;
        return original.call(fn1, other);
    }

    @WrapOperation(method = "getNormal", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/phys/Vec3;equals(Ljava/lang/Object;)Z"))
    private boolean sampcoasters$alwaysSlerpFaceNormalsInGetNormal(Vec3 fn1, Object other, Operation<Boolean> original) {
        return sampcoasters$forceSlerp((BezierConnection) (Object) this, fn1, other, original);
    }

    /**
     * Without this second injection, rasterise would still see the real equality result for
     * coaster curves whose end normals are equal.
     */
    @WrapOperation(method = "rasterise", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/phys/Vec3;equals(Ljava/lang/Object;)Z"))
    private boolean sampcoasters$alwaysSlerpFaceNormalsInRasterise(Vec3 fn1, Object other, Operation<Boolean> original) {
        return sampcoasters$forceSlerp((BezierConnection) (Object) this, fn1, other, original);
    }
}
