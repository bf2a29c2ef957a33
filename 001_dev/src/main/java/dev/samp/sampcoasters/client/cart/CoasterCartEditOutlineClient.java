/*
 * Each client tick draws, or clears, an outline around the cart selected in edit mode, always
 * under the same outliner key. Every early exit clears that key, so no outline is left once
 * editing stops, the GUI is hidden or the cart is gone. The colour shows whether the cart has any
 * train link partners in the current dimension. The outline is a unit cube at the cart's zone
 * origin, rotated by the pose interpolated at the current partial tick.
 */
package dev.samp.sampcoasters.client.cart;

import com.zurrtum.create.client.catnip.animation.AnimationTickHolder;
import com.zurrtum.create.client.catnip.outliner.Outliner;

import dev.samp.sampcoasters.compat.McClientCompat;
import dev.samp.sampcoasters.track.cart.CoasterCartMidTrackPlacement;
import dev.samp.sampcoasters.track.cart.CoasterCartResolve;
import dev.samp.sampphysics.api.Pod;
import dev.samp.sampphysics.api.PoseCopy;

import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

@Environment(EnvType.CLIENT)
public final class CoasterCartEditOutlineClient {
    /**
     * A single fixed key, so each draw replaces the last outline and one clear removes it.
     */
    private static final String OUTLINER_KEY = "coaster_cart_edit_active";
    /**
     * Yellow when the cart has link partners, grey when it has none.
     */
    private static final int OUTLINE_COLOR_CONNECTED = 0xFFDD55;
    private static final int OUTLINE_COLOR_UNCONNECTED = 0x888888;

    private CoasterCartEditOutlineClient() {}

    public static void clientTick(Minecraft mc) {
        Outliner outliner = Outliner.getInstance();
        if (!CoasterCartEditMode.isActive()) {
            CoasterCartOutlineRenderer.clear(outliner, OUTLINER_KEY);
            return;
        }
        if (mc.player == null
                || mc.level == null
                || McClientCompat.guiHidden(mc)) {
            CoasterCartOutlineRenderer.clear(outliner, OUTLINER_KEY);
            return;
        }
        UUID cartId = CoasterCartEditMode.getActiveCartId();
        if (cartId == null) {
            CoasterCartOutlineRenderer.clear(outliner, OUTLINER_KEY);
            return;
        }
        Pod cart = CoasterCartResolve.findCartById(mc.level, cartId);
        if (cart == null || cart.isRemoved()) {
            CoasterCartOutlineRenderer.clear(outliner, OUTLINER_KEY);
            return;
        }
        float partialTick = AnimationTickHolder.getPartialTicks(mc.level);
        // An empty partner set for the cart in this dimension selects the unconnected colour.
        boolean hasConnections =
                !CoasterCartTrainLinkClientState.partnerIds(mc.level.dimension(), cartId).isEmpty();
        int color = hasConnections ? OUTLINE_COLOR_CONNECTED : OUTLINE_COLOR_UNCONNECTED;
        drawCartOutline(outliner, cart, partialTick, color);
    }

    private static void drawCartOutline(
            Outliner outliner, Pod cart, float partialTick, int color) {
        // The interpolated pose keeps the outline in step with the rendered cart between ticks.
        PoseCopy pose = new PoseCopy();
        cart.poseBetween(partialTick, pose);
        Vec3 zoneOrigin =
                CoasterCartMidTrackPlacement.zoneOriginFromPlacedCart(cart, pose);
        // No zone origin can be derived for the cart, so the outline is cleared.
        if (zoneOrigin == null) {
            CoasterCartOutlineRenderer.clear(outliner, OUTLINER_KEY);
            return;
        }
        CoasterCartOutlineRenderer.showRotatedUnitCubeOutline(
                outliner, OUTLINER_KEY, zoneOrigin, pose.rotation(), color);
    }
}
