package dev.samp.sampcoasters.wiring.events;

/**
 * Base of all game events; carries a cancelled flag.
 */
public abstract class GameMoment {
    /**
     * False by default. These methods also satisfy Stoppable for subclasses that implement it.
     */
    private boolean canceled;

    public boolean isCanceled() { return canceled; }
    public void setCanceled(boolean c) { this.canceled = c; }
}
