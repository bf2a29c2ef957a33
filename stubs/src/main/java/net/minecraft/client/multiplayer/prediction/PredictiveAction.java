// Stand-in for Minecraft's PredictiveAction: an action the client does ahead of the server, giving the packet to send.
package net.minecraft.client.multiplayer.prediction;

import net.minecraft.network.protocol.Packet;

@FunctionalInterface
public interface PredictiveAction {
    Packet<?> predict(int sequence);
}
