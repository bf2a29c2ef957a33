package dev.samp.sampphysics.hooks.riders;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.samp.sampphysics.api.Pod;
import dev.samp.sampphysics.api.Pods;
import dev.samp.sampphysics.riders.PodCollisions;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Entities with pods: one riding an entity that lives in a pod's zone (a seat) is put where the pod shows that spot
 * in the world; one standing on a pod is carried along as the pod moves; and an entity's own movement stops at pod
 * blocks ({@link PodCollisions}).
 */
@Mixin(Entity.class)
public abstract class EntitiesOnPods {
    /** The pod the entity stood on after its last tick, the spot it stood on in that pod's zone, and where it was then. */
    @Unique
    @Nullable
    private Pod sampphysics$carrier;
    @Unique
    private Vec3 sampphysics$spot = Vec3.ZERO;
    @Unique
    private Vec3 sampphysics$left = Vec3.ZERO;

    @Inject(method = "positionRider(Lnet/minecraft/world/entity/Entity;)V", at = @At("TAIL"))
    private void sampphysics$riderInWorld(final Entity passenger, final CallbackInfo ci) {
        // the rider was placed by the vehicle's zone position; the pod shows that spot elsewhere in the world
        final Pod pod = Pods.at((Entity) (Object) this);
        if (pod != null) passenger.setPos(pod.pose().toWorld(passenger.position()));
    }

    @Inject(method = "tick", at = @At("TAIL"))
    private void sampphysics$carried(final CallbackInfo ci) {
        final Entity self = (Entity) (Object) this;
        if (self.isPassenger()) {
            sampphysics$carrier = null;
            return;
        }
        final Pod was = sampphysics$carrier;
        if (was != null && !was.isRemoved()) {
            // where the pod took the spot it stood on, plus the entity's own movement since
            self.setPos(was.pose().toWorld(sampphysics$spot).add(self.position().subtract(sampphysics$left)));
        }
        final Pod on = Pods.carrying(self);
        sampphysics$carrier = on;
        if (on != null) {
            sampphysics$left = self.position();
            sampphysics$spot = on.pose().toZone(sampphysics$left);
        }
    }

    @ModifyReturnValue(method = "collide", at = @At("RETURN"))
    private Vec3 sampphysics$stopAtPods(final Vec3 clearOfWorld) {
        return PodCollisions.collide((Entity) (Object) this, clearOfWorld);
    }
}
