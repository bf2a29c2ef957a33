/*
 * Wraps another vertex consumer so that positions and normals written through it are carried by a
 * pose before they reach it, while colour, texture coordinates, light, overlay and line width pass
 * straight through. Callers can reuse one instance by calling aim again for each pose and target.
 * Until aim is called, out is null, so aim must come before any vertex is written.
 */
package dev.samp.sampphysics.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

/**
 * Hands vertices on to another consumer, carried by a pose on the way.
 */
final class PosedVertices implements VertexConsumer {
    /**
     * A fresh stack's top pose is the identity, so the field is never null.
     */
    private PoseStack.Pose pose = new PoseStack().last();
    private VertexConsumer out;

    /** Where the next vertices go, and the pose they are carried by. */
    void aim(final PoseStack.Pose pose, final VertexConsumer out) {
        this.pose = pose;
        this.out = out;
    }

    @Override
    public VertexConsumer addVertex(final float x, final float y, final float z) {
        // Uses the target's pose overload, which moves the point by the pose's matrix.
        out.addVertex(pose, x, y, z);
        // Returns this, not the target, so chained setters also pass through here.
        return this;
    }

    @Override
    public VertexConsumer setNormal(final float x, final float y, final float z) {
        // The pose overload turns the normal by the pose's normal matrix.
        out.setNormal(pose, x, y, z);
        return this;
    }

    @Override
    public VertexConsumer setColor(final int red, final int green, final int blue, final int alpha) {
        out.setColor(red, green, blue, alpha);
        return this;
    }

    @Override
    public VertexConsumer setColor(final int argb) {
        out.setColor(argb);
        return this;
    }

    @Override
    public VertexConsumer setUv(final float u, final float v) {
        out.setUv(u, v);
        return this;
    }

    @Override
    public VertexConsumer setUv1(final int u, final int v) {
        out.setUv1(u, v);
        return this;
    }

    @Override
    public VertexConsumer setUv2(final int u, final int v) {
        out.setUv2(u, v);
        return this;
    }

    @Override
    public VertexConsumer setLineWidth(final float width) {
        out.setLineWidth(width);
        return this;
    }
}
