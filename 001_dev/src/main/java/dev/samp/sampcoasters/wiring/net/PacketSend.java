package dev.samp.sampcoasters.wiring.net;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Send side of the wiring layer: static helpers for client-to-server and
 * server-to-client traffic.
 *
 * Server->client broadcast needs the MinecraftServer, which has to be stored
 * into {@link #server} from outside.
 */
public final class PacketSend {

    /** Server used for broadcasts; nothing is sent while it is null. */
    public static volatile MinecraftServer server;

    private PacketSend() {}

    /** CLIENT > SERVER. */
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... more) {
        // Goes through ClientSend so ClientPlayNetworking is loaded only when a client-to-server
        // send actually happens. The payloads go out in argument order.
        ClientSend.send(concat(payload, more));
    }

    /** SERVER > specific player. */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... more) {
        // One send per payload, in order: the first payload, then each extra.
        for (CustomPacketPayload p : concat(payload, more)) {
            ServerPlayNetworking.send(player, p);
        }
    }

    /**
     * SERVER > players in a given dimension.
     * Restricted to the level so payloads only reach players in that dimension
     * instead of the whole server.
     */
    public static void sendToPlayersInDimension(ServerLevel level, CustomPacketPayload payload,
            CustomPacketPayload... more) {
        // Each player in the level gets the full set of payloads. No MinecraftServer reference is
        // needed here, so this works even while server is null.
        for (ServerPlayer player : level.players()) {
            sendToPlayer(player, payload, more);
        }
    }

    /**
     * SERVER > all players.
     * Prefer {@link #sendToPlayersInDimension} when only one level cares.
     */
    public static void sendToAllPlayers(CustomPacketPayload payload, CustomPacketPayload... more) {
        // Read the volatile field once so the null check and the loop see the same server. While
        // it is null, the broadcast silently sends nothing.
        MinecraftServer s = server;
        if (s != null) {
            for (ServerPlayer player : s.getPlayerList().getPlayers()) {
                sendToPlayer(player, payload, more);
            }
        }
    }

    /**
     * The result has more.length + 1 slots with first at index 0. For example, one payload plus
     * two extras gives a 3-element array. An empty varargs array gives a single-element array.
     */
    private static CustomPacketPayload[] concat(CustomPacketPayload first, CustomPacketPayload[] more) {
        CustomPacketPayload[] all = new CustomPacketPayload[more.length + 1];
        all[0] = first;
        System.arraycopy(more, 0, all, 1, more.length);
        return all;
    }

    /**
     * Inner class => the client-only networking class is loaded only when
     * sending server-bound payloads.
     */
    private static final class ClientSend {
        static void send(CustomPacketPayload... payloads) {
            for (CustomPacketPayload payload : payloads) {
                ClientPlayNetworking.send(payload);
            }
        }
    }
}
