// Stand-in for Minecraft's FluidRenderer: fluid surfaces are not tesselated here (nothing is drawn).
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public class FluidRenderer {
    public FluidRenderer(FluidStateModelSet models) {
    }

    public void tesselate(BlockAndTintGetter level, BlockPos pos, Output output, BlockState state, FluidState fluid) {
    }

    public interface Output {
        VertexConsumer getBuilder(ChunkSectionLayer layer);
    }
}
