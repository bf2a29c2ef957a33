/*
 * Server-to-client message that copies a server-side anchor-first selection onto the client's copy
 * of a hotbar stack. broadcast rejects slots outside 0 to 8 and sends the packet to one player. On
 * the client, handleOnClient repeats the slot check and confirms the slot still holds a coaster
 * track item. It then either clears the pending connection or stores the decoded anchor, and
 * writes the stack back into its slot.
 */
package dev.samp.sampcoasters.track;

import dev.samp.sampcoasters.wiring.net.PacketContext;
import dev.samp.sampcoasters.wiring.net.PacketSend;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Mirrors the server-owned hotbar anchor-first selection to the client so the client
 * copy of the {@link CoasterTrackItem} stack matches.
 */
public record CoasterTrackHotbarSelectionSyncPayload(int hotbarSlot, long anchorBlockPosLong) implements CustomPacketPayload {

	public static final Type<CoasterTrackHotbarSelectionSyncPayload> TYPE = new Type<>(
			Identifier.fromNamespaceAndPath("sampcoasters", "coaster_track_hotbar_selection_sync"));

	/**
	 * The slot and the packed position use variable-length encodings, so small slot numbers take a
	 * single byte.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, CoasterTrackHotbarSelectionSyncPayload> STREAM_CODEC =
			StreamCodec.composite(
					ByteBufCodecs.VAR_INT,
					CoasterTrackHotbarSelectionSyncPayload::hotbarSlot,
					ByteBufCodecs.VAR_LONG,
					CoasterTrackHotbarSelectionSyncPayload::anchorBlockPosLong,
					CoasterTrackHotbarSelectionSyncPayload::new
			);

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static void handleOnClient(CoasterTrackHotbarSelectionSyncPayload payload, PacketContext ctx) {
		ctx.enqueueWork(() -> {
			Player contextPlayer = ctx.player();
			// Only a LocalPlayer is handled, so this work is skipped unless it runs on the client.
			if (!(contextPlayer instanceof LocalPlayer player)) {
				return;
			}
			int slot = payload.hotbarSlot();
			// Slots 0 through 8 are the hotbar; any other index is ignored, matching the bound
			// used in broadcast.
			if (slot < 0 || slot > 8) {
				return;
			}
			ItemStack stack = player.getInventory().getItem(slot);
			// The slot may hold something else by the time this runs, so a stack that is not a
			// coaster track item is left unchanged.
			if (!(stack.getItem() instanceof CoasterTrackItem)) {
				return;
			}
			long anchorLong = payload.anchorBlockPosLong();
			// 0L means the selection was cleared.
			if (anchorLong == 0L) {
				CoasterTrackItem.clearPendingConnection(stack);
			} else {
				// BlockPos.of unpacks the long produced by BlockPos.asLong on the server back into
				// a position.
				CoasterTrackPlacement.setAnchorFirstSelection(stack, BlockPos.of(anchorLong));
			}
			// The edited stack is written back to the same slot, so the inventory holds the
			// updated selection.
			player.getInventory().setItem(slot, stack);
		});
	}

	/**
	 * Sends to this one player only; an out-of-range slot is dropped here before any packet is
	 * built.
	 */
	public static void broadcast(ServerPlayer player, int hotbarSlot, long anchorBlockPosLong) {
		if (hotbarSlot < 0 || hotbarSlot > 8) {
			return;
		}
		PacketSend.sendToPlayer(player, new CoasterTrackHotbarSelectionSyncPayload(hotbarSlot, anchorBlockPosLong));
	}

}
