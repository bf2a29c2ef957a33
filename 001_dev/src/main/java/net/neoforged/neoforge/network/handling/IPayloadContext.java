package net.neoforged.neoforge.network.handling;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;

/**
 * The context for handling a payload.
 */
public interface IPayloadContext {
    /**
     * {@return the player associated with this context}
     */
    Player player();

    /**
     * Enqueues work to be run.
     * 
     * @param runnable the work to run
     */
    void enqueueWork(Runnable runnable);

    /**
     * Sends a reply packet in response to this payload. Does nothing by default.
     * 
     * @param payload the payload to reply with
     */
    default void reply(CustomPacketPayload payload) {}

    /**
     * Disconnects the player with the given reason. Does nothing by default.
     *
     * @param reason the reason for disconnection
     */
    default void disconnect(Component reason) {}
}
