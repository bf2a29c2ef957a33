package dev.samp.sampphysics.zone;

import dev.samp.sampphysics.api.PodZone;
import dev.samp.sampphysics.geometry.BlockBounds;
import dev.samp.sampphysics.grid.PodGrid;
import dev.samp.sampphysics.pod.ActingBlockEntity;
import dev.samp.sampphysics.pod.Pod;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3dc;

/**
 * One pod's cell of the grid: a square of real chunks of the pod's level that hold the pod's blocks,
 * the box of the blocks in use and the block entities that act on the pod.
 */
public class Zone implements PodZone {
    private final PodGrid grid;
    private final Pod owner;
    private final int minChunkX, minChunkZ, side;
    private final BlockPos middle;
    private final Long2ObjectMap<HiddenChunkHolder> held = new Long2ObjectOpenHashMap<>();
    private final BlockBounds bounds = new BlockBounds();
    protected final Map<BlockPos, ActingBlockEntity> actors = new HashMap<>();
    @Nullable
    private LocalBlocks local;

    public Zone(final PodGrid grid, final int zoneX, final int zoneZ, final int sideLog2, final Pod owner) {
        this.grid = grid;
        this.owner = owner;
        this.minChunkX = grid.cellCornerX(zoneX);
        this.minChunkZ = grid.cellCornerZ(zoneZ);
        this.side = 1 << sideLog2;
        final Level level = grid.getLevel();
        // The middle is on a chunk corner, half way up the level.
        this.middle = new BlockPos((minChunkX + side / 2) << 4, level.getMinY() + level.getHeight() / 2, (minChunkZ + side / 2) << 4);
    }

    /**
     * Runs a write of the block at the position (every block a level sets comes here); when it lies in a pod's
     * zone, the zone first gets that chunk (on a server; a client's zone gets its chunks from the server) and
     * afterwards the zone and the physics hear of it.
     */
    public static boolean change(final Level level, final BlockPos pos, final BooleanSupplier write) {
        final PodGrid grid = PodGrid.forLevel(level);
        final Zone zone = grid == null ? null : grid.homeZone(pos.getX() >> 4, pos.getZ() >> 4);
        if (zone != null && !level.isClientSide()) zone.createEmptyChunk(new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4));
        final BlockState before = level.getBlockState(pos);
        if (!write.getAsBoolean()) return false;
        if (zone != null) {
            final BlockState after = level.getBlockState(pos);
            ZoneBlockChanges.afterSet(level, pos, after, before);
            ZoneBlockChanges.sectionChanged(level, level.getChunkAt(pos), pos, before, after);
        }
        return true;
    }

    public Pod owningPod() {
        return owner;
    }

    @Override
    public BlockPos center() {
        return middle;
    }

    public BlockPos middleBlock() {
        return middle;
    }

    public ChunkPos middleChunk() {
        return new ChunkPos(middle.getX() >> 4, middle.getZ() >> 4);
    }

    /** Whether a block point lies in this zone's square. */
    public boolean contains(final Vector3dc point) {
        final int x = (int) Math.floor(point.x()) >> 4, z = (int) Math.floor(point.z()) >> 4;
        return x >= minChunkX && x < minChunkX + side && z >= minChunkZ && z < minChunkZ + side;
    }

    @Override
    public LevelAccessor localBlocks() {
        if (local == null) local = new LocalBlocks(this);
        return local;
    }

    public BlockBounds getBoundingBox() {
        return bounds;
    }

    public void setBounds(final BlockBounds to) {
        bounds.minX = to.minX; bounds.minY = to.minY; bounds.minZ = to.minZ;
        bounds.maxX = to.maxX; bounds.maxY = to.maxY; bounds.maxZ = to.maxZ;
    }

    @Override
    @Nullable
    public BoundingBox usedBlocks() {
        return bounds.toBoundingBox();
    }

    @Override
    public void forEachUsedSpot(final Consumer<BlockPos> visit) {
        final BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int x = bounds.minX; x <= bounds.maxX; x++) for (int y = bounds.minY; y <= bounds.maxY; y++) for (int z = bounds.minZ; z <= bounds.maxZ; z++) {
            visit.accept(at.set(x, y, z));
        }
    }

    @Override
    @Nullable
    public LevelChunk chunkAt(final ChunkPos pos) {
        final HiddenChunkHolder holder = held.get(pos.pack());
        return holder == null ? null : holder.getChunk();
    }

    public Collection<HiddenChunkHolder> heldChunks() {
        return held.values();
    }

    public Collection<ActingBlockEntity> blockActors() {
        return List.copyOf(actors.values());
    }

    public LevelLightEngine getLightEngine() {
        return grid.getLevel().getLightEngine();
    }

    /** Takes the level's chunk at the position into the zone, if it has not got it yet. */
    public void createEmptyChunk(final ChunkPos pos) {
        if (held.containsKey(pos.pack())) return;
        final Level level = grid.getLevel();
        attachChunk(pos, HiddenChunkHolder.create(level, pos, getLightEngine(), level.getChunk(pos.x(), pos.z())), false);
    }

    /** Holds the chunk at the slot; a shifted chunk came from another slot. */
    public void attachChunk(final ChunkPos slot, final HiddenChunkHolder holder, final boolean shifted) {
        final HiddenChunkHolder was = held.put(slot.pack(), holder);
        if (was != null && was != holder) detachChunk(was.getChunk());
    }

    /** A chunk the zone no longer holds. */
    protected void detachChunk(final LevelChunk chunk) {
    }

    /** Lets go of every chunk. */
    public void detachAll() {
        for (final HiddenChunkHolder holder : held.values()) detachChunk(holder.getChunk());
        held.clear();
        actors.clear();
    }

    /** A block of the zone was set: the used box grows to it, and its acting block entity is noted. */
    public void noteBlockChange(final BlockPos pos, final BlockState state) {
        if (!state.isAir()) bounds.include(pos.getX(), pos.getY(), pos.getZ());
        if (grid.getLevel().getBlockEntity(pos) instanceof ActingBlockEntity acting) actors.put(pos.immutable(), acting);
        else actors.remove(pos);
    }

    /** Clears every block of the zone, dropping nothing. */
    public void breakAllBlocks() {
        final Level level = grid.getLevel();
        forEachUsedSpot(at -> {
            if (level.getBlockState(at).isAir()) return;
            level.removeBlockEntity(at);
            level.setBlock(at.immutable(), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        });
    }
}
