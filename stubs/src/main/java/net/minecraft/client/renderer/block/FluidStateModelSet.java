// Stand-in for Minecraft's FluidStateModelSet: the model of each fluid state (its chunk layer).
package net.minecraft.client.renderer.block;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.material.FluidState;

public class FluidStateModelSet {
    public FluidModel get(FluidState fluid) {
        return new FluidModel(fluid.is(FluidTags.WATER) ? ChunkSectionLayer.TRANSLUCENT : ChunkSectionLayer.SOLID);
    }

    public record FluidModel(ChunkSectionLayer layer) {
    }
}
