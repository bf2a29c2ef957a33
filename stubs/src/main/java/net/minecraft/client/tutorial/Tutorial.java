// Stand-in for Minecraft's Tutorial: the new-player hints (none are shown here).
package net.minecraft.client.tutorial;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class Tutorial {
    public void onDestroyBlock(ClientLevel level, BlockPos pos, BlockState state, float progress) {
    }
}
