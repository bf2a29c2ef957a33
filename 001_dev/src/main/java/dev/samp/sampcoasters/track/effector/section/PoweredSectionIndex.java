package dev.samp.sampcoasters.track.effector.section;

import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlockEntity;
import dev.samp.sampcoasters.track.chainlift.ChainLiftCommittedSegment;
import dev.samp.sampcoasters.track.graph.CoasterPathEdge;
import dev.samp.sampcoasters.track.graph.CoasterPathTrackFrame;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/**
 * Server-side reverse index of every powered section in a dimension, so resolving the sections at a
 * graph position is a map lookup rather than a scan. Keyed by the *block edge* a section rides (a
 * direction-independent {@link EdgeKey}), each entry carrying the section's parameter range on
 * that edge. On a shared edge a given {@code t} can sit inside several sections, so {@link #at}
 * returns every section whose stored range contains the queried {@code t}.
 *
 * <p>The edge buckets are rebuilt lazily per dimension and dropped on any membership change (see
 * {@link #update} / {@link #remove}). Each anchor is held only weakly.</p>
 */
public final class PoweredSectionIndex {

    /** owners per dimension ã drives full rebuilds. */
    private static final Map<Level, Set<CoasterAnchorpointBlockEntity>> BY_LEVEL = new WeakHashMap<>();
    /** lazy reverse index per dimension: block edge ã sections riding it. */
    private static final Map<Level, Map<EdgeKey, Entry[]>> BY_EDGE = new WeakHashMap<>();

    /** normalized (low, high) block-pair key ã direction-independent. */
    private record EdgeKey(long low, long high) {
        static EdgeKey of(BlockPos from, BlockPos to) {
            long a = from.asLong(), b = to.asLong();
            // Order the two packed positions so that A→B and B→A produce the same key. A track's
            // direction never splits its bucket.
            return a <= b ? new EdgeKey(a, b) : new EdgeKey(b, a);
        }
    }

    /** one section's occurrence on one edge, normalized to an ascending parameter range. */
    private record Entry(WeakReference<CoasterAnchorpointBlockEntity> owner, int index,
                         PoweredSection section, double lo, double hi) {}

    private PoweredSectionIndex() {}

    /** Reconcile one anchor's membership and drop the dimension's edge index. */
    public static synchronized void update(CoasterAnchorpointBlockEntity anchor) {
        Level level = anchor.getLevel();
        if (level == null) return;
        // The edge index is dropped before the early return, so a removal also forces a rebuild on
        // the next lookup.
        BY_EDGE.remove(level); // structural change ã rebuild lazily on next lookup
        // A set left empty stays in BY_LEVEL. anchors() treats an empty set the same as a missing
        // one.
        if (anchor.isRemoved() || anchor.poweredSections().isEmpty()) {
            Set<CoasterAnchorpointBlockEntity> set = BY_LEVEL.get(level);
            if (set != null) set.remove(anchor);
            return;
        }
        // The set is weak-keyed, so an anchor that is collected leaves without any explicit remove
        // call.
        BY_LEVEL.computeIfAbsent(level, l -> Collections.newSetFromMap(new WeakHashMap<>())).add(anchor);
    }

    /** Drop a removed anchor from the index. */
    public static synchronized void remove(CoasterAnchorpointBlockEntity anchor) {
        Level level = anchor.getLevel();
        if (level == null) return;
        BY_EDGE.remove(level);
        Set<CoasterAnchorpointBlockEntity> set = BY_LEVEL.get(level);
        if (set != null) set.remove(anchor);
    }

    /** Snapshot of a dimension's live anchors that host powered sections. */
    public static synchronized List<CoasterAnchorpointBlockEntity> anchors(Level level) {
        Set<CoasterAnchorpointBlockEntity> set = BY_LEVEL.get(level);
        if (set == null || set.isEmpty()) return List.of();
        List<CoasterAnchorpointBlockEntity> out = new ArrayList<>(set.size());
        for (CoasterAnchorpointBlockEntity a : set) {
            // The weak set can still hold an anchor that has been removed, or one whose level has
            // changed. Only live anchors in this level are returned.
            if (a != null && !a.isRemoved() && a.getLevel() == level) out.add(a);
        }
        return out;
    }

    /** One section candidate resolved at a graph position. */
    public record Hit(CoasterAnchorpointBlockEntity owner, int index, PoweredSection section) {}

    /**
     * Slack at both range ends so a t that rounds just past an endpoint still matches. For
     * example, hi = 1.0 accepts t = 1.000004.
     */
    private static final double RANGE_EPSILON = 1.0e-5;

