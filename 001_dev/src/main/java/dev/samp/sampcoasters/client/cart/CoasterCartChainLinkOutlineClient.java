/*
 * Runs once per client tick to show which carts an iron chain in the main hand would couple. It
 * reads the cart id stored on the chain and outlines that cart. If the crosshair is on a different
 * cart, it outlines that cart too and measures the distance between the two bearing centers. Both
 * outlines get the blocked or the linkable color, depending on whether that distance is rejected.
 * Accepted pairs also get preview particles between their bearing centers, and the distance or the
 * rejection goes to the action bar. The two outliner keys carry over between ticks, and every
 * early exit clears both so no stale box stays on screen.
 */
package dev.samp.sampcoasters.client.cart;

import com.zurrtum.create.client.catnip.animation.AnimationTickHolder;
import com.zurrtum.create.client.catnip.outliner.Outliner;

import dev.samp.sampcoasters.client.track.BezierHandleClientSounds;
import dev.samp.sampcoasters.compat.McClientCompat;
import dev.samp.sampcoasters.compat.PlayerCompat;
import dev.samp.sampcoasters.track.cart.CoasterCartChainLinkInteraction;
import dev.samp.sampcoasters.track.cart.CoasterCartLinkPlacement;
import dev.samp.sampcoasters.track.cart.CoasterCartLinkSelection;
import dev.samp.sampcoasters.track.cart.CoasterCartMidTrackPlacement;
import dev.samp.sampcoasters.track.cart.CoasterCartResolve;
import dev.samp.sampphysics.api.Pod;
import dev.samp.sampphysics.api.PoseCopy;

import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/** Cart-to-cart link outlines and pair preview particles while holding an IRON_CHAIN. */
@Environment(EnvType.CLIENT)
public final class CoasterCartChainLinkOutlineClient {
    public static void playDenyIfCoupleBlocked(ItemStack chain, Pod clickedCart) {
        BezierHandleClientSounds.playCreateDeny();
    }

    /**
     * The keys name the two outline entries, so each tick replaces or clears the same boxes
     * instead of adding new ones.
     */
    private static final String OUTLINER_KEY_SELECTED = "coaster_cart_chain_link_selected";
    private static final String OUTLINER_KEY_HOVER = "coaster_cart_chain_link_hover";
    private static final int BLOCKED_OUTLINE_COLOR = 0xFF4747;
    private static final int LINKABLE_OUTLINE_COLOR = 0x1D9CCF;

    private CoasterCartChainLinkOutlineClient() {}

