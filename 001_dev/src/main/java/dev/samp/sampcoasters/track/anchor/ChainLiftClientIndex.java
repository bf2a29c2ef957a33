/*
 * Keeps a client-side set of anchors that currently host a chain-lift span, guarded by
 * synchronizing on the set itself. Whenever an anchor leaves the set or stops qualifying, its
 * entry in ChainLiftSpanPathCache is invalidated, and clearAll clears that cache as well. Readers
 * get a copied list, so they can iterate without holding the lock.
 */
package dev.samp.sampcoasters.track.anchor;

import dev.samp.sampcoasters.track.chainlift.ChainLiftSpanPathCache;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/** Client-side registry of anchors that host a chain-lift span. */
public final class ChainLiftClientIndex {

    /**
     * Membership is tracked by identity, so block entities that compare equal are still kept as
     * separate entries.
     */
    private static final Set<CoasterAnchorpointBlockEntity> ANCHORS =
        Collections.newSetFromMap(new IdentityHashMap<>());

    private ChainLiftClientIndex() {
    }

    public static void refreshMembership(CoasterAnchorpointBlockEntity be) {
        synchronized (ANCHORS) {
            // The anchor is removed first and re-added only if it still qualifies, so membership
            // always reflects its current state.
            ANCHORS.remove(be);
            if (be.isRemoved() || be.getLevel() == null)
                return;
            if (be.hasChainLiftSpan())
                ANCHORS.add(be);
        }
        // Cache invalidation happens outside the lock, and only for anchors that no longer
        // qualify.
        if (be.isRemoved() || be.getLevel() == null || !be.hasChainLiftSpan())
            ChainLiftSpanPathCache.invalidate(be);
    }

    public static void remove(CoasterAnchorpointBlockEntity be) {
        synchronized (ANCHORS) {
            ANCHORS.remove(be);
        }
        ChainLiftSpanPathCache.invalidate(be);
    }

    public static void clearAll() {
        synchronized (ANCHORS) {
            ANCHORS.clear();
        }
        ChainLiftSpanPathCache.clear();
    }

    /**
     * Copy-on-read: returns a snapshot so callers can iterate without holding the lock.
     */
    public static Iterable<CoasterAnchorpointBlockEntity> anchors() {
        return snapshotAnchors();
    }

    public static List<CoasterAnchorpointBlockEntity> snapshotAnchors() {
        synchronized (ANCHORS) {
            // The copy is taken under the lock, so later additions or removals do not affect a
            // caller that is iterating.
            return List.copyOf(ANCHORS);
        }
    }
}
