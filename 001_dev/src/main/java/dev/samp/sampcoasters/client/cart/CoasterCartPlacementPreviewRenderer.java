/*
 * Each client tick decides whether to show a rotated unit-cube outline where a held coaster cart
 * would be placed, and picks its color. A placement pose is resolved from either a mid-span curve
 * hover or an anchor block hover. If a held cart stack carries a link selection, the link logic
 * may adjust that pose and report the center distance and whether the link is too far. A
 * pod-obstruction check then picks the blocked, link or valid color. A too-far link instead hides
 * the outline and sets a flag that the two public getters expose, and while linking a particle
 * span and an action-bar message are also shown.
 */
package dev.samp.sampcoasters.client.cart;

import com.zurrtum.create.catnip.theme.Color;
import com.zurrtum.create.client.catnip.animation.AnimationTickHolder;
import com.zurrtum.create.client.catnip.outliner.Outliner;

import dev.samp.sampcoasters.SampCoasters;
import dev.samp.sampcoasters.compat.McClientCompat;
import dev.samp.sampcoasters.compat.PlayerCompat;
import dev.samp.sampcoasters.item.CoasterCartItem;
import dev.samp.sampcoasters.track.cart.CoasterCartLinkPlacement;
import dev.samp.sampcoasters.track.cart.CoasterCartLinkSelection;
import dev.samp.sampcoasters.track.cart.CoasterCartMidTrackPlacement;
import dev.samp.sampcoasters.track.cart.CoasterCartPlacementCollision;
import dev.samp.sampcoasters.track.cart.CoasterCartResolve;
import dev.samp.sampphysics.api.Pod;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Client cart-zone placement preview outline.
 */
public final class CoasterCartPlacementPreviewRenderer {

    private static final String OUTLINER_KEY_PREFIX = "coaster_cart_placement_preview";
    /**
     * Used only when the pose is unobstructed and no link adjustment applied.
     */
    private static final int VALID_OUTLINE_COLOR = Color.mixColors(0x9E9E9E, 0x95CD41, 0.8f);
    private static final int LINK_PLACEMENT_OUTLINE_COLOR = 0x1D9CCF;
    private static final int BLOCKED_OUTLINE_COLOR = 0xFF4747;

    /**
     * Reset at the start of every clientTick and set only when the link adjustment reports tooFar,
     * so it always reflects the latest tick.
     */
    private static boolean linkPlacementTooFar;

    private CoasterCartPlacementPreviewRenderer() {
    }

    public static boolean isLinkPlacementTooFar() {
        return linkPlacementTooFar;
    }

    /**
     * Partner outlines switch to the blocked color whenever the latest tick found the link too
     * far.
     */
    public static int linkPartnerOutlineColor() {
        return linkPlacementTooFar ? BLOCKED_OUTLINE_COLOR : LINK_PLACEMENT_OUTLINE_COLOR;
    }

    /**
     * True only while a coaster cart is held and the hover is on a mid-span curve.
     */
    public static boolean suppressDefaultCurveHighlight(Minecraft mc) {
        return CoasterCartMidTrackPlacementClient.holdingCoasterCart(mc)
            && CoasterCartMidTrackPlacementClient.midSpanCurveHover();
    }

