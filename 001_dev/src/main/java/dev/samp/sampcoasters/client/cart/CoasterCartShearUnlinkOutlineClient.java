/*
 * Each client tick, when shears are held and the crosshair is on a cart that has train-link
 * partners, this outlines that cart's placement zone using its pose at the current partial tick.
 * Each failing condition clears the outline under the same fixed key, so it disappears as soon as
 * the hover ends. These conditions are: no player or level, a hidden GUI, active edit mode, no
 * shears, no hovered cart, no partners, or no zone origin.
 */
package dev.samp.sampcoasters.client.cart;

import com.zurrtum.create.client.catnip.animation.AnimationTickHolder;
import com.zurrtum.create.client.catnip.outliner.Outliner;

import dev.samp.sampcoasters.compat.McClientCompat;
import dev.samp.sampcoasters.track.cart.CoasterCartChainLinkInteraction;
import dev.samp.sampcoasters.track.cart.CoasterCartMidTrackPlacement;
import dev.samp.sampcoasters.track.cart.CoasterCartShearUnlinkInteraction;
import dev.samp.sampphysics.api.Pod;
import dev.samp.sampphysics.api.PoseCopy;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Hovering a linked cart with shears in hand outlines its placement zone in red.
 */
@Environment(EnvType.CLIENT)
public final class CoasterCartShearUnlinkOutlineClient {
    private static final String OUTLINER_KEY = "coaster_cart_shear_unlink";
    private static final int OUTLINE_COLOR = 0xFF4747;

    private CoasterCartShearUnlinkOutlineClient() {
    }

    public static void clientTick(Minecraft mc) {
        Outliner outliner = Outliner.getInstance();
        if (mc.player == null || mc.level == null
            || McClientCompat.guiHidden(mc) || CoasterCartEditMode.isActive()) {
            CoasterCartOutlineRenderer.clear(outliner, OUTLINER_KEY);
            return;
        }

        // The main hand is preferred, and ItemStack.EMPTY comes back when neither hand qualifies.
        ItemStack shears = shearsInHand(mc);
        if (!CoasterCartShearUnlinkInteraction.holdingShears(shears)) {
            CoasterCartOutlineRenderer.clear(outliner, OUTLINER_KEY);
            return;
        }

        // With no hit result there is no hovered cart, and the outline is cleared.
        Pod hoverCart = mc.hitResult == null ? null
            : CoasterCartChainLinkInteraction.resolveHoveredCart(mc.level, mc.hitResult);
        if (hoverCart == null
            || CoasterCartTrainLinkClientState.partnerIds(mc.level.dimension(), hoverCart.id()).isEmpty()) {
            CoasterCartOutlineRenderer.clear(outliner, OUTLINER_KEY);
            return;
        }

        float partialTick = AnimationTickHolder.getPartialTicks(mc.level);
        // A fresh pose is filled by poseBetween for the partial tick, so the outline follows the
        // cart between ticks.
        PoseCopy pose = new PoseCopy();
        hoverCart.poseBetween(partialTick, pose);
        Vec3 zoneOrigin = CoasterCartMidTrackPlacement.zoneOriginFromPlacedCart(hoverCart, pose);
        // A null origin means no zone can be derived from this cart's pose, so nothing is
        // outlined.
        if (zoneOrigin == null) {
            CoasterCartOutlineRenderer.clear(outliner, OUTLINER_KEY);
            return;
        }
        CoasterCartOutlineRenderer.showRotatedUnitCubeOutline(
            outliner, OUTLINER_KEY, zoneOrigin, pose.rotation(), OUTLINE_COLOR);
    }

    private static @Nullable ItemStack shearsInHand(Minecraft mc) {
        var main = mc.player.getMainHandItem();
        if (CoasterCartShearUnlinkInteraction.holdingShears(main)) {
            return main;
        }
        var off = mc.player.getOffhandItem();
        return CoasterCartShearUnlinkInteraction.holdingShears(off) ? off : ItemStack.EMPTY;
    }
}
