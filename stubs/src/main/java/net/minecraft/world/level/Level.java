// Stand-in for Minecraft's Level: block states and block entities kept per chunk in a sparse map (any coordinates),
// the block-entity lifecycle and tickers, block ticks, neighbour and shape updates, and the entities in the level.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.ticks.LevelTicks;

import org.jetbrains.annotations.Nullable;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_nether"));
    protected final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final boolean isClientSide;
    private final RegistryAccess registryAccess;
    private final Long2ObjectOpenHashMap<LevelChunk> chunks = new Long2ObjectOpenHashMap<>();
    private final Map<BlockEntity, BlockEntityTicker<BlockEntity>> tickers = new LinkedHashMap<>();
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    protected final LevelTicks<Block> blockTicks = new LevelTicks<>();
    private final LevelLightEngine lightEngine = new LevelLightEngine();
    private final WorldBorder worldBorder = new WorldBorder();
    private final Holder<Biome> biome = Holder.direct(new Biome());
    private long gameTime;
    private long dayTime;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide, RegistryAccess registryAccess) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
        this.registryAccess = registryAccess;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Override
    public boolean isClientSide() {
        return isClientSide;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public RandomSource getRandom() {
        return random;
    }

    public long getGameTime() {
        return gameTime;
    }

    /** Advances the clocks by one tick. */
    protected void tickTime() {
        gameTime++;
        dayTime++;
    }

    /** 0 at noon up to 11 at night, from the time of day. */
    public int getSkyDarken() {
        double f = (dayTime % 24000L) / 24000.0 - 0.25;
        f = f - Math.floor(f);
        double dayLight = 1.0 - (Math.cos(f * Math.PI * 2) * 2.0 + 0.5);
        return (int) (Math.max(0.0, Math.min(1.0, dayLight)) * 11.0);
    }

    public abstract ChunkSource getChunkSource();

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    public boolean mayInteract(Entity entity, BlockPos pos) {
        return worldBorder.isWithinBounds(pos);
    }

    @Override
    public int getMinY() {
        return -64;
    }

    @Override
    public int getHeight() {
        return 384;
    }

    // Chunks: every chunk exists and is made on first use (a server level unloads and loads them by its players).

    @Override
    public boolean hasChunk(int x, int z) {
        return true;
    }

    public LevelChunk getChunk(int x, int z) {
        long key = ChunkPos.pack(x, z);
        LevelChunk chunk = chunks.get(key);
        if (chunk == null) {
            chunk = new LevelChunk(this, new ChunkPos(x, z));
            chunks.put(key, chunk);
            onChunkMade(chunk);
        }
        chunk.markUsed(gameTime);
        return chunk;
    }

    /** The chunks made so far (and not unloaded since). */
    public List<LevelChunk> getChunks() {
        return List.copyOf(chunks.values());
    }

    /** The chunk if it is made (loaded), without making it. */
    @Nullable
    public LevelChunk getChunkNow(int x, int z) {
        return chunks.get(ChunkPos.pack(x, z));
    }

    /** Lets go of a chunk: the level no longer holds it (getting it again makes it anew). */
    protected void dropChunk(LevelChunk chunk) {
        chunks.remove(chunk.getPos().pack(), chunk);
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    /** Called once when a chunk is first made. */
    protected void onChunkMade(LevelChunk chunk) {
    }

    /** Whether a chunk not made yet has saved data (reading it then makes it, as the game loads a chunk it reads). */
    protected boolean hasSavedChunk(long key) {
        return false;
    }

    /** The chunk holding the position, if there is one yet. */
    @Nullable
    protected LevelChunk chunkIfMade(BlockPos pos) {
        long key = ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4);
        LevelChunk chunk = chunks.get(key);
        if (chunk != null) {
            chunk.markUsed(gameTime);
        }
        return chunk == null && hasSavedChunk(key) ? getChunkAt(pos) : chunk;
    }

    // Blocks.

    @Override
    public BlockState getBlockState(BlockPos pos) {
        LevelChunk chunk = chunkIfMade(pos);
        return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    @Override
    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        LevelChunk chunk = chunkIfMade(pos);
        return chunk == null ? null : chunk.getBlockEntity(pos);
    }

    public void setBlockEntity(BlockEntity be) {
        getChunkAt(be.getBlockPos()).setBlockEntity(be);
    }

    public void removeBlockEntity(BlockPos pos) {
        getChunkAt(pos).removeBlockEntity(pos);
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return setBlock(pos, state, flags, 512);
    }

    /** Writes the state, then (by flags) notifies neighbours and lets them update their shapes. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos)) {
            return false;
        }
        BlockState old = getChunkAt(pos).setBlockState(pos, state, flags);
        if (old == null) {
            return false;
        }
        if ((flags & Block.UPDATE_CLIENTS) != 0) {
            sendBlockUpdated(pos, old, state, flags);
        }
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) {
            updateNeighborsAt(pos, state.getBlock());
        }
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0 && recursionLeft > 0) {
            for (Direction d : Direction.values()) {
                BlockPos n = pos.relative(d);
                BlockState was = getBlockState(n);
                BlockState now = was.updateShape(this, this, n, d.getOpposite(), pos, state, random);
                if (now != was) {
                    if (now.isAir()) {
                        destroyBlock(n, true);
                    } else {
                        setBlock(n, now, flags & ~Block.UPDATE_NEIGHBORS, recursionLeft - 1);
                    }
                }
            }
        }
        return true;
    }

    public boolean removeBlock(BlockPos pos, boolean movedByPiston) {
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | (movedByPiston ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        return destroyBlock(pos, dropBlock, null);
    }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock, @Nullable Entity breaker) {
        return destroyBlock(pos, dropBlock, breaker, 512);
    }

    @Override
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, @Nullable Entity breaker, int recursionLeft) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) {
            return false;
        }
        if (dropBlock) {
            Block.dropResources(state, this, pos, getBlockEntity(pos), breaker, net.minecraft.world.item.ItemStack.EMPTY);
        }
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL, recursionLeft);
    }

    /** Tells clients about a block change (a ServerLevel sends it to the host's client). */
    public void sendBlockUpdated(BlockPos pos, BlockState old, BlockState now, int flags) {
    }

    public void updateNeighborsAt(BlockPos pos, Block block) {
        for (Direction d : Direction.values()) {
            BlockPos n = pos.relative(d);
            getBlockState(n).handleNeighborChanged(this, n, block, null, false);
        }
    }

    /** Direct signals from the six neighbours (no strong power through solid blocks). */
    public boolean hasNeighborSignal(BlockPos pos) {
        for (Direction d : Direction.values()) {
            BlockPos n = pos.relative(d);
            if (getBlockState(n).getSignal(this, n, d) > 0) {
                return true;
            }
        }
        return false;
    }

    /** The collision shapes of the blocks the box meets, each placed at its block. */
    public Iterable<VoxelShape> getBlockCollisions(@Nullable Entity entity, AABB box) {
        CollisionContext context = entity == null ? CollisionContext.empty() : CollisionContext.of(entity);
        List<VoxelShape> shapes = new ArrayList<>();
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX - 1.0E-7, box.minY - 1.0E-7, box.minZ - 1.0E-7),
                BlockPos.containing(box.maxX + 1.0E-7, box.maxY + 1.0E-7, box.maxZ + 1.0E-7))) {
            VoxelShape shape = getBlockState(pos).getCollisionShape(this, pos, context);
            if (!shape.isEmpty()) {
                shapes.add(shape.move(pos));
            }
        }
        return shapes;
    }

    // Block entity tickers.

    /** (Re)binds the block entity's ticker from its block, or drops it when the block gives none. */
    @SuppressWarnings("unchecked")
    public void updateBlockEntityTicker(BlockEntity be) {
        BlockState state = be.getBlockState();
        BlockEntityTicker<BlockEntity> ticker = state.getBlock() instanceof EntityBlock eb
            ? eb.getTicker(this, state, (net.minecraft.world.level.block.entity.BlockEntityType<BlockEntity>) be.getType())
            : null;
        if (ticker == null) {
            tickers.remove(be);
        } else {
            tickers.put(be, ticker);
        }
    }

    /** Runs the ticker of each live block entity in a ticking chunk; removed or replaced ones are dropped. */
    protected void tickBlockEntities() {
        for (Map.Entry<BlockEntity, BlockEntityTicker<BlockEntity>> e : List.copyOf(tickers.entrySet())) {
            BlockEntity be = e.getKey();
            BlockPos pos = be.getBlockPos();
            long key = ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4);
            LevelChunk chunk = getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
            if (be.isRemoved() || chunk == null || chunk.getBlockEntity(pos) != be) {
                tickers.remove(be);
            } else if (shouldTickBlocksAt(key)) {
                e.getValue().tick(this, pos, be.getBlockState(), be);
            }
        }
    }

    /** Whether the blocks of the chunk at the packed position tick (every loaded one, unless a level says otherwise). */
    public boolean shouldTickBlocksAt(long chunkPos) {
        return true;
    }

    // Scheduled ticks.

    @Override
    public LevelTicks<Block> getBlockTicks() {
        return blockTicks;
    }

    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        blockTicks.schedule(pos.immutable(), block, gameTime + delay);
    }

    /** Fluids do not flow in the stand-in, so fluid ticks are not kept. */
    @Override
    public void scheduleTick(BlockPos pos, Fluid fluid, int delay) {
    }

    // Light (see LevelLightEngine) and one biome.

    @Override
    public LevelLightEngine getLightEngine() {
        return lightEngine;
    }

    @Override
    public int getBrightness(LightLayer layer, BlockPos pos) {
        return lightEngine.getLayerListener(layer).getLightValue(pos);
    }

    @Override
    public Holder<Biome> getBiome(BlockPos pos) {
        return biome;
    }

    /** Particles are not shown in the stand-in. */
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    /** Sounds are not played in the stand-in. */
    public void playSound(@Nullable Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void playSound(@Nullable Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void playSound(@Nullable Player except, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
    }

    // Entities.

    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved()) {
            return false;
        }
        entities.put(entity.getId(), entity);
        return true;
    }

    /** Takes the entity out of this level without removing it, as it moves to another level. */
    public void takeOut(Entity entity) {
        entities.remove(entity.getId());
    }

    /** The live entities, in the order they were added. */
    public Iterable<Entity> getAllEntities() {
        entities.values().removeIf(Entity::isRemoved);
        return List.copyOf(entities.values());
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        List<T> out = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            if (type.isInstance(e) && e.getBoundingBox().intersects(box)) {
                out.add(type.cast(e));
            }
        }
        return out;
    }

    public abstract List<? extends Player> players();

    /** Ticks each entity that rides nothing, then its passengers; removed entities leave the level. */
    protected void tickEntities() {
        for (Entity e : getAllEntities()) {
            if (e.getVehicle() == null) {
                tickWithPassengers(e);
            }
        }
        entities.values().removeIf(Entity::isRemoved);
    }

    private static void tickWithPassengers(Entity e) {
        if (e.isRemoved()) {
            return;
        }
        e.tick();
        for (Entity p : e.getPassengers()) {
            tickWithPassengers(p);
        }
    }
}
