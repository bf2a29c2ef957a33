// Stand-in for Minecraft's ScheduledTickAccess: scheduling block (and fluid) ticks.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.ticks.LevelTickAccess;

/**
 * Lacks Minecraft's fluid tick queue and priorities.
 */
public interface ScheduledTickAccess {
    LevelTickAccess<Block> getBlockTicks();

    void scheduleTick(BlockPos pos, Block block, int delay);

    void scheduleTick(BlockPos pos, Fluid fluid, int delay);
}
