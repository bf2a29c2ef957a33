// Stand-in for Minecraft's BlockStateModelSet: baked models by block state. No resources are loaded here, so every
// state has the empty model, whose particle sprite is the whole (missing) atlas.
package net.minecraft.client.renderer.block;

import java.util.List;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public class BlockStateModelSet {
    private static final Material.Baked MISSING = new Material.Baked(new TextureAtlasSprite(0, 0, 1, 1));
    private static final BlockStateModel EMPTY = new BlockStateModel() {
        @Override
        public void collectParts(RandomSource random, List<BlockStateModelPart> out) {
        }

        @Override
        public Material.Baked particleMaterial() {
            return MISSING;
        }
    };

    public BlockStateModel get(BlockState state) {
        return EMPTY;
    }

    public Material.Baked getParticleMaterial(BlockState state) {
        return get(state).particleMaterial();
    }
}