    public static void clientTick(Minecraft mc) {
        // Cleared first so every early return below leaves the flag false.
        linkPlacementTooFar = false;
        Outliner outliner = Outliner.getInstance();
        // A missing player or level, a hidden GUI, no held cart or an inactive preview all remove
        // the outline so it does not linger from an earlier tick.
        if (mc.player == null || mc.level == null || McClientCompat.guiHidden(mc)
            || !CoasterCartMidTrackPlacementClient.holdingCoasterCart(mc)
            || !CoasterCartMidTrackPlacementClient.placementPreviewActive()) {
            clearOutlines(outliner);
            return;
        }

        float partialTick = AnimationTickHolder.getPartialTicks(mc.level);
        CoasterCartMidTrackPlacement.PlacementPose pose = resolvePreviewPose(mc, partialTick);
        if (pose == null) {
            clearOutlines(outliner);
            return;
        }

        // Null unless a held cart stack has a link selection, in which case the pose may be
        // adjusted toward the link target.
        ItemStack linkStack = linkTargetStack(mc);
        // NaN remains only when not linking, and it is read only in the linking branch.
        double linkDistanceBlocks = Double.NaN;
        Vec3 partnerCenter = null;
        boolean linking = false;
        boolean linkTooFar = false;
        if (linkStack != null) {
            CoasterCartLinkPlacement.AdjustedPlacement adjusted = CoasterCartLinkPlacement.adjustForLinkSelection(
                mc.level,
                linkStack,
                pose,
                Double.valueOf(partialTick),
                CoasterCartLinkSnapClient.isSuppressLinkSnap()
            );
            // A null result means the link adjustment does not apply, so the unadjusted pose is
            // kept and linking stays false.
            if (adjusted != null) {
                pose = adjusted.pose();
                linkDistanceBlocks = adjusted.centerDistanceBlocks();
                linkTooFar = adjusted.tooFar();
                linking = true;
                UUID linkTargetId = CoasterCartLinkSelection.readLinkTarget(linkStack);
                if (linkTargetId != null) {
                    Pod partnerCart = CoasterCartResolve.findCartById(mc.level, linkTargetId);
                    // An unresolved or removed partner leaves partnerCenter null, which skips the
                    // particle span but still shows the distance message.
                    if (partnerCart != null && !partnerCart.isRemoved()) {
                        partnerCenter = CoasterCartLinkPlacement.partnerBearingCenterWorld(partnerCart, (double) partialTick);
                    }
                }
            }
        }

        // Checked on the final, possibly link-adjusted pose, so the color matches where the cart
        // would actually go.
        boolean obstructed = CoasterCartPlacementCollision.hasPodObstruction(
            mc.level,
            pose.zoneOriginWorld(),
            pose.orientation(),
            partialTick
        );

        // When too far, no outline is drawn; the flag lets partner outlines show the blocked color
        // instead.
        if (linkTooFar) {
            linkPlacementTooFar = true;
            clearOutlines(outliner);
        } else {
            // Obstruction takes precedence over the link color, which in turn takes precedence
            // over the valid color.
            int color = obstructed ? BLOCKED_OUTLINE_COLOR : linking ? LINK_PLACEMENT_OUTLINE_COLOR : VALID_OUTLINE_COLOR;
            CoasterCartOutlineRenderer.showRotatedUnitCubeOutline(
                outliner,
                OUTLINER_KEY_PREFIX,
                pose.zoneOriginWorld(),
                pose.orientation(),
                color
            );
        }

        if (linking) {
            // The particle span is drawn only within range, with a known partner, and when the
            // level is a ClientLevel.
            if (!linkTooFar && partnerCenter != null && mc.level instanceof ClientLevel level) {
                Vec3 previewCenter = CoasterCartLinkPlacement.bearingCenterWorld(pose.zoneOriginWorld(), pose.orientation());
                CoasterCartLinkPreviewParticles.spawnSpan(level, partnerCenter, previewCenter);
            }
            // Sent every tick while linking, either as the too-far warning or as the current
            // center distance.
            PlayerCompat.displayClientMessage(mc.player, linkTooFar
                ? CoasterCartLinkPlacement.linkTooFarActionBarComponent()
                : CoasterCartLinkPlacement.linkDistanceActionBarComponent(linkDistanceBlocks), true);
        }
    }

    private static void clearOutlines(Outliner outliner) {
        CoasterCartOutlineRenderer.clear(outliner, OUTLINER_KEY_PREFIX);
    }

    private static @Nullable ItemStack linkTargetStack(Minecraft mc) {
        CoasterCartItem cart = SampCoasters.COASTER_CART.get();
        // The main hand is checked first, so a linked stack there wins if both hands hold one.
        if (mc.player.getMainHandItem().is(cart) && CoasterCartItem.hasLinkSelection(mc.player.getMainHandItem())) {
            return mc.player.getMainHandItem();
        }
        if (mc.player.getOffhandItem().is(cart) && CoasterCartItem.hasLinkSelection(mc.player.getOffhandItem())) {
            return mc.player.getOffhandItem();
        }
        return null;
    }

    private static @Nullable CoasterCartMidTrackPlacement.PlacementPose resolvePreviewPose(Minecraft mc, float partialTick) {
        if (mc.level == null || mc.player == null) {
            return null;
        }
        // Mid-span curve hover takes precedence over anchor hover; with neither, there is no pose
        // and the outline is cleared.
        if (CoasterCartMidTrackPlacementClient.midSpanCurveHover()) {
            return CoasterCartMidTrackPlacementClient.resolveHoverPose(mc, mc.player.getLookAngle(), (double) partialTick);
        }
        BlockPos anchor = CoasterCartMidTrackPlacementClient.anchorHoverPos();
        if (anchor == null) {
            return null;
        }
        return CoasterCartMidTrackPlacement.resolveFromAnchor(
            mc.level,
            mc.player,
            anchor,
            mc.player.getLookAngle(),
            null,
            Double.valueOf(partialTick)
        );
    }
}
