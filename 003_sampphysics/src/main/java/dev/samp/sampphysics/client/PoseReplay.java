package dev.samp.sampphysics.client;

import dev.samp.sampphysics.geometry.Pose;

import java.util.Map;
import java.util.TreeMap;

/**
 * The poses the server reported for one pod, by tick, played back at any tick in between.
 */
public final class PoseReplay {
    /** Reports older than this many ticks before the newest are dropped. */
    private static final int KEPT = 40;

    private final TreeMap<Integer, Pose> reports = new TreeMap<>();
    private final Pose shown;

    public PoseReplay(final Pose start) {
        shown = new Pose(start);
    }

    /** A pose at a tick; ticks without a report since the last one had the pod stand still. */
    public void report(final int tick, final Pose pose) {
        final Map.Entry<Integer, Pose> last = reports.lastEntry();
        if (last != null && last.getKey() < tick - 1) reports.put(tick - 1, new Pose(last.getValue()));
        reports.put(tick, new Pose(pose));
        reports.headMap(reports.lastKey() - KEPT).clear();
    }

    /** The pose shown before any tick is played: now, or before where there is no report yet. */
    public void seed(final Pose now, final Pose before) {
        shown.set(reports.isEmpty() ? before : now);
    }

    /** Takes the reports of the pod this one broke off, carried to where this one sat in it. */
    public void adopt(final PoseReplay parent, final Pose atOf) {
        for (final Map.Entry<Integer, Pose> entry : parent.reports.entrySet()) {
            final Pose carried = new Pose(atOf);
            entry.getValue().toWorld(carried.position());
            carried.rotation().set(entry.getValue().rotation());
            reports.putIfAbsent(entry.getKey(), carried);
        }
    }

    /** The server stopped reporting: only the newest report stays. */
    public void stop() {
        if (!reports.isEmpty()) reports.headMap(reports.lastKey()).clear();
    }

    public void advance(final double tick) {
        poseAt(tick, shown);
    }

    public Pose shown() {
        return shown;
    }

    /** The pose at the tick, blended between the reports around it; the nearest report outside them. */
    public void poseAt(final double tick, final Pose into) {
        if (reports.isEmpty()) return;
        final Map.Entry<Integer, Pose> before = reports.floorEntry((int) Math.floor(tick));
        final Map.Entry<Integer, Pose> after = reports.higherEntry((int) Math.floor(tick));
        if (before == null || after == null) {
            into.set((before != null ? before : after).getValue());
            return;
        }
        final double part = (tick - before.getKey()) / (after.getKey() - before.getKey());
        into.set(before.getValue());
        into.position().lerp(after.getValue().position(), part);
        into.rotation().slerp(after.getValue().rotation(), part);
        into.pivot().lerp(after.getValue().pivot(), part);
    }
}
