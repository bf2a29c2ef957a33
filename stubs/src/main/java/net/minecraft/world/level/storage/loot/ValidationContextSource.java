// Stand-in for Minecraft's ValidationContextSource: the context handed to data validation (nothing is validated here).
package net.minecraft.world.level.storage.loot;

public interface ValidationContextSource {
}
