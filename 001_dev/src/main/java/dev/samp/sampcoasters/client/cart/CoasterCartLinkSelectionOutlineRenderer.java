/*
 * Each client tick, outlines the cart stored as the link target on a held coaster cart item. It
 * resolves the id through CoasterCartResolve and draws a rotated unit cube at the cart's
 * interpolated zone origin. Any missing step clears the outline: no player or level, GUI hidden,
 * no target, target gone or removed, or no origin.
 */
package dev.samp.sampcoasters.client.cart;

import com.zurrtum.create.client.catnip.animation.AnimationTickHolder;
import com.zurrtum.create.client.catnip.outliner.Outliner;

import dev.samp.sampcoasters.SampCoasters;
import dev.samp.sampcoasters.compat.McClientCompat;
import dev.samp.sampcoasters.item.CoasterCartItem;
import dev.samp.sampcoasters.track.cart.CoasterCartLinkSelection;
import dev.samp.sampcoasters.track.cart.CoasterCartMidTrackPlacement;
import dev.samp.sampcoasters.track.cart.CoasterCartResolve;
import dev.samp.sampphysics.api.Pod;
import dev.samp.sampphysics.api.PoseCopy;

import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Client outline for the cart currently marked as a link target on the held item. */
@Environment(EnvType.CLIENT)
public final class CoasterCartLinkSelectionOutlineRenderer {

	/**
	 * Used as the whole outliner key for this box, kept distinct from the hover outline's key.
	 */
	private static final String OUTLINER_KEY_PREFIX = "coaster_cart_link_selection";
	/** #1D9CCF */
	private static final int LINK_PARTNER_OUTLINE_COLOR = 0x1D9CCF;

	private CoasterCartLinkSelectionOutlineRenderer() {
	}

	public static void clientTick(Minecraft mc) {
		var outliner = Outliner.getInstance();
		if (mc.player == null || mc.level == null || McClientCompat.guiHidden(mc)) {
			CoasterCartOutlineRenderer.clear(outliner, OUTLINER_KEY_PREFIX);
			return;
		}

		UUID targetId = linkTargetFromHands(mc);
		if (targetId == null) {
			CoasterCartOutlineRenderer.clear(outliner, OUTLINER_KEY_PREFIX);
			return;
		}

		Pod cart = CoasterCartResolve.findCartById(mc.level, targetId);
		// A removed pod may still be returned by lookup, so it is rejected here too.
		if (cart == null || cart.isRemoved()) {
			CoasterCartOutlineRenderer.clear(outliner, OUTLINER_KEY_PREFIX);
			return;
		}

		// Uses the frame partial tick so the outline follows the cart's rendered motion.
		float partialTick = AnimationTickHolder.getPartialTicks(mc.level);
		PoseCopy pose = new PoseCopy();
		cart.poseBetween(partialTick, pose);
		Vec3 zoneOrigin = CoasterCartMidTrackPlacement.zoneOriginFromPlacedCart(cart, pose);
		if (zoneOrigin == null) {
			CoasterCartOutlineRenderer.clear(outliner, OUTLINER_KEY_PREFIX);
			return;
		}

		CoasterCartOutlineRenderer.showRotatedUnitCubeOutline(
				outliner,
				OUTLINER_KEY_PREFIX,
				zoneOrigin,
				pose.rotation(),
				LINK_PARTNER_OUTLINE_COLOR);
	}

	/**
	 * Each hand must hold the coaster cart item and carry a link selection. The main hand is
	 * checked first, so its target wins when both qualify.
	 */
	@Nullable
	private static UUID linkTargetFromHands(Minecraft mc) {
		ItemStack main = mc.player.getMainHandItem();
		if (main.is(SampCoasters.COASTER_CART.get()) && CoasterCartItem.hasLinkSelection(main)) {
			return CoasterCartLinkSelection.readLinkTarget(main);
		}
		ItemStack off = mc.player.getOffhandItem();
		return off.is(SampCoasters.COASTER_CART.get()) && CoasterCartItem.hasLinkSelection(off)
				? CoasterCartLinkSelection.readLinkTarget(off)
				: null;
	}
}
