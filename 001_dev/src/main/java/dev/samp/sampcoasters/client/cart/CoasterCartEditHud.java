/*
 * Shows edit feedback while a coaster cart is selected for editing with a wrench in hand. Each
 * client tick, clientTick checks shouldShow and puts the distances to the selected cart's links on
 * the action bar, read from the client link state for the current dimension. The render pass draws
 * one centred hint row above the hotbar; the hint changes depending on whether the cart has any
 * links. actionBarShowing is shared between the tick and clearing paths, so the action bar is
 * blanked only when this class put text there.
 */
package dev.samp.sampcoasters.client.cart;

import com.zurrtum.create.AllItems;

import dev.samp.sampcoasters.client.track.BezierHandleDragManager;
import dev.samp.sampcoasters.compat.McClientCompat;
import dev.samp.sampcoasters.compat.PlayerCompat;
import dev.samp.sampcoasters.track.CoasterBezierHandleEdit;
import dev.samp.sampcoasters.track.cart.CoasterCartResolve;
import dev.samp.sampcoasters.track.cart.CoasterCartTrainLinkSync;

import java.util.List;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.util.ARGB;
import net.minecraft.world.level.GameType;

import org.jetbrains.annotations.Nullable;

/**
 * Action bar while a cart is selected: distances to its linked carts. {@link #render} draws a
 * hint row above the hotbar.
 */
@Environment(EnvType.CLIENT)
public final class CoasterCartEditHud {

	/**
	 * Set when clientTick sends a line. Cleared once the action bar is blanked or the level
	 * unloads, so a message from another source is not overwritten.
	 */
	private static boolean actionBarShowing;

	private CoasterCartEditHud() {}

	/** Cart edit mode is active with a live cart, the wrench is in either hand and no GUI is in the way. */
	public static boolean shouldShow(Minecraft mc) {
		// The player, GUI and screen checks come first because the later checks read mc.player and
		// mc.level.
		if (mc.player == null || McClientCompat.guiHidden(mc) || McClientCompat.screen(mc) != null) {
			return false;
		}
		if (mc.gameMode.getPlayerMode() == GameType.SPECTATOR) {
			return false;
		}
		if (!CoasterCartEditMode.isActive()) {
			return false;
		}
		if (!mc.player.getMainHandItem().is(AllItems.WRENCH) && !mc.player.getOffhandItem().is(AllItems.WRENCH)) {
			return false;
		}
		UUID cartId = CoasterCartEditMode.getActiveCartId();
		return cartId != null && mc.level != null && CoasterCartResolve.findCartById(mc.level, cartId) != null;
	}

	public static void clientTick(Minecraft mc) {
		if (!shouldShow(mc)) {
			clearActionBarIfShowing(mc.player);
			return;
		}
		UUID cartId = CoasterCartEditMode.getActiveCartId();
		if (cartId == null || mc.level == null || mc.player == null) {
			return;
		}
		List<CoasterCartTrainLinkSync.LinkEntry> links = CoasterCartTrainLinkClientState.linksFor(mc.level.dimension(), cartId);
		MutableComponent topRow = buildActionBarLine(links);
		if (topRow == null) {
			clearActionBarIfShowing(mc.player);
		} else {
			// The line is sent again on every tick, so the shown distances follow the link state
			// as it changes.
			PlayerCompat.displayClientMessage(mc.player, topRow, true);
			actionBarShowing = true;
		}
	}

	public static void render(Minecraft mc, GuiGraphicsExtractor guiGraphics) {
		if (!shouldShow(mc)) {
			return;
		}
		UUID cartId = CoasterCartEditMode.getActiveCartId();
		if (cartId == null || mc.level == null) {
			return;
		}
		List<CoasterCartTrainLinkSync.LinkEntry> links = CoasterCartTrainLinkClientState.linksFor(mc.level.dimension(), cartId);
		renderBottomHintRow(mc, guiGraphics, links.isEmpty());
	}

	public static void clearOnLevelUnload() {
		// This only resets the flag and sends nothing, since the player may no longer be present
		// during unload.
		actionBarShowing = false;
	}

	@Nullable
	private static MutableComponent buildActionBarLine(List<CoasterCartTrainLinkSync.LinkEntry> links) {
		// Returning null makes clientTick blank the action bar rather than show an empty line.
		if (links.isEmpty()) {
			return null;
		}
		int whiteRgb = 0xFFFFFF;
		Style styleWhite = Style.EMPTY.withColor(TextColor.fromRgb(whiteRgb));
		if (links.size() == 1) {
			String meters = formatLinkMeters(links.getFirst().centerDistance());
			return Component.translatable("sampcoasters.cart.edit_link_distance", meters).withStyle(styleWhite);
		}
		// With two or more links, only the first two are shown, labelled A and B with a separator;
		// any further links are not displayed.
		String metersA = formatLinkMeters(links.get(0).centerDistance());
		String metersB = formatLinkMeters(links.get(1).centerDistance());
		return Component.empty()
			.append(Component.translatable("sampcoasters.cart.edit_link_a", metersA).withStyle(styleWhite))
			.append(Component.translatable("sampcoasters.track.bezier_edit_anchor_status_sep").withStyle(styleWhite))
			.append(Component.translatable("sampcoasters.cart.edit_link_b", metersB).withStyle(styleWhite));
	}

	private static String formatLinkMeters(double centerDistanceBlocks) {
		// The distance is narrowed to float and formatted with the same meters readout the track
		// editor uses.
		return CoasterBezierHandleEdit.formatLiftMetersReadout((float) centerDistanceBlocks);
	}

	private static void renderBottomHintRow(Minecraft mc, GuiGraphicsExtractor guiGraphics, boolean noConnections) {
		int whiteRgb = 0xFFFFFF;
		MutableComponent hint = noConnections
			? Component.translatable("sampcoasters.cart.edit_no_connections")
			: Component.translatable("sampcoasters.cart.edit_extend_shorten_hint");
		hint = hint.withStyle(Style.EMPTY.withColor(TextColor.fromRgb(whiteRgb)));
		Font font = mc.font;
		int w = font.width(hint);
		// Centres the text; for example, a GUI width of 480 and text width of 100 give x = 190.
		int x = (guiGraphics.guiWidth() - w) / 2;
		int y = BezierHandleDragManager.editHudRowAboveHotbarY(mc, guiGraphics);
		guiGraphics.textWithBackdrop(font, hint, x, y, w, ARGB.color(255, whiteRgb));
	}

	private static void clearActionBarIfShowing(@Nullable LocalPlayer player) {
		// A null player leaves the flag set, so the blank is sent on a later call once a player
		// exists.
		if (player != null && actionBarShowing) {
			PlayerCompat.displayClientMessage(player, Component.empty(), true);
			actionBarShowing = false;
		}
	}

}
