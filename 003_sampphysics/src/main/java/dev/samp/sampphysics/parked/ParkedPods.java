/*
 * Loads and saves a level's pods as one NBT file. load restores each entry into the grid, parks
 * entries it cannot restore as copies of their tags, and fires one load event for the restored
 * group; saveEverything writes every live pod and every parked entry. onDisk follows which ids the
 * file holds, and a file that failed to read blocks every later save so it is not overwritten.
 */
package dev.samp.sampphysics.parked;

import dev.samp.sampphysics.Engine;
import dev.samp.sampphysics.api.PodEvents;
import dev.samp.sampphysics.api.ServerPod;
import dev.samp.sampphysics.client.ServerToastExtra;
import dev.samp.sampphysics.geometry.Pose;
import dev.samp.sampphysics.grid.ServerPodGrid;
import dev.samp.sampphysics.pod.LivePod;
import dev.samp.sampphysics.save.PodTag;
import dev.samp.sampphysics.save.SaveFiles;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelResource;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * A level's pods on disk, in {@code <level folder>/sampphysics/pods.dat}: each pod's id, cell, pose,
 * name, addon data and blocks. A saved pod that cannot be brought back stays parked: kept as it was
 * read and written back, so nothing is lost.
 */
public final class ParkedPods {
    /**
     * A file with a higher format has all its entries parked rather than restored, so it is
     * written back untouched.
     */
    private static final int FORMAT = 1;

    private final ServerPodGrid grid;
    private final Map<UUID, CompoundTag> parked = new HashMap<>();
    /**
     * Ids in the file as last read or written; refreshed only after a save succeeds.
     */
    private final Set<UUID> onDisk = new HashSet<>();
    /**
     * Set when the file exists but cannot be read, and never cleared, so saving stays off for this
     * instance.
     */
    private boolean unreadable;

    public ParkedPods(final ServerPodGrid grid) {
        this.grid = grid;
    }

    public boolean isParked(final UUID id) {
        return parked.containsKey(id);
    }

    public boolean holdsOnDisk(final UUID id) {
        return onDisk.contains(id);
    }

    /** Brings back the saved pods, all at once. */
    public void load() {
        final Path file = file();
        if (!Files.isRegularFile(file)) return;
        final CompoundTag root;
        try {
            root = SaveFiles.read(file);
        } catch (IOException | RuntimeException broken) {
            Engine.LOGGER.error("Could not read the pods of {} from {}", grid.getLevel().dimension(), file, broken);
            if (grid.getLevel().getServer() instanceof ServerToastExtra toasts) toasts.sampphysics$toastLoadFailure(new Vector3d());
            // From here on saveEverything refuses to write, so the unreadable file is not
            // replaced.
            unreadable = true;
            return;
        }
        final ListTag saved = root.getListOrEmpty("pods");
        final Set<ServerPod> group = new LinkedHashSet<>();
        for (int n = 0; n < saved.size(); n++) {
            final CompoundTag entry = saved.getCompoundOrEmpty(n);
            final UUID id = PodTag.id(entry, "id");
            // An entry without a readable id is neither restored nor parked, so it is not among
            // what saveEverything writes.
            if (id == null) continue;
            onDisk.add(id);
            // The format is read from the root and applies to every entry; a missing format counts
            // as 0 and is restored.
            final LivePod pod = root.getIntOr("format", 0) <= FORMAT ? restore(entry, id) : null;
            if (pod == null) {
                // A copy is parked, so the kept tag stays as it was read.
                parked.put(id, entry.copy());
                Engine.LOGGER.warn("Pod {} of {} could not be brought back; it is kept on disk as it is", id, grid.getLevel().dimension());
            } else {
                group.add(pod);
            }
        }
        // One event for all pods restored from this file, in file order through the LinkedHashSet,
        // fired even when the group is empty.
        PodEvents.fireLoadGroup(group);
    }

    /** Writes every pod of the level, and the parked ones as they were read. */
    public void saveEverything() {
        if (unreadable) {
            Engine.LOGGER.error("Not writing the pods of {}: the file on disk could not be read and is kept as it is", grid.getLevel().dimension());
            return;
        }
        final ListTag list = new ListTag();
        // Starts from the parked ids, since their tags are written too.
        final Set<UUID> written = new HashSet<>(parked.keySet());
        for (final LivePod pod : grid.allPods()) {
            list.add(write(pod));
            written.add(pod.id());
        }
        parked.values().forEach(list::add);
        final CompoundTag root = new CompoundTag();
        root.putInt("format", FORMAT);
        root.put("pods", list);
        try {
            SaveFiles.write(file(), root);
        } catch (IOException failed) {
            if (grid.getLevel().getServer() instanceof ServerToastExtra toasts) toasts.sampphysics$toastSaveFailure(new Vector3d());
            // The throw skips the onDisk update below, so it keeps the ids from before.
            throw new UncheckedIOException(failed);
        }
        onDisk.clear();
        onDisk.addAll(written);
    }