    public static void clientTick(Minecraft mc) {
        Outliner outliner = Outliner.getInstance();
        // With no player or level, or with the GUI hidden, both outlines are cleared rather than
        // frozen at their last position.
        if (mc.player == null || mc.level == null || McClientCompat.guiHidden(mc)) {
            clear(outliner);
            return;
        }
        ItemStack chain = mc.player.getMainHandItem();
        if (!chain.is(Items.IRON_CHAIN) || !CoasterCartLinkSelection.hasLinkTarget(chain)) {
            clear(outliner);
            return;
        }
        UUID selectedId = CoasterCartLinkSelection.readLinkTarget(chain);
        if (selectedId == null) {
            clear(outliner);
            return;
        }
        float partialTick = AnimationTickHolder.getPartialTicks(mc.level);
        Pod selectedCart = CoasterCartResolve.findCartById(mc.level, selectedId);
        if (selectedCart == null || selectedCart.isRemoved()) {
            clear(outliner);
            return;
        }
        Pod hoverCart = mc.hitResult == null
            ? null
            : CoasterCartChainLinkInteraction.resolveHoveredCart(mc.level, mc.hitResult);
        // Hovering the selected cart itself counts as no partner, so a cart is never shown as
        // linked to itself.
        boolean linkingToHover = hoverCart != null && !hoverCart.id().equals(selectedId);
        // NaN marks a distance that was never measured; both distances stay NaN when there is no
        // partner.
        double linkDistance = Double.NaN;
        double rawDistance = Double.NaN;
        boolean linkRejected = false;
        Vec3 selectedCenter = null;
        Vec3 hoverCenter = null;
        if (linkingToHover) {
            // The raw bearing-center distance alone decides rejection. linkDistance is resolved
            // with the link-snap suppression flag and is only shown for an accepted pair.
            rawDistance = CoasterCartLinkPlacement.bearingCenterDistance(selectedCart, hoverCart, (double) partialTick);
            linkDistance = CoasterCartLinkPlacement.resolveChainLinkDistance(
                mc.level,
                selectedCart,
                hoverCart,
                (double) partialTick,
                CoasterCartLinkSnapClient.isSuppressLinkSnap()
            );
            // A NaN raw distance counts as rejected, so a pair whose distance can't be measured is
            // drawn as blocked.
            linkRejected = Double.isNaN(rawDistance) || CoasterCartLinkPlacement.rejectsLinkDistance(rawDistance);
            selectedCenter = CoasterCartLinkPlacement.partnerBearingCenterWorld(selectedCart, (double) partialTick);
            hoverCenter = CoasterCartLinkPlacement.partnerBearingCenterWorld(hoverCart, (double) partialTick);
        }

        // Without a partner, linkRejected stays false and the selected cart always gets the
        // linkable color.
        int selectedColor = linkRejected ? BLOCKED_OUTLINE_COLOR : LINKABLE_OUTLINE_COLOR;
        drawCartOutline(outliner, OUTLINER_KEY_SELECTED, selectedCart, partialTick, selectedColor);

        if (linkingToHover && hoverCart != null) {
            int hoverColor = linkRejected ? BLOCKED_OUTLINE_COLOR : LINKABLE_OUTLINE_COLOR;
            drawCartOutline(outliner, OUTLINER_KEY_HOVER, hoverCart, partialTick, hoverColor);
            // Particles need a ClientLevel and both bearing centers; a rejected pair still gets
            // red outlines but no particles.
            if (!linkRejected && selectedCenter != null && hoverCenter != null
                && mc.level instanceof ClientLevel clientLevel) {
                CoasterCartLinkPreviewParticles.spawnSpan(clientLevel, selectedCenter, hoverCenter);
            }
        } else {
            CoasterCartOutlineRenderer.clear(outliner, OUTLINER_KEY_HOVER);
        }
        // The message only shows while a partner is hovered; a rejected pair reports the raw
        // distance that failed the check.
        if (linkingToHover) {
            PlayerCompat.displayClientMessage(
                mc.player,
                linkRejected
                    ? CoasterCartLinkPlacement.linkDistanceRejectActionBarComponent(rawDistance)
                    : CoasterCartLinkPlacement.linkDistanceActionBarComponent(linkDistance),
                true
            );
        }
    }

    private static void drawCartOutline(
        Outliner outliner,
        String key,
        Pod cart,
        float partialTick,
        int color
    ) {
        // The cart pose is interpolated into a fresh PoseCopy for this frame. If no zone origin
        // can be derived from it, this key's outline is cleared rather than left at an old spot.
        PoseCopy pose = new PoseCopy();
        cart.poseBetween(partialTick, pose);
        Vec3 zoneOrigin = CoasterCartMidTrackPlacement.zoneOriginFromPlacedCart(cart, pose);
        if (zoneOrigin == null) {
            CoasterCartOutlineRenderer.clear(outliner, key);
            return;
        }
        CoasterCartOutlineRenderer.showRotatedUnitCubeOutline(outliner, key, zoneOrigin, pose.rotation(), color);
    }

    private static void clear(Outliner outliner) {
        CoasterCartOutlineRenderer.clear(outliner, OUTLINER_KEY_SELECTED);
        CoasterCartOutlineRenderer.clear(outliner, OUTLINER_KEY_HOVER);
    }
}
