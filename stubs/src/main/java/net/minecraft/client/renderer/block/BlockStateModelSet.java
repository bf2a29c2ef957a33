// Stand-in for Minecraft's BlockStateModelSet: baked models by block state. No resources are loaded here, so a state
// drawn as a model (RenderShape.MODEL) has a plain cube (a solid quad on each side, culled by the neighbour there) and
// every other state the empty model; the particle sprite is the whole (missing) atlas.
package net.minecraft.client.renderer.block;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3f;

public class BlockStateModelSet {
    private static final Material.Baked MISSING = new Material.Baked(new TextureAtlasSprite(0, 0, 1, 1));
    private static final BlockStateModel EMPTY = model(List.of());
    private static final Map<Direction, List<BakedQuad>> FACES = new EnumMap<>(Direction.class);
    private static final BlockStateModel CUBE = model(List.of(new BlockStateModelPart() {
        @Override
        public List<BakedQuad> getQuads(Direction side) {
            return side == null ? List.of() : FACES.get(side);
        }

        @Override
        public boolean useAmbientOcclusion() {
            return true;
        }

        @Override
        public Material.Baked particleMaterial() {
            return MISSING;
        }
    }));

    static {
        for (Direction side : Direction.values()) FACES.put(side, List.of(face(side)));
    }

    /** The side's face of the unit cube, its corners counter-clockwise seen from outside, the sprite's UVs spread over it. */
    private static BakedQuad face(Direction side) {
        int axis = side.getAxis().ordinal();
        boolean out = side.getStepX() + side.getStepY() + side.getStepZ() > 0;
        Vector3f[] corners = new Vector3f[4];
        long[] uvs = new long[4];
        for (int i = 0; i < 4; i++) {
            int k = out ? i : (4 - i) % 4;
            float u = k == 1 || k == 2 ? 1 : 0, v = k >= 2 ? 1 : 0;
            float[] p = new float[3];
            p[axis] = out ? 1 : 0;
            p[(axis + 1) % 3] = u;
            p[(axis + 2) % 3] = v;
            corners[i] = new Vector3f(p[0], p[1], p[2]);
            uvs[i] = UVPair.pack(u, v);
        }
        return new BakedQuad(corners[0], corners[1], corners[2], corners[3], uvs[0], uvs[1], uvs[2], uvs[3], side,
            new BakedQuad.MaterialInfo(MISSING.sprite(), ChunkSectionLayer.SOLID, null, -1, true, 0));
    }

    private static BlockStateModel model(List<BlockStateModelPart> parts) {
        return new BlockStateModel() {
            @Override
            public void collectParts(RandomSource random, List<BlockStateModelPart> out) {
                out.addAll(parts);
            }

            @Override
            public Material.Baked particleMaterial() {
                return MISSING;
            }
        };
    }

    public BlockStateModel get(BlockState state) {
        return state.getRenderShape() == RenderShape.MODEL ? CUBE : EMPTY;
    }

    public Material.Baked getParticleMaterial(BlockState state) {
        return get(state).particleMaterial();
    }
}
