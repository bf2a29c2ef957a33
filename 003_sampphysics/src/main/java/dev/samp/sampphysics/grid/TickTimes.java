package dev.samp.sampphysics.grid;

/**
 * The time the physics of a level took over its last ticks.
 */
public final class TickTimes {
    private final long[] nanos = new long[20];
    private int count;

    public void add(final long took) {
        nanos[count++ % nanos.length] = took;
    }

    @Override
    public String toString() {
        long sum = 0;
        final int kept = Math.min(count, nanos.length);
        for (int i = 0; i < kept; i++) sum += nanos[i];
        return String.format("%.3f ms a tick over the last %d ticks", kept == 0 ? 0.0 : sum / 1e6 / kept, kept);
    }
}
