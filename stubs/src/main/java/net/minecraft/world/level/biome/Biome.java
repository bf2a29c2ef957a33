// Stand-in for Minecraft's Biome: the stand-in has a single biome per level.
package net.minecraft.world.level.biome;

public class Biome {
}
