// Stand-in for Minecraft's HolderLookup: access to registries while reading and writing data.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }
}
