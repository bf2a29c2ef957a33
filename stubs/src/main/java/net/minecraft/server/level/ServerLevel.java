// Stand-in for Minecraft's ServerLevel: a server-side level of a MinecraftServer, with its players, saved data
// and chunks (under the world folder; loaded near players or while a chunk holder keeps them, unloaded otherwise),
// scheduled block ticks and the per-tick order of chunks, block ticks, block entities and entities.
package net.minecraft.server.level;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.Mth;
import net.minecraft.util.ProgressListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;

import org.jetbrains.annotations.Nullable;

public class ServerLevel extends Level {
    /** How many chunks (on each axis) around a player's chunk are loaded: the server's view distance. */
    public static final int VIEW_DISTANCE = 10;
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache();
    private final DimensionDataStorage dataStorage;
    private final Path chunkFile;
    /** Saved chunks not loaded now. */
    private final CompoundTag savedChunks;
    private final GameRules gameRules = new GameRules();
    public Consumer<BlockPos> blockUpdates = pos -> { };
    /** Tell the host's clients of a chunk the level loaded and of one it unloaded (set by the host that holds them). */
    public Consumer<LevelChunk> chunkLoads = chunk -> { }, chunkUnloads = chunk -> { };
    /** The players' chunks as the tick began. */
    private List<ChunkPos> viewers = List.of();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false, new RegistryAccess() { });
        this.server = server;
        Path folder = DimensionType.getStorageFolder(dimension, server.getWorldPath(LevelResource.ROOT));
        this.dataStorage = new DimensionDataStorage(folder.resolve("data"));
        this.chunkFile = folder.resolve("chunks.dat");
        try {
            this.savedChunks = Files.isRegularFile(chunkFile) ? NbtIo.readCompressed(chunkFile, NbtAccounter.unlimitedHeap()) : new CompoundTag();
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read chunks " + chunkFile, e);
        }
    }

    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    /** Announces a block change to the clients (set by the host that holds them). */
    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState old, BlockState now, int flags) {
        blockUpdates.accept(pos);
    }

    @Override
    protected void onChunkMade(LevelChunk chunk) {
        Tag saved = savedChunks.remove(Long.toString(chunk.getPos().pack()));
        if (saved instanceof CompoundTag data) {
            chunk.load(data);
        }
        ServerChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(this, chunk, saved == null);
        chunkLoads.accept(chunk);
    }

    @Override
    protected boolean hasSavedChunk(long key) {
        return savedChunks.contains(Long.toString(key));
    }

    /** Loaded: held now, or one never saved (empty) within a player's view. */
    @Override
    public boolean hasChunk(int x, int z) {
        return getChunkNow(x, z) != null || !hasSavedChunk(ChunkPos.pack(x, z)) && inView(playerChunks(), x, z);
    }

    /** The chunks the players are in. */
    private List<ChunkPos> playerChunks() {
        List<ChunkPos> out = new ArrayList<>();
        for (ServerPlayer p : players()) {
            out.add(new ChunkPos(Mth.floor(p.getX()) >> 4, Mth.floor(p.getZ()) >> 4));
        }
        return out;
    }

    private static boolean inView(List<ChunkPos> players, int x, int z) {
        for (ChunkPos p : players) {
            if (Math.max(Math.abs(p.x() - x), Math.abs(p.z() - z)) <= VIEW_DISTANCE) {
                return true;
            }
        }
        return false;
    }

    /** A chunk in a player's view ticks, and one a holder keeps ticking; one only got on demand does not. */
    @Override
    public boolean shouldTickBlocksAt(long chunkPos) {
        return inView(viewers, ChunkPos.getX(chunkPos), ChunkPos.getZ(chunkPos)) || chunkSource.chunkMap.keepsTicking(chunkPos);
    }

    /**
     * The chunk tickets: a chunk farther than the view distance from every player unloads unless its holder keeps it
     * loaded or it was got since the last tick (a chunk got on demand has a ticket till then); a saved chunk within a
     * player's view loads.
     */
    public void updateChunks() {
        List<ChunkPos> players = viewers = playerChunks();
        for (LevelChunk chunk : getChunks()) {
            ChunkPos pos = chunk.getPos();
            if (!inView(players, pos.x(), pos.z()) && !chunkSource.chunkMap.keepsLoaded(pos.pack()) && chunk.usedAt() < getGameTime()) {
                unload(chunk);
            }
        }
        for (String key : List.copyOf(savedChunks.keySet())) {
            long k = Long.parseLong(key);
            if (inView(players, ChunkPos.getX(k), ChunkPos.getZ(k))) {
                getChunk(ChunkPos.getX(k), ChunkPos.getZ(k));
            }
        }
    }

    /** Saves the chunk, fires Fabric's unload event, removes its block entities and lets it go. */
    private void unload(LevelChunk chunk) {
        CompoundTag data = chunk.save();
        if (data != null) {
            savedChunks.put(Long.toString(chunk.getPos().pack()), data);
        }
        ServerChunkEvents.CHUNK_UNLOAD.invoker().onChunkUnload(this, chunk);
        chunk.clearAllBlockEntities();
        dropChunk(chunk);
        chunkUnloads.accept(chunk);
    }

    /** One level tick: chunks, clocks, due block ticks, block entities, then entities. */
    public void tick(BooleanSupplier hasTimeLeft) {
        updateChunks();
        tickTime();
        blockTicks.runDue(getGameTime(), (pos, block) -> {
            if (getBlockState(pos).is(block)) {
                getBlockState(pos).tick(this, pos, random);
            }
        });
        tickBlockEntities();
        tickEntities();
    }

    /** Writes the level's dirty saved data and its chunks holding blocks (with the saved chunks not loaded now). */
    public void save(@Nullable ProgressListener progress, boolean flush, boolean skip) {
        if (skip) {
            return;
        }
        dataStorage.saveAndJoin();
        CompoundTag chunks = savedChunks.copy();
        for (LevelChunk chunk : getChunks()) {
            CompoundTag data = chunk.save();
            if (data != null) {
                chunks.put(Long.toString(chunk.getPos().pack()), data);
            }
        }
        try {
            Files.createDirectories(chunkFile.getParent());
            NbtIo.writeCompressed(chunks, chunkFile);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not save chunks " + chunkFile, e);
        }
    }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            if (e instanceof ServerPlayer p) {
                out.add(p);
            }
        }
        return out;
    }

    /** Particles are not drawn in the stand-in; returns how many would be sent. */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
                                                          double dx, double dy, double dz, double speed) {
        return 0;
    }
}
