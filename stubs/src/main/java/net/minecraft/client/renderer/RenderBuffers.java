// Stand-in for Minecraft's RenderBuffers: the frame's vertex buffers by render type; they keep nothing, as nothing is
// drawn.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

/**
 * Every render type gets one consumer that drops all vertices, unlike Minecraft, whose buffers
 * store them.
 */
public class RenderBuffers {
    private static final VertexConsumer NOWHERE = new VertexConsumer() {
        @Override public VertexConsumer addVertex(float x, float y, float z) { return this; }
        @Override public VertexConsumer setColor(int red, int green, int blue, int alpha) { return this; }
        @Override public VertexConsumer setColor(int argb) { return this; }
        @Override public VertexConsumer setUv(float u, float v) { return this; }
        @Override public VertexConsumer setUv1(int u, int v) { return this; }
        @Override public VertexConsumer setUv2(int u, int v) { return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
        @Override public VertexConsumer setLineWidth(float width) { return this; }
    };
    private final MultiBufferSource bufferSource = type -> NOWHERE;

    public MultiBufferSource bufferSource() {
        return bufferSource;
    }
}
