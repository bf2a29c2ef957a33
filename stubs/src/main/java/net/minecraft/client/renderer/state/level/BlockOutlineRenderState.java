// Stand-in for Minecraft's BlockOutlineRenderState: the outline of the block the player looks at.
package net.minecraft.client.renderer.state.level;

import net.minecraft.core.BlockPos;

public record BlockOutlineRenderState(BlockPos pos) {
}
