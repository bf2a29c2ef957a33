package dev.samp.sampphysics.bridge;

import dev.samp.sampphysics.physics.reactions.Strikes;

import java.nio.ByteBuffer;

/**
 * The calls into the compiled physics library.
 */
public final class NativeEngine {

    /**
     * The engine's interface version, checked on load.
     */
    static final int VERSION = 7;

    /**
     * Only static calls live here. VERSION must equal what the binary's version() returns, or
     * LibraryFile refuses the library.
     */
    private NativeEngine() {
    }

    /**
     * The interface version the loaded binary speaks.
     */
    static native int version();

    /**
     * Opens a world in the engine.
     *
     * @return the world's handle
     */
    static native long open(
            double min0, double min1, double min2,
            double max0, double max1, double max2,
            int count0, int count1, int count2);

    /**
     * Closes a world opened with {@link #open}.
     */
    static native void close(long world);

    /**
     * Run one engine tick.
     *
     * @param input      the tick's inputs
     * @param input_len  the length of the input
     * @param output     the buffer the replies are written to
     * @param step       the step
     * @param link_iters the solver's link iterations
     * @return the engine's result
     */
    static native int run(
            long world, ByteBuffer input, int input_len, ByteBuffer output,
            double step, int link_iters);

    /**
     * Called from the engine when a strike is reported; the reaction code is not used here.
     */
    static boolean struck(
            int reaction, int x, int y, int z, int otherX, int otherY, int otherZ,
            double hitX, double hitY, double hitZ,
            double speed, boolean hasOther) {
        // The native side calls this by its exact name and signature, so renaming it or changing
        // its parameters breaks the callback. The reaction value is dropped, and the rest pass
        // through in the same order.
        return Strikes.struck(
                x, y, z, otherX, otherY, otherZ,
                hitX, hitY, hitZ, speed, hasOther);
    }
}
