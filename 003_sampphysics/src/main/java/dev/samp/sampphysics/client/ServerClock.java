package dev.samp.sampphysics.client;

import java.util.function.DoubleSupplier;

/**
 * This client's guess of the server's tick: a tick on for each client tick, pulled towards the
 * ticks the server reports; and the tick the pods are shown at, a little behind, so there is a
 * report on each side of it.
 */
public final class ServerClock {
    /** Further off than this, in ticks, the guess jumps to the report instead of easing to it. */
    private static final double JUMP = 5;

    private final DoubleSupplier delay;
    private boolean running;
    private double now;

    public ServerClock(final DoubleSupplier delay) {
        this.delay = delay;
    }

    /** A report of the server's tick; it came sinceLastMs after the one before. */
    public void heard(final long sinceLastMs, final int tick, final boolean still) {
        // After a long gap, or far off, easing in is no better than a jump.
        now = !running || Math.abs(now - tick) > JUMP || sinceLastMs > 1000 ? tick : now + (tick - now) * 0.1;
        running = true;
    }

    /** One client tick, which the level's tick rate keeps in step with a server tick. */
    public void tick(final float tickRate) {
        if (running) now++;
    }

    public boolean running() {
        return running;
    }

    /** The server tick the pods are shown at now. */
    public double replayTick() {
        return now - delay.getAsDouble();
    }

    public double shownNow() {
        return replayTick();
    }

    public double shownBefore() {
        return replayTick() - 1;
    }
}
