// Stand-in for Fabric API's ServerPlayNetworking: server-side payload receivers, and sends to a player's client,
// which here is the game client in this JVM when that player is its local player.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.fabricmc.api.EnvType;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> HANDLERS = new ConcurrentHashMap<>();

    private ServerPlayNetworking() {}

    /** False when the type already has a receiver. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        if (!PayloadTypeRegistry.serverboundPlay().has(type.id())) {
            throw new IllegalArgumentException("No serverbound payload type " + type.id() + " is registered");
        }
        return HANDLERS.putIfAbsent(type.id(), handler) == null;
    }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        CustomPacketPayload received = PayloadTypeRegistry.clientboundPlay().transfer(payload, player.level().registryAccess());
        if (FabricLoader.getInstance().getEnvironmentType() == EnvType.CLIENT) {
            ClientPlayNetworking.receive(player.level().getServer(), player.getUUID(), received);
        }
    }

    /** Stand-in only: a payload from the client of player {@code from}, handled on the server thread. */
    @SuppressWarnings("unchecked")
    public static void receive(MinecraftServer server, UUID from, CustomPacketPayload payload) {
        ServerPlayer player = server.getPlayerList().getPlayer(from);
        if (player == null) return;
        CustomPacketPayload received = PayloadTypeRegistry.serverboundPlay().transfer(payload, player.level().registryAccess());
        server.execute(() -> {
            var handler = (PlayPayloadHandler<CustomPacketPayload>) HANDLERS.get(received.type().id());
            if (handler != null) handler.receive(received, new Context(player, server));
        });
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(ServerPlayer player, MinecraftServer server) {
    }
}
