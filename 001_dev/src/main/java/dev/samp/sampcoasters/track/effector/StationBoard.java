package dev.samp.sampcoasters.track.effector;

import net.minecraft.nbt.CompoundTag;

/**
 * Operations board for one station: the dispatch-signal state, rider counting and lifetime ride stats.
 */
public final class StationBoard {

    /**
     * Signal state at this station.
     * <ul>
     *   <li>{@link #EMPTY} — nothing heard at this platform recently.</li>
     *   <li>{@link #BOARDING} — a cart is held here with a boarding dwell running.</li>
     *   <li>{@link #WAITING_SIGNAL} — a cart is here but has no boarding dwell.</li>
     *   <li>{@link #DEPARTING} — a cart was released from this platform (clears after a beat).</li>
     * </ul>
     */
    public enum State {EMPTY, BOARDING, WAITING_SIGNAL, DEPARTING}

    // ---- Operations counters (lifetime; persisted). ----
    private int rides;   // carts released to dispatch
    private int passed;   // carts sensed passing through
    private float topSpeed;
    private float lastSpeed;

    // ---- Transient (live only). ----
    /**
     * Last tick a cart was heard at this platform.
     */
    private long seen = Long.MIN_VALUE / 2;
    /**
     * Tick the current boarding dwell started.
     */
    private long holdStart;
    /**
     * This platform's boarding-dwell length (ticks), or {@code -1} when it isn't a boarding target.
     */
    private int dwellTicks = -1;
    /**
     * Last tick a cart was released from this platform (drives the DEPARTING state).
     */
    private long dispatched = Long.MIN_VALUE / 2;
    /**
     * Rider estimate: the highest rider count heard for {@link #ridersTick}…
     */
    private int riders;
    /**
     * …seeded from the previous tick's sum when updates arrive on consecutive ticks.
     */
    private int ridersPending;
    /**
     * The MIN_VALUE/2 start keeps now − ridersTick from overflowing and ensures the first hold
     * never sees a gap of exactly 1.
     */
    private long ridersTick = Long.MIN_VALUE / 2;

    /**
     * Declares a cart held at this platform with a {@code dwell}-tick boarding dwell started at {@code since},
     * carrying {@code ridersOnCart} riders.
     */
    public void hold(long now, long since, int dwell, int ridersOnCart) {
        this.seen = now;
        this.holdStart = since;
        this.dwellTicks = dwell;
        // Holds in the same tick add up. Example: at tick 100, holds of 2 and 3 give 5. The first
        // hold at tick 101 starts riders at 5 with pending 1, so riders stays max(5, 1) = 5.
        if (now != ridersTick) {
            riders = (now - ridersTick) == 1 ? ridersPending : 0;
            ridersPending = 0;
            ridersTick = now;
        }
        ridersPending += ridersOnCart;
        riders = Math.max(riders, ridersPending);
    }

    /**
     * A cart was released from this platform — count the ride and start the DEPARTING beat.
     */
    public void dispatch(long now) {
        rides++;
        dispatched = now;
    }

    /**
     * Track a cart arriving at this station (its top speed this ride).
     */
    public void arrive(float rideTopSpeed) {
        // Non-positive speeds are ignored and the previous top speed is kept.
        if (rideTopSpeed > 0) topSpeed = rideTopSpeed;
    }

    /**
     * Track a cart rolling past this station's sensor.
     */
    public void sensorPass(float speed) {
        passed++;
        lastSpeed = speed;
    }

    /**
     * The current signal/dwell state.
     */
    public State state(long now) {
        // DEPARTING takes precedence for 40 ticks after a dispatch, even if a cart is still heard.
        if (now - dispatched <= 40) return State.DEPARTING;   // clear back to empty a beat after release
        if (now - seen > 20) return State.EMPTY;              // nothing here (no cart heard for a beat)
        return dwellTicks < 0 ? State.WAITING_SIGNAL : State.BOARDING;
    }

    /**
     * Whole seconds left on this platform's current boarding dwell, or {@code -1} when it isn't one.
     */
    public int secondsLeft(long now) {
        // Adding 19 before dividing by 20 rounds up. Example: 21 ticks left → 2 s, 20 → 1 s, 0 →
        // 0. Overdue dwells clamp to 0.
        return dwellTicks < 0 ? -1 : (int) Math.max(0L, (holdStart + dwellTicks - now + 19) / 20);
    }

    /**
     * Dwell progress at this platform, 0..1: {@link State#DEPARTING DEPARTING} ⇒ 1, {@link State#EMPTY EMPTY} and
     * {@link State#WAITING_SIGNAL WAITING_SIGNAL} ⇒ 0, {@link State#BOARDING BOARDING} ⇒ {@code held / dwell}.
     */
    public float progress(long now) {
        return switch (state(now)) {
            case EMPTY, WAITING_SIGNAL -> 0f;
            case DEPARTING -> 1f;
            // A zero-length dwell reads as fully progressed.
            case BOARDING -> dwellTicks <= 0 ? 1f : Math.min(1f, Math.max(0f, (float) (now - holdStart) / dwellTicks));
        };
    }

    /**
     * Heard riders here, or 0 if nothing was heard at this platform within 20 ticks.
     */
    public int riders(long now) {
        return now - seen > 20 ? 0 : riders;
    }

    /**
     * Carts released to dispatch, lifetime.
     */
    public int rides() {
        return rides;
    }

    /**
     * Carts sensed passing through, lifetime.
     */
    public int passed() {
        return passed;
    }

    /**
     * Top speed of the most recent arrived ride.
     */
    public float topSpeed() {
        return topSpeed;
    }

    /**
     * Speed of the last cart sensed passing through.
     */
    public float lastSpeed() {
        return lastSpeed;
    }

    /**
     * Persists the lifetime counters (ride stats) under {@code Board}; writes nothing while all are zero.
     */
    public void write(CompoundTag tag) {
        // When everything is zero, no Board tag is written. read then restores all zeros from the
        // missing tag.
        if (rides == 0 && passed == 0 && topSpeed == 0 && lastSpeed == 0) return;
        CompoundTag b = new CompoundTag();
        b.putInt("Rides", rides);
        b.putInt("Passed", passed);
        b.putFloat("Top", topSpeed);
        b.putFloat("Last", lastSpeed);
        tag.put("Board", b);
    }

    /**
     * Restores the lifetime counters from {@code Board}.
     */
    public void read(CompoundTag tag) {
        // A missing Board tag or missing key reads as 0.
        CompoundTag b = tag.getCompoundOrEmpty("Board");
        rides = b.getIntOr("Rides", 0);
        passed = b.getIntOr("Passed", 0);
        topSpeed = b.getFloatOr("Top", 0f);
        lastSpeed = b.getFloatOr("Last", 0f);
    }
}
