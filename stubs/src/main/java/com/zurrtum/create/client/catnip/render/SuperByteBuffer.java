// Stand-in for Create's catnip SuperByteBuffer: a cached model that is transformed, lit and drawn into a buffer; the
// stand-in's buffers hold no geometry, so the calls change and draw nothing.
package com.zurrtum.create.client.catnip.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Matrix3fc;
import org.joml.Matrix4fc;

public class SuperByteBuffer {
    public SuperByteBuffer mulPose(Matrix4fc pose) {
        return this;
    }

    public SuperByteBuffer mulNormal(Matrix3fc normal) {
        return this;
    }

    public SuperByteBuffer light(int light) {
        return this;
    }

    public void renderInto(PoseStack.Pose pose, VertexConsumer consumer) {
    }
}
