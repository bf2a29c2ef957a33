// Stand-in for Minecraft's LevelTickAccess: a level's scheduled ticks of one kind.
package net.minecraft.world.ticks;

import net.minecraft.core.BlockPos;

public interface LevelTickAccess<T> {
    boolean hasScheduledTick(BlockPos pos, T type);
}
