/*
 * Provides one static, shared lock object; the private constructor blocks instances.
 */
package dev.samp.sampcoasters.track.chainlift;

final class ChainLiftCaches {
    static final Object LOCK = new Object();

    private ChainLiftCaches() {
    }
}
