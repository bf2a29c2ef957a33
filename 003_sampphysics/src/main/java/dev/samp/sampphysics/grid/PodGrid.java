package dev.samp.sampphysics.grid;

import dev.samp.sampphysics.api.LevelPods;
import dev.samp.sampphysics.geometry.Pose;
import dev.samp.sampphysics.pod.Pod;
import dev.samp.sampphysics.pod.RemovalKind;
import dev.samp.sampphysics.zone.HiddenChunkHolder;
import dev.samp.sampphysics.zone.Zone;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3dc;

/**
 * A level's pods and the grid of zones they keep their blocks in: far out in the same level, a square of
 * 2^sideBits by 2^sideBits cells, each a zone of 2^zoneBits by 2^zoneBits chunks.
 */
public abstract class PodGrid implements LevelPods {
    /** Cells on a side of the grid. */
    static final int SIDE_BITS = 10;
    /** Chunks on a side of a zone: 8, so a zone is 128 blocks wide. */
    static final int ZONE_BITS = 3;
    /** The grid's low corner, in chunks: far out, yet inside the world's border. */
    static final int CORNER = 1_600_000;

    private static final Map<Level, PodGrid> GRIDS = Collections.synchronizedMap(new WeakHashMap<>());

    private final Level level;
    private final int sideBits, zoneBits, cornerX, cornerZ;
    private final Cells cells = new Cells();
    private final Map<UUID, Pod> byId = new HashMap<>();
    private final List<Pod> pods = new ArrayList<>();
    /** Chunks that came for cells with no pod yet (a client may get a zone's chunks before the pod itself). */
    private final Long2ObjectMap<LevelChunk> early = new Long2ObjectOpenHashMap<>();

    protected PodGrid(final Level level, final int sideBits, final int zoneBits, final int cornerX, final int cornerZ) {
        this.level = level;
        this.sideBits = sideBits;
        this.zoneBits = zoneBits;
        this.cornerX = cornerX;
        this.cornerZ = cornerZ;
    }

    /** The level's grid, made on first asking; null for a level that is neither a server nor a client one. */
    @Nullable
    public static PodGrid forLevel(@Nullable final Level level) {
        return level == null ? null : GRIDS.computeIfAbsent(level, PodGrid::make);
    }

    public static ServerPodGrid forLevel(final ServerLevel level) {
        return (ServerPodGrid) forLevel((Level) level);
    }

    public static ClientPodGrid forLevel(final ClientLevel level) {
        return (ClientPodGrid) forLevel((Level) level);
    }

    @Nullable
    private static PodGrid make(final Level level) {
        if (level instanceof ServerLevel server) return new ServerPodGrid(server);
        if (level instanceof ClientLevel client) return new ClientPodGrid(client, SIDE_BITS, ZONE_BITS, CORNER, CORNER);
        return null;
    }

    /** Forgets the level's grid, once the level is closed. */
    static void forget(final Level level) {
        GRIDS.remove(level);
    }

    /** The pods by their cell. */
    public final class Cells {
        private final Long2ObjectMap<Pod> byCell = new Long2ObjectOpenHashMap<>();

        @Nullable
        public Pod podAt(final int x, final int z) {
            return byCell.get(ChunkPos.pack(x, z));
        }
    }

    public Cells cells() {
        return cells;
    }

    public Level getLevel() {
        return level;
    }

    public int getZoneBits() {
        return zoneBits;
    }

    public boolean withinGrid(final int chunkX, final int chunkZ) {
        final int side = 1 << (sideBits + zoneBits);
        return chunkX >= cornerX && chunkX < cornerX + side && chunkZ >= cornerZ && chunkZ < cornerZ + side;
    }

    public boolean withinGrid(final ChunkPos chunk) {
        return withinGrid(chunk.x(), chunk.z());
    }

    /** Whether a block point lies in the grid. */
    public boolean withinGrid(final Vector3dc point) {
        return withinGrid((int) Math.floor(point.x()) >> 4, (int) Math.floor(point.z()) >> 4);
    }

    /** Whether the grid has a cell there. */
    public boolean isCell(final int x, final int z) {
        return x >= 0 && z >= 0 && x < 1 << sideBits && z < 1 << sideBits;
    }

