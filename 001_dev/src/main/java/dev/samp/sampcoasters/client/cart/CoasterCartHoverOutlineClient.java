/*
 * Each client tick, outlines the cart pod under the crosshair as a rotated unit cube, with the
 * pose interpolated at the current partial tick. All drawing goes through
 * CoasterCartOutlineRenderer under one outliner key, so each tick replaces or clears the previous
 * box. The outline is cleared when there is no player or level, the GUI is hidden, or edit mode is
 * active. It is also cleared when nothing is hovered, when the hovered cart is the held cart's
 * link target, or when no zone origin can be derived.
 */
package dev.samp.sampcoasters.client.cart;

import com.zurrtum.create.client.catnip.animation.AnimationTickHolder;
import com.zurrtum.create.client.catnip.outliner.Outliner;

import dev.samp.sampcoasters.SampCoasters;
import dev.samp.sampcoasters.compat.McClientCompat;
import dev.samp.sampcoasters.item.CoasterCartItem;
import dev.samp.sampcoasters.track.cart.CoasterCartChainLinkInteraction;
import dev.samp.sampcoasters.track.cart.CoasterCartLinkSelection;
import dev.samp.sampcoasters.track.cart.CoasterCartMidTrackPlacement;
import dev.samp.sampphysics.api.Pod;
import dev.samp.sampphysics.api.PoseCopy;

import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Outlines the cart pod under the crosshair outside edit mode, unless it is the held item's link target (unit cube, cart rotation). */
@Environment(EnvType.CLIENT)
public final class CoasterCartHoverOutlineClient {

	/**
	 * Separate from the link-selection key, so the hover box and the link-target box never
	 * overwrite each other.
	 */
	private static final String OUTLINER_KEY = "coaster_cart_hover";
	/** #1D9CCF */
	private static final int OUTLINE_COLOR = 0x1D9CCF;

	private CoasterCartHoverOutlineClient() {
	}

	public static void clientTick(Minecraft mc) {
		var outliner = Outliner.getInstance();
		if (mc.player == null || mc.level == null
				|| McClientCompat.guiHidden(mc)
				|| CoasterCartEditMode.isActive()) {
			CoasterCartOutlineRenderer.clear(outliner, OUTLINER_KEY);
			return;
		}

		Pod hoverCart = mc.hitResult == null
				? null
				: CoasterCartChainLinkInteraction.resolveHoveredCart(mc.level, mc.hitResult);
		if (hoverCart == null) {
			CoasterCartOutlineRenderer.clear(outliner, OUTLINER_KEY);
			return;
		}

		// The link target is skipped so it is not boxed twice, because
		// CoasterCartLinkSelectionOutlineRenderer already outlines it in the same color.
		if (holdingCoasterCart(mc)) {
			UUID linkTargetId = linkTargetFromHands(mc);
			if (linkTargetId != null && linkTargetId.equals(hoverCart.id())) {
				CoasterCartOutlineRenderer.clear(outliner, OUTLINER_KEY);
				return;
			}
		}

		// Uses the interpolated pose so the box tracks the rendered cart between ticks instead of
		// snapping once per tick.
		float partialTick = AnimationTickHolder.getPartialTicks(mc.level);
		PoseCopy pose = new PoseCopy();
		hoverCart.poseBetween(partialTick, pose);
		Vec3 zoneOrigin = CoasterCartMidTrackPlacement.zoneOriginFromPlacedCart(hoverCart, pose);
		// The cart pose cannot be mapped to a zone origin, so any stale box is removed rather than
		// left in place.
		if (zoneOrigin == null) {
			CoasterCartOutlineRenderer.clear(outliner, OUTLINER_KEY);
			return;
		}

		CoasterCartOutlineRenderer.showRotatedUnitCubeOutline(
				outliner,
				OUTLINER_KEY,
				zoneOrigin,
				pose.rotation(),
				OUTLINE_COLOR);
	}

	/**
	 * True when either hand holds the coaster cart item.
	 */
	static boolean holdingCoasterCart(Minecraft mc) {
		if (mc.player == null) {
			return false;
		}
		return mc.player.getMainHandItem().is(SampCoasters.COASTER_CART.get())
				|| mc.player.getOffhandItem().is(SampCoasters.COASTER_CART.get());
	}

	/**
	 * Main hand wins if it has a link selection. Only the selection is checked here, because
	 * callers first require holdingCoasterCart, which also guarantees a non-null player.
	 */
	@Nullable
	private static UUID linkTargetFromHands(Minecraft mc) {
		ItemStack main = mc.player.getMainHandItem();
		if (CoasterCartItem.hasLinkSelection(main)) {
			return CoasterCartLinkSelection.readLinkTarget(main);
		}
		ItemStack off = mc.player.getOffhandItem();
		return CoasterCartItem.hasLinkSelection(off) ? CoasterCartLinkSelection.readLinkTarget(off) : null;
	}
}