    /** edge buckets for {@code level}, lazily built. */
    private static synchronized Map<EdgeKey, Entry[]> edges(Level level) {
        Map<EdgeKey, Entry[]> built = BY_EDGE.get(level);
        if (built != null) return built;
        Map<EdgeKey, List<Entry>> lists = new HashMap<>();
        for (CoasterAnchorpointBlockEntity a : anchors(level)) {
            // One weak reference is shared by every entry this anchor contributes to the rebuilt
            // buckets.
            WeakReference<CoasterAnchorpointBlockEntity> ref = new WeakReference<>(a);
            List<PoweredSection> sections = a.poweredSections();
            for (int i = 0; i < sections.size(); i++) {
                PoweredSection s = sections.get(i);
                for (ChainLiftCommittedSegment seg : s.segments()) {
                    // tStart and tEnd are stored as min/max, so a segment laid in reverse matches
                    // the same t values. A section with several segments on one edge adds one
                    // entry per segment.
                    lists.computeIfAbsent(EdgeKey.of(seg.edgeFrom(), seg.edgeTo()), k -> new ArrayList<>(2))
                            .add(new Entry(ref, i, s, Math.min(seg.tStart(), seg.tEnd()), Math.max(seg.tStart(), seg.tEnd())));
                }
            }
        }
        built = new HashMap<>(Math.max(16, lists.size() * 2));
        // Once stored, a bucket map is never modified. Invalidation replaces the whole map rather
        // than editing it.
        for (Map.Entry<EdgeKey, List<Entry>> e : lists.entrySet()) built.put(e.getKey(), e.getValue().toArray(new Entry[0]));
        BY_EDGE.put(level, built);
        return built;
    }

    private static synchronized void invalidate(Level level) {
        BY_EDGE.remove(level);
    }

    /**
     * Every section whose stored range on {@code hit}'s edge contains the queried {@code t},
     * resolved through the reverse index. Candidates are re-verified live (owner not removed, still
     * the same dimension, slot still holds that section) and filtered by the range; a stale slot
     * drops the edge index and falls back to a full scan. Empty list = off any powered section.
     */
    public static List<Hit> at(Level level, CoasterPathTrackFrame.GraphHit hit) {
        if (hit == null || hit.edge() == null) return List.of();
        CoasterPathEdge edge = hit.edge();
        if (edge.from() == null || edge.to() == null) return List.of();

        Entry[] entries = edges(level).get(EdgeKey.of(edge.from(), edge.to()));
        if (entries == null) return List.of();

        double t = hit.t();
        List<Hit> out = null;
        for (Entry e : entries) {
            // The range test runs before the weak reference is dereferenced, so entries out of
            // range cost no liveness checks.
            if (t < e.lo() - RANGE_EPSILON || t > e.hi() + RANGE_EPSILON) continue;
            CoasterAnchorpointBlockEntity owner = e.owner().get();
            if (owner == null || owner.isRemoved() || owner.getLevel() != level) continue;
            List<PoweredSection> live = owner.poweredSections();
            // Identity comparison: a slot holding any other section object counts as stale, even
            // if it is equal. Hits already collected are discarded in favour of the full scan.
            if (e.index() >= live.size() || live.get(e.index()) != e.section()) {
                // stale slot (sections changed) ã drop the index and rescan
                invalidate(level);
                return scan(level, hit);
            }
            if (out == null) out = new ArrayList<>(2);
            else if (already(out, owner, e.index())) continue; // each section counts once
            out.add(new Hit(owner, e.index(), e.section()));
        }
        // The empty result is immutable. A non-empty result is a fresh ArrayList.
        return out == null ? List.of() : out;
    }

    private static boolean already(List<Hit> out, CoasterAnchorpointBlockEntity owner, int index) {
        for (Hit h : out) if (h.owner() == owner && h.index() == index) return true;
        return false;
    }

    /** Uncached fallback: walk every anchor's sections. */
    private static List<Hit> scan(Level level, CoasterPathTrackFrame.GraphHit hit) {
        List<Hit> out = null;
        for (CoasterAnchorpointBlockEntity a : anchors(level)) {
            List<PoweredSection> sections = a.poweredSections();
            for (int i = 0; i < sections.size(); i++) {
                PoweredSection s = sections.get(i);
                // The scan tests with PoweredSection.contains, not the stored ranges plus
                // RANGE_EPSILON.
                if (s.contains(hit)) {
                    if (out == null) out = new ArrayList<>(2);
                    out.add(new Hit(a, i, s));
                }
            }
        }
        return out == null ? List.of() : out;
    }
}
