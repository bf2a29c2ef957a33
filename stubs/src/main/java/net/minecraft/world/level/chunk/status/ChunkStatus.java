// Stand-in for Minecraft's ChunkStatus: a chunk generation stage (only full chunks exist in the stand-in).
package net.minecraft.world.level.chunk.status;

public final class ChunkStatus {
    public static final ChunkStatus FULL = new ChunkStatus();

    private ChunkStatus() {
    }
}
