// Stand-in for Fabric API's ClientPlayNetworking: client-side payload receivers, and sends to the integrated
// server in this JVM as the local player.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;

public final class ClientPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> HANDLERS = new ConcurrentHashMap<>();

    private ClientPlayNetworking() {}

    /** False when the type already has a receiver. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        if (!PayloadTypeRegistry.clientboundPlay().has(type.id())) {
            throw new IllegalArgumentException("No clientbound payload type " + type.id() + " is registered");
        }
        return HANDLERS.putIfAbsent(type.id(), handler) == null;
    }

    public static void send(CustomPacketPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        MinecraftServer server = mc.getSingleplayerServer();
        if (server == null || mc.player == null) throw new IllegalStateException("Cannot send payloads when not in game");
        ServerPlayNetworking.receive(server, mc.player.getUUID(), payload);
    }

    /**
     * Stand-in only: a payload the server sent to player {@code to}, handled on the client thread if that is the local
     * player and the client is still in that server's game (a client that left gets no more of its payloads).
     */
    @SuppressWarnings("unchecked")
    public static void receive(MinecraftServer from, UUID to, CustomPacketPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> {
            if (mc.getSingleplayerServer() != from || mc.player == null || !mc.player.getUUID().equals(to)) return;
            var handler = (PlayPayloadHandler<CustomPacketPayload>) HANDLERS.get(payload.type().id());
            if (handler != null) handler.receive(payload, new Context(mc));
        });
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(Minecraft client) {
    }
}
