// Stand-in for Minecraft's ClientChunkCache: the chunks the client holds, filled from the server's chunk packets. The
// stand-in's client holds every chunk it is asked to write into (made empty on first use), so it misses no change.
package net.minecraft.client.multiplayer;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.List;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.EmptyLevelChunk;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.jetbrains.annotations.Nullable;

public class ClientChunkCache extends ChunkSource {
    private final ClientLevel level;
    private final LevelChunk emptyChunk;
    private final Long2ObjectOpenHashMap<LevelChunk> storage = new Long2ObjectOpenHashMap<>();

    public ClientChunkCache(ClientLevel level) {
        this.level = level;
        this.emptyChunk = new EmptyLevelChunk(level, new ChunkPos(0, 0));
    }

    /** The held chunk; if there is none, a new empty one when asked to make it, else null. */
    @Nullable
    public LevelChunk getChunk(int x, int z, ChunkStatus status, boolean create) {
        LevelChunk chunk = storage.get(ChunkPos.pack(x, z));
        if (chunk != null || !create) return chunk;
        chunk = new LevelChunk(level, new ChunkPos(x, z));
        storage.put(ChunkPos.pack(x, z), chunk);
        ClientChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(level, chunk);
        return chunk;
    }

    /** The server no longer sends the chunk: the client lets go of it. */
    public void drop(ChunkPos pos) {
        storage.remove(pos.pack());
    }

    /** The chunks held (those of the pods' zones are their pods'). */
    List<LevelChunk> held() {
        return List.copyOf(storage.values());
    }

    /** A chunk from the server: its blocks and block entities replace what the client held there. */
    @Nullable
    public LevelChunk replaceWithPacketData(int x, int z, FriendlyByteBuf buffer,
                                           Consumer<ClientboundLevelChunkPacketData.BlockEntityTagOutput> blockEntities) {
        LevelChunk chunk = storage.computeIfAbsent(ChunkPos.pack(x, z), key -> new LevelChunk(level, new ChunkPos(x, z)));
        chunk.replaceWithPacketData(buffer, blockEntities);
        level.onChunkLoaded(new ChunkPos(x, z));
        ClientChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(level, chunk);
        return chunk;
    }
}
