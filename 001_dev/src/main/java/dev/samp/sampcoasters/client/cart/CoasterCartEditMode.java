/*
 * Holds the one cart that is selected for editing with the wrench on the client. A wrench click on
 * a cart within reach selects it and clears bezier handle editing, so that only one edit mode is
 * active at a time. A further click on the cart already selected sends a link-distance edit packet
 * instead, carrying the sneak state. clientTick drops the selection as soon as a screen opens,
 * neither hand holds the wrench, the cart is gone or it leaves reach. Each click that acts swings
 * the wrench hand and plays a rotate sound.
 */
package dev.samp.sampcoasters.client.cart;

import com.zurrtum.create.AllItems;
import com.zurrtum.create.AllSoundEvents;
import com.zurrtum.create.client.catnip.animation.AnimationTickHolder;

import dev.samp.sampcoasters.client.track.BezierHandleClientSounds;
import dev.samp.sampcoasters.client.track.BezierHandleEditMode;
import dev.samp.sampcoasters.compat.McClientCompat;
import dev.samp.sampcoasters.compat.McCompat;
import dev.samp.sampcoasters.track.cart.CoasterCartLinkDistanceEditPayload;
import dev.samp.sampcoasters.track.cart.CoasterCartLinkPlacement;
import dev.samp.sampcoasters.track.cart.CoasterCartResolve;
import dev.samp.sampcoasters.wiring.net.PacketSend;
import dev.samp.sampphysics.api.Pod;

import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

@Environment(EnvType.CLIENT)
public final class CoasterCartEditMode {
    /**
     * The selected cart's pod id; null means edit mode is off.
     */
    @Nullable
    private static UUID activeCartId;

    private CoasterCartEditMode() {}

    public static boolean isActive() {
        return activeCartId != null;
    }

    @Nullable
    public static UUID getActiveCartId() {
        return activeCartId;
    }

    
    public static void clear() {
        activeCartId = null;
    }

    
    /**
     * Returns true when the click is consumed; it acts only on the client side, for the local
     * player, with a wrench and a live cart within reach.
     */
    public static boolean tryActivateFromInteract(Level level, Player player, BlockPos clickedPos) {
        if (!level.isClientSide()) {
            return false;
        }
        if (!isHoldingWrench(player)) {
            return false;
        }
        Pod cart = CoasterCartResolve.findCartPodAt(level, clickedPos);
        if (cart == null || cart.isRemoved()) {
            return false;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != player) {
            return false;
        }
        if (!isWithinReach(player, level, cart)) {
            return false;
        }
        // A second click on the cart already selected edits links instead of selecting again.
        if (activeCartId != null && activeCartId.equals(cart.id())) {
            return tryAdjustLinksFromInteract(player, cart);
        }
        BezierHandleEditMode.clear();
        activeCartId = cart.id();
        playActivateFeedback(player);
        return true;
    }

    private static boolean tryAdjustLinksFromInteract(Player player, Pod cart) {
        // Sneaking sets the payload's boolean, so the same click can request the other
        // link-distance change.
        PacketSend.sendToServer(new CoasterCartLinkDistanceEditPayload(cart.id(), player.isShiftKeyDown()));
        playActivateFeedback(player);
        return true;
    }

    /**
     * The checks run every tick while a cart is selected, and the first one that fails clears the
     * selection.
     */
    public static void clientTick(Minecraft mc) {
        if (activeCartId == null) {
            return;
        }
        if (mc.player == null
                || mc.level == null
                || McClientCompat.screen(mc) != null) {
            clear();
            return;
        }
        if (!isHoldingWrench(mc.player)) {
            clear();
            return;
        }
        Pod cart = CoasterCartResolve.findCartById(mc.level, activeCartId);
        if (cart == null || cart.isRemoved()) {
            clear();
            return;
        }
        if (!isWithinReach(mc.player, mc.level, cart)) {
            clear();
        }
    }

    private static boolean isHoldingWrench(Player player) {
        return player.getMainHandItem().is(AllItems.WRENCH)
                || player.getOffhandItem().is(AllItems.WRENCH);
    }

    /**
     * Compares squared distances from the eye to the bearing centre, both at the current partial
     * tick; a reach of 4.5 allows up to 20.25. A null centre counts as out of reach.
     */
    private static boolean isWithinReach(Player player, Level level, Pod cart) {
        float pt = AnimationTickHolder.getPartialTicks(level);
        Vec3 eye = player.getEyePosition(pt);
        double reach = player.getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE);
        Vec3 center = CoasterCartLinkPlacement.partnerBearingCenterWorld(cart, (double) pt);
        return center != null && eye.distanceToSqr(center) <= reach * reach;
    }

    private static void playActivateFeedback(Player player) {
        // Swings the hand that holds the wrench, the main hand if both do.
        InteractionHand hand =
                player.getMainHandItem().is(AllItems.WRENCH)
                        ? InteractionHand.MAIN_HAND
                        : InteractionHand.OFF_HAND;
        McCompat.swing(player, hand);
        // Pitch falls between 1.0 and 1.08 so that repeated clicks sound slightly different.
        float pitch = 1.0F + player.getRandom().nextFloat() * 0.08F;
        BezierHandleClientSounds.playCreateUi(
                AllSoundEvents.WRENCH_ROTATE.getMainEvent(), 0.9F, pitch);
    }
}
