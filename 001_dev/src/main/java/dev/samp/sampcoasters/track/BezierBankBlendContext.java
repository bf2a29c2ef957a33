package dev.samp.sampcoasters.track;

import com.zurrtum.create.content.trains.track.BezierConnection;

import org.jetbrains.annotations.Nullable;

/**
 * Thread-local record of the Bezier segment currently being sampled, with an optional per-segment parameter
 * {@link #segmentT()}.
 */
public final class BezierBankBlendContext {
    private BezierBankBlendContext() {}

    /**
     * Per-thread, so concurrent samplers on different threads don't see each other's segment.
     */
    private static final ThreadLocal<BezierConnection> ACTIVE = new ThreadLocal<>();
    /** Optional segment parameter for the active segment. */
    private static final ThreadLocal<Float> SEGMENT_T = new ThreadLocal<>();

    public static void set(BezierConnection bc) {
        ACTIVE.set(bc);
    }

    /**
     * Clears both values; setSegmentT alone is never undone by set.
     */
    public static void clear() {
        ACTIVE.remove();
        SEGMENT_T.remove();
    }

    @Nullable
    public static BezierConnection active() {
        return ACTIVE.get();
    }

    public static void setSegmentT(float t) {
        SEGMENT_T.set(t);
    }

    @Nullable
    public static Float segmentT() {
        return SEGMENT_T.get();
    }
}
