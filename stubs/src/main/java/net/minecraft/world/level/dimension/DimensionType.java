// Stand-in for Minecraft's DimensionType: where a dimension's files live in the world folder.
package net.minecraft.world.level.dimension;

import java.nio.file.Path;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class DimensionType {
    private DimensionType() {
    }

    public static Path getStorageFolder(ResourceKey<Level> dimension, Path root) {
        return dimension.equals(Level.OVERWORLD) ? root
            : root.resolve("dimensions").resolve(dimension.identifier().getNamespace()).resolve(dimension.identifier().getPath());
    }
}
