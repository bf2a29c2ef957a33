/*
 * Places coaster track between anchor blocks in two clicks. The first click on an anchor stores a
 * selection on the stack, which also makes the item glint. The second click either connects to the
 * clicked block or, when sneaking, cancels. Clicks on Create junctions or tilted track are refused
 * with a message, and clicks on any other non-anchor block fail. The client tries the connection
 * locally and plays a deny or commit sound. The server commits through CoasterTrackPlacement when
 * the stored first anchor differs from the clicked position.
 */
package dev.samp.sampcoasters.track;

import com.zurrtum.create.AllDataComponents;
import com.zurrtum.create.AllSoundEvents;
import com.zurrtum.create.client.foundation.utility.CreateLang;
import com.zurrtum.create.content.trains.track.TrackBlock;
import com.zurrtum.create.content.trains.track.TrackBlockEntity;

import dev.samp.sampcoasters.client.track.BezierHandleClientSounds;
import dev.samp.sampcoasters.compat.PlayerCompat;
import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlock;
import dev.samp.sampcoasters.wiring.net.PacketSend;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class CoasterTrackItem extends Item {

	public CoasterTrackItem(Properties properties) {
		super(properties);
	}

	/**
	 * Removes both Create connection components and the anchor-first selection, so
	 * hasPendingConnection returns false for the stack afterwards.
	 */
	public static void clearPendingConnection(ItemStack stack) {
		stack.remove(AllDataComponents.TRACK_CONNECTING_FROM);
		stack.remove(AllDataComponents.TRACK_EXTENDED_CURVE);
		CoasterTrackPlacement.clearAnchorFirstSelection(stack);
	}

	/**
	 * Checks the item type first, so a stack of another item is never reported as pending even if
	 * it carries TRACK_CONNECTING_FROM.
	 */
	public static boolean hasPendingConnection(ItemStack stack) {
		return stack.getItem() instanceof CoasterTrackItem && (stack.has(AllDataComponents.TRACK_CONNECTING_FROM) || CoasterTrackPlacement.hasAnchorFirstSelection(stack));
	}

	/**
	 * The glint doubles as the pending flag: useOn reads isFoil to tell a first click from a
	 * second click.
	 */
	public boolean isFoil(ItemStack stack) {
		return CoasterTrackPlacement.hasAnchorFirstSelection(stack);
	}

	@Override
	public InteractionResult useOn(UseOnContext context) {
		ItemStack stack = context.getItemInHand();
		BlockPos pos = context.getClickedPos();
		Level level = context.getLevel();
		BlockState state = level.getBlockState(pos);
		Player player = context.getPlayer();

		// Uses without a player, such as automated placement, are passed on unhandled.
		if (player == null)
			return InteractionResult.PASS;

		// Off-hand uses are ignored, so only the main-hand stack ever holds a selection.
		if (context.getHand() == InteractionHand.OFF_HAND)
			return InteractionResult.PASS;

		boolean pendingSecondClick = isFoil(stack);
		if (!pendingSecondClick) {
			// A track block with more than one axis is a junction, which cannot start a
			// connection.
			if (state.getBlock() instanceof TrackBlock track && track.getTrackAxes(level, pos, state).size() > 1) {
				if (!level.isClientSide())
					PlayerCompat.displayClientMessage(player, CreateLang.translateDirect("track.junction_start").withStyle(ChatFormatting.RED), true);
				return InteractionResult.SUCCESS;
			}

			if (level.getBlockEntity(pos) instanceof TrackBlockEntity tbe && tbe.isTilted()) {
				if (!level.isClientSide())
					PlayerCompat.displayClientMessage(player, CreateLang.translateDirect("track.turn_start").withStyle(ChatFormatting.RED), true);
				return InteractionResult.SUCCESS;
			}

			// The selection is applied on both sides, and the client also sends the clicked
			// position to the server as a payload.
			if (state.getBlock() instanceof CoasterAnchorpointBlock) {
				CoasterTrackPlacement.applyAnchorFirstSelection(level, stack, pos, player, context.getHand());
				if (level.isClientSide()) {
					PacketSend.sendToServer(new CoasterTrackAnchorFirstFromCurvePayload(pos));
				}
				return InteractionResult.SUCCESS;
			}

			// Unlike the two refusals above, this message is sent without a side check.
			PlayerCompat.displayClientMessage(player, Component.translatable("sampcoasters.track.must_attach_to_anchors").withStyle(ChatFormatting.RED), true);
			return InteractionResult.FAIL;
		}

		// A sneak-click drops the selection; the server writes the stack back and resyncs the
		// hotbar with a null value.
		if (player.isShiftKeyDown()) {
			clearPendingConnection(stack);
			if (!level.isClientSide()) {
				player.setItemInHand(context.getHand(), stack);
				if (player instanceof ServerPlayer sp) {
					CoasterTrackHotbarSelectionSync.syncMainHand(sp, context.getHand(), null);
				}
			}
			return InteractionResult.SUCCESS;
		}

		// Clear any extended-curve state before confirming the second anchor.
		stack.remove(AllDataComponents.TRACK_EXTENDED_CURVE);

		// Read here, before the client branch can clear the stack, because the server branch needs
		// it.
		BlockPos firstAnchor = CoasterTrackPlacement.readAnchorFirstSelection(stack);

		// On failure the selection stays on the stack, so the player can retry the second click.
		if (level.isClientSide()) {
			if (!CoasterTrackPlacement.tryConnectSecondAnchorFromCurve(level, player, stack, pos, context.getHand())) {
				AllSoundEvents.DENY.playFrom(player, 1f, 1f);
				return InteractionResult.FAIL;
			}
			playConnectionCommitSound();
			clearPendingConnection(stack);
			player.setItemInHand(context.getHand(), stack);
			return InteractionResult.SUCCESS;
		}

		// Clicking the first anchor again, or having no stored anchor, still returns SUCCESS but
		// commits nothing.
		if (player instanceof ServerPlayer sp && firstAnchor != null && !firstAnchor.equals(pos)) {
			CoasterTrackPlacement.commitSecondAnchorOnServer(sp, context.getHand(), firstAnchor, pos);
		}
		return InteractionResult.SUCCESS;
	}

	/**
	 * Only reached from the client branch of useOn, so the client-only Minecraft instance is
	 * available.
	 */
	@Environment(EnvType.CLIENT)
	private static void playConnectionCommitSound() {
		BezierHandleClientSounds.playCommitSuccessSound(Minecraft.getInstance());
	}
}
