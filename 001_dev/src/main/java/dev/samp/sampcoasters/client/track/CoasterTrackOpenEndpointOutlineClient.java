/*
 * Works out which Track Anchorpoint endpoint of the hovered coaster curve the player means, and
 * runs a two-press connect flow on it. The hovered curve comes from an active anchor-peer hit
 * first, or else from the track outline's current bezier selection. Each candidate endpoint's
 * anchor center is mapped into world space through the path graph, and the one nearest the hover
 * point wins. The first use press stores a first selection on the held stack and tells the server.
 * The second press reads that selection back, tries the connection, and then either clears the
 * pending state and sends the second payload, or plays a deny sound.
 */
package dev.samp.sampcoasters.client.track;

import com.zurrtum.create.AllSoundEvents;
import com.zurrtum.create.client.catnip.animation.AnimationTickHolder;
import com.zurrtum.create.client.content.trains.track.TrackBlockOutline;
import com.zurrtum.create.content.trains.track.BezierConnection;

import dev.samp.sampcoasters.track.CoasterBezierRailFrames;
import dev.samp.sampcoasters.track.CoasterTrackAnchorFirstFromCurvePayload;
import dev.samp.sampcoasters.track.CoasterTrackAnchorSecondFromCurvePayload;
import dev.samp.sampcoasters.track.CoasterTrackItem;
import dev.samp.sampcoasters.track.CoasterTrackPlacement;
import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlockEntity;
import dev.samp.sampcoasters.track.graph.CoasterPathGraphManager;
import dev.samp.sampcoasters.wiring.net.PacketSend;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Client helpers for picking Track Anchorpoint endpoints of the hovered coaster curve.
 */
public final class CoasterTrackOpenEndpointOutlineClient {
    private CoasterTrackOpenEndpointOutlineClient() {
    }

