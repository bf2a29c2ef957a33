/*
 * Client-to-server request to connect the first anchor already selected on the held coaster track
 * item to a second anchor. Once the sender is confirmed as a server player holding a coaster track
 * item in the main hand, with a usable first anchor and edit rights over both positions, the
 * handler passes both anchors to commitSecondAnchorOnServer.
 */
package dev.samp.sampcoasters.track;

import dev.samp.sampcoasters.network.ServerGuard;
import dev.samp.sampcoasters.wiring.net.PacketContext;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Commits a track connection between a first anchor and a second anchor on the server.
 */
public record CoasterTrackAnchorSecondFromCurvePayload(BlockPos secondAnchor, BlockPos firstAnchor)
		implements CustomPacketPayload {

	public static final Type<CoasterTrackAnchorSecondFromCurvePayload> TYPE = new Type<>(
			Identifier.fromNamespaceAndPath("sampcoasters", "coaster_track_anchor_second_from_curve"));

	/**
	 * Fields are encoded second anchor first, then first anchor, which matches the record's
	 * component order used by the constructor reference.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, CoasterTrackAnchorSecondFromCurvePayload> STREAM_CODEC =
			StreamCodec.composite(
					BlockPos.STREAM_CODEC,
					CoasterTrackAnchorSecondFromCurvePayload::secondAnchor,
					BlockPos.STREAM_CODEC,
					CoasterTrackAnchorSecondFromCurvePayload::firstAnchor,
					CoasterTrackAnchorSecondFromCurvePayload::new
			);

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static void handleOnServer(CoasterTrackAnchorSecondFromCurvePayload payload, PacketContext ctx) {
		ctx.enqueueWork(() -> {
			Player contextPlayer = ctx.player();
			if (!(contextPlayer instanceof ServerPlayer player)) {
				return;
			}
			ItemStack stack = player.getMainHandItem();
			if (!(stack.getItem() instanceof CoasterTrackItem)) {
				return;
			}
			BlockPos first = payload.firstAnchor();
			// Both null and the origin position count as no first anchor, the same convention the
			// hotbar sync uses with a packed value of 0.
			if (first == null || first.equals(BlockPos.ZERO)) {
				return;
			}
			// Both endpoints are checked together, so a player who may not edit either position
			// cannot create the connection.
			if (!ServerGuard.canEdit(player, first, payload.secondAnchor())) {
				return;
			}
			// The hand is fixed to the main hand, which is the stack the item check above
			// inspected.
			CoasterTrackPlacement.commitSecondAnchorOnServer(player, InteractionHand.MAIN_HAND, first, payload.secondAnchor());
		});
	}
}
