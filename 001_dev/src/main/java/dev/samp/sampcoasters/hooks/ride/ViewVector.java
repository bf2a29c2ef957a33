package dev.samp.sampcoasters.hooks.ride;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.samp.sampcoasters.track.cart.CoasterRideOrientation;
import dev.samp.sampphysics.api.ClientPod;
import dev.samp.sampphysics.api.Pod;
import dev.samp.sampphysics.api.PodPose;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Rotates a player's view vector by the pose rotation of the pod their vehicle belongs to.
 * On the client the pod's drawn pose is used. Players not riding a pod are untouched.
 */
@Mixin(Entity.class)
public abstract class ViewVector {

    /**
     * calculateViewVector is on Entity, so this runs for every entity and filters to players
     * below.
     */
    @ModifyReturnValue(method = "calculateViewVector", at = @At("RETURN"))
    private Vec3 sampcoasters$rotateViewWithCart(final Vec3 original) {
        final Entity self = (Entity) (Object) this;
        // Only players' view vectors are rotated.
        if (!(self instanceof Player)) return original;
        try {
            final Pod sub = CoasterRideOrientation.vehiclePod(self);
            if (sub == null) return original;
            // A client-side pod that is not a ClientPod falls back to pose(), as the server does.
            // The drawn pose keeps the vector in line with what is on screen.
            final PodPose pose = self.level().isClientSide() && sub instanceof final ClientPod c
                    ? c.drawnPose() : sub.pose();
            final Vector3d v = pose.rotation().transform(
                    new Vector3d(original.x, original.y, original.z));
            return new Vec3(v.x, v.y, v.z);
        } catch (final Throwable t) {
            // Any failure keeps the vanilla view vector.
            return original;
        }
    }
}
