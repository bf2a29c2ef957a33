// Stand-in for Create's catnip DefaultSuperRenderTypeBuffer: its buffers are the game's, which take vertices and draw
// nothing.
package com.zurrtum.create.client.catnip.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderType;

public class DefaultSuperRenderTypeBuffer implements SuperRenderTypeBuffer {
    @Override
    public VertexConsumer getBuffer(RenderType type) {
        return Minecraft.getInstance().renderBuffers().bufferSource().getBuffer(type);
    }

    @Override
    public void draw() {
    }
}
