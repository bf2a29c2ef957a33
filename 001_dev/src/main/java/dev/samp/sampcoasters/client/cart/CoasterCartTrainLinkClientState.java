/*
 * Keeps a client-side table, per dimension, of each cart's synced link entries. applySync replaces
 * or removes a cart's whole list, and linksFor, hasLinkBetween, partnerIds and snapshot read it. A
 * cart with no entry and a cart with no links look the same to readers, since all of them fall
 * back to empty results.
 */
package dev.samp.sampcoasters.client.cart;

import dev.samp.sampcoasters.track.cart.CoasterCartTrainLinkSync;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Client-side mirror of which coaster carts are linked into trains.
 */
@Environment(EnvType.CLIENT)
public final class CoasterCartTrainLinkClientState {
    /**
     * Outer and inner maps are concurrent so sync handlers and readers can use them together.
     * Inner maps are created on first use and stay even after their last cart is removed.
     */
    private static final Map<ResourceKey<Level>, Map<UUID, List<CoasterCartTrainLinkSync.LinkEntry>>> LINKS_BY_DIMENSION = new ConcurrentHashMap<>();

    private CoasterCartTrainLinkClientState() {
    }

    public static void applySync(
            ResourceKey<Level> dimension,
            UUID cartId,
            List<CoasterCartTrainLinkSync.LinkEntry> links
    ) {
        // An empty sync deletes the cart's entry instead of storing an empty list.
        if (links.isEmpty()) {
            Map<UUID, List<CoasterCartTrainLinkSync.LinkEntry>> dim = LINKS_BY_DIMENSION.get(dimension);
            if (dim != null) {
                dim.remove(cartId);
            }
            return;
        }
        // List.copyOf detaches the stored list from the caller's list and throws on null elements.
        LINKS_BY_DIMENSION.computeIfAbsent(dimension, d -> new ConcurrentHashMap<>())
                .put(cartId, List.copyOf(links));
    }

    public static List<CoasterCartTrainLinkSync.LinkEntry> linksFor(ResourceKey<Level> dimension, UUID cartId) {
        Map<UUID, List<CoasterCartTrainLinkSync.LinkEntry>> dim = LINKS_BY_DIMENSION.get(dimension);
        return dim == null ? List.of() : dim.getOrDefault(cartId, List.of());
    }

    /**
     * A link counts if either cart's list names the other, so both lists are scanned. Any cart
     * counts as linked to itself.
     */
    public static boolean hasLinkBetween(ResourceKey<Level> dimension, UUID cartA, UUID cartB) {
        if (cartA.equals(cartB)) {
            return true;
        }
        for (CoasterCartTrainLinkSync.LinkEntry entry : linksFor(dimension, cartA)) {
            if (entry.partnerId().equals(cartB)) {
                return true;
            }
        }
        for (CoasterCartTrainLinkSync.LinkEntry entry : linksFor(dimension, cartB)) {
            if (entry.partnerId().equals(cartA)) {
                return true;
            }
        }
        return false;
    }

    public static List<UUID> partnerIds(ResourceKey<Level> dimension, UUID cartId) {
        return linksFor(dimension, cartId).stream()
                .map(CoasterCartTrainLinkSync.LinkEntry::partnerId)
                .toList();
    }

    public static void clearDimension(ResourceKey<Level> dimension) {
        LINKS_BY_DIMENSION.remove(dimension);
    }

    public static void clearAll() {
        LINKS_BY_DIMENSION.clear();
    }

    public static Map<UUID, List<CoasterCartTrainLinkSync.LinkEntry>> snapshot(ResourceKey<Level> dimension) {
        Map<UUID, List<CoasterCartTrainLinkSync.LinkEntry>> dim = LINKS_BY_DIMENSION.get(dimension);
        // Returns a read-only live view, not a copy, so later syncs show through it.
        return dim == null || dim.isEmpty() ? Map.of() : Collections.unmodifiableMap(dim);
    }
}
