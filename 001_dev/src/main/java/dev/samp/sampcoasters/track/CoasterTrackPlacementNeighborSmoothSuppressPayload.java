/*
 * Sends one boolean from client to server: whether neighbour smoothing should be suppressed during
 * coaster track placement for the sending player. The codec writes that single BOOL field.
 * handleOnServer queues the work on the server thread. There it stores the flag under the player's
 * UUID in CoasterTrackPlacementNeighborSmoothSuppress, which placement code can then read.
 */
package dev.samp.sampcoasters.track;

import dev.samp.sampcoasters.wiring.net.PacketContext;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public record CoasterTrackPlacementNeighborSmoothSuppressPayload(boolean suppressNeighborSmoothing)
		implements CustomPacketPayload {

	/**
	 * The network channel id that the client and server registrations must both use.
	 */
	public static final CustomPacketPayload.Type<CoasterTrackPlacementNeighborSmoothSuppressPayload> TYPE =
			new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("sampcoasters", "coaster_track_neighbor_smooth_suppress"));

	public static final StreamCodec<RegistryFriendlyByteBuf, CoasterTrackPlacementNeighborSmoothSuppressPayload> STREAM_CODEC = StreamCodec.composite(
			ByteBufCodecs.BOOL,
			CoasterTrackPlacementNeighborSmoothSuppressPayload::suppressNeighborSmoothing,
			CoasterTrackPlacementNeighborSmoothSuppressPayload::new
	);

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	/**
	 * Senders that are not ServerPlayer instances are ignored without storing anything.
	 */
	public static void handleOnServer(CoasterTrackPlacementNeighborSmoothSuppressPayload payload, PacketContext ctx) {
		ctx.enqueueWork(() -> {
			Player candidate = ctx.player();
			if (!(candidate instanceof ServerPlayer player)) {
				return;
			}
			CoasterTrackPlacementNeighborSmoothSuppress.setServerSuppress(player.getUUID(), payload.suppressNeighborSmoothing());
		});
	}
}
