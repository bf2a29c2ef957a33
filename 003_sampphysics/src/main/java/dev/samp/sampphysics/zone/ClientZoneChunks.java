package dev.samp.sampphysics.zone;

import dev.samp.sampphysics.Engine;
import dev.samp.sampphysics.grid.PodGrid;
import dev.samp.sampphysics.pod.RenderedPod;

import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side handling of the zone chunks of a level's pod grid.
 */
public final class ClientZoneChunks {

    /**
     * The most light engine passes run to settle the light of a zone chunk.
     */
    private static final int LIGHT_PASSES = 64;

    private ClientZoneChunks() {
    }

    /**
     * Gets the zone chunk at a position.
     *
     * @param empty the chunk handed back when the position is in a grid but no chunk is loaded there
     * @return the loaded chunk, {@code empty}, or {@code null} when the position is not in a grid
     */
    @Nullable
    public static LevelChunk chunkOrEmpty(ClientLevel level, int x, int z, LevelChunk empty) {
        // A null result means the position is in no grid. This is kept apart from a grid slot that
        // has no chunk loaded.
        PodGrid home = ZoneChunkAnswers.gridHolding(level, x, z);
        if (home == null) {
            return null;
        }

        LevelChunk present = home.getChunk(new ChunkPos(x, z));

        return present != null ? present : empty;
    }

    /**
     * If the slot is a zone chunk.
     */
    public static boolean inGrid(ClientLevel level, int x, int z) {
        return ZoneChunkAnswers.gridHolding(level, x, z) != null;
    }

    /**
     * Runs the light work for a zone chunk and then runs the light engine until it has no work left, for at
     * most {@link #LIGHT_PASSES} passes.
     *
     * @param run            the light work to run right away
     * @return if the slot was within the grid
     */
    public static boolean litAtOnce(ClientLevel level, int x, int z, Runnable run) {
        // Slots outside the grid return false before run is called, so run never happens for them.
        if (!PodGrid.forLevel(level).withinGrid(x, z)) {
            return false;
        }

        run.run();

        LevelLightEngine engine = level.getLightEngine();

        // The work check comes after each pass, so at least one pass always runs. After
        // LIGHT_PASSES passes the method gives up and still returns true, even if light work is
        // left.
        for (int pass = 0; pass < LIGHT_PASSES; pass++) {
            engine.runLightUpdates();

            if (!engine.hasLightWork()) {
                break;
            }
        }

        return true;
    }

    /**
     * Gives a grid position a chunk. A held chunk at the same position is filled in place; otherwise the held
     * chunk is unloaded and a new one is made, filled and added to the grid.
     *
     * @param make               giving the chunk its blocks and all block entities
     * @return the chunk taken in, or {@code null} when the position is outside the grid
     * @throws IllegalStateException if the level has no pod grid
     */
    @Nullable
    public static LevelChunk replace(ClientLevel level, int x, int z, Consumer<LevelChunk> make) {
        PodGrid home = PodGrid.forLevel(level);

        if (home == null) {
            throw new IllegalStateException("Got a zone chunk for a level that has no pod grid");
        }

        if (!home.withinGrid(x, z)) {
            return null;
        }

        ChunkPos there = new ChunkPos(x, z);
        LevelChunk held = home.getChunk(there);
        LevelChunk made;

        // The held chunk is only reused when its own position matches the slot. A chunk found at
        // the slot with another position is dropped and replaced.
        if (held != null && there.equals(held.getPos())) {
            made = held;
            make.accept(made);
        } else {
            if (held != null) {
                // the old chunk goes away before the new one takes its slot
                ClientChunkEvents.CHUNK_UNLOAD.invoker().onChunkUnload((ClientLevel) held.getLevel(), held);
                level.unload(held);
            }

            made = new LevelChunk(level, there);
            make.accept(made);

            // The new chunk is added to the grid only after make has filled it.
            home.addLoadedChunk(there, made);
        }

        // Both paths rerender, whether the chunk was filled in place or newly made.
        if (home.podOfChunk(x, z) instanceof RenderedPod shine) {
            shine.rerender();
        }

        // Light is enabled and the level is told about the chunk before the load event, so
        // listeners get a chunk that is already set up.
        level.onChunkLoaded(there);
        level.getLightEngine().setLightEnabled(there, true);
        ClientChunkEvents.CHUNK_LOAD.invoker().onChunkLoad((ClientLevel) made.getLevel(), made);

        return made;
    }

    /**
     * Replaces the biomes of a loaded zone chunk. A zone chunk that is not loaded is logged and skipped.
     *
     * @return if the slot was a zone chunk
     */
    public static boolean replaceBiomes(ClientLevel level, int x, int z, FriendlyByteBuf buffer) {
        PodGrid home = ZoneChunkAnswers.gridHolding(level, x, z);

        if (home == null) {
            return false;
        }

        LevelChunk present = home.getChunk(new ChunkPos(x, z));

        // Biomes are only written to a chunk whose own position is the slot.
        if (present != null && present.getPos().x() == x && present.getPos().z() == z) {
            present.replaceBiomes(buffer);

            if (home.podOfChunk(x, z) instanceof RenderedPod shine) {
                shine.rerender();
            }
        } else {
            Engine.LOGGER.warn("Skipping biomes for missing zone chunk {}, {}", x, z);
        }

        // Returns true even when the chunk was skipped, because the slot is still a zone chunk.
        return true;
    }
}
