// Stand-in for Create's catnip SuperRenderTypeBuffer: vertex buffers by render type for Create's overlay passes.
package com.zurrtum.create.client.catnip.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.rendertype.RenderType;

public interface SuperRenderTypeBuffer {
    VertexConsumer getBuffer(RenderType type);

    void draw();
}
