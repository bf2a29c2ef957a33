package dev.samp.sampphysics.hooks.riders;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.samp.sampphysics.riders.Rider;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * The camera of a rider stands at the rider's eye for the frame (a seat's, when an addon puts the rider in one), where
 * the rider is drawn; it is placed where the camera takes the entity's eye, before any hook at the end of the alignment.
 */
@Mixin(Camera.class)
public abstract class CameraAtSeat {
    @WrapOperation(method = "alignWithEntity", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/Entity;getEyePosition(F)Lnet/minecraft/world/phys/Vec3;"))
    private Vec3 sampphysics$seatEye(final Entity entity, final float partialTick, final Operation<Vec3> original) {
        return entity.isPassenger() ? Rider.of(entity).smoothEye(partialTick) : original.call(entity, partialTick);
    }
}
