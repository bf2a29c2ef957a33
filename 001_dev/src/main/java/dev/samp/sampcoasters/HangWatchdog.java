package dev.samp.sampcoasters;

import java.util.HashMap;
import java.util.Map;

/**
 * Stuck-thread watchdog for hangs that produce no exception.
 * <p>
 * A low-priority daemon samples the stacks of the watched threads every 10 s.
 * A thread whose top frames stay identical across consecutive samples, while
 * not sitting in a known idle frame, is considered stuck; once it has been
 * stuck long enough, a full thread dump is written to the diag log. The
 * watchdog only reads stack traces and never touches game state.
 */
public final class HangWatchdog {
    private static final long SAMPLE_MS = 10_000L;
    /**
     * With SAMPLE_MS at 10 s, three identical samples span about 20-30 s; the report fires once
     * the repeat count reaches two.
     */
    private static final int STUCK_SAMPLES = 3; // ~30s of unchanged stack
    /**
     * Names are matched exactly, so a renamed thread is silently no longer watched.
     */
    private static final String[] WATCHED = {"Server thread", "Render thread"};
    // Frames in which a thread is waiting idle rather than stuck.
    private static final String[] IDLE_MARKERS = {
        "waitUntilNextTick", "glfwWaitEvents", "pollEvents", "swapBuffers", "limitDisplayFPS"
    };

    private HangWatchdog() {
    }

    public static void start() {
        // Daemon status keeps this thread from holding the JVM open at shutdown; minimum priority
        // keeps sampling from competing with the watched threads.
        Thread t = new Thread(HangWatchdog::run, "SampCoasters Hang Watchdog");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    /**
     * All three maps are keyed by thread name and touched only by this thread, so plain HashMaps
     * need no locking.
     */
    private static void run() {
        Map<String, String> last = new HashMap<>();
        Map<String, Integer> samePrior = new HashMap<>();
        Map<String, Boolean> reported = new HashMap<>();
        while (true) {
            try {
                Thread.sleep(SAMPLE_MS);
                Map<Thread, StackTraceElement[]> all = Thread.getAllStackTraces();
                for (Map.Entry<Thread, StackTraceElement[]> e : all.entrySet()) {
                    String name = e.getKey().getName();
                    if (!watched(name)) continue;
                    StackTraceElement[] stack = e.getValue();
                    String sig = signature(stack);
                    // An idle thread resets its count and re-arms reporting, so a hang is only
                    // counted from frames outside the idle markers.
                    if (idle(stack)) {
                        samePrior.put(name, 0);
                        reported.put(name, false);
                        last.put(name, sig);
                        continue;
                    }
                    // n counts repeats after the first sighting: the first identical resample
                    // gives 1, so a freshly changed stack is 0.
                    int n = sig.equals(last.get(name)) ? samePrior.getOrDefault(name, 0) + 1 : 0;
                    samePrior.put(name, n);
                    last.put(name, sig);
                    // The render thread needs three times as many identical
                    // samples (~90s) as the server thread before it is reported.
                    int threshold = name.equals("Render thread") ? STUCK_SAMPLES * 3 : STUCK_SAMPLES;
                    // Reports fire once per stuck episode; a changed stack or an idle sample
                    // clears the flag so a later hang is reported again. Example for the server
                    // thread: threshold 3 triggers at n = 2, logged as "stuck for 20s".
                    if (n >= threshold - 1 && !reported.getOrDefault(name, false)) {
                        reported.put(name, true);
                        CoasterDiag.log("[HANG] " + name + " stuck for " + (n * SAMPLE_MS / 1000) + "s", dump(all));
                    } else if (n < threshold - 1) {
                        reported.put(name, false);
                    }
                }
            } catch (InterruptedException ie) {
                // Interruption is the only way this loop exits.
                return;
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Only class and method names of the top 20 frames are used; line numbers are left out, so a
     * thread moving between lines of the same methods still counts as unchanged.
     */
    private static String signature(StackTraceElement[] stack) {
        StringBuilder sb = new StringBuilder();
        int depth = Math.min(stack.length, 20);
        for (int i = 0; i < depth; i++) {
            sb.append(stack[i].getClassName()).append('.').append(stack[i].getMethodName()).append('\n');
        }
        return sb.toString();
    }

    private static boolean watched(String name) {
        for (String w : WATCHED) if (w.equals(name)) return true;
        return false;
    }

    private static boolean idle(StackTraceElement[] stack) {
        // Only the top 12 frames are checked, so an idle marker deeper in the stack does not
        // excuse the thread. Markers match by substring of the method name.
        int depth = Math.min(stack.length, 12);
        for (int i = 0; i < depth; i++) {
            String m = stack[i].getMethodName();
            for (String idleMarker : IDLE_MARKERS) {
                if (m.contains(idleMarker)) return true;
            }
        }
        return false;
    }

    /**
     * The dump lists every thread, not just the stuck one, so lock holders and waiters appear
     * together.
     */
    private static Throwable dump(Map<Thread, StackTraceElement[]> all) {
        StringBuilder sb = new StringBuilder("thread dump\n");
        for (Map.Entry<Thread, StackTraceElement[]> e : all.entrySet()) {
            Thread t = e.getKey();
            sb.append('"').append(t.getName()).append("\" ").append(t.getState()).append('\n');
            for (StackTraceElement el : e.getValue()) sb.append("    at ").append(el).append('\n');
            sb.append('\n');
        }
        Throwable carrier = new Throwable(sb.toString());
        // The empty stack trace keeps the carrier's own creation site out of the logged dump.
        carrier.setStackTrace(new StackTraceElement[0]);
        return carrier;
    }
}
