package dev.samp.sampcoasters.track.effector;

import net.minecraft.util.Mth;

/**
 * The mode a powered track anchorpoint imparts to a passing cart.
 */
public enum AnchorMode {
    NONE,
    BOOST,
    BRAKE,
    LAUNCH,
    STATION,
    SLIPPERY,
    REVERSE,
    SPLASH,
    /** Banks the cart into turns and tips its nose on slopes (see {@link CoasterCartBobsledDrive}). */
    BOBSLED,
    SENSOR,
    /** Cosmetic: its color is a slowly cycling rainbow hue (see {@link #color}). */
    RAINBOW;

    /** Whether this mode actually drives the cart ({@link #NONE} passes it through untouched). */
    public boolean isActive() {
        return this != NONE;
    }

    /** Direction multiplier for drive modes; only {@link #BRAKE} reverses. */
    public double sign() {
        // Every other mode, NONE included, yields +1; callers must check isActive separately.
        return this == BRAKE ? -1.0 : 1.0;
    }

    /**
     * Dominance rank when several powered anchors affect one segment.
     */
    public int priority() {
        // Higher wins. Non-driving modes rank 0 so any driving mode overrides them.
        return switch (this) {
            case STATION   -> 7;
            case BRAKE     -> 6;
            case LAUNCH    -> 5;
            case REVERSE   -> 4;
            case BOOST     -> 3;
            case SPLASH    -> 2;
            case SLIPPERY  -> 1;
            // The switch covers every constant with no default, so a new constant fails to compile
            // until ranked here.
            case NONE, BOBSLED, SENSOR, RAINBOW -> 0;
        };
    }

    /** RGB color for each mode. {@link #RAINBOW} takes the game time so its hue cycles continuously. */
    public int color(long gameTime) {
        return switch (this) {
            case BOOST    -> 0xFFB43C;
            case LAUNCH   -> 0xE8894E;
            case REVERSE  -> 0xB65CFF;
            case SLIPPERY -> 0x8FF4FF;
            case SPLASH   -> 0x2FD8F0;
            case BRAKE    -> 0x4C7DFF;
            case BOBSLED  -> 0x8CC6FF;
            case SENSOR   -> 0x7BD83B;
            // hue cycles once every 60 ticks off the game time, so every RAINBOW anchor stays in sync
            case RAINBOW  -> Mth.hsvToRgb((gameTime % 60L) / 60.0f, 0.85f, 1.0f);
            case STATION  -> 0xFF3A44;
            case NONE     -> 0xFFFFFF;
        };
    }

    /** Parses a stored/wire name, falling back to {@link #NONE} for anything unrecognised. */
    public static AnchorMode parse(String name) {
        try {
            // Names are case-sensitive; a null name throws NullPointerException, not
            // IllegalArgumentException, and is not caught.
            return valueOf(name);
        } catch (IllegalArgumentException ignored) {
            return NONE;
        }
    }
}
