// Stand-in for Create's catnip DefaultSuperRenderTypeBuffer: its buffers take vertices and draw nothing.
package com.zurrtum.create.client.catnip.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.rendertype.RenderType;

public class DefaultSuperRenderTypeBuffer implements SuperRenderTypeBuffer {
    private static final VertexConsumer SINK = new VertexConsumer() {
        @Override public VertexConsumer addVertex(float x, float y, float z) { return this; }
        @Override public VertexConsumer setColor(int red, int green, int blue, int alpha) { return this; }
        @Override public VertexConsumer setColor(int argb) { return this; }
        @Override public VertexConsumer setUv(float u, float v) { return this; }
        @Override public VertexConsumer setUv1(int u, int v) { return this; }
        @Override public VertexConsumer setUv2(int u, int v) { return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
        @Override public VertexConsumer setLineWidth(float width) { return this; }
    };

    @Override
    public VertexConsumer getBuffer(RenderType type) {
        return SINK;
    }

    @Override
    public void draw() {
    }
}
