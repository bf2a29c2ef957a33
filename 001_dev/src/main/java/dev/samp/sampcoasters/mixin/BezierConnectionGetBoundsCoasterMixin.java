/*
 * Adjusts the box getBounds returns for coaster-material curves by handing it to
 * CoasterBezierBoundsCache.shiftCoasterBounds. Curves of any other material get Create's box
 * unchanged.
 */
package dev.samp.sampcoasters.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.zurrtum.create.content.trains.track.BezierConnection;

import dev.samp.sampcoasters.CoasterTrackMaterials;
import dev.samp.sampcoasters.track.CoasterBezierBoundsCache;

import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(BezierConnection.class)
public class BezierConnectionGetBoundsCoasterMixin {

    @ModifyReturnValue(method = "getBounds", at = @At("RETURN"))
    private AABB sampcoasters$shiftBoundsForBakedRailYOffset(AABB bounds) {
        BezierConnection self = (BezierConnection) (Object) this;
        // Materials are compared by id, not by reference.
        if (!self.getMaterial().getId().equals(CoasterTrackMaterials.COASTER.getId())) {
            return bounds;
        }
        return CoasterBezierBoundsCache.shiftCoasterBounds(self, bounds);
    }

}
