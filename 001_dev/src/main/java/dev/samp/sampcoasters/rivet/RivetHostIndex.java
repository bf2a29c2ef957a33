/*
 * Keeps the persistent, per-level record of which rivet sub-level sits at each fixed anchor slot,
 * stored in the level's saved-data storage and read back through a codec built on load and save.
 * Other code writes to the map through register, registerLoadedRivet, removeAnchor and
 * unregisterRivet, each of which marks the data dirty only when the map actually changes. The
 * break methods first collect the matching anchors, then remove each one and hand any live pod to
 * RivetRemoval. The only state is the anchor-to-id map, shared by every caller that obtains the
 * instance through get.
 */
package dev.samp.sampcoasters.rivet;

import com.mojang.serialization.Codec;

import dev.samp.sampcoasters.compat.NbtCompat;
import dev.samp.sampphysics.api.Pods;
import dev.samp.sampphysics.api.ServerPod;
import dev.samp.sampphysics.api.ServerPods;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.jetbrains.annotations.Nullable;

/** Maps each {@link RivetAnchorKey} (one fixed rivet slot) to the rivet sub-level id. */
public final class RivetHostIndex extends SavedData {
    /**
     * Name under which the level's data storage files and finds this saved data.
     */
    private static final Identifier ID = Identifier.fromNamespaceAndPath("sampcoasters", "sampcoasters_rivet_hosts");

    /**
     * Several anchors can point at the same id through register; only registerLoadedRivet prunes
     * such extras.
     */
    private final Map<RivetAnchorKey, UUID> anchorToSubLevel = new HashMap<>();

    /**
     * Decoding goes through load and encoding goes through save into a fresh tag, so the NBT
     * layout is defined only by those two methods.
     */
    private static Codec<RivetHostIndex> codec(HolderLookup.Provider registries) {
        return CompoundTag.CODEC.xmap(
                tag -> load(tag, registries),
                data -> data.save(new CompoundTag(), registries));
    }

    /**
     * RivetHostIndex::new supplies the empty index used when no saved data exists yet.
     */
    public static SavedDataType<RivetHostIndex> type(HolderLookup.Provider registries) {
        return new SavedDataType<>(ID, RivetHostIndex::new, codec(registries), null);
    }

