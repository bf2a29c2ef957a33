// Stand-in for Minecraft's RegistryAccess: the registries a level or connection sees.
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
}
