/*
 * Sends custom payloads over Fabric networking, from the client to the server or from the server
 * to one player, every player in a level, or every player on the server. Each method puts its
 * first payload and the varargs into one array through concat and sends them in that order, one
 * call per payload. Broadcasting to all players depends on the static server field being set;
 * while it is null nothing is sent.
 */
package net.neoforged.neoforge.network;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class PacketDistributor {
    public static volatile MinecraftServer server;

    private PacketDistributor() {
    }

    public static void sendToServer(CustomPacketPayload message, CustomPacketPayload... messages) {
        ClientSend.send(concat(message, messages));
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload message, CustomPacketPayload... messages) {
        for (CustomPacketPayload payload : concat(message, messages)) {
            ServerPlayNetworking.send(player, payload);
        }
    }

    public static void sendToPlayersInDimension(ServerLevel level, CustomPacketPayload message, CustomPacketPayload... messages) {
        for (ServerPlayer player : level.players()) {
            sendToPlayer(player, message, messages);
        }
    }

    public static void sendToAllPlayers(CustomPacketPayload message, CustomPacketPayload... messages) {
        // Reads the volatile field once into a local, so a concurrent reset to null cannot take
        // effect between the check and the loop.
        MinecraftServer currentServer = server;
        if (currentServer == null) {
            return;
        }
        for (ServerPlayer player : currentServer.getPlayerList().getPlayers()) {
            sendToPlayer(player, message, messages);
        }
    }

    private static CustomPacketPayload[] concat(CustomPacketPayload first, CustomPacketPayload[] rest) {
        // One slot longer than rest; for example, a first payload plus two extras gives length 3
        // with the first at index 0.
        CustomPacketPayload[] result = new CustomPacketPayload[rest.length + 1];
        result[0] = first;
        System.arraycopy(rest, 0, result, 1, rest.length);
        return result;
    }

    private static final class ClientSend {
        static void send(CustomPacketPayload... payloads) {
            for (CustomPacketPayload payload : payloads) {
                ClientPlayNetworking.send(payload);
            }
        }
    }
}
