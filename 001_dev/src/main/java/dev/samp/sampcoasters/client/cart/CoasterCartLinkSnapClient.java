/*
 * Keeps the server's link-snap suppress flag in step with the Alt key. The flag is sent as pressed
 * only while the player is in a link-snap context; otherwise false is sent. A payload goes out
 * only when the value differs from the last one sent.
 */
package dev.samp.sampcoasters.client.cart;

import dev.samp.sampcoasters.SampCoasters;
import dev.samp.sampcoasters.compat.McClientCompat;
import dev.samp.sampcoasters.track.cart.CoasterCartChainLinkInteraction;
import dev.samp.sampcoasters.track.cart.CoasterCartLinkSelection;
import dev.samp.sampcoasters.track.cart.CoasterCartLinkSnapSuppressPayload;
import dev.samp.sampcoasters.wiring.net.PacketSend;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;

/** Syncs link-snap suppress (hold Alt) with the server for the active item context. */
@Environment(EnvType.CLIENT)
public final class CoasterCartLinkSnapClient {

	/**
	 * Last value sent. It starts false, so no packet is sent until Alt first counts as pressed.
	 */
	private static boolean lastSentSuppress;

	private CoasterCartLinkSnapClient() {
	}

	/**
	 * Reads Alt directly each call. The placement client also uses this for its local link checks
	 * and payload.
	 */
	public static boolean isSuppressLinkSnap() {
		return McClientCompat.altDown();
	}

	public static void clientTick(Minecraft mc) {
		// Without a player, false is sent once if true was last sent.
		if (mc.player == null) {
			syncSuppress(false);
			return;
		}
		if (!tracksLinkSnapContext(mc)) {
			syncSuppress(false);
			return;
		}
		syncSuppress(isSuppressLinkSnap());
	}

	/**
	 * A chain in the main hand always counts. A main-hand cart counts with a stored link target,
	 * or while a placement preview is active.
	 */
	private static boolean tracksLinkSnapContext(Minecraft mc) {
		ItemStack main = mc.player.getMainHandItem();
		if (CoasterCartChainLinkInteraction.holdingChain(main)) {
			return true;
		}
		if (main.is(SampCoasters.COASTER_CART.get())) {
			return CoasterCartLinkSelection.hasLinkTarget(main)
					|| (CoasterCartMidTrackPlacementClient.holdingCoasterCart(mc)
					&& CoasterCartMidTrackPlacementClient.placementPreviewActive());
		}
		return false;
	}

	private static void syncSuppress(boolean suppress) {
		// Deduplicates, so holding or releasing Alt costs one packet per change rather than one
		// per tick.
		if (suppress == lastSentSuppress) {
			return;
		}
		lastSentSuppress = suppress;
		PacketSend.sendToServer(new CoasterCartLinkSnapSuppressPayload(suppress));
	}
}
