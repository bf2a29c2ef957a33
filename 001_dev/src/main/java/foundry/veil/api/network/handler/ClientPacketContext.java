package foundry.veil.api.network.handler;

/**
 * Marker for the client side of a packet context.
 */
public interface ClientPacketContext extends PacketContext {
}
