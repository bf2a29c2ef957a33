/*
 * Sends the server's chain-lift span and track-connection span limits to one player, and applies
 * them on the client through Config.applyServerLimits. ConfigEditPayloads.sendToAll sends this
 * payload alongside the editor values after every accepted edit.
 */
package dev.samp.sampcoasters.network;

import dev.samp.sampcoasters.Config;
import dev.samp.sampcoasters.wiring.net.PacketContext;
import dev.samp.sampcoasters.wiring.net.PacketSend;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * Server -> client config handshake: limits client defers to.
 */
public record ConfigSyncPayload(double maxChainLiftSpan, int maxTrackSpan) implements CustomPacketPayload {

    public static final Type<ConfigSyncPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("sampcoasters", "config_sync"));

    /**
     * Wire order is the chain-lift span as a double, then the track span as a VarInt.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ConfigSyncPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.DOUBLE, ConfigSyncPayload::maxChainLiftSpan,
            ByteBufCodecs.VAR_INT, ConfigSyncPayload::maxTrackSpan,
            ConfigSyncPayload::new);

    /** Server-side: sends current server limits to one player. */
    public static void sendTo(ServerPlayer player) {
        // Reads both limits from the current server Config at send time, so each call carries the
        // latest values.
        PacketSend.sendToPlayer(player,
                new ConfigSyncPayload(Config.maxChainLiftSpanBlocks(), Config.maxTrackConnectionSpanBlocks()));
    }

    /** Client-side: applies server limits. */
    public static void handleOnClient(ConfigSyncPayload payload, PacketContext ctx) {
        // The limits are applied inside queued work, not directly in the handler call.
        ctx.enqueueWork(() -> Config.applyServerLimits(payload.maxChainLiftSpan(), payload.maxTrackSpan()));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
