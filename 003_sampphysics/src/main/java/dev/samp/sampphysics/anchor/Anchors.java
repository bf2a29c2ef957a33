/*
 * Keeps one map of anchors for each level, created the first time it is asked for. Entries are
 * keyed by UUID and kept in insertion order.
 */
package dev.samp.sampphysics.anchor;

import dev.samp.sampphysics.geometry.BlockBounds;

import it.unimi.dsi.fastutil.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.world.level.Level;

/**
 * A level's anchors, by key.
 */
public final class Anchors {
    /**
     * Levels are held weakly, so an unloaded level does not keep its anchors alive; the map is
     * synchronized for calls from several threads.
     */
    private static final Map<Level, Anchors> BY_LEVEL = Collections.synchronizedMap(new WeakHashMap<>());

    private final Map<UUID, Anchor> anchors = new LinkedHashMap<>();

    public static Anchors of(final Level level) {
        return BY_LEVEL.computeIfAbsent(level, any -> new Anchors());
    }

    /** The anchors standing in the world within the box. */
    public List<Pair<UUID, Anchor>> inside(final BlockBounds box) {
        final List<Pair<UUID, Anchor>> found = new ArrayList<>();
        anchors.forEach((key, anchor) -> {
            final var at = anchor.at();
            // Anchors on pods are skipped because their coordinates are zone ones; a world point
            // such as (-0.5, 64.2, 3.9) floors to the cell (-1, 64, 3).
            if (!anchor.onPod() && box.contains((int) Math.floor(at.x()), (int) Math.floor(at.y()), (int) Math.floor(at.z()))) found.add(Pair.of(key, anchor));
        });
        return found;
    }

    public void put(final UUID key, final Anchor anchor) {
        anchors.put(key, anchor);
    }
}
