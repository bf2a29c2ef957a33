package dev.samp.sampphysics.api;

/**
 * The axes of a link's frame: three to slide along, three to turn about.
 */
public enum Axis {
    SLIDE_X, SLIDE_Y, SLIDE_Z, TURN_X, TURN_Y, TURN_Z
}
