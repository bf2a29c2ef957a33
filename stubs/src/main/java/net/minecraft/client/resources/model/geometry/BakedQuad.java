// Stand-in for Minecraft's BakedQuad: four corner positions with packed UVs, a facing and a material.
package net.minecraft.client.resources.model.geometry;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

import org.joml.Vector3fc;

public record BakedQuad(Vector3fc position0, Vector3fc position1, Vector3fc position2, Vector3fc position3,
        long packedUV0, long packedUV1, long packedUV2, long packedUV3, Direction direction, MaterialInfo materialInfo) {
    public Vector3fc position(int vertex) {
        return switch (vertex) {
            case 0 -> position0;
            case 1 -> position1;
            case 2 -> position2;
            // Any index but 0 to 2 gives the fourth corner here, where Minecraft throws
            // IndexOutOfBoundsException.
            default -> position3;
        };
    }

    public long packedUV(int vertex) {
        return switch (vertex) {
            case 0 -> packedUV0;
            case 1 -> packedUV1;
            case 2 -> packedUV2;
            // Any index but 0 to 2 gives the fourth UV here, where Minecraft throws
            // IndexOutOfBoundsException.
            default -> packedUV3;
        };
    }

    /** How a quad is drawn: sprite, chunk layer, item render types, tint, shading and light emission. */
    public record MaterialInfo(TextureAtlasSprite sprite, ChunkSectionLayer layer, RenderType itemRenderType,
            RenderType itemGlintRenderType, RenderType itemGlintSpecialRenderType, int tintIndex, boolean shade,
            Direction shadeDirectionOverride, int lightEmission) {
        private static final int FLAG_TRANSLUCENT = 1;

        public MaterialInfo(TextureAtlasSprite sprite, ChunkSectionLayer layer, RenderType itemRenderType, int tintIndex,
                boolean shade, int lightEmission) {
            this(sprite, layer, itemRenderType, null, null, tintIndex, shade, null, lightEmission);
        }

        public MaterialInfo(TextureAtlasSprite sprite, ChunkSectionLayer layer, RenderType itemRenderType,
                RenderType itemGlintRenderType, RenderType itemGlintSpecialRenderType, int tintIndex,
                Direction shadeDirectionOverride, int lightEmission) {
            this(sprite, layer, itemRenderType, itemGlintRenderType, itemGlintSpecialRenderType, tintIndex, true,
                shadeDirectionOverride, lightEmission);
        }

        public boolean isTinted() {
            return tintIndex != -1;
        }

        public int flags() {
            return layer == ChunkSectionLayer.TRANSLUCENT ? FLAG_TRANSLUCENT : 0;
        }
    }
}
