// Stand-in for Minecraft's CardinalLighting: how much each block face is shaded by its direction.
package net.minecraft.world.level;

import net.minecraft.core.Direction;

public interface CardinalLighting {
    float byFace(Direction face);
}
