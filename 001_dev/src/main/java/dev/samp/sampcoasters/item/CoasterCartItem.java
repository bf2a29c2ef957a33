/*
 * Handles using the coaster cart item on a block, which either selects a cart to link to or places
 * a new cart. The link selection lives on the item stack, and the enchantment glint is shown while
 * a selection exists. useOn checks its cases in a fixed order: shift-click clears a selection, a
 * clicked cart becomes the link target, a managed fake track is passed through, an accepted anchor
 * places a cart on the track, and a non-cart pod is turned into a cart. The client returns early
 * with a result while the server does the spawning, linking, messages and stack consumption.
 */
package dev.samp.sampcoasters.item;

import dev.samp.sampcoasters.SampCoasters;
import dev.samp.sampcoasters.compat.PlayerCompat;
import dev.samp.sampcoasters.track.CoasterTrackPlacement;
import dev.samp.sampcoasters.track.anchor.AnchorPeerFakeTracks;
import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlock;
import dev.samp.sampcoasters.track.cart.CoasterCartLinkPlacement;
import dev.samp.sampcoasters.track.cart.CoasterCartLinkSelection;
import dev.samp.sampcoasters.track.cart.CoasterCartLinkSnap;
import dev.samp.sampcoasters.track.cart.CoasterCartMidTrackPlacement;
import dev.samp.sampcoasters.track.cart.CoasterCartPlacementCollision;
import dev.samp.sampcoasters.track.cart.CoasterCartResolve;
import dev.samp.sampcoasters.track.cart.CoasterCartSpawner;
import dev.samp.sampcoasters.track.cart.CoasterCartTrainLinkConstraint;
import dev.samp.sampcoasters.track.graph.CoasterPathGraph;
import dev.samp.sampcoasters.track.graph.CoasterPathGraphManager;
import dev.samp.sampcoasters.track.graph.CoasterPathTangentOrientation;
import dev.samp.sampphysics.api.Pod;
import dev.samp.sampphysics.api.ServerPod;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class CoasterCartItem extends Item {

    public CoasterCartItem(Properties properties) {
        super(properties);
    }

    public static void clearLinkSelection(ItemStack stack) {
        CoasterCartLinkSelection.clearLinkTarget(stack);
    }

    public static boolean hasLinkSelection(ItemStack stack) {
        return CoasterCartLinkSelection.hasLinkTarget(stack);
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        // The glint marks a stack that still holds a pending link target.
        return CoasterCartLinkSelection.hasLinkTarget(stack);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        Player player = context.getPlayer();
        // Only the main hand acts; off-hand use and contexts without a player pass through
        // untouched.
        if (player == null || context.getHand() == InteractionHand.OFF_HAND) {
            return InteractionResult.PASS;
        }

        ItemStack stack = context.getItemInHand();
        BlockPos clicked = context.getClickedPos();

        // Shift-clicking with no selection falls through to normal handling rather than doing
        // nothing.
        if (player.isShiftKeyDown() && hasLinkSelection(stack)) {
            clearLinkSelection(stack);

            PlayerCompat.displayClientMessage(player,
                Component.translatable("sampcoasters.cart.link_cleared").withStyle(ChatFormatting.GRAY), true);

            return InteractionResult.SUCCESS;
        }

        // Carts are checked first, so clicking an existing cart never places a new one.
        Pod clicked_cart = CoasterCartResolve.findCartPodAt(level, clicked);
        if (clicked_cart != null) {
            if (!level.isClientSide()) {
                if (clicked_cart instanceof ServerPod serverCart) {
                    // Links that no longer hold are pruned from the clicked cart before it is
                    // stored as the target.
                    CoasterCartTrainLinkConstraint.pruneInvalidLinksForCoupling((ServerLevel) level, serverCart);
                }

                CoasterCartLinkSelection.applyLinkTarget(level, stack, clicked_cart);
                SampCoasters.LOGGER.debug("[cart-link] selected cart {} for linking", clicked_cart.id());

                PlayerCompat.displayClientMessage(player,
                    Component.translatable("sampcoasters.cart.link_selected").withStyle(ChatFormatting.GRAY), true);
            }
            return InteractionResult.SUCCESS;
        }

        // Returning PASS leaves the click to other handlers instead of placing on or selecting
        // this block.
        if (AnchorPeerFakeTracks.isManagedFakeTrack(level, clicked)) {
            return InteractionResult.PASS;
        }

        BlockState clickedState = level.getBlockState(clicked);
        boolean onConnectedAnchor = clickedState.getBlock() instanceof CoasterAnchorpointBlock
            && CoasterCartMidTrackPlacement.isAcceptedAnchor(level, clicked);

        if (!level.isClientSide()) {

        }

        // An accepted anchor is handled before the pod lookup, so it takes precedence over a pod
        // found at the same position.
        if (onConnectedAnchor) {
            return tryPlaceOnTrack(context, level, player, stack, clicked);
        }

        Pod hostSub = CoasterCartResolve.findPodAt(level, clicked);
        if (hostSub != null) {
            return tryPlaceOnPod(context, level, player, stack, hostSub);
        }

        if (!level.isClientSide()) {
            PlayerCompat.displayClientMessage(player, CoasterTrackPlacement.placementErrorMessage("sampcoasters.cart.must_place_on_track_or_pod"), true);
        }

        return InteractionResult.FAIL;
    }

    private InteractionResult tryPlaceOnPod(
        UseOnContext context,
        Level level,
        Player player,
        ItemStack stack,
        Pod hostSub
    ) {
        // This check runs on both sides, so the client also reports FAIL when the pod is already a
        // cart.
        if (CoasterCartResolve.isCartPod(hostSub)) {
            if (!level.isClientSide()) {
                PlayerCompat.displayClientMessage(player, CoasterTrackPlacement.placementErrorMessage("sampcoasters.cart.pod_already_has_cart"), true);
            }
            return InteractionResult.FAIL;
        }

        // The client only reports success; the cart is created on the server.
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }

        if (!(level instanceof ServerLevel sl) || !(hostSub instanceof ServerPod serverSub)) {
            return InteractionResult.PASS;
        }

        BlockPos clicked = context.getClickedPos();
        Direction face = context.getClickedFace();
        // The cart goes in the block next to the clicked face; clicking the top face of (0, 64, 0)
        // gives (0, 65, 0).
        BlockPos placePos = clicked.relative(face);

        ServerPod cart = CoasterCartSpawner.retrofitPodAsCart(serverSub, level, placePos);
        if (cart == null) {
            PlayerCompat.displayClientMessage(player, CoasterTrackPlacement.placementErrorMessage("sampcoasters.bogie.no_room_for_placement"), true);
            return InteractionResult.FAIL;
        }

        // Linking uses whatever target is stored on the stack; a player that is not a ServerPlayer
        // is passed as null.
        CoasterCartTrainLinkConstraint.tryLinkFromItemSelection(sl, cart, stack, player instanceof ServerPlayer sp ? sp : null);

        // Players with instant building keep the item.
        if (!player.getAbilities().instabuild) {
            stack.shrink(1);
        }

        return InteractionResult.CONSUME;
    }

    private InteractionResult tryPlaceOnTrack(
        UseOnContext context,
        Level level,
        Player player,
        ItemStack stack,
        BlockPos clicked
    ) {
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }

        if (!(level instanceof ServerLevel sl)) {
            return InteractionResult.PASS;
        }

        // A null pose ends placement with FAIL and no message.
        CoasterCartMidTrackPlacement.PlacementPose pose = CoasterCartMidTrackPlacement.resolveFromAnchor(sl, player, clicked, player.getLookAngle(), context.getClickLocation(), null);

        if (pose == null) {
            return InteractionResult.FAIL;
        }

        // The coupling flag is read from the stack before the snap can change the pose.
        boolean linkCoupling = CoasterCartLinkPlacement.isLinkCouplingPlacement(stack);
        // Snap suppression is tracked per player UUID, and it is false for any player that is not
        // a ServerPlayer.
        boolean suppressLinkSnap = player instanceof ServerPlayer sp && CoasterCartLinkSnap.isSuppressLinkSnap(sp.getUUID());

        // The distance check runs on the unsnapped pose, before the snap is applied.
        if (CoasterCartLinkPlacement.rejectsLinkPlacement(sl, stack, pose, null, suppressLinkSnap)) {
            PlayerCompat.displayClientMessage(player, CoasterTrackPlacement.placementErrorMessage("sampcoasters.cart.link_too_far"), true);
            return InteractionResult.FAIL;
        }

        // Later steps use the pose returned here, which may be the snapped pose, for the
        // obstruction check and the spawn.
        pose = CoasterCartLinkPlacement.applyLinkSnapIfSelected(sl, stack, pose, null, suppressLinkSnap);

        if (CoasterCartPlacementCollision.hasPodObstruction(sl, pose.zoneOriginWorld(), pose.orientation())) {
            PlayerCompat.displayClientMessage(player, CoasterTrackPlacement.placementErrorMessage("sampcoasters.bogie.no_room_for_placement"), true);
            return InteractionResult.FAIL;
        }

        CoasterPathGraph graph = CoasterPathGraphManager.get(sl);

        // Tangent orientation of the connected track components is aligned before the spawn, so
        // the new cart is placed on a consistent graph.
        CoasterPathTangentOrientation.alignConnectedComponents(sl, graph);
        ServerPod spawned = CoasterCartLinkPlacement.spawnPlacedCart(sl, pose, linkCoupling);

        if (spawned == null) {
            return InteractionResult.FAIL;
        }

        // The spawned cart is linked the same way as a cart made from a pod.
        CoasterCartTrainLinkConstraint.tryLinkFromItemSelection(sl, spawned, stack, player instanceof ServerPlayer sp1 ? sp1 : null);

        if (!player.getAbilities().instabuild) {
            stack.shrink(1);
        }

        return InteractionResult.CONSUME;
    }
}
