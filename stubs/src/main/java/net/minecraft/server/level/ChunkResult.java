// Stand-in for Minecraft's ChunkResult: a chunk, or none when it is not (yet) loaded.
package net.minecraft.server.level;

import org.jetbrains.annotations.Nullable;

public record ChunkResult<T>(@Nullable T value) {
    public static <T> ChunkResult<T> of(T value) {
        return new ChunkResult<>(value);
    }
}
