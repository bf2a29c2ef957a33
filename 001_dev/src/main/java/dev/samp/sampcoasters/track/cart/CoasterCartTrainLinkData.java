/*
 * Keeps up to MAX_LINKS partner-and-distance records in a cart's mod data as a list of compound
 * tags. Every mutator reads all records, edits a mutable copy, and writes the full list back
 * through writeAll. writeAll always deletes the legacy single-link key, and when nothing else is
 * left in the root it sets the mod data to null. Reads prefer the list key and fall back to the
 * legacy entry only when the list key is absent.
 */
package dev.samp.sampcoasters.track.cart;

import dev.samp.sampcoasters.compat.NbtCompat;
import dev.samp.sampphysics.api.ServerPod;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

/**
 * Pairwise slack links between coaster carts, stored in each cart's mod data.
 * <p>
 * A single-entry legacy tag is still read, and dropped on the next write.
 */
final class CoasterCartTrainLinkData {
    /**
     * Limit enforced by both canAddLink and addLink.
     */
    static final int MAX_LINKS = 2;

    static final String USER_DATA_LINKS = "sampcoasters:cart_train_links";
    private static final String USER_DATA_LINK_LEGACY = "sampcoasters:cart_train_link";

    private static final String PARTNER_TAG = "partner";
    private static final String DISTANCE_TAG = "distance";

    private CoasterCartTrainLinkData() {}

    /** All slack links stored on {@code cart} (empty list if none). */
    static List<LinkRecord> readAll(ServerPod cart) {
        final var root = cart.modData();
        if (root == null) return List.of();
        // When the list key exists, a leftover legacy key is ignored.
        if (root.contains(USER_DATA_LINKS))
            return readList(root.getListOrEmpty(USER_DATA_LINKS));

        final LinkRecord legacy = readLegacyEntry(root);
        return legacy != null ? List.of(legacy) : List.of();
    }

    static boolean hasLink(ServerPod cart, UUID partnerId) {
        for (LinkRecord record : readAll(cart))
            if (record.partnerId().equals(partnerId)) return true;
        return false;
    }

    static int linkCount(ServerPod cart) {
        return readAll(cart).size();
    }

    static boolean canAddLink(ServerPod cart, UUID partnerId) {
        // The duplicate check runs before the cap. For a cart linked to A and B, canAddLink(A)
        // fails as a duplicate and canAddLink(C) fails on the cap.
        if (hasLink(cart, partnerId)) return false;
        return linkCount(cart) < MAX_LINKS;
    }

    /** Add a slack link to {@code partnerId}, unless one exists already or {@link #MAX_LINKS} is reached. */
    static void addLink(ServerPod cart, UUID partnerId, double centerDistance) {
        // Copied because readAll may return an immutable List.of.
        final List<LinkRecord> links = new ArrayList<>(readAll(cart));
        // Duplicates and a full list return silently without writing.
        for (LinkRecord r : links) if (r.partnerId().equals(partnerId)) return;
        if (links.size() >= MAX_LINKS) return;
        links.add(new LinkRecord(partnerId, centerDistance));
        writeAll(cart, links);
    }

    /** Remove one slack link to {@code partnerId}. */
    static void removeLink(ServerPod cart, UUID partnerId) {
        final List<LinkRecord> links = new ArrayList<>(readAll(cart));
        // removeIf drops every record for the partner; nothing is written when none matched.
        if (links.removeIf(r -> r.partnerId().equals(partnerId)))
            writeAll(cart, links);
    }

    /** Update target distance on an existing link. */
    static void setLinkDistance(ServerPod cart, UUID partnerId, double centerDistance) {
        final List<LinkRecord> links = new ArrayList<>(readAll(cart));
        // Only the first matching record is replaced; a missing partner writes nothing.
        for (int i = 0; i < links.size(); i++) {
            if (!links.get(i).partnerId().equals(partnerId)) continue;
            links.set(i, new LinkRecord(partnerId, centerDistance));
            writeAll(cart, links);
            return;
        }
    }

    static void clearAll(ServerPod cart) {
        final var root = cart.modData();
        if (root != null) {
            root.remove(USER_DATA_LINKS);
            root.remove(USER_DATA_LINK_LEGACY);
            // Mod data is cleared entirely when the link keys were its only contents.
            if (root.isEmpty()) cart.setModData(null);
            else cart.setModData(root);
        }
    }

    private static void writeAll(ServerPod cart, List<LinkRecord> links) {
        var root = cart.modData();
        if (root == null) root = new CompoundTag();
        // Removing the legacy key here migrates old data on the first write of any kind.
        root.remove(USER_DATA_LINK_LEGACY);
        // An empty link list removes the key rather than storing an empty list.
        if (links.isEmpty()) {
            root.remove(USER_DATA_LINKS);
            if (root.isEmpty()) cart.setModData(null);
            else cart.setModData(root);
            return;
        }
        final ListTag list = new ListTag();
        for (LinkRecord r : links) {
            final CompoundTag entry = new CompoundTag();
            NbtCompat.putUUID(entry, PARTNER_TAG, r.partnerId());
            entry.putDouble(DISTANCE_TAG, r.centerDistance());
            list.add(entry);
        }
        root.put(USER_DATA_LINKS, list);
        cart.setModData(root);
    }

    private static List<LinkRecord> readList(ListTag list) {
        final List<LinkRecord> out = new ArrayList<>(list.size());
        for (final Tag tag : list) {
            // Non-compound entries and entries without a partner UUID are skipped; a missing
            // distance reads as 0.0.
            if (!(tag instanceof CompoundTag link)) continue;
            if (!NbtCompat.hasUUID(link, PARTNER_TAG)) continue;
            out.add(new LinkRecord(
                NbtCompat.getUUID(link, PARTNER_TAG),
                link.getDoubleOr(DISTANCE_TAG, 0.0)));
        }
        return out;
    }

    private static @Nullable LinkRecord readLegacyEntry(CompoundTag root) {
        // The legacy entry counts only when it holds a partner UUID; its distance defaults to 0.0.
        if (!root.contains(USER_DATA_LINK_LEGACY)) return null;
        final CompoundTag link = root.getCompoundOrEmpty(USER_DATA_LINK_LEGACY);
        if (!NbtCompat.hasUUID(link, PARTNER_TAG)) return null;
        return new LinkRecord(
            NbtCompat.getUUID(link, PARTNER_TAG),
            link.getDoubleOr(DISTANCE_TAG, 0.0));
    }

    record LinkRecord(UUID partnerId, double centerDistance) {}
}
