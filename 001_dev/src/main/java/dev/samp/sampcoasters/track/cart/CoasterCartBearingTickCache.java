/*
 * Memoizes the bearing-cell scan of a pod's zone for one game tick: a cached result is reused
 * while the level's game time matches, and the zone is rescanned otherwise.
 */
package dev.samp.sampcoasters.track.cart;

import dev.samp.sampcoasters.SampCoastersBlocks;
import dev.samp.sampphysics.api.ServerPod;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;

/** Per-tick scan cache for bearing cells in a cart's zone. */
final class CoasterCartBearingTickCache {
  /**
   * Weak keys let pods be collected without explicit removal; the synchronized wrapper guards
   * single operations only.
   */
  private static final Map<ServerPod, Entry> BY_SUB =
      Collections.synchronizedMap(new WeakHashMap<>());

  private record Entry(long gameTime, CoasterCartZoneScan.BearingScanResult scan) {}

  private CoasterCartBearingTickCache() {
  }

  static CoasterCartZoneScan.BearingScanResult scan(ServerPod sub) {
    ServerLevel level = sub.getLevel();
    if (level == null) {
      // A pod without a level gets an empty result that is not cached.
      return new CoasterCartZoneScan.BearingScanResult(null, 0);
    }
    long gameTime = level.getGameTime();
    Entry cached = BY_SUB.get(sub);
    if (cached != null && cached.gameTime == gameTime) {
      return cached.scan;
    }

    CoasterCartZoneScan.BearingScanResult scan =
        CoasterCartZoneScan.scanBearingCells(sub.zone(), SampCoastersBlocks.COASTER_CART_BLOCK.get());
    BY_SUB.put(sub, new Entry(gameTime, scan));
    return scan;
  }

  static void invalidate(ServerPod sub) {
    BY_SUB.remove(sub);
  }

  static void remove(ServerPod sub) {
    BY_SUB.remove(sub);
  }

  static void clearDimension(ServerLevel level) {
    // Iterating a synchronized map's key set needs the map's own lock, hence the explicit block.
    synchronized (BY_SUB) {
      final ServerLevel dim = level;
      BY_SUB.keySet().removeIf(sub -> sub.getLevel() == dim);
    }
  }
}