    /**
     * Returns the stored instance for this level, or creates and registers an empty one, so all
     * callers on one level share the same map.
     */
    public static RivetHostIndex get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(type(level.registryAccess()));
    }

    /**
     * When a tag has both lists, only "Anchors" is read. A tag with neither yields an empty index.
     */
    private static RivetHostIndex load(CompoundTag tag, HolderLookup.Provider registries) {
        RivetHostIndex index = new RivetHostIndex();
        if (tag.contains("Anchors")) {
            for (Tag entry : tag.getListOrEmpty("Anchors")) {
                // Assumes every list element is a compound; any other element type fails the cast.
                index.loadAnchorEntry((CompoundTag) entry);
            }
        } else if (tag.contains("Hosts")) {
            // Entries in "Hosts" carry no face or attachment point, so each is rewritten into the
            // anchor layout before going through the same loader.
            for (Tag entry : tag.getListOrEmpty("Hosts")) {
                CompoundTag c = (CompoundTag) entry;
                CompoundTag migrated = new CompoundTag();
                migrated.putLong("Host", c.getLongOr("Host", 0L));
                if (NbtCompat.hasUUID(c, "HostSubLevel")) {
                    NbtCompat.putUUID(migrated, "HostSubLevel", NbtCompat.getUUID(c, "HostSubLevel"));
                }
                // Face UP with attachment (0.5, 0.0, 0.5) matches the defaults loadAnchorEntry
                // uses when these keys are absent.
                migrated.putString("Face", Direction.UP.getSerializedName());
                migrated.putDouble("AttachLx", 0.5D);
                migrated.putDouble("AttachLy", 0.0D);
                migrated.putDouble("AttachLz", 0.5D);
                NbtCompat.putUUID(migrated, "SubLevel", NbtCompat.getUUID(c, "SubLevel"));
                index.loadAnchorEntry(migrated);
            }
        }
        return index;
    }

    private void loadAnchorEntry(CompoundTag c) {
        // A missing HostSubLevel becomes a null host pod id, which save omits again, so the
        // absence round-trips.
        UUID hostSubLevelId = NbtCompat.hasUUID(c, "HostSubLevel") ? NbtCompat.getUUID(c, "HostSubLevel") : null;
        // A missing Host reads as 0L, which decodes to the origin cell.
        RivetHostKey host = new RivetHostKey(hostSubLevelId, BlockPos.of(c.getLongOr("Host", 0L)));
        // Unknown or missing face names resolve to null here and fall back to UP.
        Direction face = Direction.byName(c.getStringOr("Face", ""));
        if (face == null) {
            face = Direction.UP;
        }
        double lx = c.contains("AttachLx") ? c.getDoubleOr("AttachLx", 0.0D) : 0.5D;
        double ly = c.contains("AttachLy") ? c.getDoubleOr("AttachLy", 0.0D) : 0.0D;
        double lz = c.contains("AttachLz") ? c.getDoubleOr("AttachLz", 0.0D) : 0.5D;
        // A repeated anchor in the saved list overwrites the earlier entry, so the last one wins.
        anchorToSubLevel.put(new RivetAnchorKey(host, face, lx, ly, lz), NbtCompat.getUUID(c, "SubLevel"));
    }

    /**
     * Always writes the "Anchors" layout, so once saved, data never goes through the "Hosts"
     * conversion again.
     */
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Map.Entry<RivetAnchorKey, UUID> e : anchorToSubLevel.entrySet()) {
            CompoundTag c = new CompoundTag();
            RivetAnchorKey anchor = e.getKey();
            c.putLong("Host", anchor.host().cell().asLong());
            if (anchor.host().hostPodId() != null) {
                NbtCompat.putUUID(c, "HostSubLevel", anchor.host().hostPodId());
            }
            c.putString("Face", anchor.face().getSerializedName());
            c.putDouble("AttachLx", anchor.lx());
            c.putDouble("AttachLy", anchor.ly());
            c.putDouble("AttachLz", anchor.lz());
            NbtCompat.putUUID(c, "SubLevel", e.getValue());
            list.add(c);
        }
        tag.put("Anchors", list);
        return tag;
    }

    public boolean hasRivetAt(RivetAnchorKey anchor) {
        return anchorToSubLevel.containsKey(anchor);
    }

    /**
     * Linear scan over all anchors. The host key must match exactly, including its host pod id.
     */
    public List<RivetAnchorKey> anchorsOnHost(RivetHostKey host) {
        List<RivetAnchorKey> result = new ArrayList<>();
        for (RivetAnchorKey anchor : anchorToSubLevel.keySet()) {
            if (anchor.host().equals(host)) {
                result.add(anchor);
            }
        }
        return result;
    }

    /**
     * Matches on the cell alone, so anchors at the same coordinates under different host pod ids
     * are all returned.
     */
    public List<RivetAnchorKey> anchorsOnHostCell(BlockPos cell) {
        List<RivetAnchorKey> result = new ArrayList<>();
        for (RivetAnchorKey anchor : anchorToSubLevel.keySet()) {
            if (anchor.host().cell().equals(cell)) {
                result.add(anchor);
            }
        }
        return result;
    }

    /**
     * Overwrites any id already at this anchor and keeps other anchors that point to the same id.
     */
    public void register(RivetAnchorKey anchor, UUID subLevelId) {
        anchorToSubLevel.put(anchor, subLevelId);
        setDirty();
    }

    /** Register a rivet found in the loaded world, dropping stale anchors for the same id — never breaks it. */
    public void registerLoadedRivet(RivetAnchorKey anchor, UUID subLevelId) {
        boolean changed = false;
        Iterator<Map.Entry<RivetAnchorKey, UUID>> it = anchorToSubLevel.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<RivetAnchorKey, UUID> entry = it.next();
            if (entry.getValue().equals(subLevelId) && !entry.getKey().equals(anchor)) {
                it.remove();
                changed = true;
            }
        }
        // The data is marked dirty when the anchor is new, points to a different id, or stale
        // anchors were pruned. Re-registering an identical pair changes nothing and leaves it
        // clean.
        UUID previous = anchorToSubLevel.put(anchor, subLevelId);
        if (!subLevelId.equals(previous) || changed) {
            setDirty();
        }
    }

    @Nullable
    public UUID removeAnchor(RivetAnchorKey anchor) {
        // Dirty only when an entry existed. Removing an absent anchor returns null and leaves the
        // data clean.
        UUID removed = anchorToSubLevel.remove(anchor);
        if (removed != null) {
            setDirty();
        }
        return removed;
    }

    /**
     * Drops every anchor mapped to this id, not just the first one found.
     */
    public void unregisterRivet(UUID subLevelId) {
        Iterator<Map.Entry<RivetAnchorKey, UUID>> it = anchorToSubLevel.entrySet().iterator();
        boolean changed = false;
        while (it.hasNext()) {
            if (it.next().getValue().equals(subLevelId)) {
                it.remove();
                changed = true;
            }
        }
        if (changed) {
            setDirty();
        }
    }

    public void breakRivetsOnHost(ServerLevel level, RivetHostKey host) {
        // The loop runs over a copied list, so removeAnchor shrinking the map during the loop does
        // not disturb the iteration.
        for (RivetAnchorKey anchor : new ArrayList<>(anchorsOnHost(host))) {
            breakRivetAtAnchor(level, anchor);
        }
    }

    public void breakRivetsOnHostCell(ServerLevel level, BlockPos cell) {
        for (RivetAnchorKey anchor : new ArrayList<>(anchorsOnHostCell(cell))) {
            breakRivetAtAnchor(level, anchor);
        }
    }

    /**
     * The anchor is removed from the index even when its pod is missing or already removed.
     * RivetRemoval runs only for a pod that is still live.
     */
    private void breakRivetAtAnchor(ServerLevel level, RivetAnchorKey anchor) {
        UUID id = removeAnchor(anchor);
        if (id != null
                && Pods.in(level) instanceof ServerPods container
                && container.byId(id) instanceof ServerPod sub
                && !sub.isRemoved()) {
            RivetRemoval.onHostBroken(level, sub);
        }
    }

    /**
     * Read-only lookup: a stale id whose pod is gone, or that is not a ServerPod, returns null but
     * stays in the index.
     */
    @Nullable
    public static ServerPod findByAnchor(ServerLevel level, RivetAnchorKey anchor) {
        RivetHostIndex index = get(level);
        UUID id = index.anchorToSubLevel.get(anchor);
        if (id == null) {
            return null;
        }
        if (Pods.in(level) instanceof ServerPods container) {
            if (container.byId(id) instanceof ServerPod sub && !sub.isRemoved()) {
                return sub;
            }
            return null;
        }
        return null;
    }
}
