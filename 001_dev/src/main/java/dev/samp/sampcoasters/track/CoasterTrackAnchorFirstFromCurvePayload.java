/*
 * Client-to-server request that makes a picked-up anchor the first-anchor selection on the held
 * coaster track item. The handler checks, in order, that the sender is a server player with edit
 * rights at the anchor, that the block there is an anchorpoint whose block entity has fewer than
 * two legs, and that the main hand holds a coaster track item. Only then does it call
 * applyAnchorFirstSelection. Any failed check drops the request without a reply.
 */
package dev.samp.sampcoasters.track;

import dev.samp.sampcoasters.network.ServerGuard;
import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlock;
import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlockEntity;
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
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Sets the first-anchor selection on the held coaster track item from a curve pickup.
 */
public record CoasterTrackAnchorFirstFromCurvePayload(BlockPos anchor) implements CustomPacketPayload {

	/**
	 * Channel id under the sampcoasters namespace that both sides register so this payload is
	 * routed to its handler.
	 */
	public static final Type<CoasterTrackAnchorFirstFromCurvePayload> TYPE = new Type<>(
			Identifier.fromNamespaceAndPath("sampcoasters", "coaster_track_anchor_first_from_curve"));

	/**
	 * The wire format is only the anchor position, written with the vanilla BlockPos codec.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, CoasterTrackAnchorFirstFromCurvePayload> STREAM_CODEC =
			StreamCodec.composite(
					BlockPos.STREAM_CODEC,
					CoasterTrackAnchorFirstFromCurvePayload::anchor,
					CoasterTrackAnchorFirstFromCurvePayload::new
			);

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static void handleOnServer(CoasterTrackAnchorFirstFromCurvePayload payload, PacketContext ctx) {
		ctx.enqueueWork(() -> {
			Player contextPlayer = ctx.player();
			if (!(contextPlayer instanceof ServerPlayer player)) {
				return;
			}
			Level level = player.level();
			BlockPos anchor = payload.anchor();
			// Edit rights are checked before the world is read, so an anchor the player may not
			// edit is never inspected.
			if (!ServerGuard.canEdit(player, anchor)) {
				return;
			}
			if (!(level.getBlockState(anchor).getBlock() instanceof CoasterAnchorpointBlock)) {
				return;
			}
			BlockEntity blockEntity = level.getBlockEntity(anchor);
			// The block entity must be an anchorpoint and have fewer than two legs; an anchor with
			// two or more legs cannot be chosen as a first anchor.
			if (!(blockEntity instanceof CoasterAnchorpointBlockEntity be) || be.legCount() >= 2) {
				return;
			}
			ItemStack stack = player.getMainHandItem();
			if (!(stack.getItem() instanceof CoasterTrackItem)) {
				return;
			}
			BlockPos existing = CoasterTrackPlacement.readAnchorFirstSelection(stack);
			// If the stack already holds this same anchor, the selection is not applied again.
			if (existing != null && existing.equals(anchor)) {
				return;
			}
			CoasterTrackPlacement.applyAnchorFirstSelection(level, stack, anchor, player, InteractionHand.MAIN_HAND);
		});
	}
}