    private CompoundTag write(final LivePod pod) {
        final CompoundTag entry = new CompoundTag();
        entry.put("id", PodTag.ints(pod.id()));
        entry.putInt("x", ChunkPos.getX(pod.cell()));
        entry.putInt("z", ChunkPos.getZ(pod.cell()));
        entry.put("pose", PodTag.pose(pod.pose()));
        if (pod.name() != null) entry.putString("name", pod.name());
        if (pod.modData() != null) entry.put("data", pod.modData().copy());
        final Level level = pod.getLevel();
        // Block positions are stored relative to the zone's middle block, packed into a long, so
        // restore offsets them by its own zone's middle.
        final BlockPos middle = pod.zone().middleBlock();
        final List<BlockState> palette = new ArrayList<>();
        final ListTag blocks = new ListTag();
        pod.zone().forEachUsedSpot(at -> {
            final BlockState state = level.getBlockState(at);
            // Air is not written, so only non-air spots come back on restore.
            if (state.isAir()) return;
            // Each distinct state is listed once and a block stores its index: stone, glass, stone
            // gives the palette [stone, glass] and indexes 0, 1, 0.
            if (!palette.contains(state)) palette.add(state);
            final CompoundTag block = new CompoundTag();
            block.putLong("at", at.subtract(middle).asLong());
            block.putInt("state", palette.indexOf(state));
            final BlockEntity entity = level.getBlockEntity(at);
            if (entity != null) block.put("entity", PodTag.blockEntityData(entity, level.registryAccess()));
            blocks.add(block);
        });
        final ListTag states = new ListTag();
        for (final BlockState state : palette) states.add(NbtUtils.writeBlockState(state));
        entry.put("palette", states);
        entry.put("blocks", blocks);
        return entry;
    }

    @Nullable
    private LivePod restore(final CompoundTag entry, final UUID id) {
        final Pose pose = PodTag.pose(entry.getCompoundOrEmpty("pose"));
        final int x = entry.getIntOr("x", -1), z = entry.getIntOr("z", -1);
        // Refused when the pose is missing, the cell lies outside the grid, another pod holds the
        // cell or the id is already live; load then parks the entry.
        if (pose == null || !grid.isCell(x, z) || grid.cells().podAt(x, z) != null || grid.byId(id) != null) return null;
        final LivePod pod = (LivePod) grid.addPodAt(id, x, z, pose);
        final ServerLevel level = pod.getLevel();
        final BlockPos middle = pod.zone().middleBlock();
        final ListTag states = entry.getListOrEmpty("palette");
        final ListTag blocks = entry.getListOrEmpty("blocks");
        for (int n = 0; n < blocks.size(); n++) {
            final CompoundTag block = blocks.getCompoundOrEmpty(n);
            // A missing state index reads as 0, the palette's first state.
            final BlockState state = NbtUtils.readBlockState(BuiltInRegistries.BLOCK, states.getCompoundOrEmpty(block.getIntOr("state", 0)));
            final BlockPos at = BlockPos.of(block.getLongOr("at", 0)).offset(middle);
            // The zone's chunk for the spot is made before the block is set into it.
            pod.zone().createEmptyChunk(new ChunkPos(at.getX() >> 4, at.getZ() >> 4));
            // UPDATE_KNOWN_SHAPE keeps the blocks set one by one from reshaping their neighbours
            // during the restore.
            level.setBlock(at, state, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            block.getCompound("entity").ifPresent(data -> PodTag.loadBlockEntity(level, at, data));
            pod.zone().noteBlockChange(at, state);
        }
        entry.getString("name").ifPresent(pod::rename);
        entry.getCompound("data").ifPresent(data -> pod.setModData(data.copy()));
        // The physics hears of the pod only after all its blocks, name and data are in place; then
        // the pose is remembered and the box refreshed.
        grid.podPhysics().added(pod);
        pod.rememberPose();
        pod.refreshBox();
        return pod;
    }

    /** Beside the level's kept links. */
    private Path file() {
        final ServerLevel level = grid.getLevel();
        final Path root = level.getServer().getWorldPath(LevelResource.ROOT);
        // The overworld's file sits in the world folder itself; other dimensions use their storage
        // folder under it.
        final Path dimension = level.dimension() == Level.OVERWORLD ? root : DimensionType.getStorageFolder(level.dimension(), root);
        return dimension.resolve("sampphysics").resolve("pods.dat");
    }
}
