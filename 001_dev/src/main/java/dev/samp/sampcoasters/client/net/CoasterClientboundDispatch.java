/*
 * Registers a client-side receiver for one payload type and wraps Fabric's client context in the
 * mod's PacketContext, so shared handlers can be used on the client.
 */
package dev.samp.sampcoasters.client.net;

import dev.samp.sampcoasters.wiring.net.PacketContext;
import dev.samp.sampcoasters.wiring.net.PacketSetup;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;

public final class CoasterClientboundDispatch {

    private CoasterClientboundDispatch() {
    }

    public static <T extends CustomPacketPayload> void register(
        CustomPacketPayload.Type<T> type,
        PacketSetup.Handler<T> handler) {
        ClientPlayNetworking.registerGlobalReceiver(type, (payload, context) -> {
            Minecraft mc = context.client();
            // The player is read each time player() is called, not fixed when the packet arrives,
            // and enqueueWork also goes through the client executor.
            PacketContext ctx = new PacketContext() {
                @Override
                public Player player() {
                    return mc.player;
                }

                @Override
                public void enqueueWork(Runnable work) {
                    mc.execute(work);
                }
            };
            // The handler itself is handed to mc.execute, so it runs on the client thread instead
            // of the network thread.
            mc.execute(() -> handler.handle(payload, ctx));
        });
    }
}
