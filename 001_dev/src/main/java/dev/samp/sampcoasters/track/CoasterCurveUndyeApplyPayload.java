/*
 * Carries a client request to strip a coaster curve with an axe: owner and remote anchor
 * positions, the sound position, and the hand used. The stream codec writes the two BlockPos
 * values, then three doubles, then a hand flag, and reads them back in that order. On receipt the
 * server calls CoasterCurveDyeInteraction.clearDyeFromPreview, which performs every edit check
 * itself.
 */
package dev.samp.sampcoasters.track;

import dev.samp.sampcoasters.wiring.net.PacketContext;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public record CoasterCurveUndyeApplyPayload(BlockPos curveOwner, BlockPos curveRemote, Vec3 soundPos, InteractionHand hand) implements CustomPacketPayload {

	private static final StreamCodec<RegistryFriendlyByteBuf, Vec3> VEC3_CODEC = StreamCodec.composite(
		ByteBufCodecs.DOUBLE,
		v -> v.x,
		ByteBufCodecs.DOUBLE,
		v -> v.y,
		ByteBufCodecs.DOUBLE,
		v -> v.z,
		(x, y, z) -> new Vec3(x, y, z)
	);

	/**
	 * Only 1 decodes as the off hand; 0 and any other value read back as the main hand.
	 */
	private static final StreamCodec<RegistryFriendlyByteBuf, InteractionHand> HAND_CODEC = StreamCodec.of(
		(buf, hand) -> buf.writeVarInt(hand == InteractionHand.OFF_HAND ? 1 : 0),
		buf -> buf.readVarInt() == 1 ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND
	);

	public static final Type<CoasterCurveUndyeApplyPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("sampcoasters", "coaster_curve_undye_apply"));

	public static final StreamCodec<RegistryFriendlyByteBuf, CoasterCurveUndyeApplyPayload> STREAM_CODEC = StreamCodec.composite(
		BlockPos.STREAM_CODEC,
		CoasterCurveUndyeApplyPayload::curveOwner,
		BlockPos.STREAM_CODEC,
		CoasterCurveUndyeApplyPayload::curveRemote,
		VEC3_CODEC,
		CoasterCurveUndyeApplyPayload::soundPos,
		HAND_CODEC,
		CoasterCurveUndyeApplyPayload::hand,
		CoasterCurveUndyeApplyPayload::new
	);

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static void handleOnServer(CoasterCurveUndyeApplyPayload payload, PacketContext ctx) {
		// The clear runs inside ctx.enqueueWork rather than directly in the handler, and nothing
		// happens unless the context player is a ServerPlayer.
		ctx.enqueueWork(() -> {
			Player contextPlayer = ctx.player();
			if (contextPlayer instanceof ServerPlayer player) {
				CoasterCurveDyeInteraction.clearDyeFromPreview(player, payload.curveOwner(), payload.curveRemote(), payload.soundPos(), payload.hand());
			}
		});
	}
}
