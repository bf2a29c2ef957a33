package dev.samp.sampcoasters;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Queue for server-thread work that is deferred and run later by {@link #drain()}.
 */
public final class ServerDeferred {
    /**
     * A concurrent queue, so any thread can enqueue while the server thread drains.
     */
    private static final ConcurrentLinkedQueue<Runnable> QUEUE = new ConcurrentLinkedQueue<>();

    private ServerDeferred() {
    }

    public static void run(Runnable task) {
        QUEUE.add(task);
    }

    /**
     * Drain the queue — runs each entry exactly once. Entries enqueued DURING the drain are left
     * for the next call; one failing entry must not take the rest of the queue with it.
     */
    public static void drain() {
        // The size is taken once up front, so tasks that enqueue more work cannot make one drain
        // loop forever.
        for (int n = QUEUE.size(); n > 0; n--) {
            Runnable task = QUEUE.poll();
            // Another drainer, or clear(), may have emptied the queue since the size was read.
            if (task == null) {
                return;
            }
            try {
                task.run();
            } catch (Throwable t) {
                // Throwable is caught so a single bad task is logged and the remaining tasks still
                // run.
                CoasterDiag.log("[COASTER] deferred server task failed", t);
            }
        }
    }

    /**
     * Drop pending work.
     */
    public static void clear() {
        QUEUE.clear();
    }
}
