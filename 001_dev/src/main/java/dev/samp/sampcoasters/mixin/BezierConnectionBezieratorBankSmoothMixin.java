/*
 * Applies the smoothed bank parameter inside the Bezierator's next() as well. The curve is read
 * from BezierBankBlendContext, which the wrapped iterator fills in around each next() call.
 */
package dev.samp.sampcoasters.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.zurrtum.create.content.trains.track.BezierConnection;

import dev.samp.sampcoasters.track.BezierBankBlend;
import dev.samp.sampcoasters.track.BezierBankBlendContext;

import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(targets = "com.zurrtum.create.content.trains.track.BezierConnection$Bezierator")
public class BezierConnectionBezieratorBankSmoothMixin {

    @WrapOperation(
            method = "next",
            at = @At(value = "INVOKE",
                     target = "Lcom/zurrtum/create/catnip/math/VecHelper;slerp(FLnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/Vec3;)Lnet/minecraft/world/phys/Vec3;")
    )
    private Vec3 sampcoasters$smoothBankSlerpInNext(float t, Vec3 fn1, Vec3 fn2, Operation<Vec3> original) {
        BezierConnection bc = BezierBankBlendContext.active();
        // Stores the raw, unsmoothed t so the cross-product hook in the same next() can rebuild
        // the coaster lateral at this segment's t.
        BezierBankBlendContext.setSegmentT(t);
        float tt = BezierBankBlend.smoothJointBankParameter(t, bc);
        return original.call(tt, fn1, fn2);
    }

}
