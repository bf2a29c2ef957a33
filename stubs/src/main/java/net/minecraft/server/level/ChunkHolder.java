// Stand-in for Minecraft's ChunkHolder: tracks one chunk's load futures (starts with none loaded) and its ticket level;
// a holder made for a server's chunk map is kept there, so its level counts in keeping the chunk loaded.
package net.minecraft.server.level;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.jetbrains.annotations.Nullable;

public class ChunkHolder {
    private static final CompletableFuture<ChunkResult<LevelChunk>> UNLOADED = CompletableFuture.completedFuture(new ChunkResult<>(null));
    protected volatile CompletableFuture<ChunkResult<LevelChunk>> fullChunkFuture = UNLOADED;
    protected volatile CompletableFuture<ChunkResult<LevelChunk>> tickingChunkFuture = UNLOADED;
    protected volatile CompletableFuture<ChunkResult<LevelChunk>> entityTickingChunkFuture = UNLOADED;
    private final int ticketLevel;

    public ChunkHolder(ChunkPos pos, int ticketLevel, LevelHeightAccessor height, LevelLightEngine light,
                       @Nullable LevelChangeListener changeListener, @Nullable PlayerProvider playerProvider) {
        this.ticketLevel = ticketLevel;
        if (playerProvider instanceof ChunkMap map) {
            map.hold(pos, this);
        }
    }

    /** The lower, the more the chunk is loaded: up to 33 it is a full chunk, past that it is not loaded. */
    public int getTicketLevel() {
        return ticketLevel;
    }

    /** Whether the change was noted for sending (only possible while the chunk is ticking). */
    public boolean blockChanged(BlockPos pos) {
        return getTickingChunk() != null;
    }

    @Nullable
    public ChunkAccess getChunkIfPresent(ChunkStatus status) {
        return fullChunkFuture.getNow(UNLOADED.join()).value();
    }

    @Nullable
    public LevelChunk getTickingChunk() {
        return tickingChunkFuture.getNow(UNLOADED.join()).value();
    }

    public boolean isReadyForSaving() {
        return true;
    }

    public void rescheduleChunkTask(ChunkMap chunkMap, @Nullable ChunkStatus status) {
    }

    public boolean wasAccessibleSinceLastSave() {
        return getTickingChunk() != null;
    }

    protected void updateFutures(ChunkMap chunkMap, Executor executor) {
    }

    public interface LevelChangeListener {
    }

    public interface PlayerProvider {
    }
}
