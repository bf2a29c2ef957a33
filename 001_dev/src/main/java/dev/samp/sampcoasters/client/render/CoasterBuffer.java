package dev.samp.sampcoasters.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.rendertype.RenderType;

/** Vertex-consumer source for a {@link CoasterModelRender#renderModel} call. */
@FunctionalInterface
public interface CoasterBuffer {
    /** Returns the consumer for {@code renderType}. */
    VertexConsumer getBuffer(RenderType renderType);
}
