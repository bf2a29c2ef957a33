package dev.samp.sampphysics;

import java.util.function.DoubleSupplier;

/**
 * Client options of the library.
 */
public final class ClientOptions {
    /** How many server ticks the shown poses lag behind the newest report, so there is always a report on each side. */
    public static final DoubleSupplier SNAPSHOT_DELAY = () -> 2.0;

    private ClientOptions() {
    }
}
