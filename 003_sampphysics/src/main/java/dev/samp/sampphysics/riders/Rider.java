package dev.samp.sampphysics.riders;

import dev.samp.sampphysics.api.EngineHooks;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * An entity as something that may ride a pod.
 */
public final class Rider {
    private final Entity entity;

    private Rider(final Entity entity) {
        this.entity = entity;
    }

    public static Rider of(final Entity entity) {
        return new Rider(entity);
    }

    /** The eye for the frame: a seat's, when an addon puts the rider in one, else the entity's own. */
    public Vec3 smoothEye(final float partialTicks) {
        final Vec3 seated = EngineHooks.seatEye.eye(entity, partialTicks, entity.getEyeHeight());
        return seated != null ? seated : entity.getEyePosition(partialTicks);
    }

    /** Puts the rider at the spot the server holds it at while the pod comes in. */
    public void waitFor(final UUID pod, final Vec3 spot) {
        entity.setPos(spot.x, spot.y, spot.z);
        entity.setDeltaMovement(Vec3.ZERO);
    }
}
