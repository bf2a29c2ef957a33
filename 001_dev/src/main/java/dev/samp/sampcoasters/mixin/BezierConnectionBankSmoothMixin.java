/*
 * Routes Create's bezier bank interpolation through a smoothed parameter. The iterator returned by
 * iterator() is wrapped so each next() runs with this connection published in
 * BezierBankBlendContext, which the Bezierator slerp and cross hooks read because they get no
 * direct reference to the curve. getNormal runs on the connection itself, so it remaps its slerp
 * parameter directly.
 */
package dev.samp.sampcoasters.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.zurrtum.create.content.trains.track.BezierConnection;

import dev.samp.sampcoasters.track.BezierBankBlend;
import dev.samp.sampcoasters.track.BezierBankBlendContext;

import java.util.Iterator;

import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(BezierConnection.class)
public class BezierConnectionBankSmoothMixin {

    @ModifyReturnValue(method = "iterator", at = @At("RETURN"))
    private Iterator<BezierConnection.Segment> sampcoasters$wrapIteratorForBankSmooth(Iterator<BezierConnection.Segment> original) {
        var self = (BezierConnection) (Object) this;
        // Keep this connection in context while each segment is computed so the
        // Bezierator hooks can see which curve they belong to.
        return new Iterator<BezierConnection.Segment>() {
            @Override
            public boolean hasNext() {
                return original.hasNext();
            }

            @Override
            public BezierConnection.Segment next() {
                // Set before delegating so hooks fired inside the original next() see this curve.
                // The finally clear stops it leaking to later code whether next() returns or
                // throws. hasNext() leaves the context untouched.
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
                     target = "Lcom/zurrtum/create/catnip/math/VecHelper;slerp(FLnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/Vec3;)Lnet/minecraft/world/phys/Vec3;")
    )
    private Vec3 sampcoasters$smoothBankSlerpInGetNormal(float t, Vec3 fn1, Vec3 fn2, Operation<Vec3> original) {
        var self = (BezierConnection) (Object) this;
        // t is the raw slerp fraction between the two face normals; only the fraction is remapped,
        // and fn1 and fn2 pass through unchanged.
        float tt = BezierBankBlend.smoothJointBankParameter(t, self);
        return original.call(tt, fn1, fn2);
    }

}
