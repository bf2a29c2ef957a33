/*
 * Carries a client's request to place a coaster cart mid-span, encoding the aimed raster cell,
 * look vector, hand and a snap-suppress flag. On the server, handleOnServer queues work that
 * checks the player, the held item and build permission. It then recomputes the pose through
 * CoasterCartMidTrackPlacement.resolveMidSpan, using the cell as a hint, and applies link
 * rejection, link snapping, a reach test and an obstruction test in that order. The item stack is
 * linked and consumed only after a cart has actually spawned.
 */
package dev.samp.sampcoasters.track.cart;

import dev.samp.sampcoasters.SampCoasters;
import dev.samp.sampcoasters.compat.McCompat;
import dev.samp.sampcoasters.compat.PlayerCompat;
import dev.samp.sampcoasters.track.CoasterTrackPlacement;
import dev.samp.sampcoasters.wiring.net.PacketContext;
import dev.samp.sampphysics.api.ServerPod;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Client -> server: place a coaster cart at the mid-span under the crosshair. Server re-runs
 * {@link CoasterCartMidTrackPlacement#resolveMidSpan} against its own graph for authority.
 *
 * <p>{@code rasterCell} is the client's raycast hit, used as a locator hint for the server-side
 * resolver. Placement is bounded by checks for the held item, link-placement validity, reach and
 * collision.</p>
 */
public record CoasterCartMidTrackPlacePayload(
	BlockPos rasterCell,
	Vec3 lookDirection,
	InteractionHand hand,
	boolean suppressLinkSnap
) implements CustomPacketPayload {

	/**
	 * Writes x, y and z as full doubles in that order, so the look vector arrives unrounded.
	 */
	private static final StreamCodec<RegistryFriendlyByteBuf, Vec3> VEC3_CODEC = StreamCodec.composite(
		ByteBufCodecs.DOUBLE, Vec3::x,
		ByteBufCodecs.DOUBLE, Vec3::y,
		ByteBufCodecs.DOUBLE, Vec3::z,
		Vec3::new
	);

	/**
	 * Off-hand is sent as varint 1 and main hand as 0; any other value read back decodes as main
	 * hand.
	 */
	private static final StreamCodec<RegistryFriendlyByteBuf, InteractionHand> HAND_CODEC =
		StreamCodec.of(
			(buf, hand) -> buf.writeVarInt(hand == InteractionHand.OFF_HAND ? 1 : 0),
			buf -> buf.readVarInt() == 1 ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND
		);

	public static final CustomPacketPayload.Type<CoasterCartMidTrackPlacePayload> TYPE =
		new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("sampcoasters",
			"coaster_cart_mid_track_place"));

	public static final StreamCodec<RegistryFriendlyByteBuf, CoasterCartMidTrackPlacePayload> STREAM_CODEC =
		StreamCodec.composite(
			BlockPos.STREAM_CODEC, CoasterCartMidTrackPlacePayload::rasterCell,
			VEC3_CODEC, CoasterCartMidTrackPlacePayload::lookDirection,
			HAND_CODEC, CoasterCartMidTrackPlacePayload::hand,
			ByteBufCodecs.BOOL, CoasterCartMidTrackPlacePayload::suppressLinkSnap,
			CoasterCartMidTrackPlacePayload::new
		);

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static void handleOnServer(CoasterCartMidTrackPlacePayload payload, PacketContext ctx) {
		ctx.enqueueWork(() -> {
			Player contextPlayer = ctx.player();
			if (!(contextPlayer instanceof ServerPlayer player)) return;

			ServerLevel level = PlayerCompat.serverLevel(player);
			ItemStack stack = player.getItemInHand(payload.hand());
			if (!stack.is(SampCoasters.COASTER_CART.get())) return;

			if (!player.mayBuild()) return;

			// A null partial tick makes the resolver use tick 1.0. The raster hint makes it refuse
			// unloaded chunks, and if the raster finds nothing it falls back only to an anchor at
			// that cell, never to the look-only search.
			CoasterCartMidTrackPlacement.PlacementPose pose = CoasterCartMidTrackPlacement.resolveMidSpan(
				level, player, payload.lookDirection(), null, payload.rasterCell());
			if (pose == null) return;

			boolean linkCoupling = CoasterCartLinkPlacement.isLinkCouplingPlacement(stack);
			// Suppression holds if either the packet requests it or the player's UUID has it set
			// on the server.
			boolean suppressLinkSnap = payload.suppressLinkSnap()
				|| CoasterCartLinkSnap.isSuppressLinkSnap(player.getUUID());
			if (CoasterCartLinkPlacement.rejectsLinkPlacement(
				level, stack, pose, null, suppressLinkSnap
			)) {
				PlayerCompat.displayClientMessage(
					player,
					CoasterTrackPlacement.placementErrorMessage("sampcoasters.cart.link_too_far"),
					true
				);
				return;
			}

			// Snapping comes after the rejection check, so the reach and collision tests below see
			// the snapped pose.
			pose = CoasterCartLinkPlacement.applyLinkSnapIfSelected(level, stack, pose, null,
				suppressLinkSnap);

			// The reach is measured to the zone origin, not the hit point, with 3 blocks of slack.
			// For example, a range of 4.5 allows up to 7.5 blocks from the eye.
			double reach = player.getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE) + 3.0;
			if (player.getEyePosition().distanceTo(pose.zoneOriginWorld()) > reach) return;

			if (CoasterCartPlacementCollision.hasPodObstruction(
				level, pose.zoneOriginWorld(), pose.orientation()
			)) {
				PlayerCompat.displayClientMessage(
					player,
					CoasterTrackPlacement.placementErrorMessage("sampcoasters.bogie.no_room_for_placement"),
					true
				);
				return;
			}

			ServerPod spawned = CoasterCartLinkPlacement.spawnPlacedCart(level, pose,
				linkCoupling);
			if (spawned == null) return;

			// Linking reads the stack before it is shrunk.
			CoasterCartTrainLinkConstraint.tryLinkFromItemSelection(level, spawned, stack, player);

			// Players with instabuild keep the item.
			if (!player.getAbilities().instabuild) stack.shrink(1);
			McCompat.swing(player, payload.hand(), true);
		});
	}
}
