/*
 * Carries the mined anchor, the peer anchor and whether a wrench was used. The handler runs on the
 * server thread and first checks range, edit rights, that the anchor entity exists and that it
 * hosts a curve to the peer. Outside creative mode, the curve's items go to the player's inventory
 * for a wrench, or are dropped in the world otherwise. Particles and a sound follow. The curve is
 * removed only after that, because the drops and particles read the connection.
 */
package dev.samp.sampcoasters.track.anchor;

import com.zurrtum.create.AllSoundEvents;
import com.zurrtum.create.content.trains.track.BezierConnection;

import dev.samp.sampcoasters.compat.PlayerCompat;
import dev.samp.sampcoasters.network.ServerGuard;
import dev.samp.sampcoasters.track.CoasterTrackCurveDrops;
import dev.samp.sampcoasters.track.CoasterTrackGauge;
import dev.samp.sampcoasters.wiring.net.PacketContext;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Client request to remove an anchor peer curve. Server validates range and edit permission before mutating.
 */
public record AnchorPeerCurveDestroyPayload(BlockPos minedAnchor, BlockPos peerAnchor, boolean wrench)
		implements CustomPacketPayload {

	public static final CustomPacketPayload.Type<AnchorPeerCurveDestroyPayload> TYPE =
			new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("sampcoasters", "anchor_peer_curve_destroy"));

	public static final StreamCodec<RegistryFriendlyByteBuf, AnchorPeerCurveDestroyPayload> STREAM_CODEC =
			StreamCodec.composite(
					BlockPos.STREAM_CODEC, AnchorPeerCurveDestroyPayload::minedAnchor,
					BlockPos.STREAM_CODEC, AnchorPeerCurveDestroyPayload::peerAnchor,
					ByteBufCodecs.BOOL, AnchorPeerCurveDestroyPayload::wrench,
					AnchorPeerCurveDestroyPayload::new
			);

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static void handleOnServer(AnchorPeerCurveDestroyPayload payload, PacketContext ctx) {
		ctx.enqueueWork(() -> {
			Player candidate = ctx.player();
			if (!(candidate instanceof ServerPlayer player)) {
				return;
			}
			ServerLevel serverLevel = PlayerCompat.serverLevel(player);
			// The range comes from the coaster gauge settings rather than the default reach, and
			// only the mined anchor is checked against it.
			int maxRange = CoasterTrackGauge.maxCoasterCurvePacketInteractionRangeBlocks();
			if (!player.isWithinBlockInteractionRange(payload.minedAnchor(), maxRange)) {
				return;
			}
			if (!ServerGuard.mayEdit(player, payload.minedAnchor())) {
				return;
			}
			BlockEntity blockEntity = serverLevel.getBlockEntity(payload.minedAnchor());
			if (!(blockEntity instanceof CoasterAnchorpointBlockEntity anchor)) {
				return;
			}
			Map<BlockPos, BezierConnection> curves = anchor.getAnchorPeerCurvesView();
			// A peer that is no longer linked, for example because an earlier request already
			// removed the curve, ends here with no drops or sound.
			if (!curves.containsKey(payload.peerAnchor())) {
				return;
			}

			BezierConnection bc = curves.get(payload.peerAnchor());
			BlockState anchorState = anchor.getBlockState();
			SoundType sound = anchorState.getSoundType();

			// Creative players get no items.
			if (!player.isCreative()) {
				if (payload.wrench()) {
					CoasterTrackCurveDrops.addItemsToPlayer(player, bc);
				} else {
					CoasterTrackCurveDrops.spawnItems(serverLevel, bc);
				}
			}

			bc.spawnDestroyParticles(serverLevel);
			if (payload.wrench()) {
				// The pitch is nextFloat * 0.5 + 0.5, which falls in [0.5, 1.0).
				AllSoundEvents.WRENCH_REMOVE.playOnServer(serverLevel, payload.minedAnchor(), 1f, serverLevel.getRandom().nextFloat() * .5f + .5f);
			} else if (sound != null) {
				// The volume is halfway between the block's volume and 1; for example, 0.5 gives
				// 0.75. The pitch is 80% of the block's pitch.
				serverLevel.playSound(null, payload.minedAnchor(), sound.getBreakSound(), SoundSource.BLOCKS, (sound.getVolume() + 1) / 2,
						sound.getPitch() * 0.8f);
			}

			// Removal comes last because bc is still read above for drops and particles.
			anchor.removeAnchorPeerCurve(serverLevel, payload.peerAnchor());
		});
	}
}
