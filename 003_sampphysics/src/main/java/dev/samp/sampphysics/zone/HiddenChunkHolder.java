package dev.samp.sampphysics.zone;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ChunkResult;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.util.Util;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.jetbrains.annotations.Nullable;

/**
 * A chunk holder for a zone chunk that is always fully loaded: its futures are completed with the chunk,
 * and it never reschedules, updates its futures or gets ready for saving.
 */
public class HiddenChunkHolder extends ChunkHolder {

    /** The zone chunk we are pretending to hold.*/
    private final LevelChunk chunk;

    /**
     * Sets up the holder.
     *
     * @param parent the zone chunk to hold
     * @param pos    the position of the zone chunk
     * @throws IllegalStateException if the chunk is null
     */
    public HiddenChunkHolder(LevelChunk parent, ChunkPos pos, LevelHeightAccessor heightAccessor, LevelLightEngine lightEngine,
                              LevelChangeListener changeListener, PlayerProvider playerProvider) {
        super(pos, 31, heightAccessor, lightEngine, changeListener, playerProvider);
        // The check can only come after the super call. pauseInIde hands the exception back, so it
        // can be thrown.
        if (parent == null) {
            throw Util.pauseInIde(new IllegalStateException("zone chunk holder for " + pos + " has no chunk"));
        }
        this.chunk = parent;

        // Every future starts out completed with the held chunk.
        this.tickingChunkFuture = loadedNow(parent);
        this.entityTickingChunkFuture = loadedNow(parent);
        this.fullChunkFuture = loadedNow(parent);
    }

    @Override
    public boolean blockChanged(BlockPos blockPos) {
        return super.blockChanged(blockPos);
    }

    /** Sets up the holder for a zone chunk of a level. */
    public static HiddenChunkHolder create(Level holder, ChunkPos chunkPos, LevelLightEngine lightEngine, LevelChunk parent) {
        // there is no ChunkMap unless the level has a ServerChunkCache
        ChunkMap chunkMap = holder.getChunkSource() instanceof ServerChunkCache chunkCache ? chunkCache.chunkMap : null;
        // On a level without a ServerChunkCache, both the change listener and the player provider
        // are null.
        return new HiddenChunkHolder(parent, chunkPos, holder, lightEngine, null, chunkMap);
    }

    /** Retrieves the held zone chunk. */
    public LevelChunk getChunk() {
        return this.chunk;
    }

    /** Retrieves the held zone chunk, whatever the status asked for. */
    @Override
    public ChunkAccess getChunkIfPresent(ChunkStatus chunkStatus) {
        // The requested status is ignored, so even an early status gets the full chunk.
        return this.chunk;
    }

    /** Retrieves the held zone chunk. */
    @Override
    public LevelChunk getTickingChunk() {
        return this.chunk;
    }

    /** Never ready for saving. */
    @Override
    public boolean isReadyForSaving() {
        // This stays false together with wasAccessibleSinceLastSave, so the holder never looks due
        // for a save.
        return false;
    }

    /** Chunk tasks are never rescheduled for the held chunk. */
    @Override
    public void rescheduleChunkTask(ChunkMap chunkMap, @Nullable ChunkStatus chunkStatus) {
    }

    /** Never counts as accessed since the last save. */
    @Override
    public boolean wasAccessibleSinceLastSave() {
        return false;
    }

    /** The futures are already completed, so they are never updated. */
    @Override
    protected void updateFutures(ChunkMap chunkMap, Executor executor) {
    }

    /** A future already completed with the chunk. */
    private static CompletableFuture<ChunkResult<LevelChunk>> loadedNow(LevelChunk holder) {
        // Wrapped as a successful result, never an error.
        return CompletableFuture.completedFuture(ChunkResult.of(holder));
    }
}
