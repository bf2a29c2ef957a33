package dev.samp.sampcoasters.balloon;

import com.mojang.serialization.Codec;

import dev.samp.sampcoasters.SampCoasters;
import dev.samp.sampcoasters.compat.NbtCompat;
import dev.samp.sampphysics.api.PodWorld;
import dev.samp.sampphysics.api.ServerPod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.jetbrains.annotations.Nullable;

/** Maps each host {@link BalloonHostKey} to the balloon fastened there (one balloon per host key). */
public final class BalloonHostIndex extends SavedData {

    /**
     * Saved-data id under which the host index is stored for each level.
     */
    private static final Identifier ID =
            Identifier.fromNamespaceAndPath("sampcoasters", "sampcoasters_balloon_hosts");

    /** Per-level in-memory index used instead of SavedData when {@link PodWorld#worldIsOlder()} holds. */
    private static final Map<ServerLevel, BalloonHostIndex> OLDER_WORLD = new WeakHashMap<>();

    /**
     * Each host key holds at most one balloon. register and rebindHost do not keep balloon ids
     * unique across keys; only registerLoaded and unregisterBalloon remove other keys that hold
     * the same balloon.
     */
    private final Map<BalloonHostKey, UUID> hostToBalloon = new HashMap<>();

    private static Codec<BalloonHostIndex> codec(HolderLookup.Provider registries) {
        // Round-trips through a CompoundTag, using load to read and save (into a fresh tag) to
        // write.
        return CompoundTag.CODEC.xmap(tag -> load(tag, registries), data -> data.save(new CompoundTag(), registries));
    }

    public static SavedDataType<BalloonHostIndex> type(HolderLookup.Provider registries) {
        // The fourth argument is null, so no data-fix type is applied when the stored data is
        // read.
        return new SavedDataType<>(ID, BalloonHostIndex::new, codec(registries), null);
    }

    public static BalloonHostIndex get(ServerLevel level) {
        // In this mode the index lives only in memory. It is never written to disk and is gone
        // once the level is unloaded or collected.
        if (PodWorld.worldIsOlder()) {
            return OLDER_WORLD.computeIfAbsent(level, unused -> new BalloonHostIndex());
        }
        return level.getDataStorage().computeIfAbsent(type(level.registryAccess()));
    }

