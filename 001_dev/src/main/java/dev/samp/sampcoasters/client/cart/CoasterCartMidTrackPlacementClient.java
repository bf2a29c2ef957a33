/*
 * Client side of placing a coaster cart on a track span. On the use key, with a cart in either
 * hand and the crosshair steered onto a coaster-material curve, it resolves a placement pose. It
 * rejects out-of-range links with a message, then applies any link snap, and rejects obstructed
 * spots. The request sends only the raster hint, look vector, hand and Alt state, not the resolved
 * pose. The hover predicates are also used by CoasterCartLinkSnapClient to decide when suppression
 * applies.
 */
package dev.samp.sampcoasters.client.cart;

import com.zurrtum.create.client.catnip.animation.AnimationTickHolder;
import com.zurrtum.create.content.trains.track.BezierConnection;

import dev.samp.sampcoasters.CoasterTrackMaterials;
import dev.samp.sampcoasters.SampCoasters;
import dev.samp.sampcoasters.client.track.AnchorPeerCurveHit;
import dev.samp.sampcoasters.compat.PlayerCompat;
import dev.samp.sampcoasters.track.CoasterTrackPlacement;
import dev.samp.sampcoasters.track.cart.CoasterCartLinkPlacement;
import dev.samp.sampcoasters.track.cart.CoasterCartMidTrackPlacePayload;
import dev.samp.sampcoasters.track.cart.CoasterCartMidTrackPlacement;
import dev.samp.sampcoasters.track.cart.CoasterCartPlacementCollision;
import dev.samp.sampcoasters.wiring.net.PacketSend;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class CoasterCartMidTrackPlacementClient {

	private CoasterCartMidTrackPlacementClient() {
	}

	/** Use-item key: requests a cart placement when a cart is held and a coaster span is hovered.
	 *  Returns true when the placement request was sent to the server. */
	public static boolean onUseItemKey(InteractionHand hand) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.player == null || mc.level == null) return false;
		// Finds the hand holding the cart, preferring the main hand, which may differ from the
		// hand passed in.
		InteractionHand cartHand = handWithCoasterCart(mc.player);
		if (cartHand == null) return false;
		// Only curve hover qualifies here; anchor hover alone does not trigger a request.
		if (!midSpanCurveHover()) return false;
		ItemStack stack = mc.player.getItemInHand(cartHand);
		Vec3 look = mc.player.getLookAngle();
		float partialTick = AnimationTickHolder.getPartialTicks(mc.level);
		CoasterCartMidTrackPlacement.PlacementPose pose = resolveHoverPose(mc, look, (double) partialTick);
		if (pose == null) return false;
		// Uses the same Alt state as the payload, so the local check matches what the server is
		// told.
		if (CoasterCartLinkPlacement.rejectsLinkPlacement(
				mc.level,
				stack,
				pose,
				(double) partialTick,
				CoasterCartLinkSnapClient.isSuppressLinkSnap())) {
			PlayerCompat.displayClientMessage(
					mc.player,
					CoasterTrackPlacement.placementErrorMessage("sampcoasters.cart.link_too_far"),
					true);
			return false;
		}
		// Snap may move the pose, so the obstruction check below tests the snapped position.
		pose = CoasterCartLinkPlacement.applyLinkSnapIfSelected(
				mc.level, stack, pose, (double) partialTick, CoasterCartLinkSnapClient.isSuppressLinkSnap());
		// A local check; if blocked, a message is shown and no packet is sent.
		if (CoasterCartPlacementCollision.hasPodObstruction(mc.level, pose.zoneOriginWorld(), pose.orientation(), partialTick)) {
			PlayerCompat.displayClientMessage(
					mc.player,
					CoasterTrackPlacement.placementErrorMessage("sampcoasters.bogie.no_room_for_placement"),
					true);
			return false;
		}
		PacketSend.sendToServer(new CoasterCartMidTrackPlacePayload(
				midSpanRasterHint(),
				look,
				cartHand,
				CoasterCartLinkSnapClient.isSuppressLinkSnap()));
		return true;
	}

	public static boolean holdingCoasterCart(Minecraft mc) {
		return mc.player != null && handWithCoasterCart(mc.player) != null;
	}

	/** True while the peer-hit pipeline is steering at the generic coaster material curve. */
	public static boolean midSpanCurveHover() {
		// Requires an active peer-hit curve whose material id equals the coaster material's id.
		if (!AnchorPeerCurveHit.isActive()) return false;
		BezierConnection bc = AnchorPeerCurveHit.curve();
		return bc != null && bc.getMaterial().getId().equals(CoasterTrackMaterials.COASTER.getId());
	}

	/** Resolves the placement pose. Prefers a placement on the hovered coaster curve; falls back to
	 *  the mid-span resolution using the raster hint. */
	@Nullable
	public static CoasterCartMidTrackPlacement.PlacementPose resolveHoverPose(
			Minecraft mc,
			Vec3 look,
			@Nullable Double partialTick) {
		if (mc.level == null || mc.player == null) return null;
		// Curve resolution is tried first. A null from it falls through to the raster-hint
		// mid-span path rather than failing.
		if (midSpanCurveHover()) {
			BezierConnection bc = AnchorPeerCurveHit.curve();
			if (bc != null) {
				CoasterCartMidTrackPlacement.PlacementPose pose = CoasterCartMidTrackPlacement.resolveForCurve(
						mc.level, mc.player, bc, look, partialTick);
				if (pose != null) return pose;
			}
		}
		return CoasterCartMidTrackPlacement.resolveMidSpan(mc.level, mc.player, look, partialTick, midSpanRasterHint());
	}

	@Nullable
	public static BlockPos midSpanRasterHint() {
		// Prefers the raster block, then the focus anchor; returns null if neither exists.
		BlockPos raster = AnchorPeerCurveHit.rasterBlockPos();
		return raster != null ? raster : AnchorPeerCurveHit.focusAnchor();
	}

	/** True when the crosshair is on a block accepted as a cart placement anchor. */
	public static boolean anchorHover() {
		return anchorHoverPos() != null;
	}

	@Nullable
	public static BlockPos anchorHoverPos() {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null || mc.hitResult == null) return null;
		// Only block hits can be anchors; entity or miss results give null.
		if (mc.hitResult.getType() != HitResult.Type.BLOCK) return null;
		BlockPos pos = ((BlockHitResult) mc.hitResult).getBlockPos();
		return CoasterCartMidTrackPlacement.isAcceptedAnchor(mc.level, pos) ? pos : null;
	}

	/**
	 * True for either a curve hover or an accepted anchor block.
	 */
	public static boolean placementPreviewActive() {
		return midSpanCurveHover() || anchorHover();
	}

	@Nullable
	private static InteractionHand handWithCoasterCart(Player player) {
		// Main hand is checked first, so it wins when both hands hold carts.
		if (player.getMainHandItem().is(SampCoasters.COASTER_CART.get())) return InteractionHand.MAIN_HAND;
		if (player.getOffhandItem().is(SampCoasters.COASTER_CART.get())) return InteractionHand.OFF_HAND;
		return null;
	}
}
