package dev.samp.sampcoasters.wiring.net;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;

/** Per-handler view of the network context. */
public interface PacketContext {

    /** The player involved. */
    Player player();

    /** Run the given work on the main/game thread. */
    void enqueueWork(Runnable work);

    /** Send a payload back to the player. No-op by default. */
    default void reply(CustomPacketPayload payload) {}

    /** Disconnect the player. No-op by default. */
    default void disconnect(Component reason) {}
}
