// Stand-in for Minecraft's BlockColors: tint sources by block and tint index. No resources or colour providers are
// loaded here, so no block has one.
package net.minecraft.client.color.block;

import net.minecraft.world.level.block.state.BlockState;

public class BlockColors {
    public BlockTintSource getTintSource(BlockState state, int tintIndex) {
        return null;
    }
}
