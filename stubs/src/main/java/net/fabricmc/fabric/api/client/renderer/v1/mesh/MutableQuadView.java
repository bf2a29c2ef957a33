// Stand-in for Fabric Renderer API's MutableQuadView: a quad whose vertex colours, light and faces can be set.
package net.fabricmc.fabric.api.client.renderer.v1.mesh;

import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;

public interface MutableQuadView extends QuadView {
    MutableQuadView color(int vertex, int argb);

    MutableQuadView lightmap(int vertex, int lightmap);

    MutableQuadView cullFace(Direction face);

    MutableQuadView fromBakedQuad(BakedQuad quad);
}
