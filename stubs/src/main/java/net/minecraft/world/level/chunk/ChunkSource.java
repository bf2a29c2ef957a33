// Stand-in for Minecraft's ChunkSource: the owner of a level's chunks (the level keeps them here).
package net.minecraft.world.level.chunk;

public abstract class ChunkSource {
}
