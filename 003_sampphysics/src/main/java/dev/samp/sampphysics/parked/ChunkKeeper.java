/*
 * Tracks, as packed section positions in one set, which chunk sections have been handed to the
 * physics terrain, so each is loaded once and dropped once. Zone sections come in one by one
 * through ensureSection, catchUp pulls in world sections around each pod, and dropZoneSections
 * removes a removed zone's sections again.
 */
package dev.samp.sampphysics.parked;

import dev.samp.sampphysics.grid.PodGrid;
import dev.samp.sampphysics.grid.ServerPodGrid;
import dev.samp.sampphysics.physics.Terrain;
import dev.samp.sampphysics.pod.LivePod;
import dev.samp.sampphysics.zone.HiddenChunkHolder;
import dev.samp.sampphysics.zone.Zone;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * Which sections a level's scene has taken in: the pods' own and the world's around the pods.
 */
public final class ChunkKeeper {
    /**
     * A load happens only when add returns true, that is the first time a section is seen.
     */
    private final LongSet loaded = new LongOpenHashSet();

    /** Whether a world chunk is there to run physics on. */
    public static boolean isChunkReady(final ServerLevel level, final int chunkX, final int chunkZ) {
        return level.hasChunk(chunkX, chunkZ);
    }

    /** Takes in a section of a zone, if it was not yet. */
    public void ensureSection(final ServerLevel level, final LevelChunkSection section, final SectionPos where, final Terrain terrain) {
        // The final argument is true here and false for the world sections catchUp loads.
        if (terrain != Terrain.NONE && loaded.add(where.asLong())) terrain.load(section, where.x(), where.y(), where.z(), true);
    }

    /** Takes in the world sections the pods may reach within the time. */
    public void catchUp(final ServerLevel level, final ServerPodGrid grid, final Terrain terrain, final double seconds) {
        if (terrain == Terrain.NONE) return;
        for (final LivePod pod : grid.allPods()) {
            final var box = pod.enclosingBox();
            // One block plus the distance covered at the pod's measured speed: at 8 blocks per
            // second over 0.5 seconds the reach is 5 blocks past each face of the box.
            final double reach = 1 + pod.measuredVelocity().length() * seconds;
            // Floor then shift right by 4 turns a block coordinate into a section coordinate,
            // negatives included: -0.5 floors to -1, which gives section -1.
            final int minY = (int) Math.floor(box.minY - reach) >> 4, maxY = (int) Math.floor(box.maxY + reach) >> 4;
            for (int x = (int) Math.floor(box.minX - reach) >> 4; x <= (int) Math.floor(box.maxX + reach) >> 4; x++) {
                for (int z = (int) Math.floor(box.minZ - reach) >> 4; z <= (int) Math.floor(box.maxZ + reach) >> 4; z++) {
                    // Chunks inside the pod grid are zone chunks, taken in through ensureSection
                    // instead, and chunks the level does not have are skipped.
                    if (grid.withinGrid(x, z) || !isChunkReady(level, x, z)) continue;
                    final LevelChunk chunk = level.getChunk(x, z);
                    for (int i = 0; i < chunk.getSectionsCount(); i++) {
                        final int y = chunk.getSectionYFromSectionIndex(i);
                        if (y >= minY && y <= maxY && loaded.add(SectionPos.asLong(x, y, z))) terrain.load(chunk.getSections()[i], x, y, z, false);
                    }
                }
            }
        }
    }

    /** Lets go of a removed zone's sections. */
    public void dropZoneSections(final PodGrid grid, final Zone zone, final Terrain terrain) {
        for (final HiddenChunkHolder holder : zone.heldChunks()) {
            final LevelChunk chunk = holder.getChunk();
            for (int i = 0; i < chunk.getSectionsCount(); i++) {
                final int y = chunk.getSectionYFromSectionIndex(i);
                if (loaded.remove(SectionPos.asLong(chunk.getPos().x(), y, chunk.getPos().z()))) terrain.drop(chunk.getPos().x(), y, chunk.getPos().z());
            }
        }
    }
}
