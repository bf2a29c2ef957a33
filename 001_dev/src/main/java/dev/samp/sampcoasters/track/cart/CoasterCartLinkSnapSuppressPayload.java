/*
 * Carries one boolean, the player's choice to suppress chain-link snapping. TYPE and STREAM_CODEC
 * register it and encode the flag as a single bool. The server handler stores it in
 * CoasterCartLinkSnap, keyed by the sender's UUID.
 */
package dev.samp.sampcoasters.track.cart;

import dev.samp.sampcoasters.wiring.net.PacketContext;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * Client → server: set per-player suppression of cart chain-link snap.
 */
public record CoasterCartLinkSnapSuppressPayload(boolean suppressLinkSnap) implements CustomPacketPayload {

    public static final Type<CoasterCartLinkSnapSuppressPayload> TYPE = new Type<>(
        Identifier.fromNamespaceAndPath("sampcoasters", "coaster_cart_link_snap_suppress")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, CoasterCartLinkSnapSuppressPayload> STREAM_CODEC =
        StreamCodec.composite(
            ByteBufCodecs.BOOL,
            CoasterCartLinkSnapSuppressPayload::suppressLinkSnap,
            CoasterCartLinkSnapSuppressPayload::new
        );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handleOnServer(final CoasterCartLinkSnapSuppressPayload payload,
                                      final PacketContext ctx) {
        // Queued on the context's work queue, which hands the store off from the packet handler.
        // Senders that are not a ServerPlayer are ignored.
        ctx.enqueueWork(() -> {
            var player = ctx.player();
            if (player instanceof ServerPlayer serverPlayer) {
                // Replaces the stored flag each time, so the latest packet wins.
                CoasterCartLinkSnap.setServerSuppress(serverPlayer.getUUID(), payload.suppressLinkSnap());
            }
        });
    }
}
