/*
 * Handles main-hand right-clicks with an iron chain on cart blocks to couple two carts. The first
 * click on a cart stores it as the link target on the chain stack. A click on a different cart
 * then checks distance and coupling rules, prunes stale links on both carts and links them,
 * clearing the target on success. Shift-clicking with a stored target clears it, and
 * resolveHoveredCart gives the live cart under a block hit.
 */
package dev.samp.sampcoasters.track.cart;

import dev.samp.sampcoasters.SampCoasters;
import dev.samp.sampcoasters.advancement.SampAdvancements;
import dev.samp.sampcoasters.client.cart.CoasterCartChainLinkOutlineClient;
import dev.samp.sampcoasters.compat.PlayerCompat;
import dev.samp.sampcoasters.wiring.events.BlockClick;
import dev.samp.sampphysics.api.Pod;
import dev.samp.sampphysics.api.ServerPod;

import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.jetbrains.annotations.Nullable;

public final class CoasterCartChainLinkInteraction {
  private CoasterCartChainLinkInteraction() {}

  public static boolean holdingChain(ItemStack stack) {
    return stack.is(Items.IRON_CHAIN);
  }

  public static void onRightClickBlock(BlockClick.RightClick event) {
    if (event.getHand() != InteractionHand.MAIN_HAND) {
      return;
    }
    Player player = event.getEntity();
    ItemStack stack = player.getMainHandItem();
    if (!holdingChain(stack)) {
      return;
    }

    Level level = player.level();
    // The shift-clear check runs before the cart lookup, so it works on any block, not only carts.
    if (player.isShiftKeyDown() && CoasterCartLinkSelection.hasLinkTarget(stack)) {
      CoasterCartLinkSelection.clearLinkTarget(stack);
      if (!level.isClientSide()) {
        PlayerCompat.displayClientMessage(
            player,
            Component.translatable("sampcoasters.cart.link_cleared").withStyle(ChatFormatting.GRAY),
            true);
      }
      event.setCanceled(true);
      return;
    }

    Pod clickedCart = CoasterCartResolve.findCartPodAt(level, event.getPos());
    if (clickedCart == null) {
      return;
    }

    // The event is cancelled on both sides once a cart is hit; the client only plays deny feedback
    // and leaves all linking to the server.
    event.setCanceled(true);
    if (level.isClientSide()) {
      // The client-only helper is reached only when the loader reports a client environment, not
      // merely a client-side level.
      if (FabricLoader.getInstance().getEnvironmentType() == EnvType.CLIENT) {
        ClientCoupleFeedback.playDenyIfBlocked(stack, clickedCart);
      }
      return;
    }

    if (!(player instanceof ServerPlayer serverPlayer)
        || !(level instanceof ServerLevel sl)
        || !(clickedCart instanceof ServerPod serverCart)) {
      return;
    }

    handleLinkClick(sl, serverPlayer, stack, serverCart);
  }

  private static void handleLinkClick(
      ServerLevel level, ServerPlayer player, ItemStack stack, ServerPod clickedCart) {
    UUID selectedId = CoasterCartLinkSelection.readLinkTarget(stack);
    if (selectedId == null) {
      // With no target stored, stale links on this cart are pruned before it is recorded as the
      // new target.
      CoasterCartTrainLinkConstraint.pruneInvalidLinksForCoupling(level, clickedCart);
      CoasterCartLinkSelection.applyLinkTarget(level, stack, clickedCart);
      PlayerCompat.displayClientMessage(
          player,
          Component.translatable("sampcoasters.cart.link_selected_chain")
              .withStyle(ChatFormatting.GRAY),
          true);
      SampCoasters.LOGGER.debug("[cart-link] chain selected cart {} for coupling", clickedCart.id());
    } else if (selectedId.equals(clickedCart.id())) {
      CoasterCartLinkSelection.applyLinkTarget(level, stack, clickedCart);
      PlayerCompat.displayClientMessage(
          player,
          Component.translatable("sampcoasters.cart.link_selected_chain")
              .withStyle(ChatFormatting.GRAY),
          true);
    } else {
      ServerPod partner = CoasterCartResolve.findCartById(level, selectedId);
      // A partner that is missing, removed or the same object as the clicked cart clears the
      // selection instead of linking.
      if (partner == null || partner.isRemoved() || partner == clickedCart) {
        CoasterCartLinkSelection.clearLinkTarget(stack);
        SampCoasters.LOGGER.debug("[cart-link] chain partner {} missing; selection cleared", selectedId);
        PlayerCompat.displayClientMessage(
            player,
            Component.translatable("sampcoasters.cart.link_cleared").withStyle(ChatFormatting.GRAY),
            true);
      } else {
        double rawDistance = CoasterCartLinkPlacement.bearingCenterDistance(partner, clickedCart, null);
        // A NaN distance, a rejected distance or a coupling rule with a rejection key ends the
        // click silently, leaving the selection in place for another try.
        if (Double.isNaN(rawDistance)
            || CoasterCartLinkPlacement.rejectsLinkDistance(rawDistance)
            || CoasterCartTrainLinkConstraint.coupleRejectLangKey(partner, clickedCart) != null) {
          return;
        }
        // The stored link length comes from this resolution rather than the raw bearing distance,
        // and the player's suppress-snap flag is passed into it.
        double distance =
            CoasterCartLinkPlacement.resolveChainLinkDistance(
                level,
                partner,
                clickedCart,
                null,
                CoasterCartLinkSnap.isSuppressLinkSnap(player.getUUID()));
        CoasterCartTrainLinkConstraint.pruneInvalidLinksForCoupling(level, partner);
        CoasterCartTrainLinkConstraint.pruneInvalidLinksForCoupling(level, clickedCart);
        // If linkCarts reports failure, the selection is kept and no message is shown.
        if (CoasterCartTrainLinkConstraint.linkCarts(level, partner, clickedCart, distance)) {
          SampAdvancements.cartsCoupled(player, clickedCart);
          CoasterCartLinkSelection.clearLinkTarget(stack);
          PlayerCompat.displayClientMessage(
              player,
              Component.translatable("sampcoasters.cart.link_coupled")
                  .withStyle(ChatFormatting.GRAY),
              true);
        }
      }
    }
  }

  @Nullable
  public static Pod resolveHoveredCart(Level level, HitResult hitResult) {
    if (hitResult instanceof BlockHitResult bhr
        && bhr.getType() == HitResult.Type.BLOCK) {
      Pod cart = CoasterCartResolve.findCartPodAt(level, bhr.getBlockPos());
      // Removed carts are treated as no hover, as are miss results and non-block hits.
      return cart != null && !cart.isRemoved() ? cart : null;
    }
    return null;
  }

  /**
   * Wraps the client outline call; its only caller is behind the client environment check above.
   */
  private static final class ClientCoupleFeedback {
    static void playDenyIfBlocked(ItemStack chain, Pod clickedCart) {
      CoasterCartChainLinkOutlineClient.playDenyIfCoupleBlocked(chain, clickedCart);
    }
  }
}