    private static BalloonHostIndex load(CompoundTag tag, HolderLookup.Provider registries) {
        BalloonHostIndex index = new BalloonHostIndex();
        // A tag with no "Hosts" list, such as a fresh save, yields an empty index.
        if (!tag.contains("Hosts")) {
            return index;
        }
        for (Tag entry : tag.getListOrEmpty("Hosts")) {
            CompoundTag c = (CompoundTag) entry;
            UUID hostPod = NbtCompat.getUUID(c, "HostPod");
            UUID balloonPod = NbtCompat.getUUID(c, "BalloonPod");
            // An entry missing either UUID is dropped, with one warning logged per dropped entry.
            if (hostPod == null || balloonPod == null) {
                SampCoasters.LOGGER.warn("Skipping a saved balloon link that has no pod ids");
                continue;
            }
            // A missing "HostPos" reads as 0L, which unpacks to cell (0, 0, 0).
            BalloonHostKey host = new BalloonHostKey(hostPod, BlockPos.of(c.getLongOr("HostPos", 0L)));
            // If a host key appears more than once, the later entry overwrites the earlier one.
            index.hostToBalloon.put(host, balloonPod);
        }
        return index;
    }

    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Map.Entry<BalloonHostKey, UUID> e : hostToBalloon.entrySet()) {
            CompoundTag c = new CompoundTag();
            NbtCompat.putUUID(c, "HostPod", e.getKey().hostPodId());
            // The cell is packed with BlockPos.asLong; load reverses it with BlockPos.of.
            c.putLong("HostPos", e.getKey().cell().asLong());
            NbtCompat.putUUID(c, "BalloonPod", e.getValue());
            list.add(c);
        }
        // "Hosts" is always written, even as an empty list.
        tag.put("Hosts", list);
        return tag;
    }

    public boolean hasBalloonAt(BalloonHostKey host) {
        return hostToBalloon.containsKey(host);
    }

    public void unregisterHost(BalloonHostKey host) {
        // The index is marked dirty only when an entry was actually removed.
        if (hostToBalloon.remove(host) != null) {
            setDirty();
        }
    }

    /** Overwrites any prior entry for this host key (one balloon per host key). */
    public void register(BalloonHostKey host, UUID balloonPodId) {
        // Other keys that already hold this balloon are left in place.
        hostToBalloon.put(host, balloonPodId);
        setDirty();
    }

    /** Binds a loaded balloon to its host, dropping any other binding the balloon still had. */
    public void registerLoaded(BalloonHostKey host, UUID balloonPodId) {
        // Keep the balloon on a single host; the put then replaces whatever this host key held.
        hostToBalloon.entrySet().removeIf(e -> e.getValue().equals(balloonPodId));
        hostToBalloon.put(host, balloonPodId);
        setDirty();
    }

    public void unregisterBalloon(UUID balloonPodId) {
        // Removes every key bound to this balloon, not only the first one found.
        if (hostToBalloon.entrySet().removeIf(e -> e.getValue().equals(balloonPodId))) {
            setDirty();
        }
    }

    public List<UUID> balloonsOnHostCell(BlockPos cell) {
        List<UUID> result = new ArrayList<>();
        for (Map.Entry<BalloonHostKey, UUID> e : hostToBalloon.entrySet()) {
            // Compares only the stored zone-local cell, whichever pod the key names. Balloons on
            // different pods with the same local cell all match.
            if (e.getKey().cell().equals(cell)) {
                result.add(e.getValue());
            }
        }
        return result;
    }

    /** Balloons whose host key resolves to the given host ZONE-LATTICE cell. */
    public List<UUID> balloonsOnHostLatticeCell(ServerLevel level, BlockPos latticeCell) {
        List<UUID> result = new ArrayList<>();
        for (Map.Entry<BalloonHostKey, UUID> e : hostToBalloon.entrySet()) {
            // The host pod is resolved once per entry. Entries whose host pod is not loaded
            // resolve to null and are skipped.
            BlockPos lattice = hostZoneLattice(level, e.getKey());
            if (lattice != null && lattice.equals(latticeCell)) {
                result.add(e.getValue());
            }
        }
        return result;
    }

    /** A host key's ZONE-LATTICE cell (where the balloon is fastened). Null if the host pod is not loaded here. */
    @Nullable
    public BlockPos hostZoneLattice(ServerLevel level, BalloonHostKey host) {
        ServerPod hostSub = BalloonPlacement.resolveHostSub(level, host.hostPodId());
        // Null when the host pod is missing or removed.
        return hostSub == null ? null : BalloonPlacement.zoneLatticeCell(hostSub, host.cell());
    }

    /** A balloon's host ZONE-LATTICE cell: the block entity's stored position, else resolved from its host key
     *  — null when the host pod isn't loaded here. */
    @Nullable
    public BlockPos hostZoneLattice(ServerLevel level, BalloonBlockEntity be) {
        // A stored position needs no pod lookup, so it works even while the host pod is unloaded.
        BlockPos stored = be.hostLatticePos();
        return stored != null ? stored : hostZoneLattice(level, be.hostKey());
    }

    /** All host→balloon entries (a defensive copy). */
    public List<Map.Entry<BalloonHostKey, UUID>> entries() {
        // A snapshot list, so callers can change the index while iterating it.
        return new ArrayList<>(hostToBalloon.entrySet());
    }

    /** Move a host binding from one key to another. The destination wins, replacing any prior binding there. */
    public void rebindHost(BalloonHostKey oldHost, BalloonHostKey newHost, UUID balloonPodId) {
        // Equal keys are a no-op, even if balloonPodId differs from the current binding; nothing
        // is marked dirty.
        if (oldHost.equals(newHost)) {
            return;
        }
        // Removes the old key whichever balloon it held.
        hostToBalloon.remove(oldHost);
        hostToBalloon.put(newHost, balloonPodId);
        setDirty();
    }

    public void breakBalloonsOnHostCell(ServerLevel level, BlockPos cell) {
        // Matched by host lattice cell, not by the stored zone-local cell.
        for (UUID balloonId : new ArrayList<>(balloonsOnHostLatticeCell(level, cell))) {
            // Balloons that cannot be found are skipped, and their index entries stay.
            ServerPod balloon = BalloonResolve.findBalloonById(level, balloonId);
            if (balloon != null) {
                BalloonRemoval.onHostBroken(level, balloon);
            }
        }
    }

    @Nullable
    public ServerPod findByHost(ServerLevel level, BalloonHostKey host) {
        UUID id = hostToBalloon.get(host);
        // An id that no longer resolves gives null, and its entry is kept.
        return id == null ? null : BalloonResolve.findBalloonById(level, id);
    }
}
