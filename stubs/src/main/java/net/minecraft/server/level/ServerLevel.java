// Stand-in for Minecraft's ServerLevel: a server-side level of a MinecraftServer, with its players, saved data
// (under the world folder), scheduled block ticks and the per-tick order of block ticks, block entities and entities.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ProgressListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;

import org.jetbrains.annotations.Nullable;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache();
    private final DimensionDataStorage dataStorage;
    private final GameRules gameRules = new GameRules();
    public Consumer<BlockPos> blockUpdates = pos -> { };

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false, new RegistryAccess() { });
        this.server = server;
        this.dataStorage = new DimensionDataStorage(DimensionType.getStorageFolder(dimension, server.getWorldPath(LevelResource.ROOT)).resolve("data"));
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
        ServerChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(this, chunk, true);
    }

    /** One level tick: clocks, due block ticks, block entities, then entities. */
    public void tick(BooleanSupplier hasTimeLeft) {
        tickTime();
        blockTicks.runDue(getGameTime(), (pos, block) -> {
            if (getBlockState(pos).is(block)) {
                getBlockState(pos).tick(this, pos, random);
            }
        });
        tickBlockEntities();
        tickEntities();
    }

    /** Writes the level's dirty saved data. */
    public void save(@Nullable ProgressListener progress, boolean flush, boolean skip) {
        if (!skip) {
            dataStorage.saveAndJoin();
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
