/*
 * Rotates the vector returned by Entity.calculateViewVector by the orientation of the sub-level
 * that a player's vehicle is on. Non-players, riders with no vehicle sub-level and any thrown
 * error all return the vanilla vector unchanged.
 */
package dev.samp.sampcoasters.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.samp.sampcoasters.track.cart.CoasterRideOrientation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Rotates a riding player's view vector by the orientation of the vehicle's sub-level. */
@Mixin(Entity.class)
public abstract class EntityRideViewVectorMixin {

    @ModifyReturnValue(method = "calculateViewVector", at = @At("RETURN"), require = 0)
    private Vec3 sampcoasters$rotateViewWithCart(Vec3 original) {
        Entity self = (Entity) (Object) this;
        if (!(self instanceof Player)) return original;
        try {
            SubLevel sub = CoasterRideOrientation.vehicleSubLevel(self);
            if (sub == null) return original;
            // On the client a ClientSubLevel's render pose is used, so the view follows the cart
            // as it is drawn. Everywhere else the logical pose is used.
            Pose3dc pose = self.level().isClientSide() && sub instanceof ClientSubLevel c
                ? c.renderPose()
                : sub.logicalPose();
            // The orientation transforms a fresh JOML vector in place, so the original Vec3 is
            // left untouched. The rotated components are then wrapped in a new Vec3.
            Vector3d v = pose.orientation().transform(new Vector3d(original.x, original.y, original.z));
            return new Vec3(v.x, v.y, v.z);
        } catch (Throwable ignored) {
            return original;
        }
    }
}
