package dev.samp.sampcoasters.wiring.events;

/**
 * An event that can be cancelled.
 */
public interface Stoppable {
    /**
     * GameMoment already provides both methods, so its subclasses implement this without their own
     * code.
     */
    void setCanceled(boolean canceled);
    boolean isCanceled();
}
