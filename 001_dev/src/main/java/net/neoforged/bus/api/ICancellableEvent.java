package net.neoforged.bus.api;

/**
 * Cancellable events must implement this interface.
 */
public interface ICancellableEvent {
    /**
     * A canceled event can be reset by passing false.
     */
    void setCanceled(boolean canceled);

    boolean isCanceled();
}
