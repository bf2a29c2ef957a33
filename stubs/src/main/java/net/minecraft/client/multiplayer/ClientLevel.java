// Stand-in for Minecraft's ClientLevel: the client's copy of a level (the host sends it the server's chunks and mirrors
// their changes and its entities into it), with client-only sounds, particles, light work and render invalidation.
package net.minecraft.client.multiplayer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.TickRateManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.CardinalLighting;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.jetbrains.annotations.Nullable;

public class ClientLevel extends Level implements BlockAndTintGetter {
    /** The game's fixed face shading: full on top, half below, 0.8 north/south, 0.6 east/west. */
    private static final CardinalLighting SHADE = face -> switch (face) {
        case UP -> 1.0F;
        case DOWN -> 0.5F;
        case NORTH, SOUTH -> 0.8F;
        default -> 0.6F;
    };
    private final ClientChunkCache chunkSource = new ClientChunkCache(this);
    private final Queue<Runnable> lightUpdates = new ArrayDeque<>();
    private final TickRateManager tickRateManager = new TickRateManager();

    public ClientLevel(ResourceKey<Level> dimension, RegistryAccess registryAccess) {
        super(dimension, true, registryAccess);
    }

    /** One client tick: the light work queued, the clocks, block-entity tickers and entities. */
    public void tick() {
        for (Runnable update; (update = lightUpdates.poll()) != null; ) update.run();
        tickTime();
        tickBlockEntities();
        tickEntities();
    }

    /** The client's chunks are the chunk cache's. */
    @Override
    public LevelChunk getChunk(int x, int z) {
        return chunkSource.getChunk(x, z, ChunkStatus.FULL, true);
    }

    @Override
    @Nullable
    public LevelChunk getChunkNow(int x, int z) {
        return chunkSource.getChunk(x, z, ChunkStatus.FULL, false);
    }

    @Override
    @Nullable
    protected LevelChunk chunkIfMade(BlockPos pos) {
        return getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
    }

    @Override
    public List<LevelChunk> getChunks() {
        return chunkSource.held();
    }

    @Override
    protected void dropChunk(LevelChunk chunk) {
        chunkSource.drop(chunk.getPos());
    }

    @Override
    public ClientChunkCache getChunkSource() {
        return chunkSource;
    }

    /** Light work for the client's next tick (a chunk's light, once its blocks are in). */
    public void queueLightUpdate(Runnable update) {
        lightUpdates.add(update);
    }

    @Override
    public List<Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : getAllEntities()) if (e instanceof Player p) out.add(p);
        return out;
    }

    public TickRateManager tickRateManager() {
        return tickRateManager;
    }

    @Override
    public CardinalLighting cardinalLighting() {
        return SHADE;
    }

    @Override
    public int getBlockTint(BlockPos pos, ColorResolver resolver) {
        return resolver.getColor(getBiome(pos).value(), pos.getX(), pos.getZ());
    }

    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState old, BlockState now, int flags) {
        setBlocksDirty(pos, old, now);
    }

    /** Marks the block's sections for rebuilding; nothing is drawn here, so nothing is rebuilt. */
    public void setBlocksDirty(BlockPos pos, BlockState old, BlockState now) {
    }

    public void setSectionDirtyWithNeighbors(int x, int y, int z) {
    }

    public void setSectionRangeDirty(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    }

    public void onChunkLoaded(ChunkPos pos) {
    }

    /** The server no longer sends the chunk: Fabric's client unload event, then its block entities and the chunk go. */
    public void forgetChunk(ChunkPos pos) {
        LevelChunk chunk = getChunkNow(pos.x(), pos.z());
        if (chunk == null) return;
        ClientChunkEvents.CHUNK_UNLOAD.invoker().onChunkUnload(this, chunk);
        unload(chunk);
        dropChunk(chunk);
    }

    /** Drops the chunk's block entities and turns its light off. */
    public void unload(LevelChunk chunk) {
        List.copyOf(chunk.getBlockEntities().keySet()).forEach(chunk::removeBlockEntity);
        getLightEngine().setLightEnabled(chunk.getPos(), false);
    }

    /** Sets a breaker's crack stage on a block (-1 clears it); only drawn, so nothing is kept here. */
    public void destroyBlockProgress(int breakerId, BlockPos pos, int progress) {
    }

    /** Plays a sound at a place to this client's listener (no audio device here). */
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
        Minecraft.getInstance().getSoundManager().play(new SimpleSoundInstance(sound, source, volume, pitch, random, x, y, z));
    }

    /** Particles are not shown here. */
    public void addAlwaysVisibleParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }
}
