package dev.samp.sampphysics.render;

/**
 * What the pods cost in game: per frame, the engine's own pod rendering,
 * the replayed meshes and the game's building of the pod blocks are summed
 * and kept, so that {@code /sampphysics render} can average the last 5 seconds.
 * A frame without pods is not recorded.
 */
public final class RenderStats {

    /** The window {@code /sampphysics render} talks about. */
    private static final long WINDOW_NANOS = 5_000_000_000L;

    /** More than any real frame rate fits into 5 seconds. */
    private static final int CAPACITY = 8192;

    /**
     * Ring buffers of recorded frames. next is the slot for the next frame; filled counts the
     * valid slots, at most CAPACITY, after which the oldest is overwritten.
     */
    private static final long[] STAMPS = new long[CAPACITY];
    private static final long[] NANOS = new long[CAPACITY];
    private static final int[] BUILDS = new int[CAPACITY];
    private static int next, filled;

    private static long submitNanos, replayNanos, gameNanos;
    private static int builds, pods, sides;
    private static int lastPods, lastSides;
    /**
     * Never cleared, not even by forget().
     */
    private static boolean gameTimed; // set once the game's block building was timed

    private RenderStats() {}

    /** The recorded frames of the window: how many, their average cost, the rebuilds and the last frame's counts. */
    public record Window(int frames, double millisPerFrame, int builds, int podsLastFrame,
            int sidesLastFrame, boolean gameTimed) {}

    /** Drops the recorded frames. */
    public static void forget() {
        // Only the counts are reset; old slots stay in the arrays but are never read, because
        // filled bounds the loop. The current frame's running sums are kept.
        filled = 0;
        next = 0;
    }

    /** A mesh was rebuilt. */
    public static void built() {
        builds++;
    }

    /** The pods of this frame and the block sides handed to the game for them. */
    public static void counted(int pods, int sides) {
        RenderStats.pods = pods;
        RenderStats.sides = sides;
    }

    /** Closes the last frame: if it rendered pods, its cost goes into the window; then counting starts anew. */
    public static void frameBegins(long now) {
        // A frame without pods drops its sums without recording them.
        if (pods > 0) {
            STAMPS[next] = now;
            // E.g. 0.4 ms submitting, 0.3 ms replaying and 0.8 ms game building record 1,500,000
            // ns.
            NANOS[next] = submitNanos + replayNanos + gameNanos;
            BUILDS[next] = builds;
            next = (next + 1) % CAPACITY;
            filled = Math.min(CAPACITY, filled + 1);
            lastPods = pods;
            lastSides = sides;
        }
        submitNanos = 0;
        replayNanos = 0;
        gameNanos = 0;
        builds = 0;
        pods = 0;
        sides = 0;
    }

    /** The game built pod blocks in the given nanoseconds. */
    public static void gameBuilt(long nanos) {
        gameNanos += nanos;
        gameTimed = true;
    }

    /** A kept mesh was replayed in the given nanoseconds. */
    public static void replayed(long nanos) {
        replayNanos += nanos;
    }

    /** The engine's own pod rendering took the given nanoseconds. */
    public static void submitted(long nanos) {
        submitNanos += nanos;
    }

    /** The frames recorded in the last 5 seconds before {@code now}. */
    public static Window window(long now) {
        int frames = 0;
        long nanos = 0;
        int builds = 0;
        // Walks from newest to oldest. With next = 0 the first slot read is 8191. It stops at the
        // first stamp older than 5 s, so the stamps must never decrease.
        for (int back = 1; back <= filled; back++) {
            int slot = Math.floorMod(next - back, CAPACITY);
            if (now - STAMPS[slot] > WINDOW_NANOS) break;
            frames++;
            nanos += NANOS[slot];
            builds += BUILDS[slot];
        }
        // E.g. 300 frames totalling 450,000,000 ns give 1.5 ms.
        double millis = frames == 0 ? 0 : nanos / 1e6 / frames;
        return new Window(frames, millis, builds,
                frames == 0 ? 0 : lastPods, frames == 0 ? 0 : lastSides, gameTimed);
    }
}