    /**
     * Handles a main-hand use-key press while holding coaster track over a coaster curve: the first press selects the
     * nearest open endpoint, the second tries to connect to it. Returns {@code true} only when the press was consumed.
     */
    public static boolean onUseItemKey(InteractionHand hand) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            return false;
        }
        if (hand != InteractionHand.MAIN_HAND) {
            return false;
        }
        if (mc.player.isShiftKeyDown()) {
            // Shift+use is left to the regular handling.
            return false;
        }
        ItemStack stack = mc.player.getMainHandItem();
        if (!(stack.getItem() instanceof CoasterTrackItem)) {
            return false;
        }
        // The stored first selection also acts as the exclusion. When it lies on either end of the
        // hovered curve, no endpoint resolves and the press is not consumed.
        BlockPos exclude = CoasterTrackPlacement.hasAnchorFirstSelection(stack) ? CoasterTrackPlacement.readAnchorFirstSelection(stack) : null;
        BlockPos anchor = resolveClosestCurveEndpoint(mc, exclude, true);
        if (anchor == null) {
            return false;
        }
        // With no stored first selection, this press is the first one: the anchor is recorded
        // client-side and sent to the server.
        if (exclude == null) {
            CoasterTrackPlacement.applyAnchorFirstSelection(mc.level, stack, anchor);
            PacketSend.sendToServer(new CoasterTrackAnchorFirstFromCurvePayload(anchor));
        } else if (CoasterTrackPlacement.tryConnectSecondAnchorFromCurve(mc.level, mc.player, stack, anchor)) {
            // Clear the client-side pending selection; the server is informed by the payload below.
            BezierHandleClientSounds.playCommitSuccessSound(mc);
            CoasterTrackItem.clearPendingConnection(stack);
            // The modified stack is written back to the main hand so the cleared pending
            // connection takes effect.
            mc.player.setItemInHand(InteractionHand.MAIN_HAND, stack);
            PacketSend.sendToServer(new CoasterTrackAnchorSecondFromCurvePayload(anchor, exclude));
        } else {
            // Second selection could not be connected.
            AllSoundEvents.DENY.playFrom(mc.player, 1f, 1f);
        }
        // The deny branch also returns true, so a failed connect still consumes the press.
        return true;
    }

    /** Nearest open (fewer than two legs) anchored endpoint of the hovered coaster curve. */
    public static @Nullable BlockPos resolveClosestOpenAnchor(Minecraft mc) {
        // With no player the stack is EMPTY; findCoasterTrackStack returns null when neither hand
        // holds coaster track, which the next line guards against.
        ItemStack stack = mc.player == null ? ItemStack.EMPTY : findCoasterTrackStack(mc.player);
        BlockPos exclude = stack != null && CoasterTrackPlacement.hasAnchorFirstSelection(stack)
            ? CoasterTrackPlacement.readAnchorFirstSelection(stack) : null;
        return resolveClosestCurveEndpoint(mc, exclude, true);
    }

    /**
     * Accepts any anchored endpoint of the hovered curve, whatever its leg count, and ignores any
     * first selection.
     */
    public static @Nullable BlockPos resolveClosestCurveAnchor(Minecraft mc) {
        return resolveClosestCurveEndpoint(mc, null, false);
    }

    public static @Nullable HoveredCoasterCurve resolveHoveredCoasterCurve(Minecraft mc) {
        if (mc.player == null || mc.level == null) {
            return null;
        }
        float pt = AnimationTickHolder.getPartialTicks(mc.level);
        return resolveHoveredCurve(mc, mc.level, pt);
    }

    /**
     * Gives callers the same interpolated anchor center that is used for nearest-endpoint picking.
     */
    public static Vec3 anchorJunctionWorld(Level level, BlockPos anchor, float partialTick) {
        return anchorCenterWorld(level, anchor, partialTick);
    }

    private static @Nullable BlockPos resolveClosestCurveEndpoint(
        Minecraft mc,
        @Nullable BlockPos excludeAnchor,
        boolean openEndpointsOnly
    ) {
        if (mc.player == null || mc.level == null) {
            return null;
        }
        float pt = AnimationTickHolder.getPartialTicks(mc.level);
        HoveredCoasterCurve hovered = resolveHoveredCurve(mc, mc.level, pt);
        if (hovered == null) {
            return null;
        }
        BlockPos ep1 = hovered.bc().bePositions.getFirst();
        BlockPos ep2 = hovered.bc().bePositions.getSecond();
        // The whole curve is rejected, not just the matching end, when it touches the excluded
        // anchor.
        if (openEndpointsOnly && excludeAnchor != null && (excludeAnchor.equals(ep1) || excludeAnchor.equals(ep2))) {
            return null;
        }
        // Nearest qualifying endpoint to the hover point.
        BlockPos closest = null;
        // Starting at infinity means the first qualifying endpoint is always taken. Because the
        // comparison is strict, a tie such as 4.0 against 4.0 keeps ep1.
        double bestDistSq = Double.POSITIVE_INFINITY;
        for (BlockPos ep : new BlockPos[]{ ep1, ep2 }) {
            // When only open endpoints are requested, isOpenEndpoint already requires an
            // anchorpoint block entity; the next check filters non-anchors in the other mode.
            if (openEndpointsOnly && !isOpenEndpoint(mc.level, ep)) {
                continue;
            }
            if (!isCurveEndpointAnchor(mc.level, ep)) {
                continue;
            }
            double d = hovered.hoverWorld().distanceToSqr(anchorCenterWorld(mc.level, ep, pt));
            if (d < bestDistSq) {
                bestDistSq = d;
                closest = ep;
            }
        }
        return closest;
    }

    /** True when {@code pos} holds a Track Anchorpoint block entity. */
    private static boolean isCurveEndpointAnchor(Level level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof CoasterAnchorpointBlockEntity;
    }

    private static boolean isOpenEndpoint(Level level, BlockPos pos) {
        // An anchor with zero or one leg counts as open; two or more legs make it closed.
        return level.getBlockEntity(pos) instanceof CoasterAnchorpointBlockEntity be && be.legCount() < 2;
    }

    private static Vec3 anchorCenterWorld(Level level, BlockPos anchor, float partialTick) {
        // The block-local center is moved into world space through the path graph at the given
        // partial tick, so the picking distance follows the rendered anchor position.
        Vec3 local = CoasterAnchorpointBlockEntity.worldCenter(level, anchor);
        return CoasterPathGraphManager.podWorldPosition(level, anchor, local, (double) partialTick);
    }

    private static @Nullable HoveredCoasterCurve resolveHoveredCurve(Minecraft mc, Level level, float pt) {
        // An active peer hit takes priority. If its curve is missing or not a coaster curve, the
        // result is null and the outline selection is not consulted.
        if (AnchorPeerCurveHit.isActive()) {
            BezierConnection bc = AnchorPeerCurveHit.curve();
            if (bc != null && CoasterBezierRailFrames.isCoaster(bc)) {
                BlockPos focus = AnchorPeerCurveHit.focusAnchor();
                Vec3 hoverWorld = plotLocalMidToWorld(mc, AnchorPeerCurveHit.vec(), focus, pt);
                return new HoveredCoasterCurve(bc, hoverWorld);
            }
            return null;
        }
        TrackBlockOutline.BezierPointSelection sel = TrackBlockOutline.result;
        if (sel == null) {
            return null;
        }
        BezierConnection bc = TrackOutlineBezierAccess.primaryBezierForSelection(sel);
        // The outline selection's hit vector is used directly as the world hover point.
        return bc != null && CoasterBezierRailFrames.isCoaster(bc) ? new HoveredCoasterCurve(bc, sel.vec()) : null;
    }

    private static Vec3 plotLocalMidToWorld(Minecraft mc, Vec3 plotLocalMid, BlockPos anchorPos, float pt) {
        // Outside any pod the zone-local point is already in world space.
        return CoasterAnchorClientSpace.toRenderWorld(mc.level, anchorPos, plotLocalMid, pt);
    }

    /**
     * The main hand is checked before the offhand, so a stack in the main hand wins when both
     * hands hold coaster track.
     */
    private static @Nullable ItemStack findCoasterTrackStack(LocalPlayer player) {
        ItemStack main = player.getMainHandItem();
        if (main.getItem() instanceof CoasterTrackItem) {
            return main;
        }
        ItemStack off = player.getOffhandItem();
        if (off.getItem() instanceof CoasterTrackItem) {
            return off;
        }
        return null;
    }

}
