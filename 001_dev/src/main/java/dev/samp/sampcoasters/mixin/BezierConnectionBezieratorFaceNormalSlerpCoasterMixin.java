/*
 * Makes coaster curves take the unequal-normals branch of the face-normal equals test in
 * Bezierator.next(). That method then slerps its face normals even when both ends share the same
 * face normal.
 */
package dev.samp.sampcoasters.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.zurrtum.create.content.trains.track.BezierConnection;

import dev.samp.sampcoasters.track.BezierBankBlendContext;
import dev.samp.sampcoasters.track.CoasterBezierRailFrames;

import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(targets = "com.zurrtum.create.content.trains.track.BezierConnection$Bezierator")
public class BezierConnectionBezieratorFaceNormalSlerpCoasterMixin {

    @WrapOperation(
            method = "next",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/phys/Vec3;equals(Ljava/lang/Object;)Z")
    )
    private boolean sampcoasters$alwaysSlerpFaceNormalsInBezierator(Vec3 fn1, Object other, Operation<Boolean> original) {
        // The curve comes from the iterator context. When it is absent, or the curve isn't coaster
        // material, the real equals result is kept.
        BezierConnection bc = BezierBankBlendContext.active();
        if (bc != null && CoasterBezierRailFrames.isCoaster(bc)) {
            return false;
        }
        return original.call(fn1, other);
    }

}
