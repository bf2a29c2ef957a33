package net.neoforged.neoforge.network.event;

import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Event that allows mods to set up their incoming packet payloads.
 * A registrar can be acquired using {@link #registrar(String) registrar(modId)}.
 * 
 * @see PayloadRegistrar
 */
public final class RegisterPayloadHandlersEvent extends Event {
    /**
     * {@return a new registrar for the given {@code namespace}}
     * 
     * @param namespace the namespace for which to register the packets
     */
    public PayloadRegistrar registrar(String namespace) {
        // Each call builds a fresh registrar, so settings made on one registrar are never shared
        // with another, even for the same namespace.
        return new PayloadRegistrar(namespace);
    }
}
