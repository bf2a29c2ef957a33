package foundry.veil.api.network.handler;

import net.minecraft.network.PacketSendListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Holds contextual information about a packet handle operation.
 */
public interface PacketContext {

    /**
     * @return The player that received or is going to send the packet
     */
    Player player();

    /**
     * @return The level that received or is going to send the packet
     */
    default Level level() {
        // Resolved through the player on every call, so the result follows the player if they
        // change level.
        return player().level();
    }

    /**
     * Creates a new custom payload packet.
     *
     * @param payload The payload to send
     * @return The packet to send
     */
    Packet<?> createPacket(CustomPacketPayload payload);

    /**
     * Sends the specified payload to the receiving end.
     *
     * @param payload The payload to send
     */
    default void sendPacket(CustomPacketPayload payload) {
        // Sending a payload always goes through createPacket, so an implementation decides the
        // packet type for the whole chain of overloads.
        this.sendPacket(this.createPacket(payload));
    }

    /**
     * Sends the specified payload to the receiving end.
     *
     * @param payload  The payload to send
     * @param listener The listener notified when the packet is sent
     */
    default void sendPacket(CustomPacketPayload payload, PacketSendListener listener) {
        this.sendPacket(this.createPacket(payload), listener);
    }

    /**
     * Sends the specified packet to the receiving end.
     *
     * @param packet The packet to send
     */
    default void sendPacket(Packet<?> packet) {
        // A null listener means nobody is notified when the packet is sent.
        this.sendPacket(packet, null);
    }

    /**
     * Sends the specified packet to the receiving end.
     *
     * @param packet   The packet to send
     * @param listener The listener notified when the packet is sent
     */
    void sendPacket(Packet<?> packet, PacketSendListener listener);

    /**
     * Disconnects the current player.
     *
     * @param message The disconnect message
     */
    void disconnect(Component message);

    /**
     * Always builds a clientbound packet, so it only suits contexts that send from the server to a
     * client.
     */
    default Packet<?> defaultCreatePacket(CustomPacketPayload payload) {
        return new ClientboundCustomPayloadPacket(payload);
    }
}
