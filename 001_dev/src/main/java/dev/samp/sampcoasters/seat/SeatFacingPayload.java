/*
 * Takes a client's request to turn a coaster seat and applies it on the server thread. It checks,
 * in order, that the sender is a server player in a server level, that the facing is horizontal,
 * that the player may edit the position, and that the block is an open coaster seat.
 */
package dev.samp.sampcoasters.seat;

import net.minecraft.world.level.block.Block;
import dev.samp.sampcoasters.network.ServerGuard;
import dev.samp.sampcoasters.wiring.net.PacketContext;
import dev.samp.sampcoasters.wiring.net.PacketSetup;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Client to server: change the horizontal facing of a coaster seat, leaving the rest of
 * its state untouched. A facing equal to the current one is ignored.
 */
public record SeatFacingPayload(BlockPos pos, Direction facing) implements CustomPacketPayload {
	public static final Type<SeatFacingPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("sampcoasters", "seat_facing"));
	/**
	 * Position is encoded first, then direction, and both are decoded in that order into the
	 * constructor.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, SeatFacingPayload> STREAM_CODEC = StreamCodec.composite(
		BlockPos.STREAM_CODEC, SeatFacingPayload::pos,
		Direction.STREAM_CODEC, SeatFacingPayload::facing,
		SeatFacingPayload::new);

	@Override
	public Type<? extends CustomPacketPayload> type() {return TYPE;}

	public static void register(PacketSetup reg) {
		reg.playToServer(TYPE, STREAM_CODEC, SeatFacingPayload::handle);
	}

	private static void handle(SeatFacingPayload payload, PacketContext ctx) {
		// Queued so that the block reads and writes run on the main server thread.
		ctx.enqueueWork(() -> {
			if (!(ctx.player() instanceof ServerPlayer player) || !(player.level() instanceof ServerLevel level))
				return;
			// FACING accepts only the four horizontal directions, so UP or DOWN is dropped here.
			if (payload.facing().getAxis().isVertical())
				return;
			if (!ServerGuard.canEdit(player, payload.pos()))
				return;
			// The block type check must come before reading RESTRAINT, since other blocks lack
			// that property.
			BlockState state = level.getBlockState(payload.pos());
			// Only fully open seats can be re-aimed.
			if (!(state.getBlock() instanceof CoasterSeatBlock)
				|| state.getValue(CoasterSeatBlock.RESTRAINT) != CoasterSeatBlock.OPEN)
				return;
			if (state.getValue(CoasterSeatBlock.FACING) != payload.facing())
				level.setBlock(payload.pos(), state.setValue(CoasterSeatBlock.FACING, payload.facing()), Block.UPDATE_ALL);
		});
	}
}