    /** The first chunk of a cell. */
    public int cellCornerX(final int x) {
        return cornerX + (x << zoneBits);
    }

    public int cellCornerZ(final int z) {
        return cornerZ + (z << zoneBits);
    }

    /** The pod whose cell holds the chunk. */
    @Nullable
    public Pod podOfChunk(final int chunkX, final int chunkZ) {
        return withinGrid(chunkX, chunkZ) ? cells.podAt((chunkX - cornerX) >> zoneBits, (chunkZ - cornerZ) >> zoneBits) : null;
    }

    /** The zone whose cell holds the chunk. */
    @Nullable
    public Zone homeZone(final int chunkX, final int chunkZ) {
        final Pod pod = podOfChunk(chunkX, chunkZ);
        return pod == null ? null : pod.zone();
    }

    @Nullable
    public Zone homeZone(final ChunkPos chunk) {
        return homeZone(chunk.x(), chunk.z());
    }

    /** The zone chunk held at the position. */
    @Nullable
    public LevelChunk getChunk(final ChunkPos chunk) {
        final Zone zone = homeZone(chunk);
        return zone == null ? null : zone.chunkAt(chunk);
    }

    /** A chunk that came in for a zone; kept by the zone of its cell, or until a pod comes to that cell. */
    public void addLoadedChunk(final ChunkPos at, final LevelChunk chunk) {
        final Zone zone = homeZone(at);
        if (zone != null) zone.attachChunk(at, HiddenChunkHolder.create(level, at, zone.getLightEngine(), chunk), false);
        else if (withinGrid(at)) early.put(at.pack(), chunk);
    }

    public List<? extends Pod> allPods() {
        return new ArrayList<>(pods);
    }

    @Override
    public List<? extends Pod> all() {
        return allPods();
    }

    @Override
    @Nullable
    public Pod byId(final UUID id) {
        return byId.get(id);
    }

    /** The pod with that id. */
    @Nullable
    public Pod owningPod(final UUID id) {
        return byId.get(id);
    }

    /** Puts a pod with that id in the cell, taking out a pod still there. */
    public Pod addPodAt(final UUID id, final int x, final int z, final Pose pose) {
        final Pod there = cells.podAt(x, z);
        if (there != null) removePod(there, RemovalKind.REMOVED);
        final Pod old = byId.get(id);
        if (old != null) removePod(old, RemovalKind.REMOVED);
        final Pod pod = make(x, z, pose, id);
        cells.byCell.put(pod.cell(), pod);
        byId.put(id, pod);
        pods.add(pod);
        final int side = 1 << zoneBits;
        for (int cx = cellCornerX(x); cx < cellCornerX(x) + side; cx++) for (int cz = cellCornerZ(z); cz < cellCornerZ(z) + side; cz++) {
            final LevelChunk came = early.remove(ChunkPos.pack(cx, cz));
            if (came != null) addLoadedChunk(new ChunkPos(cx, cz), came);
        }
        return pod;
    }

    /** A new pod with a new id in the first free cell. */
    public Pod addNewPod(final Pose pose) {
        final int side = 1 << sideBits;
        for (int n = 0; n < side * side; n++) {
            if (cells.podAt(n % side, n / side) == null) return addPodAt(UUID.randomUUID(), n % side, n / side, pose);
        }
        throw new IllegalStateException("every zone of " + level.dimension() + " is taken");
    }

    /** Takes the pod out of the grid and lets go of its zone. */
    public void removePod(final Pod pod, final RemovalKind why) {
        if (pod.isRemoved() || byId.get(pod.id()) != pod) return;
        leaving(pod, why);
        pod.markRemoved();
        cells.byCell.remove(pod.cell());
        byId.remove(pod.id());
        pods.remove(pod);
        removed(pod, why);
        pod.zone().detachAll();
    }

    /** Called as a pod is about to leave the grid, while it is still whole and not yet marked removed. */
    protected void leaving(final Pod pod, final RemovalKind why) {
    }

    /** Called once a pod left the grid, before its zone lets go of its chunks. */
    protected void removed(final Pod pod, final RemovalKind why) {
    }

    public void tick() {
        for (final Pod pod : allPods()) pod.tick();
    }

    protected abstract Pod make(int zoneX, int zoneZ, Pose pose, UUID id);
}
