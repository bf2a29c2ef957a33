package dev.samp.sampcoasters.track.chainlift;

public final class ChainLiftConfig {
    /**
     * Chain speed scales linearly with RPM: 256 RPM gives 16 b/s, so 64 RPM gives 4 b/s.
     */
    public static final float MAX_SHAFT_RPM = 256.0f;
    public static final double BLOCKS_PER_SECOND_AT_MAX_RPM = 16.0;

    /** World-space size of one chain texture tile. */
    public static final double CHAIN_TEXTURE_WIDTH_BLOCKS = 0.5;
    public static final double CHAIN_TEXTURE_LENGTH_BLOCKS = 0.625;

    /** Maximum distance at which the chain ribbon is rendered. */
    public static final double CHAIN_RIBBON_MAX_RENDER_DISTANCE_BLOCKS = 128.0;

    /**
     * Values are squared speeds (b/s)^2: 32 equals about 5.66 b/s and 64 equals 8 b/s.
     */
    public static final double CART_CHAIN_SPEED_MATCH_BLOCKS_PER_SECOND_SQ = 32.0;
    public static final double CART_CHAIN_OPPOSE_BLOCKS_PER_SECOND_SQ = 64.0;

    private ChainLiftConfig() {
    }
}
