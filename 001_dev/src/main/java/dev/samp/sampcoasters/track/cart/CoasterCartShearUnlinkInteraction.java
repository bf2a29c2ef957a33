/*
 * Handles a main-hand right click on a block while holding shears. If the click resolves to a cart
 * pod, the event is canceled on both sides, and on the server all of that cart's train links are
 * cleared. Only when clearing reports success do the shears take one point of damage, skipped for
 * instabuild players. The player then gets a status message and a debug line is logged.
 */
package dev.samp.sampcoasters.track.cart;

import dev.samp.sampcoasters.SampCoasters;
import dev.samp.sampcoasters.compat.PlayerCompat;
import dev.samp.sampcoasters.wiring.events.BlockClick;
import dev.samp.sampphysics.api.Pod;
import dev.samp.sampphysics.api.ServerPod;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/**
 * Holding shears while right-clicking a cart removes all of its train links
 * ({@link CoasterCartTrainLinkConstraint#clearAllLinks}).
 */
public final class CoasterCartShearUnlinkInteraction {
    private CoasterCartShearUnlinkInteraction() {}

    public static boolean holdingShears(ItemStack stack) {
        return stack.is(Items.SHEARS);
    }

    public static void onRightClickBlock(BlockClick.RightClick event) {
        // Off-hand events are ignored, so the shears must be in the main hand and only the
        // main-hand event acts.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;

        Player player = event.getEntity();
        ItemStack stack = player.getMainHandItem();
        if (!holdingShears(stack)) return;

        Level level = player.level();
        Pod clickedCart = CoasterCartResolve.findCartPodAt(level, event.getPos());
        if (clickedCart == null) return;

        // Cancel the click whenever a cart was hit, on both sides.
        event.setCanceled(true);

        // Everything below runs on the server only. Each failed type check just returns, leaving
        // the click canceled.
        if (level.isClientSide() || !(player instanceof ServerPlayer serverPlayer)) return;
        if (!(level instanceof ServerLevel serverLevel)) return;
        if (!(clickedCart instanceof ServerPod serverCart)) return;
        // A false result ends handling with no durability cost and no message.
        if (!CoasterCartTrainLinkConstraint.clearAllLinks(serverLevel, serverCart)) return;

        if (!serverPlayer.getAbilities().instabuild) {
            // Costs one durability point and can break the shears.
            stack.hurtAndBreak(1, serverPlayer, EquipmentSlot.MAINHAND);
        }

        PlayerCompat.displayClientMessage(serverPlayer, Component.translatable("sampcoasters.cart.links_cut")
                .withStyle(ChatFormatting.GRAY), true);
        SampCoasters.LOGGER.debug(
                "[cart-link] shears cleared all links on cart {}",
                serverCart.id()
        );
    }
}
