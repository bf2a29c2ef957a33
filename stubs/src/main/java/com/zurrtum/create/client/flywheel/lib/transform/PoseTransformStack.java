// Stand-in for Flywheel's PoseTransformStack: chained transforms applied to a PoseStack.
package com.zurrtum.create.client.flywheel.lib.transform;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * Applies each translate, rotation (in radians, as a quaternion about one axis) or scale straight
 * to the wrapped PoseStack, and returns itself so calls chain.
 */
public final class PoseTransformStack {
    private final PoseStack stack;

    PoseTransformStack(PoseStack stack) {
        this.stack = stack;
    }

    public PoseTransformStack translate(float x, float y, float z) {
        stack.translate(x, y, z);
        return this;
    }

    public PoseTransformStack translate(double x, double y, double z) {
        stack.translate(x, y, z);
        return this;
    }

    public PoseTransformStack translate(Vec3 v) {
        return translate(v.x, v.y, v.z);
    }

    public PoseTransformStack rotateX(float radians) {
        stack.mulPose(new Quaternionf().rotationX(radians));
        return this;
    }

    public PoseTransformStack rotateY(float radians) {
        stack.mulPose(new Quaternionf().rotationY(radians));
        return this;
    }

    public PoseTransformStack rotateZ(float radians) {
        stack.mulPose(new Quaternionf().rotationZ(radians));
        return this;
    }

    public PoseTransformStack scale(float x, float y, float z) {
        stack.scale(x, y, z);
        return this;
    }
}
