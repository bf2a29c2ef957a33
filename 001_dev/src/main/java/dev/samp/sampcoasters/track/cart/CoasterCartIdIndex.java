/*
 * Maps cart ids to server pods per dimension, rebuilding each dimension's map only when the
 * level's game time has moved on. find takes the shared BY_DIM lock, refreshes the dimension's
 * entry if it is missing or stamped with another tick, then looks the id up. removeCart drops one
 * id from the current entry. invalidateDimension and clearDimension drop the whole entry so the
 * next find rebuilds it. Every read and write of the map holds the BY_DIM lock.
 */
package dev.samp.sampcoasters.track.cart;

import dev.samp.sampphysics.api.LevelPods;
import dev.samp.sampphysics.api.Pods;
import dev.samp.sampphysics.api.ServerPod;
import dev.samp.sampphysics.api.ServerPods;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/** Per-dimension cart lookup by id, rebuilt at most once per game tick. */
final class CoasterCartIdIndex {
    private static final Map<ResourceKey<Level>, DimensionIndex> BY_DIM = new HashMap<>();

    private CoasterCartIdIndex() { }

    @Nullable
    static ServerPod find(ServerLevel level, UUID cartId) {
        synchronized (BY_DIM) {
            // Java monitors are reentrant, so ensureFresh taking the same lock again here does not
            // block.
            ensureFresh(level);
            DimensionIndex index = BY_DIM.get(level.dimension());
            return index != null ? index.byId.get(cartId) : null;
        }
    }

    static void invalidateDimension(ServerLevel level) {
        synchronized (BY_DIM) {
            BY_DIM.remove(level.dimension());
        }
    }

    static void removeCart(ServerLevel level, ServerPod sub) {
        synchronized (BY_DIM) {
            DimensionIndex index = BY_DIM.get(level.dimension());
            if (index != null) {
                // Removing the id keeps later finds in the same tick from returning this pod,
                // since no rebuild happens until the game time changes.
                index.byId.remove(sub.id());
            }
        }
    }

    static void clearDimension(ResourceKey<Level> dimension) {
        synchronized (BY_DIM) {
            BY_DIM.remove(dimension);
        }
    }

    private static void ensureFresh(ServerLevel level) {
        long gameTime = level.getGameTime();
        ResourceKey<Level> dimension = level.dimension();
        synchronized (BY_DIM) {
            DimensionIndex existing = BY_DIM.get(dimension);
            // An entry stamped 100, read at time 101, is rebuilt; at time 100 it is reused even if
            // pods were added since.
            if (existing == null || existing.gameTime != gameTime) {
                rebuildLocked(level, gameTime, dimension);
            }
        }
    }

    /**
     * Only pods that are not removed and have a representative bearing are indexed; the
     * caller must hold the BY_DIM lock.
     */
    private static void rebuildLocked(ServerLevel level, long gameTime, ResourceKey<Level> dimension) {
        Map<UUID, ServerPod> byId = new HashMap<>();
        LevelPods raw = Pods.in(level);
        // For any other container type, the dimension gets an empty map for this tick.
        if (raw instanceof ServerPods container) {
            for (ServerPod sub : container.all()) {
                if (!sub.isRemoved() && CoasterCartBearingTickCache.scan(sub).representative() != null) {
                    byId.put(sub.id(), sub);
                }
            }
        }
        BY_DIM.put(dimension, new DimensionIndex(gameTime, byId));
    }

    private record DimensionIndex(long gameTime, Map<UUID, ServerPod> byId) { }
}
