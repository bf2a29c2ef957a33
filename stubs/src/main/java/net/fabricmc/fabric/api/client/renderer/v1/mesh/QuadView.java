// Stand-in for Fabric Renderer API's QuadView: read access to a quad, and putting it into a vertex consumer.
package net.fabricmc.fabric.api.client.renderer.v1.mesh;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.core.Direction;

public interface QuadView {
    Direction cullFace();

    Direction lightFace();

    ChunkSectionLayer chunkLayer();

    boolean diffuseShade();

    Direction shadeDirectionOverride();

    int tintIndex();

    int color(int vertex);

    void buffer(int overlay, PoseStack.Pose pose, VertexConsumer consumer);
}
