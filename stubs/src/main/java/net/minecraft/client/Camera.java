// Stand-in for Minecraft's Camera: the view's position and rotation, set up each frame on the camera entity's eyes.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public class Camera {
    private static final int DIRTY_VIEW_ROT = 1;
    private static final int DIRTY_VIEW_ROT_PROJ = 2;
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f forwards = new Vector3f(0, 0, -1);
    private final Vector3f up = new Vector3f(0, 1, 0);
    private final Vector3f left = new Vector3f(-1, 0, 0);
    private Vec3 position = Vec3.ZERO;
    Entity entity;
    private boolean detached;
    private int matrixPropertiesDirty;

    /** Sets the camera up for a frame on the entity it follows (the player, riding its vehicle or not). */
    public void setup(Entity entity, float partialTick) {
        this.entity = entity;
        alignWithEntity(partialTick);
    }

    /** Puts the eye at the entity's eye position and turns it to the entity's look. */
    public void alignWithEntity(float partialTick) {
        detached = !Minecraft.getInstance().options.getCameraType().isFirstPerson();
        setRotation(entity.getYRot(), entity.getXRot());
        position = entity.getEyePosition(partialTick);
    }

    protected void setRotation(float yRot, float xRot) {
        rotation.rotationYXZ((float) Math.PI - (float) Math.toRadians(yRot), (float) Math.toRadians(-xRot), 0.0F);
        rotation.transform(0, 0, -1, forwards);
        rotation.transform(0, 1, 0, up);
        rotation.transform(-1, 0, 0, left);
        matrixPropertiesDirty |= DIRTY_VIEW_ROT | DIRTY_VIEW_ROT_PROJ;
    }

    public Entity getEntity() {
        return entity;
    }

    public boolean isDetached() {
        return detached;
    }

    /** The view's rotation, from camera space into the world. */
    public Quaternionf rotation() {
        return rotation;
    }

    public Vec3 position() {
        return position;
    }

    public Vector3fc forwardVector() {
        return forwards;
    }

    public Vector3fc upVector() {
        return up;
    }

    public Vector3fc leftVector() {
        return left;
    }

    public float getFov() {
        return Minecraft.getInstance().options.fov().get();
    }
}
