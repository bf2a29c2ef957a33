package dev.samp.sampcoasters.track.cart;

/**
 * Shared timing for staff link release and glue snap effects: the re-grab cooldown
 * {@link #RELEASE_COOLDOWN_TICKS} and the particle delay {@link #GLUE_SNAP_PARTICLE_DELAY_TICKS}.
 */
public final class CoasterCartStaffStretchTiming {
    /**
     * Ticks after a staff link release before the link can be grabbed again.
     */
    public static final int RELEASE_COOLDOWN_TICKS = 4;
    /**
     * Ticks between a glue snap and its particles.
     */
    public static final int GLUE_SNAP_PARTICLE_DELAY_TICKS = 3;

    private CoasterCartStaffStretchTiming() {
    }
}
