package dev.samp.sampphysics.zone;

import dev.samp.sampphysics.grid.PodGrid;
import dev.samp.sampphysics.pod.ActingBlockEntity;
import dev.samp.sampphysics.pod.RenderedPod;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

/**
 * A zone on the client, owned by a {@link RenderedPod}. Only the extra bookkeeping is here (acting
 * block entities, the shared level's light engine).
 */
public class ClientZone extends Zone {

    /**
     * The owner must be a RenderedPod, which lets owningPod narrow its return type.
     */
    public ClientZone(PodGrid grid, int zoneX, int zoneZ, int sideLog2, RenderedPod owner) {
        super(grid, zoneX, zoneZ, sideLog2, owner);
    }

    /**
     * The chunk must belong to a ClientLevel, or the cast fails with a ClassCastException.
     */
    @Override
    protected void detachChunk(LevelChunk chunk) {
        // Remove the chunk from the client level.
        ((ClientLevel) chunk.getLevel()).unload(chunk);
    }

    @Override
    public void attachChunk(ChunkPos slot, HiddenChunkHolder holder, boolean shifted) {
        // The zone takes the chunk first, and the acting block entities are collected afterwards.
        super.attachChunk(slot, holder, shifted);

        // track the acting block entities of the attached chunk
        for (BlockEntity blockEntity : holder.getChunk().getBlockEntities().values()) {
            if (blockEntity instanceof ActingBlockEntity acting) {
                // Keyed by block position, so a later entity at the same position replaces the
                // earlier one.
                actors.put(blockEntity.getBlockPos(), acting);
            }
        }
    }

    /**
     * The light engine of the owning pod's level.
     */
    @Override
    public LevelLightEngine getLightEngine() {
        // The light engine is the one of the owning pod's level and is shared with every other
        // chunk of that level.
        ClientLevel ride = owningPod().getLevel();
        return ride.getLightEngine();
    }

    @Override
    public RenderedPod owningPod() {
        return (RenderedPod) super.owningPod();
    }
}
