package dev.samp.sampcoasters.track.cart;

/**
 * Vertical layout constants for round bogie carts, in blocks.
 */
public final class CoasterCartLayout {
    private CoasterCartLayout() {
    }

    /** Along-track-up drop for chassis decor and seated seats (blocks). */
    public static final double BODY_LOWER_ALONG_TRACK_UP_BLOCKS = 0.1875;

    /** Block units along track-up between bogie and staff grip points. */
    public static final double SNAP_OFFSET_ALONG_TRACK_UP_BLOCKS = 0.3125;

    /** Render debug target: vertical wheel-to-body compensation (blocks). */
    public static final float WHEEL_BODY_Y_COMPENSATION_BLOCKS = 0.1875f;

    /** Bearing cell center in plot-local blocks. */
    public static final double PLOT_BEARING_CENTER_X_BLOCKS = 0.5;
    /**
     * 0.5 on every axis is the center of a one-block cell.
     */
    public static final double PLOT_BEARING_CENTER_Y_BLOCKS = 0.5;
    public static final double PLOT_BEARING_CENTER_Z_BLOCKS = 0.5;

    /** Render debug target: Sable glue seam Y (blocks). */
    public static final double GLUE_SEAM_Y_BLOCKS = 0.75;

    /**
     * Minimum along-track-up offset between the Sable bearing center and the Create bogey anchor position.
     */
    public static final double STAFF_ENGAGED_MIN_TRACK_UP_OFFSET_BLOCKS = 0.0;
}
