// Part of the stand-in for Fabric's renderer: the one quad emitter, which hands each emitted quad to a consumer.
package net.fabricmc.fabric.api.client.renderer.v1.mesh;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;
import java.util.function.Consumer;

import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;

public final class EmittedQuad implements QuadEmitter {
    private final Consumer<MutableQuadView> consumer;
    private final float[] pos = new float[12];
    private final float[] uv = new float[8];
    private final int[] color = new int[4];
    private final int[] light = new int[4];
    private Direction cullFace;
    private Direction lightFace;
    private ChunkSectionLayer layer;
    private boolean diffuseShade;
    private Direction shadeOverride;
    private int tintIndex;
    private float ox;
    private float oy;
    private float oz;

    public EmittedQuad(Consumer<MutableQuadView> consumer) {
        this.consumer = consumer;
        clear();
    }

    /** Offset added to the positions of quads taken from baked quads from now on. */
    public void offset(float x, float y, float z) {
        ox = x;
        oy = y;
        oz = z;
    }

    private void clear() {
        Arrays.fill(pos, 0);
        Arrays.fill(uv, 0);
        Arrays.fill(color, -1);
        Arrays.fill(light, 0);
        cullFace = lightFace = shadeOverride = null;
        layer = ChunkSectionLayer.SOLID;
        diffuseShade = true;
        tintIndex = -1;
    }

    @Override
    public EmittedQuad fromBakedQuad(BakedQuad quad) {
        for (int i = 0; i < 4; i++) {
            pos[i * 3] = quad.position(i).x() + ox;
            pos[i * 3 + 1] = quad.position(i).y() + oy;
            pos[i * 3 + 2] = quad.position(i).z() + oz;
            uv[i * 2] = UVPair.unpackU(quad.packedUV(i));
            uv[i * 2 + 1] = UVPair.unpackV(quad.packedUV(i));
        }
        BakedQuad.MaterialInfo m = quad.materialInfo();
        lightFace = quad.direction();
        layer = m.layer();
        diffuseShade = m.shade();
        shadeOverride = m.shadeDirectionOverride();
        tintIndex = m.tintIndex();
        return this;
    }

    @Override
    public EmittedQuad emit() {
        consumer.accept(this);
        clear();
        return this;
    }

    @Override
    public void buffer(int overlay, PoseStack.Pose pose, VertexConsumer out) {
        Direction n = lightFace == null ? Direction.UP : lightFace;
        for (int i = 0; i < 4; i++) {
            out.addVertex(pose, pos[i * 3], pos[i * 3 + 1], pos[i * 3 + 2]).setColor(color[i]).setUv(uv[i * 2], uv[i * 2 + 1])
                .setOverlay(overlay).setLight(light[i]).setNormal(pose, n.getStepX(), n.getStepY(), n.getStepZ());
        }
    }

    @Override
    public EmittedQuad color(int vertex, int argb) {
        color[vertex] = argb;
        return this;
    }

    @Override
    public EmittedQuad lightmap(int vertex, int lightmap) {
        light[vertex] = lightmap;
        return this;
    }

    @Override
    public EmittedQuad cullFace(Direction face) {
        cullFace = face;
        return this;
    }

    @Override
    public Direction cullFace() {
        return cullFace;
    }

    @Override
    public Direction lightFace() {
        return lightFace;
    }

    @Override
    public ChunkSectionLayer chunkLayer() {
        return layer;
    }

    @Override
    public boolean diffuseShade() {
        return diffuseShade;
    }

    @Override
    public Direction shadeDirectionOverride() {
        return shadeOverride;
    }

    @Override
    public int tintIndex() {
        return tintIndex;
    }

    @Override
    public int color(int vertex) {
        return color[vertex];
    }
}
