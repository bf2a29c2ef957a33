package dev.samp.sampcoasters.rivet;

/** Marks the current thread while the engine relocates blocks, so rivet and host hooks stand aside. */
public final class RivetAssemblyMoveContext {
    private static final ThreadLocal<Boolean> ACTIVE = ThreadLocal.withInitial(() -> false);

    private RivetAssemblyMoveContext() {}

    public static void begin() {
        ACTIVE.set(true);
    }

    public static void end() {
        ACTIVE.remove();
    }

    public static boolean isActive() {
        return ACTIVE.get();
    }
}
