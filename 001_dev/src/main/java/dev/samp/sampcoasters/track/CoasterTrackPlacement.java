/*
 * Turns two anchor clicks made with a coaster-track item into a committed Bezier leg between two
 * anchorpoint blocks, and draws the live client preview of that leg. The first anchor is stored on
 * the held stack. A second click runs tryConnect, which validates the pair, tries the loop,
 * half-circle and quarter-circle builders before the general Bezier optimizer, and charges track
 * items. On the server it then defers the curve write, together with any re-smoothed neighbour
 * legs, into a propagator batch. The frame helpers reset start, axis and face normal at an
 * endpoint so that all legs meeting at one anchor agree. On the client, clientTick runs every
 * tick, reuses a static PlacementInfo cache and redraws outliner lines keyed by string and index,
 * so stale keys must be removed whenever fewer lines are drawn.
 */
package dev.samp.sampcoasters.track;

import com.zurrtum.create.AllDataComponents;
import com.zurrtum.create.AllSoundEvents;
import com.zurrtum.create.catnip.animation.LerpedFloat;
import com.zurrtum.create.catnip.data.Couple;
import com.zurrtum.create.catnip.data.Iterate;
import com.zurrtum.create.catnip.data.Pair;
import com.zurrtum.create.catnip.math.AngleHelper;
import com.zurrtum.create.catnip.math.VecHelper;
import com.zurrtum.create.catnip.theme.Color;
import com.zurrtum.create.client.catnip.animation.AnimationTickHolder;
import com.zurrtum.create.client.catnip.outliner.Outliner;
import com.zurrtum.create.client.foundation.utility.CreateLang;
import com.zurrtum.create.content.trains.track.BezierConnection;
import com.zurrtum.create.content.trains.track.TrackBlock;
import com.zurrtum.create.content.trains.track.TrackMaterial;
import com.zurrtum.create.infrastructure.component.ConnectingFrom;

import dev.samp.sampcoasters.CoasterTrackMaterials;
import dev.samp.sampcoasters.SampCoasters;
import dev.samp.sampcoasters.SampCoastersBlocks;
import dev.samp.sampcoasters.advancement.SampAdvancements;
import dev.samp.sampcoasters.client.track.CoasterAnchorClientSpace;
import dev.samp.sampcoasters.client.track.CoasterCurveRailInstancing;
import dev.samp.sampcoasters.client.track.CoasterTrackOpenEndpointOutlineClient;
import dev.samp.sampcoasters.client.track.CoasterTrackPlacementNeighborSmoothSuppressClient;
import dev.samp.sampcoasters.client.track.CoasterTrackPlacementOverlayRenderer;
import dev.samp.sampcoasters.client.track.CoasterTrackPlacementSmoothHud;
import dev.samp.sampcoasters.compat.PlayerCompat;
import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlock;
import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlockEntity;
import dev.samp.sampcoasters.track.graph.CoasterTrackPropagator;
import dev.samp.sampphysics.api.Pod;
import dev.samp.sampphysics.api.Pods;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public final class CoasterTrackPlacement {
    private static final double COASTER_FIRST_LEG_AXIS_TIE_SQ = 0.0025D;

    /**
     * Custom-data key that holds the first anchor as a packed BlockPos long. For coaster-track
     * items it is only read when the stack has no TRACK_CONNECTING_FROM component, which takes
     * precedence.
     */
    private static final String ANCHOR_FIRST_CUSTOM_TAG = "SampCoastersAnchorFirst";
    /**
     * Last preview result on the client. tryConnect returns this same object while every hovering*
     * key below still matches the current call, and denyCoasterCrossPreview also writes it.
     */
    public static CoasterTrackPlacement.PlacementInfo cached = null;

    /**
     * Cache keys compared field by field in tryConnect. A change in any one of them (hovered
     * block, item, maximiseTurn flag, look bucket or suppression flag) forces a fresh
     * PlacementInfo to be built.
     */
    static BlockPos hoveringPos;
    static boolean hoveringMaxed;
    static int hoveringAngle;
    static boolean hoveringSuppressNeighborSmooth;
    static ItemStack lastItem;
    /**
     * Tick counter that clientTick raises by one up to 20. It is reset to 0 whenever the preview
     * is invalid, or when turns are not maximised and an end has no extent.
     */
    static int extraTipWarmup;

    /**
     * Eased value between 0 (invalid) and 1 (valid). It drives the colour mix between the two
     * preview colours, and the dash length and line width used in drawCurvePreview.
     */
    static LerpedFloat animation = LerpedFloat.linear().startWithValue(0);
    /**
     * Number of curve segment pairs drawn under the "curve" key on the last tick. It is passed
     * back as prevCount so drawCurvePreviewInner can remove any pairs beyond the new count.
     */
    static int lastLineCount = 0;

    public static final int CONNECTION_VALID_GREEN = 0x95cd41;
    public static final int ANCHOR_SELECTION_OUTLINE_COLOR = 0x1d9ccf;
    private static final int COASTER_PREVIEW_VALID_COLOR = 0x1d9ccf;
    private static final int COASTER_PREVIEW_INVALID_COLOR = 0xea5c2b;
    /**
     * Outliner key prefixes. Curve lines use Pair(key, index), and neighbour curves append their
     * list index to the prefix, e.g. "curve_neighbor0" for the first neighbour.
     */
    private static final String COASTER_PLACEMENT_OUTLINE_CURVE = "curve";
    private static final String COASTER_PLACEMENT_OUTLINE_NEIGHBOR_CURVE = "curve_neighbor";
    private static final String COASTER_PLACEMENT_OUTLINE_START = "start";

    private static final String COASTER_PLACEMENT_OUTLINE_ANCHOR_FIRST = "anchor_first";
    private static final String COASTER_PLACEMENT_OUTLINE_ANCHOR_HOVER = "anchor_hover";

    private static final String COASTER_PLACEMENT_OUTLINE_INVALID_TARGET = "invalid_target";

    /**
     * Records the first anchor in two forms: a packed long in custom data, and a ConnectingFrom
     * component with a zero axis, a straight-up normal and the block centre. Readers that look for
     * either form find the same anchor. copyTag returns a copy, so the edited tag has to be
     * written back with set before it takes effect on the stack.
     */
    public static void setAnchorFirstSelection(ItemStack stack, BlockPos anchor) {
        BlockPos immutable = anchor.immutable();
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
            .copyTag();
        tag.putLong(ANCHOR_FIRST_CUSTOM_TAG, immutable.asLong());
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        Vec3 center = Vec3.atCenterOf(immutable);
        stack.set(
            AllDataComponents.TRACK_CONNECTING_FROM,
            new ConnectingFrom(immutable, Vec3.ZERO, new Vec3(0, 1, 0), center)
        );
    }

    /**
     * Removes both forms of the selection. When the anchor key was the only entry in custom data,
     * the whole component is dropped, so a cleared stack carries no leftover empty custom data.
     */
    public static void clearAnchorFirstSelection(ItemStack stack) {
        stack.remove(AllDataComponents.TRACK_CONNECTING_FROM);
        if (stack.has(DataComponents.CUSTOM_DATA)) {
            CompoundTag tag = stack.get(DataComponents.CUSTOM_DATA)
                .copyTag();
            if (tag.contains(ANCHOR_FIRST_CUSTOM_TAG)) {
                tag.remove(ANCHOR_FIRST_CUSTOM_TAG);
                if (tag.isEmpty()) {
                    stack.remove(DataComponents.CUSTOM_DATA);
                } else {
                    stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
                }
            }
        }
    }

    /**
     * Prefers the ConnectingFrom position for coaster-track items and falls back to the custom tag
     * for any stack. Returns null when neither form exists. The contains check runs first, so the
     * 0L default of getLongOr is only reached when the key is present.
     */
    public static BlockPos readAnchorFirstSelection(ItemStack stack) {
        if (stack.getItem() instanceof CoasterTrackItem) {
            ConnectingFrom from = stack.get(AllDataComponents.TRACK_CONNECTING_FROM);
            if (from != null) {
                return from.pos();
            }
        }
        if (!stack.has(DataComponents.CUSTOM_DATA)) {
            return null;
        }
        CompoundTag tag = stack.get(DataComponents.CUSTOM_DATA)
            .copyTag();
        if (!tag.contains(ANCHOR_FIRST_CUSTOM_TAG)) {
            return null;
        }
        return BlockPos.of(tag.getLongOr(ANCHOR_FIRST_CUSTOM_TAG, 0L));
    }

    /**
     * Fast path for coaster items that carry the component. Otherwise it defers to the full read,
     * so a stack that has only the custom tag still counts as having a selection.
     */
    public static boolean hasAnchorFirstSelection(ItemStack stack) {
        if (stack.getItem() instanceof CoasterTrackItem && stack.has(AllDataComponents.TRACK_CONNECTING_FROM)) {
            return true;
        }
        return readAnchorFirstSelection(stack) != null;
    }

    public static void applyAnchorFirstSelection(Level level, ItemStack stack, BlockPos anchor) {
        // Overload with no player. The level-side effects still happen, but there is no hand
        // write-back and no hotbar sync.
        applyAnchorFirstSelection(level, stack, anchor, null, InteractionHand.MAIN_HAND);
    }

    /**
     * Removes any old ConnectingFrom before setAnchorFirstSelection writes a new one, so the
     * stored connection always starts from this anchor. On the server, the edited stack is put
     * back into the given hand and the hotbar selection is synced with the anchor position, so the
     * client sees the same first anchor.
     */
    public static void applyAnchorFirstSelection(
        Level level,
        ItemStack stack,
        BlockPos anchor,
        @Nullable Player player,
        InteractionHand hand
    ) {
        stack.remove(AllDataComponents.TRACK_CONNECTING_FROM);
        setAnchorFirstSelection(stack, anchor.immutable());
        level.playSound(null, anchor, SoundEvents.ITEM_FRAME_ADD_ITEM, SoundSource.BLOCKS, 0.75f, 1f);

        if (!level.isClientSide() && player != null) {
            player.setItemInHand(hand, stack);
            if (player instanceof net.minecraft.server.level.ServerPlayer sp) {
                CoasterTrackHotbarSelectionSync
                    .syncMainHand(sp, hand, anchor);
            }
        }
    }

    public static boolean tryConnectSecondAnchorFromCurve(Level level, Player player, ItemStack stack, BlockPos secondAnchor) {
        // Main-hand overload of the method below.
        return tryConnectSecondAnchorFromCurve(level, player, stack, secondAnchor, InteractionHand.MAIN_HAND);
    }

    /**
     * Completes a connection from the stored first anchor to secondAnchor. Checks run in this
     * order: coaster item, a stored first anchor that differs from the target, an anchorpoint
     * block with its block entity, and fewer than two legs on the target. Any extended-curve
     * component is removed first, so tryConnect starts from the plain stored selection.
     */
    public static boolean tryConnectSecondAnchorFromCurve(
        Level level,
        Player player,
        ItemStack stack,
        BlockPos secondAnchor,
        InteractionHand hand
    ) {
        if (!(stack.getItem() instanceof CoasterTrackItem)) {
            return false;
        }
        if (!hasAnchorFirstSelection(stack)) {
            return false;
        }
        BlockPos first = readAnchorFirstSelection(stack);
        if (first == null || first.equals(secondAnchor)) {
            return false;
        }
        BlockState state = level.getBlockState(secondAnchor);
        if (!(state.getBlock() instanceof CoasterAnchorpointBlock)) {
            return false;
        }
        if (!(level.getBlockEntity(secondAnchor) instanceof CoasterAnchorpointBlockEntity be)) {
            return false;
        }
        if (be.legCount() >= 2) {
            return false;
        }
        stack.remove(AllDataComponents.TRACK_EXTENDED_CURVE);
        // Called with girder off, maximiseTurn on and no cache update, so a click never overwrites
        // the hover preview that clientTick cached.
        PlacementInfo info = tryConnect(level, player, secondAnchor, state, stack, false, true, false);
        displayPlacementActionBar(player, info);
        if (!info.valid) {
            if (!level.isClientSide()) {
                AllSoundEvents.DENY.playFrom(player, 1, 1);
            }
            return false;
        }
        // The client only reports success here. Item removal, selection clearing and the curve
        // write happen on the server path below and inside tryConnect.
        if (level.isClientSide()) {
            return true;
        }
        // The hand stack is read again because finalizeAnchorToAnchorConnection may have replaced
        // inventory slots with fresh copies, which leaves the local reference stale.
        stack = player.getItemInHand(hand);
        if (stack.getItem() instanceof CoasterTrackItem) {
            CoasterTrackItem.clearPendingConnection(stack);
            player.setItemInHand(hand, stack);
            if (player instanceof net.minecraft.server.level.ServerPlayer sp) {
                CoasterTrackHotbarSelectionSync
                    .syncMainHand(sp, hand, null);
            }
        }
        return true;
    }

    /** Server-side commit of a second-anchor click. */
    public static boolean commitSecondAnchorOnServer(
        net.minecraft.server.level.ServerPlayer player,
        InteractionHand hand,
        BlockPos firstAnchor,
        BlockPos secondAnchor
    ) {
        // BlockPos.ZERO is treated like a missing first anchor, and a self-connection is refused
        // before the level is touched.
        if (firstAnchor == null || firstAnchor.equals(BlockPos.ZERO) || firstAnchor.equals(secondAnchor)) {
            return false;
        }
        ServerLevel level = PlayerCompat.serverLevel(player);
        ItemStack stack = player.getItemInHand(hand);
        if (!(stack.getItem() instanceof CoasterTrackItem)) {
            return false;
        }
        // A repeated click for a pair that is already linked, or whose commit is still queued,
        // counts as success. The selection is cleared and true is returned without building a
        // second curve for the same edge.
        if (anchorsAlreadyLinked(level, firstAnchor, secondAnchor)) {
            clearServerTrackSelection(player, hand);
            return true;
        }
        if (CoasterTrackPlacementCommitDeferral.isEdgeCommitPending(level, firstAnchor, secondAnchor)) {
            clearServerTrackSelection(player, hand);
            return true;
        }
        // If the stored first anchor on the held stack differs from the one sent with the click,
        // the sent anchor is written first. The stack is then read again, because
        // applyAnchorFirstSelection puts the stack back into the hand.
        BlockPos existing = readAnchorFirstSelection(stack);
        if (existing == null || !existing.equals(firstAnchor)) {
            applyAnchorFirstSelection(level, stack, firstAnchor, player, hand);
            stack = player.getItemInHand(hand);
        }
        boolean ok = tryConnectSecondAnchorFromCurve(level, player, stack, secondAnchor, hand);
        // A failed attempt clears the selection, so the player's next click starts over from a
        // first anchor.
        if (!ok) {
            clearServerTrackSelection(player, hand);
        }
        return ok;
    }

    /**
     * Clears the pending connection on the held coaster item, writes the item back into the hand
     * and syncs a null selection to the client hotbar.
     */
    public static void clearServerTrackSelection(net.minecraft.server.level.ServerPlayer player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (stack.getItem() instanceof CoasterTrackItem) {
            CoasterTrackItem.clearPendingConnection(stack);
            player.setItemInHand(hand, stack);
            CoasterTrackHotbarSelectionSync
                .syncMainHand(player, hand, null);
        }
    }

    /**
     * Looks only at anchorA's peer map for an entry keyed by anchorB. Returns false when anchorA
     * has no anchorpoint block entity.
     */
    private static boolean anchorsAlreadyLinked(Level level, BlockPos anchorA, BlockPos anchorB) {
        if (level.getBlockEntity(anchorA) instanceof CoasterAnchorpointBlockEntity beA) {
            return beA.getAnchorPeerCurvesView().containsKey(anchorB);
        }
        return false;
    }

    /**
     * On the client, reads the local toggle. On the server, reads the per-player flag by UUID. Any
     * other player type on the server counts as not suppressing.
     */
    private static boolean suppressNeighborSmoothing(Level level, Player player) {
        if (level.isClientSide()) {
            return CoasterTrackPlacementNeighborSmoothSuppressClient.isSuppressNeighborSmoothing();
        }
        if (player instanceof ServerPlayer sp) {
            return CoasterTrackPlacementNeighborSmoothSuppress.isSuppress(sp.getUUID());
        }
        return false;
    }

    /**
     * Shared entry point for both preview and commit. It builds one PlacementInfo, fills it
     * through the anchor-to-anchor path and returns it with validity, message, curve and track
     * cost set. A non-coaster stack ends with the second-point prompt, and a non-anchor target
     * ends with the anchors-only denial.
     */
    public static PlacementInfo tryConnect(
        Level level,
        Player player,
        BlockPos pos2,
        BlockState state2,
        ItemStack stack,
        boolean girder,
        boolean maximiseTurn,
        boolean updatePlacementCache
    ) {
        Vec3 lookVec = player.getLookAngle();
        // Buckets the look direction into an integer that is used only as a cache key. The (int)
        // cast applies to the whole sum, and then integer division by 8 follows. Looking along +X
        // gives an atan2 of 0°, so 22.5 truncates to 22 and 22 / 8 is 2.
        int lookAngle = (int) (22.5 + AngleHelper.deg(Mth.atan2(lookVec.z, lookVec.x)) % 360) / 8;
        boolean suppressNeighborSmooth = suppressNeighborSmoothing(level, player);
        // The static cache is only read or written on the client, and only when the caller asks
        // for it.
        boolean touchCache = level.isClientSide() && updatePlacementCache;

        // A cache hit needs the same hovered block, an equal stack and the same maximiseTurn, look
        // bucket and suppression flag. The cached object itself is returned, so later mutations by
        // callers (clientTick zeroes extents) also change what the next hit returns.
        if (touchCache && cached != null && pos2.equals(hoveringPos)
            && stack.equals(lastItem) && hoveringMaxed == maximiseTurn && lookAngle == hoveringAngle
            && hoveringSuppressNeighborSmooth == suppressNeighborSmooth) {
            return cached;
        }

        // A coaster stack aimed at a Create train track, or whose ConnectingFrom points at one, is
        // denied before any anchor checks are made.
        if (stack.getItem() instanceof CoasterTrackItem) {
            if (isCreateTrainTrack(state2.getBlock())) {
                return denyCoasterCrossPreview(level, pos2, stack, maximiseTurn, lookAngle, suppressNeighborSmooth);
            }
            ConnectingFrom from = stack.get(AllDataComponents.TRACK_CONNECTING_FROM);
            if (from != null && isCreateTrainTrack(level.getBlockState(from.pos()).getBlock())) {
                return denyCoasterCrossPreview(level, pos2, stack, maximiseTurn, lookAngle, suppressNeighborSmooth);
            }
        }

        PlacementInfo info = new PlacementInfo(CoasterTrackMaterials.COASTER);

        // The cache is set to this still-empty object before it is filled. Because every later
        // step mutates the same instance, the cache ends up holding the finished result.
        if (touchCache) {
            hoveringMaxed = maximiseTurn;
            hoveringAngle = lookAngle;
            hoveringSuppressNeighborSmooth = suppressNeighborSmooth;
            hoveringPos = pos2;
            lastItem = stack;
            cached = info;
        }

        BlockPos anchorFirst = stack.getItem() instanceof CoasterTrackItem
            ? CoasterTrackPlacement.readAnchorFirstSelection(stack)
            : null;
        if (stack.getItem() instanceof CoasterTrackItem) {
            if (!(state2.getBlock() instanceof CoasterAnchorpointBlock)) {
                return denyCoasterAnchorsOnlyPlacement(info);
            }
            // No stored first anchor, or clicking the first anchor again, gives the "second_point"
            // prompt rather than an error; displayPlacementActionBar shows that prompt in white.
            if (anchorFirst == null) {
                return info.withMessage("second_point").tooJumbly();
            } else if (anchorFirst.equals(pos2)) {
                return info.withMessage("second_point").tooJumbly();
            } else {
                return tryConnectAnchorToAnchor(level, player, anchorFirst, pos2, state2, stack, girder, info);
            }
        }

        return info.withMessage("second_point").tooJumbly();
    }

    /**
     * Runs the pair checks in a fixed order and returns at the first failure: block type, same
     * position, sub-level mismatch, span, free leg slots on both anchors, and then the facing and
     * bend rules from CoasterAnchorpointBlock. Track requirements are filled before the geometric
     * checks, so the cost overlay has numbers even for a rejected pair.
     */
    private static PlacementInfo tryConnectAnchorToAnchor(
        Level level,
        Player player,
        BlockPos anchorFirstPos,
        BlockPos anchorSecondPos,
        BlockState anchorSecondState,
        ItemStack stack,
        boolean girder,
        PlacementInfo info
    ) {
        if (!anchorSecondState.is(SampCoastersBlocks.COASTER_ANCHORPOINT.get())) {
            return info.withMessage("second_point").tooJumbly();
        }
        if (anchorFirstPos.equals(anchorSecondPos)) {
            return info.withMessage("second_point").tooJumbly();
        }
        populatePreviewTrackRequirements(level, player, stack, anchorFirstPos, anchorSecondPos, info);
        if (anchorConnectionAcrossSubLevels(level, anchorFirstPos, anchorSecondPos)) {
            return info.withModTranslationKey("sampcoasters.track.anchor_sublevel_connection").tooJumbly();
        }
        if (anchorConnectionExceedsMaxSpan(level, anchorFirstPos, anchorSecondPos)) {
            return info.withMessage("too_far").tooJumbly();
        }
        if (level.getBlockEntity(anchorFirstPos) instanceof CoasterAnchorpointBlockEntity beA
            && level.getBlockEntity(anchorSecondPos) instanceof CoasterAnchorpointBlockEntity beB) {
            // Both anchors must accept the other as a peer; a full anchor on either side rejects
            // the pair.
            if (!beA.canAcceptAnchorPeer(anchorSecondPos) || !beB.canAcceptAnchorPeer(anchorFirstPos)) {
                return info.withModTranslationKey("sampcoasters.track.anchor_full").tooJumbly();
            }
            BlockState anchorFirstState = level.getBlockState(anchorFirstPos);
            if (CoasterAnchorpointBlock.haveOppositeFacing(anchorFirstState, anchorSecondState)) {
                return info.withModTranslationKey("sampcoasters.track.anchor_opposite_facing").tooJumbly();
            }
            if (CoasterAnchorpointBlock.haveSameFacingCollinearAlongFacing(
                anchorFirstState, anchorSecondState, anchorFirstPos, anchorSecondPos
            )) {
                return info.withModTranslationKey("sampcoasters.track.anchor_same_facing_collinear").tooJumbly();
            }
            if (CoasterAnchorpointBlock.connectionHasImpossibleBend(
                anchorFirstState, anchorSecondState, anchorFirstPos, anchorSecondPos
            )) {
                return info.withModTranslationKey("sampcoasters.track.anchor_impossible_bend").tooJumbly();
            }
            if (CoasterAnchorpointBlock.connectionReversesOnSameFacingCoplanarPlane(
                level, anchorFirstPos, anchorSecondPos
            )) {
                return info.withModTranslationKey("sampcoasters.track.anchor_coplanar_plane_reversal").tooJumbly();
            }
            tryConnectAnchorToAnchorAttempt(level, player, anchorFirstPos, anchorSecondPos, stack, girder, info);
            return info;
        }
        // Reached when either position has no anchorpoint block entity.
        return info.withMessage("original_missing").tooJumbly();
    }

    /**
     * Sets requiredTracks from the anchor pair, and sets hasRequiredTracks from creative mode or
     * the inventory count. Validity is left untouched here.
     */
    private static void populatePreviewTrackRequirements(
        Level level,
        Player player,
        ItemStack stack,
        BlockPos anchorA,
        BlockPos anchorB,
        PlacementInfo info
    ) {
        info.requiredTracks = CoasterTrackCurveDrops.trackItemCostForAnchorPair(level, anchorA, anchorB);
        info.hasRequiredTracks =
            player.isCreative() || countCoasterTracksInInventory(player, stack) >= info.requiredTracks;
    }

    /**
     * Counts every stack of the same item across the main inventory and the offhand. The loop
     * visits slots 0 to size-1 except the selected slot, then the selected slot at j == size, then
     * the offhand at j == size + 1. With 36 slots and slot 2 selected, the order is 0, 1, 3 to 35,
     * 2, offhand. finalizeAnchorToAnchorConnection uses the same walk, where the order decides
     * which stacks are consumed first.
     */
    private static int countCoasterTracksInInventory(Player player, ItemStack trackStack) {
        int found = 0;
        Inventory inv = player.getInventory();
        int size = inv.getNonEquipmentItems()
            .size();
        for (int j = 0; j <= size + 1; j++) {
            int i = j;
            boolean offhand = j == size + 1;
            if (j == size) i = inv.getSelectedSlot();
            else if (offhand) i = 0;
            else if (j == inv.getSelectedSlot()) continue;
            ItemStack stackInSlot =
                offhand ? player.getItemBySlot(EquipmentSlot.OFFHAND) : inv.getNonEquipmentItems()
                    .get(i);
            if (stackInSlot.is(trackStack.getItem())) {
                found += stackInSlot.getCount();
            }
        }
        return found;
    }

    /**
     * Client-only hand-off of cost and validity to the placement overlay renderer.
     */
    @Environment(EnvType.CLIENT)
    private static void updateTrackCostOverlay(
        Minecraft mc,
        Player player,
        ItemStack stack,
        int requiredTracks,
        boolean hasRequiredTracks,
        boolean validPreview
    ) {
        CoasterTrackPlacementOverlayRenderer.updateFromPlacementPreview(
            mc,
            requiredTracks,
            hasRequiredTracks,
            validPreview
        );
    }

    /**
     * Cost for the red preview towards a non-anchor block, computed from the first anchor to the
     * virtual endpoint. The preview is always reported as not valid.
     */
    @Environment(EnvType.CLIENT)
    private static void updateTrackCostOverlayForPreviewEndpoints(
        Minecraft mc, Level level, Player player, ItemStack stack, BlockPos fromAnchor, BlockPos previewEnd
    ) {
        int required = CoasterTrackCurveDrops.trackItemCostForPreviewEndpoints(level, fromAnchor, previewEnd);
        boolean hasEnough = player.isCreative() || countCoasterTracksInInventory(player, stack) >= required;
        updateTrackCostOverlay(mc, player, stack, required, hasEnough, false);
    }

    /**
     * Pods.at gives the pod holding each anchor, and the comparison is by reference. When both
     * lookups return null the anchors count as the same level, while anchors in two different pods
     * do not.
     */
    public static boolean anchorConnectionAcrossSubLevels(Level level, BlockPos anchorA, BlockPos anchorB) {
        Pod subA = Pods.at(level, anchorA);
        Pod subB = Pods.at(level, anchorB);

        return subA != subB;
    }

    /** True when the anchors are farther apart than the max curve span, by block positions or by world centers. */
    public static boolean anchorConnectionExceedsMaxSpan(Level level, BlockPos anchorA, BlockPos anchorB) {
        // Both checks use the same squared limit: first the integer block positions, then the
        // world centres from CoasterAnchorpointBlockEntity.worldCenter, which need not match the
        // block positions. Either one exceeding the limit rejects the pair.
        long maxSq = CoasterTrackGauge.maxCoasterCurveEndpointSpanBlocksSq();
        if (anchorA.distSqr(anchorB) > maxSq) {
            return true;
        }
        Vec3 wa = CoasterAnchorpointBlockEntity.worldCenter(level, anchorA);
        Vec3 wb = CoasterAnchorpointBlockEntity.worldCenter(level, anchorB);
        return wa.distanceToSqr(wb) > maxSq;
    }

    /**
     * Combined distance gate, used before building a curve and before drawing a preview.
     */
    public static boolean anchorConnectionTooFar(Level level, BlockPos anchorA, BlockPos anchorB) {
        return anchorConnectionAcrossSubLevels(level, anchorA, anchorB)
            || anchorConnectionExceedsMaxSpan(level, anchorA, anchorB);
    }

    /** True when either endpoint of A–B already has other curves (smoothing may co-write them). */
    static boolean placementHasNeighborsToCoSmooth(Level level, BlockPos anchorA, BlockPos anchorB) {
        return anchorHasExistingLegsBesides(level, anchorA, anchorB)
            || anchorHasExistingLegsBesides(level, anchorB, anchorA);
    }

    /**
     * True as soon as the anchor's peer map holds any key other than excludePeer. False when the
     * block entity is missing or the map has no other entries.
     */
    private static boolean anchorHasExistingLegsBesides(Level level, BlockPos anchor, BlockPos excludePeer) {
        if (!(level.getBlockEntity(anchor) instanceof CoasterAnchorpointBlockEntity be)) {
            return false;
        }
        for (BlockPos peer : be.getAnchorPeerCurvesView().keySet()) {
            if (!peer.equals(excludePeer)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears valid first, so every early return leaves the info invalid. When smoothing is not
     * suppressed, the special shapes are tried in a fixed order (full circular loop, half circle,
     * quarter circle) and the first non-null result wins. Otherwise, or if none fits, the general
     * optimizer builds the curve with the suppression flag. closedLoop is true only for the
     * circular-loop result.
     */
    private static void tryConnectAnchorToAnchorAttempt(
        Level level,
        Player player,
        BlockPos anchorFirstPos,
        BlockPos anchorSecondPos,
        ItemStack stack,
        boolean girder,
        PlacementInfo info
    ) {
        info.valid = false;
        if (anchorConnectionTooFar(level, anchorFirstPos, anchorSecondPos)) {
            return;
        }
        boolean suppressNeighborSmooth = suppressNeighborSmoothing(level, player);
        CoasterAnchorBezierOptimizer.AnchorAnchorBuildResult placement = null;
        if (!suppressNeighborSmooth) {
            placement = CoasterCircularLoopPlacement.tryBuildCircularLoop(
                level, anchorFirstPos, anchorSecondPos, CoasterTrackMaterials.COASTER, girder
            );
            info.closedLoop = placement != null;
            if (placement == null) {
                placement = CoasterHalfCirclePlacement.tryBuildHalfCircle(
                    level, anchorFirstPos, anchorSecondPos, CoasterTrackMaterials.COASTER, girder
                );
            }
            if (placement == null) {
                placement = CoasterQuarterCirclePlacement.tryBuildQuarterCircle(
                    level, anchorFirstPos, anchorSecondPos, CoasterTrackMaterials.COASTER, girder
                );
            }
        }
        if (placement == null) {
            placement = CoasterAnchorBezierOptimizer.buildAnchorAnchorPlacement(
                level, anchorFirstPos, anchorSecondPos, CoasterTrackMaterials.COASTER, girder, suppressNeighborSmooth
            );
        }
        // No buildable curve, an invalid curve, or a curve below the suppressed-smoothing minimum
        // radius all report "too_sharp" and drop any partial result.
        if (placement == null) {
            info.withMessage("too_sharp").tooJumbly();
            return;
        }
        if (!CoasterAnchorBezierOptimizer.isBuiltPlacementCurveValid(placement.primary())) {
            info.withMessage("too_sharp").tooJumbly();
            return;
        }
        if (suppressNeighborSmooth
            && !CoasterAnchorBezierOptimizer.meetsAltSuppressMinCurveRadius(placement.primary())) {
            info.withMessage("too_sharp").tooJumbly();
            return;
        }
        // The minimum angle between this leg and existing legs at the anchors is checked last, on
        // the final built primary curve.
        if (CoasterAnchorpointBlock.connectionBelowMinLegAngle(
            level, anchorFirstPos, anchorSecondPos, placement.primary()
        )) {
            info.withModTranslationKey("sampcoasters.track.anchor_leg_angle_too_sharp").tooJumbly();
            return;
        }
        // On success the info records the curve, the build result for the deferred commit and both
        // positions, and then charges tracks and, on the server, schedules the write.
        info.curve = placement.primary();
        info.anchorAnchorBuildResult = placement;
        info.pos1 = anchorFirstPos;
        info.pos2 = anchorSecondPos;
        info.anchorToAnchor = true;
        info.valid = true;
        finalizeAnchorToAnchorConnection(level, player, anchorFirstPos, anchorSecondPos, stack, info);
    }

    /**
     * Charges track items and applies the result. For non-creative players, a simulate pass fails
     * with "not_enough_tracks" if the count is short, and a real pass then removes the items; the
     * client stops after the simulate pass. Both sides order the pair by packed long, so the lower
     * anchor always stores the curve keyed by the higher one.
     */
    private static PlacementInfo finalizeAnchorToAnchorConnection(
        Level level,
        Player player,
        BlockPos anchorA,
        BlockPos anchorB,
        ItemStack stack,
        PlacementInfo info
    ) {
        info.requiredTracks = CoasterTrackCurveDrops.trackItemCostForAnchorPair(level, anchorA, anchorB);
        info.hasRequiredTracks = true;
        if (!player.isCreative()) {
            for (boolean simulate : Iterate.trueAndFalse) {
                // The client never removes items; it only checks whether the player has enough.
                if (level.isClientSide() && !simulate) {
                    break;
                }
                int tracks = info.requiredTracks;
                int foundTracks = 0;
                Inventory inv = player.getInventory();
                int size = inv.getNonEquipmentItems()
                    .size();
                for (int j = 0; j <= size + 1; j++) {
                    int i = j;
                    boolean offhand = j == size + 1;
                    if (j == size)
                        i = inv.getSelectedSlot();
                    else if (offhand)
                        i = 0;
                    else if (j == inv.getSelectedSlot())
                        continue;
                    ItemStack stackInSlot =
                        offhand ? player.getItemBySlot(EquipmentSlot.OFFHAND) : inv.getNonEquipmentItems()
                            .get(i);
                    if (!stackInSlot.is(stack.getItem())) {
                        continue;
                    }
                    // Once enough tracks have been found, later matching slots are skipped and
                    // left untouched.
                    if (foundTracks >= tracks) {
                        continue;
                    }
                    int count = stackInSlot.getCount();
                    // In the real pass a slot keeps its count minus what is still needed. Needing
                    // 5 with slots of 3 then 4, the first slot becomes 0 and found becomes 3. The
                    // second slot then keeps 4 - min(2, 4) = 2.
                    if (!simulate) {
                        int remainingItems = count - Math.min(tracks - foundTracks, count);
                        // When the selected slot is charged, its pending connection and stored
                        // first anchor are cleared, so the replacement copy carries no selection.
                        if (i == inv.getSelectedSlot()) {
                            stackInSlot.remove(AllDataComponents.TRACK_CONNECTING_FROM);
                            if (stackInSlot.getItem() instanceof CoasterTrackItem) {
                                clearAnchorFirstSelection(stackInSlot);
                            }
                        }
                        // A new stack with the remaining count replaces the slot instead of
                        // shrinking it in place. A count of 0 gives a stack that reads as empty.
                        ItemStack newItem = stackInSlot.copyWithCount(remainingItems);
                        if (offhand) {
                            player.setItemInHand(InteractionHand.OFF_HAND, newItem);
                        } else {
                            inv.setItem(i, newItem);
                        }
                    }
                    // Adds the whole slot count even when only part was taken. foundTracks is only
                    // compared against tracks, so any overshoot does not matter.
                    foundTracks += count;
                }
                // Only the simulate pass can fail. It marks the info invalid and clears the curve
                // before any item has been removed.
                if (simulate && foundTracks < tracks) {
                    info.valid = false;
                    info.tooJumbly();
                    info.hasRequiredTracks = false;
                    return info.withMessage("not_enough_tracks");
                }
            }
            // Puts the selected inventory slot back as the main-hand item, so the hand reflects
            // the replaced stack.
            if (!level.isClientSide()) {
                ItemStack selected = player.getInventory().getItem(player.getInventory().getSelectedSlot());
                player.setItemInHand(InteractionHand.MAIN_HAND, selected);
            }
        }

        // The client builds the same smoothing batch the server will commit and copies its primary
        // frame into the end, axis and normal fields. The preview therefore shows the pinned,
        // smoothed geometry and the neighbour legs it will rewrite. Extents are zero because the
        // curve ends exactly at both anchors.
        if (level.isClientSide()) {
            if (info.curve != null && info.valid) {
                long aL = anchorA.asLong();
                long bL = anchorB.asLong();
                BlockPos lo = aL <= bL ? anchorA : anchorB;
                BlockPos hi = aL <= bL ? anchorB : anchorA;
                PlacementSmoothingBatch batch =
                    finalizePlacementSmoothingBatch(level, lo, hi, info.curve, info.anchorAnchorBuildResult);
                BezierConnection bc = batch.primary();
                info.curve = bc;
                info.placementSmoothingNeighbors = batch.neighbors();
                info.end1 = bc.starts.getFirst();
                info.end2 = bc.starts.getSecond();
                info.axis1 = bc.axes.getFirst();
                info.axis2 = bc.axes.getSecond();
                info.normal1 = bc.normals.getFirst();
                info.normal2 = bc.normals.getSecond();
                info.end1Extent = 0;
                info.end2Extent = 0;
                info.end2IsAnchor = true;
            }
            return info;
        }
        // The lo/hi ordering matches the client branch; lo's block entity is the one that stores
        // the new curve, keyed by hi.
        if (level instanceof ServerLevel sl) {
            long aKey = anchorA.asLong();
            long bKey = anchorB.asLong();
            BlockPos lo = aKey <= bKey ? anchorA : anchorB;
            BlockPos hi = aKey <= bKey ? anchorB : anchorA;
            if (!(level.getBlockEntity(lo) instanceof CoasterAnchorpointBlockEntity beLo)
                || !(level.getBlockEntity(hi) instanceof CoasterAnchorpointBlockEntity)) {
                return info;
            }
            // The write runs later inside a propagator batch, so the smoothing batch is recomputed
            // from the level state at that time. The primary curve goes on lo keyed by hi, and
            // neighbour legs are rewritten in the same batch. info is captured by the lambda, and
            // its build result is dropped once the write has run.
            CoasterTrackPlacementCommitDeferral.scheduleGeometryCommit(
                sl,
                lo,
                hi,
                () -> CoasterTrackPropagator.runBatchUpdate(
                    sl,
                    () -> {
                        PlacementSmoothingBatch batch = finalizePlacementSmoothingBatch(
                            sl, lo, hi, info.curve, info.anchorAnchorBuildResult);
                        beLo.putAnchorPeerCurve(sl, hi, batch.primary());
                        putPlacementNeighborCurves(sl, batch.neighbors());
                        info.anchorAnchorBuildResult = null;
                    }
                )
            );
            // The selection sync and the connection advancement happen right after scheduling,
            // before the deferred write has run. The loop advancement is awarded only when the
            // circular-loop builder produced the curve.
            if (player instanceof net.minecraft.server.level.ServerPlayer sp) {
                CoasterTrackHotbarSelectionSync
                    .syncMainHand(sp, InteractionHand.MAIN_HAND, null);
                SampAdvancements.award(sp, "track_connected");
                if (info.closedLoop) {
                    SampAdvancements.award(sp, "loop_built");
                }
            }
            if (info.unlockLockedAnchorPeersAfterCommit) {
                info.unlockLockedAnchorPeersAfterCommit = false;
            }
            if (info.valid) {
                displayAnchorWrenchHintAfterPlacement(player, info.trackMaterial);
            }
            return info;
        }
        return info;
    }

    /**
     * The action-bar hint is sent only for the coaster material and a non-null player.
     */
    private static void displayAnchorWrenchHintAfterPlacement(Player player, TrackMaterial material) {
        if (player == null
            || !material.getId().equals(CoasterTrackMaterials.COASTER.getId())) {
            return;
        }
        PlayerCompat.displayClientMessage(
            player,
            Component.translatable("sampcoasters.track.anchor_wrench_adjust_curve"),
            true
        );
    }

    /** Bezier expected between two anchor hosts. */
    @Nullable
    public static BezierConnection buildAnchorAnchorBezier(
        Level level,
        BlockPos anchorA,
        BlockPos anchorB,
        TrackMaterial material,
        boolean girder
    ) {
        return CoasterAnchorBezierOptimizer.buildAnchorAnchorBezier(level, anchorA, anchorB, material, girder);
    }

    /**
     * Produces the final primary curve plus the rewritten neighbour legs. A circular loop brings
     * its own neighbour legs, which are only repinned. Otherwise the primary's hub frames are
     * synced, neighbours are rebuilt from the optimizer's join writes, both junctions are pinned
     * to a shared start and frame, and lifted starts are repinned. Index 0 of the working list is
     * always the primary and the rest are neighbours; the returned neighbour list is an immutable
     * copy.
     */
    private static PlacementSmoothingBatch finalizePlacementSmoothingBatch(
        Level level,
        BlockPos placementLo,
        BlockPos placementHi,
        BezierConnection primary,
        @Nullable CoasterAnchorBezierOptimizer.AnchorAnchorBuildResult buildResult
    ) {
        if (buildResult != null && buildResult.circularLoopNeighbors() != null) {
            List<BezierConnection> liftBatch = new ArrayList<>(1 + buildResult.circularLoopNeighbors().size());
            liftBatch.add(primary);
            liftBatch.addAll(buildResult.circularLoopNeighbors());
            CoasterBezierHandleEdit.repinLiftedStartsOnBatchAnchors(level, liftBatch);
            return new PlacementSmoothingBatch(liftBatch.get(0), List.copyOf(liftBatch.subList(1, liftBatch.size())));
        }
        BezierConnection syncedPrimary = syncPlacementCurveHubEndpoints(level, primary, placementLo, placementHi);
        List<BezierConnection> neighbors = List.of();
        if (buildResult != null && !buildResult.neighborJoinWrites().isEmpty()) {
            neighbors = buildPlacementNeighborCurves(level, buildResult.neighborJoinWrites(), placementLo, placementHi);
        }
        PlacementSmoothingBatch pinned = pinSharedPlacementJunctionFrames(level, placementLo, placementHi, syncedPrimary, neighbors);
        List<BezierConnection> liftBatch = new ArrayList<>(1 + pinned.neighbors().size());
        liftBatch.add(pinned.primary());
        liftBatch.addAll(pinned.neighbors());
        CoasterBezierHandleEdit.repinLiftedStartsOnBatchAnchors(level, liftBatch);
        return new PlacementSmoothingBatch(liftBatch.get(0), List.copyOf(liftBatch.subList(1, liftBatch.size())));
    }

    /**
     * Commits each neighbour once; the edge key skips a leg that appears twice in the batch.
     */
    private static void putPlacementNeighborCurves(ServerLevel level, List<BezierConnection> neighbors) {
        if (neighbors.isEmpty()) {
            return;
        }
        Set<String> done = new HashSet<>();
        for (BezierConnection refreshed : neighbors) {
            String k = CoasterBezierHandleEdit.edgeKey(refreshed);
            if (!done.add(k)) {
                continue;
            }
            commitExistingAnchorPeerCurve(level, refreshed);
        }
    }

    /**
     * Updates whichever endpoint already stores this leg, so an existing entry is replaced rather
     * than a second copy being stored on the other anchor. If neither endpoint stores it, the
     * lower packed position stores it keyed by the higher one, the same convention used for new
     * placements.
     */
    private static void commitExistingAnchorPeerCurve(ServerLevel level, BezierConnection primaryCurve) {
        BlockPos a = primaryCurve.bePositions.getFirst();
        BlockPos b = primaryCurve.bePositions.getSecond();
        for (BlockPos host : List.of(a, b)) {
            if (!(level.getBlockEntity(host) instanceof CoasterAnchorpointBlockEntity ape)) {
                continue;
            }
            BlockPos peer = host.equals(a) ? b : a;
            if (ape.getAnchorPeerCurvesView().containsKey(peer)) {
                ape.putAnchorPeerCurve(level, peer, primaryCurve);
                return;
            }
        }
        long aL = a.asLong();
        long bL = b.asLong();
        BlockPos lo = aL <= bL ? a : b;
        BlockPos hi = aL <= bL ? b : a;
        if (level.getBlockEntity(lo) instanceof CoasterAnchorpointBlockEntity loBe) {
            loBe.putAnchorPeerCurve(level, hi, primaryCurve);
        }
    }

    /**
     * For each placement anchor, computes one start point and applies it to every curve that ends
     * at that anchor, together with the curve's own normalized axis and a normal aligned with any
     * existing incident leg. Curves with a near-zero axis at the hub are left as they are. Handle
     * lengths are carried to each replacement so the frame edit does not reset them.
     */
    private static PlacementSmoothingBatch pinSharedPlacementJunctionFrames(
        Level level,
        BlockPos placementLo,
        BlockPos placementHi,
        BezierConnection primary,
        List<BezierConnection> neighbors
    ) {
        ArrayList<BezierConnection> all = new ArrayList<>(1 + neighbors.size());
        all.add(primary);
        all.addAll(neighbors);
        for (BlockPos hub : new BlockPos[]{placementLo, placementHi}) {
            BlockPos placementPeer = placementPeerAtHub(hub, placementLo, placementHi);
            Vec3 sharedStart = resolvePlacementStartAtHub(
                level, hub, placementPeer, CoasterAnchorpointBlockEntity.worldCenter(level, hub)
            );
            for (int i = 0; i < all.size(); i++) {
                BezierConnection c = all.get(i);
                if (!c.bePositions.getFirst().equals(hub) && !c.bePositions.getSecond().equals(hub)) {
                    continue;
                }
                Vec3 axis = hub.equals(c.bePositions.getFirst())
                    ? c.axes.getFirst()
                    : c.axes.getSecond();
                if (axis.lengthSqr() < 1e-12D) {
                    continue;
                }
                axis = axis.normalize();
                Vec3 normal = resolvePlacementNormalAtHub(level, hub, placementPeer, axis);
                BezierConnection updated = withStartAndFrameAtEndpoint(level, c, hub, sharedStart, axis, normal);
                CoasterPeerCurveHandleLengths.carryLengthsToReplacement(c, updated);
                all.set(i, updated);
            }
        }
        return new PlacementSmoothingBatch(all.get(0), List.copyOf(all.subList(1, all.size())));
    }

    /**
     * Groups the writes by undirected anchor pair and rebuilds one curve per group from the
     * committed leg. Pairs with no committed coaster curve are dropped. The output keeps the
     * first-seen order of the pairs.
     */
    private static List<BezierConnection> buildPlacementNeighborCurves(
        Level level,
        List<CoasterAnchorBezierOptimizer.NeighborJoinAxisWrite> writes,
        BlockPos placementLo,
        BlockPos placementHi
    ) {
        if (writes.isEmpty()) {
            return List.of();
        }
        LinkedHashMap<String, List<CoasterAnchorBezierOptimizer.NeighborJoinAxisWrite>> byCurve =
            neighborJoinWritesByCurve(writes);
        List<BezierConnection> out = new ArrayList<>(byCurve.size());
        for (List<CoasterAnchorBezierOptimizer.NeighborJoinAxisWrite> curveWrites : byCurve.values()) {
            BezierConnection preview = curveFromNeighborJoinWrites(level, curveWrites, placementLo, placementHi);
            if (preview != null) {
                out.add(preview);
            }
        }
        return out;
    }

    @Nullable
    private static BezierConnection refreshedCurveFromNeighborJoinWrite(
        Level level,
        CoasterAnchorBezierOptimizer.NeighborJoinAxisWrite w,
        Set<String> seen
    ) {
        BlockPos shared = w.sharedAnchor();
        BlockPos remote = w.remotePos();
        Vec3 axis = w.axisIntoCurveAtSharedAnchor();
        if (axis.lengthSqr() < 1e-12D) {
            return null;
        }
        if (!seen.add(shared.asLong() + ":" + remote.asLong())) {
            return null;
        }
        BezierConnection raw = null;
        if (level.getBlockEntity(shared) instanceof CoasterAnchorpointBlockEntity ape) {
            raw = ape.getAnchorPeerCurvesView().get(remote);
        }
        if (raw == null) {
            return null;
        }
        BezierConnection p = raw.isPrimary() ? raw : raw.secondary();
        if (!p.getMaterial().getId().equals(CoasterTrackMaterials.COASTER.getId())) {
            return null;
        }
        boolean atShared =
            p.bePositions.getFirst().equals(shared) || p.bePositions.getSecond().equals(shared);
        if (!atShared) {
            return null;
        }
        BezierConnection refreshed =
            curveWithAxisAtEndpointPreservingPeerForJoin(level, p, shared, axis);
        CoasterPeerCurveHandleLengths.copyEdgeLengths(p, refreshed);
        return refreshed;
    }

    /**
     * Orders the two packed longs so that both directions give one key. For packed values 5 and 3,
     * either argument order returns "3:5".
     */
    private static String canonicalAnchorPairKey(BlockPos a, BlockPos b) {
        long al = a.asLong();
        long bl = b.asLong();
        return al <= bl ? al + ":" + bl : bl + ":" + al;
    }

    /**
     * Drops writes with a near-zero axis, keeps only the first write for each directed
     * shared:remote pair, and groups the rest by undirected pair. The LinkedHashMap keeps the
     * groups in the order in which their first write appeared.
     */
    private static LinkedHashMap<String, List<CoasterAnchorBezierOptimizer.NeighborJoinAxisWrite>> neighborJoinWritesByCurve(
        List<CoasterAnchorBezierOptimizer.NeighborJoinAxisWrite> writes
    ) {
        LinkedHashMap<String, List<CoasterAnchorBezierOptimizer.NeighborJoinAxisWrite>> byCurve =
            new LinkedHashMap<>();
        Set<String> seenWrite = new HashSet<>();
        for (CoasterAnchorBezierOptimizer.NeighborJoinAxisWrite w : writes) {
            if (w.axisIntoCurveAtSharedAnchor().lengthSqr() < 1e-12D) {
                continue;
            }
            String writeKey = w.sharedAnchor().asLong() + ":" + w.remotePos().asLong();
            if (seenWrite.add(writeKey)) {
                byCurve.computeIfAbsent(
                    canonicalAnchorPairKey(w.sharedAnchor(), w.remotePos()), k -> new ArrayList<>()
                ).add(w);
            }
        }
        return byCurve;
    }

    /**
     * Returns the anchor's stored leg to peer in primary orientation. Returns null when the block
     * entity or the entry is missing, the material is not coaster, or the leg does not end at the
     * anchor.
     */
    @Nullable
    private static BezierConnection fetchCommittedNeighborCurve(Level level, BlockPos anchor, BlockPos peer) {
        if (!(level.getBlockEntity(anchor) instanceof CoasterAnchorpointBlockEntity ape)) {
            return null;
        }
        BezierConnection raw = ape.getAnchorPeerCurvesView().get(peer);
        if (raw == null) {
            return null;
        }
        BezierConnection p = raw.isPrimary() ? raw : raw.secondary();
        if (!p.getMaterial().getId().equals(CoasterTrackMaterials.COASTER.getId())) {
            return null;
        }
        boolean atAnchor = p.bePositions.getFirst().equals(anchor)
            || p.bePositions.getSecond().equals(anchor);
        return atAnchor ? p : null;
    }

    /**
     * Starts from the committed leg named by the first write, then applies each write in turn
     * whose shared anchor is an endpoint of the current curve. Handle lengths are copied after
     * every step so the chain of rebuilds keeps them.
     */
    @Nullable
    private static BezierConnection curveFromNeighborJoinWrites(
        Level level,
        List<CoasterAnchorBezierOptimizer.NeighborJoinAxisWrite> writes,
        BlockPos placementLo,
        BlockPos placementHi
    ) {
        if (writes.isEmpty()) {
            return null;
        }
        BezierConnection current = fetchCommittedNeighborCurve(level, writes.get(0).sharedAnchor(), writes.get(0).remotePos());
        if (current == null) {
            return null;
        }
        for (CoasterAnchorBezierOptimizer.NeighborJoinAxisWrite w : writes) {
            Vec3 axis = w.axisIntoCurveAtSharedAnchor();
            if (axis.lengthSqr() < 1e-12D) {
                continue;
            }
            BlockPos shared = w.sharedAnchor();
            if (!current.bePositions.getFirst().equals(shared)
                && !current.bePositions.getSecond().equals(shared)) {
                continue;
            }
            BezierConnection before = current;
            current = applyPlacementNeighborJoinWrite(level, current, w, placementLo, placementHi);
            CoasterPeerCurveHandleLengths.copyEdgeLengths(before, current);
        }
        return current;
    }

    /**
     * At a placement anchor, the hub frame sync keeps the leg's own start and aligns its normal
     * with that hub. At any other anchor, the stored start is kept and the normal becomes the
     * banked face normal for the new axis. An endpoint with no data leaves the curve unchanged.
     */
    private static BezierConnection applyPlacementNeighborJoinWrite(
        Level level,
        BezierConnection bc,
        CoasterAnchorBezierOptimizer.NeighborJoinAxisWrite write,
        BlockPos placementLo,
        BlockPos placementHi
    ) {
        BlockPos shared = write.sharedAnchor();
        Vec3 axis = write.axisIntoCurveAtSharedAnchor();
        if (isPlacementSpanEndpoint(shared, placementLo, placementHi)) {
            BlockPos placementPeer = placementPeerAtHub(shared, placementLo, placementHi);
            return syncPlacementHubEndpointFrame(level, bc, shared, placementPeer, axis);
        }
        CoasterBezierEndpointData at = CoasterBezierEndpointData.at(bc, shared);
        if (at == null) {
            return bc;
        }
        Vec3 normal = anchorFaceNormalForAxis(level, shared, axis);
        return withStartAndFrameAtEndpoint(level, bc, shared, at.start(), axis, normal);
    }

    private static boolean isPlacementSpanEndpoint(BlockPos anchor, BlockPos placementLo, BlockPos placementHi) {
        return anchor.equals(placementLo) || anchor.equals(placementHi);
    }

    /**
     * Clears last tick's neighbour outlines first, then draws each neighbour under its own indexed
     * key and remembers its segment count for the next clear.
     */
    @Environment(EnvType.CLIENT)
    private static void drawNeighborSmoothPreviewCurves(Level level, List<BezierConnection> curves, int railColor) {
        clearNeighborCurvePreviewOutlines();
        if (curves.isEmpty()) {
            return;
        }
        double previewLift = CoasterTrackGauge.coasterPreviewSpineVerticalBumpBlocks();
        lastNeighborLineCounts = new int[curves.size()];
        for (int i = 0; i < curves.size(); i++) {
            String key = COASTER_PLACEMENT_OUTLINE_NEIGHBOR_CURVE + i;
            lastNeighborLineCounts[i] = drawCurvePreview(level, curves.get(i), key, railColor, previewLift, 0);
        }
    }

    /** Other endpoint of the replaced span (join at hub). */
    private static BlockPos placementPeerAtHub(BlockPos hub, BlockPos placementLo, BlockPos placementHi) {
        return hub.equals(placementLo) ? placementHi : placementLo;
    }

    /** Re-pins start, axis and face normal of {@code bc} at the placement hub. */
    private static BezierConnection syncPlacementHubEndpointFrame(
        Level level,
        BezierConnection bc,
        BlockPos hub,
        BlockPos placementPeer,
        Vec3 axisIntoCurve
    ) {
        // Non-coaster curves, and curves that do not end at the hub, are returned unchanged. A
        // near-zero axis is kept unnormalized instead of being divided by its tiny length.
        if (!bc.getMaterial().getId().equals(CoasterTrackMaterials.COASTER.getId())) {
            return bc;
        }
        if (!bc.bePositions.getFirst().equals(hub) && !bc.bePositions.getSecond().equals(hub)) {
            return bc;
        }
        Vec3 axis = axisIntoCurve.lengthSqr() < 1e-12D
            ? axisIntoCurve
            : axisIntoCurve.normalize();
        Vec3 start = resolvePlacementStartForSmoothedLegAtHub(level, bc, hub, placementPeer);
        Vec3 normal = resolvePlacementNormalForSmoothedLegAtHub(level, bc, hub, placementPeer, axis);
        return withStartAndFrameAtEndpoint(level, bc, hub, start, axis, normal);
    }

    /** Keeps the curve's own start at the hub; falls back to the placement hub start. */
    private static Vec3 resolvePlacementStartForSmoothedLegAtHub(
        Level level,
        BezierConnection bc,
        BlockPos hub,
        BlockPos placementPeer
    ) {
        CoasterBezierEndpointData at = CoasterBezierEndpointData.at(bc, hub);
        return at != null
            ? at.start()
            : resolvePlacementStartAtHub(
                level, hub, placementPeer, CoasterAnchorpointBlockEntity.worldCenter(level, hub)
            );
    }

    /**
     * Projects the curve's existing normal at the hub off the axis and normalizes the result. With
     * ref (0.6, 0.8, 0) and axis (1, 0, 0), the dot is 0.6 and the remainder (0, 0.8, 0)
     * normalizes to (0, 1, 0). If there is no usable normal, or it is parallel to the axis, the
     * hub-based normal from resolvePlacementNormalAtHub is used.
     */
    private static Vec3 resolvePlacementNormalForSmoothedLegAtHub(
        Level level,
        BezierConnection bc,
        BlockPos hub,
        BlockPos placementPeer,
        Vec3 axisIntoCurve
    ) {
        CoasterBezierEndpointData at = CoasterBezierEndpointData.at(bc, hub);
        if (at != null && at.normal().lengthSqr() > 1e-12D) {
            Vec3 axis = axisIntoCurve.lengthSqr() < 1e-12D
                ? axisIntoCurve
                : axisIntoCurve.normalize();
            Vec3 ref = at.normal().normalize();
            Vec3 inPlane = ref.subtract(axis.scale(ref.dot(axis)));
            if (inPlane.lengthSqr() > 1e-12D) {
                return inPlane.normalize();
            }
        }
        return resolvePlacementNormalAtHub(level, hub, placementPeer, axisIntoCurve);
    }

    /** Pins both endpoint frames on the placement curve. */
    private static BezierConnection syncPlacementCurveHubEndpoints(
        Level level,
        BezierConnection bc,
        BlockPos placementLo,
        BlockPos placementHi
    ) {
        if (!bc.getMaterial().getId().equals(CoasterTrackMaterials.COASTER.getId())) {
            return bc;
        }
        // Both axes are read from the original curve before the first sync replaces bc.
        Vec3 axisLo = bc.axes.getFirst();
        Vec3 axisHi = bc.axes.getSecond();
        bc = syncPlacementHubEndpointFrame(level, bc, placementLo, placementHi, axisLo);
        return syncPlacementHubEndpointFrame(level, bc, placementHi, placementLo, axisHi);
    }

    /**
     * Replaces the axis at each matching endpoint. On the join path (preservePeerEndpoint with
     * coaster material), starts stay and the existing normal is only made perpendicular to the new
     * axis. On the edit path, an anchorpoint endpoint also has its start reset to the anchor's
     * world centre and gets a fresh banked face normal, while a non-anchor endpoint keeps its
     * start and old normal.
     */
    private static BezierConnection withAxisAtEndpoint(
        Level level,
        BezierConnection bc,
        BlockPos endpoint,
        Vec3 newAxis,
        boolean preservePeerEndpoint
    ) {
        if (bc.getMaterial().getId().equals(CoasterTrackMaterials.COASTER.getId())
            && newAxis.lengthSqr() > 1e-12D) {
            newAxis = newAxis.normalize();
        }
        if (preservePeerEndpoint
            && bc.getMaterial().getId().equals(CoasterTrackMaterials.COASTER.getId())) {
            Vec3 s1 = bc.starts.getFirst();
            Vec3 s2 = bc.starts.getSecond();
            Vec3 a1 = bc.axes.getFirst();
            Vec3 a2 = bc.axes.getSecond();
            Vec3 n1 = bc.normals.getFirst();
            Vec3 n2 = bc.normals.getSecond();
            if (bc.bePositions.getFirst().equals(endpoint)) {
                a1 = newAxis;
                n1 = orthonormalFaceNormalForAxis(level, endpoint, n1, newAxis);
            }
            if (bc.bePositions.getSecond().equals(endpoint)) {
                a2 = newAxis;
                n2 = orthonormalFaceNormalForAxis(level, endpoint, n2, newAxis);
            }
            // Starts are left unchanged on this path.
            return new BezierConnection(
                Couple.create(bc.bePositions.getFirst(), bc.bePositions.getSecond()),
                Couple.create(s1, s2), Couple.create(a1, a2), Couple.create(n1, n2),
                bc.isPrimary(), bc.hasGirder, bc.getMaterial()
            );
        }
        Vec3 s1 = bc.starts.getFirst();
        Vec3 s2 = bc.starts.getSecond();
        Vec3 a1 = bc.axes.getFirst();
        Vec3 a2 = bc.axes.getSecond();
        Vec3 n1 = bc.normals.getFirst();
        Vec3 n2 = bc.normals.getSecond();
        if (bc.bePositions.getFirst().equals(endpoint)) {
            a1 = newAxis;
        }
        if (bc.bePositions.getSecond().equals(endpoint)) {
            a2 = newAxis;
        }
        // Because of the else-if, at most one endpoint is reset to the anchor centre: the first
        // one that matches.
        if (bc.bePositions.getFirst().equals(endpoint)
            && level.getBlockState(endpoint)
                .getBlock() instanceof CoasterAnchorpointBlock) {
            s1 = CoasterAnchorpointBlockEntity.worldCenter(level, endpoint);
            n1 = anchorEndpointNormal(level, endpoint, newAxis);
        } else if (bc.bePositions.getSecond().equals(endpoint)
            && level.getBlockState(endpoint)
                .getBlock() instanceof CoasterAnchorpointBlock) {
            s2 = CoasterAnchorpointBlockEntity.worldCenter(level, endpoint);
            n2 = anchorEndpointNormal(level, endpoint, newAxis);
        }
        return new BezierConnection(
            Couple.create(bc.bePositions.getFirst(), bc.bePositions.getSecond()),
            Couple.create(s1, s2), Couple.create(a1, a2), Couple.create(n1, n2),
            bc.isPrimary(), bc.hasGirder, bc.getMaterial()
        );
    }

    /** Face normal from mounting-plane geometry, without joint banking. */
    public static Vec3 anchorGeometricFaceNormal(Level level, BlockPos anchorPos, Vec3 axisIntoCurve) {
        return anchorEndpointNormalGeometric(level, anchorPos, axisIntoCurve);
    }

    /** Face normal at an anchor for the given axis, with the anchor's joint bank applied. */
    public static Vec3 anchorFaceNormalForAxis(Level level, BlockPos anchorPos, Vec3 axisIntoCurve) {
        return anchorEndpointNormal(level, anchorPos, axisIntoCurve);
    }

    /**
     * Curve start at the placement hub: lifted from an existing incident leg's axis when there is one,
     * otherwise the fallback center.
     */
    public static Vec3 resolvePlacementStartAtHub(
        Level level,
        BlockPos hub,
        BlockPos newPeer,
        Vec3 fallbackWorldCenter
    ) {
        // The lifted centre comes from the incident leg's axis, so a new leg starts at the same
        // lifted point as the leg already attached at this hub.
        CoasterBezierEndpointData incident = incidentHubEndpointFromExistingLeg(level, hub, newPeer);
        return incident != null
            ? CoasterBezierHandleEdit.liftedWorldCenterFromCanonicalTangent(level, hub, incident.axis())
            : fallbackWorldCenter;
    }

    /**
     * Face normal for a new leg from {@code hub}, aligned with an existing incident leg's normal when there is one.
     */
    public static Vec3 resolvePlacementNormalAtHub(
        Level level,
        BlockPos hub,
        BlockPos newPeer,
        Vec3 axisIntoNewLeg
    ) {
        // Aligns with the existing leg's normal by projecting it off the new axis. If that normal
        // is parallel to the axis, the default face normal is used instead and flipped when it
        // points against the reference, so it stays on the same side. For example, a fallback of
        // (0, -1, 0) against ref (0, 1, 0) has a dot of -1, so (0, 1, 0) is returned.
        CoasterBezierEndpointData incident = incidentHubEndpointFromExistingLeg(level, hub, newPeer);
        if (incident != null && incident.normal().lengthSqr() > 1e-12D) {
            Vec3 axis = axisIntoNewLeg.lengthSqr() < 1e-12D
                ? axisIntoNewLeg
                : axisIntoNewLeg.normalize();
            Vec3 ref = incident.normal().normalize();
            Vec3 inPlane = ref.subtract(axis.scale(ref.dot(axis)));
            if (inPlane.lengthSqr() > 1e-12D) {
                return inPlane.normalize();
            }
            Vec3 fallback =
                anchorFaceNormalForAxis(level, hub, axis);
            return fallback.lengthSqr() > 1e-12D && fallback.normalize().dot(ref) < 0.0D
                ? fallback.scale(-1.0D)
                : fallback;
        }
        return anchorFaceNormalForAxis(level, hub, axisIntoNewLeg);
    }

    /**
     * Stored curve start at a hub anchor from its committed incident leg, if any. Null when the hub has no other curve.
     */
    @Nullable
    public static Vec3 storedHubStartFromIncidentCurve(Level level, BlockPos hub, BlockPos excludePeer) {
        CoasterBezierEndpointData at = incidentHubEndpointFromExistingLeg(level, hub, excludePeer);
        return at == null ? null : at.start();
    }

    /**
     * Picks the incident leg whose peer has the smallest packed long, skipping excludePeer and
     * null entries, so the choice does not depend on map iteration order. Returns that leg's
     * endpoint data at the hub in primary orientation.
     */
    @Nullable
    static CoasterBezierEndpointData incidentHubEndpointFromExistingLeg(
        Level level,
        BlockPos hub,
        BlockPos excludePeer
    ) {
        if (!(level.getBlockEntity(hub) instanceof CoasterAnchorpointBlockEntity be)) {
            return null;
        }
        BlockPos bestPeer = null;
        BezierConnection best = null;
        for (Map.Entry<BlockPos, BezierConnection> e : be.getAnchorPeerCurvesView().entrySet()) {
            BlockPos peer = e.getKey();
            if (peer.equals(excludePeer)) {
                continue;
            }
            BezierConnection c = e.getValue();
            if (c == null) {
                continue;
            }
            if (bestPeer == null || peer.asLong() < bestPeer.asLong()) {
                bestPeer = peer.immutable();
                best = c;
            }
        }
        if (best == null) {
            return null;
        }
        BezierConnection p = best.isPrimary() ? best : best.secondary();
        return CoasterBezierEndpointData.at(p, hub);
    }

    /** Unit reference direction on the anchor's mounting plane (from block facing + local up). */
    public static Vec3 anchorMountingPlaneReference(Level level, BlockPos anchorPos) {
        // Falls back to UP when the block has no FACING. For a horizontal facing, the reference
        // starts as world up projected off localUp. If that vanishes because localUp points
        // straight up, the facing turned clockwise about Y is used, e.g. NORTH gives EAST (1, 0,
        // 0). +X is the last resort.
        BlockState state = level.getBlockState(anchorPos);
        Direction facing =
            state.hasProperty(CoasterAnchorpointBlock.FACING)
                ? state.getValue(CoasterAnchorpointBlock.FACING)
                : Direction.UP;
        Direction refDir =
            facing.getAxis() == Direction.Axis.Y
                ? facing.getClockWise(Direction.Axis.Y)
                : Direction.UP;
        Vec3 localUp = CoasterAnchorpointBlockEntity.localUp(level, anchorPos);
        Vec3 ref = Vec3.atLowerCornerOf(refDir.getUnitVec3i());
        ref = ref.subtract(localUp.scale(localUp.dot(ref)));
        if (ref.lengthSqr() < 1e-10D) {
            refDir =
                facing.getAxis() == Direction.Axis.Y
                    ? facing.getCounterClockWise(Direction.Axis.Y)
                    : facing.getClockWise(Direction.Axis.Y);
            ref = Vec3.atLowerCornerOf(refDir.getUnitVec3i());
            ref = ref.subtract(localUp.scale(localUp.dot(ref)));
        }
        return ref.lengthSqr() < 1e-10D ? new Vec3(1, 0, 0) : ref.normalize();
    }

    /** Unit vector perpendicular to {@code axisUnit}, taken from the mounting plane where possible. */
    public static Vec3 anchorFacingPerpendicularToAxis(Level level, BlockPos anchorPos, Vec3 axisUnit) {
        // Projects the mounting reference off the axis. If the axis lies along the reference,
        // localUp × axis is used, and +X projected off the axis is the final fallback.
        Vec3 ref = anchorMountingPlaneReference(level, anchorPos);
        Vec3 inPlane = ref.subtract(axisUnit.scale(axisUnit.dot(ref)));
        if (inPlane.lengthSqr() < 1e-10D) {
            Vec3 localUp = CoasterAnchorpointBlockEntity.localUp(level, anchorPos);
            inPlane = localUp.cross(axisUnit);
        }
        if (inPlane.lengthSqr() < 1e-10D) {
            Vec3 x = new Vec3(1, 0, 0);
            inPlane = x.subtract(axisUnit.scale(axisUnit.dot(x)));
        }
        return inPlane.normalize();
    }

    /** Pre-bank plane-facing-up normal — same geometry as {@link #anchorFaceNormalForAxis} without banking. */
    private static Vec3 anchorEndpointNormalGeometric(Level level, BlockPos anchorPos, Vec3 axisIntoCurve) {
        // Projects localUp off the axis, so axis (1, 0, 0) with localUp (0, 1, 0) gives (0, 1, 0).
        // For an axis along localUp the projection vanishes, and the normal becomes axis × side
        // with side taken from the mounting plane. A zero axis is replaced by (0, 1, 0).
        Vec3 localUp = CoasterAnchorpointBlockEntity.localUp(level, anchorPos);
        Vec3 axis = axisIntoCurve.lengthSqr() < 1e-10D ? new Vec3(0, 1, 0) : axisIntoCurve.normalize();
        Vec3 n = localUp.subtract(axis.scale(axis.dot(localUp)));
        if (n.lengthSqr() < 1e-10D) {
            Vec3 side = anchorFacingPerpendicularToAxis(level, anchorPos, axis);
            n = axis.cross(side);
            if (n.lengthSqr() < 1e-10D) {
                n = side.cross(axis);
            }
        }
        return n.normalize();
    }

    /** Default face normal at an anchor: geometric mounting frame, then the anchor's joint bank. */
    private static Vec3 anchorEndpointNormal(Level level, BlockPos anchorPos, Vec3 axisIntoCurve) {
        // Without an anchorpoint block entity, the geometric normal is only made perpendicular to
        // the axis and no bank is applied.
        Vec3 axis = axisIntoCurve.lengthSqr() < 1e-10D ? new Vec3(0, 1, 0) : axisIntoCurve.normalize();
        Vec3 n0 = anchorEndpointNormalGeometric(level, anchorPos, axis);
        if (level.getBlockEntity(anchorPos) instanceof CoasterAnchorpointBlockEntity be) {
            return CoasterBezierHandleEdit.jointBankFaceNormalAfterGeometric(
                level, anchorPos, axis, n0, be.getJointBankRadians());
        }
        return orthonormalToAxis(n0, axis);
    }

    /**
     * Keeps the curve's start and axis at the anchor and replaces the normal with referenceNormal
     * made perpendicular to that axis. An anchor that is not the first endpoint is treated as the
     * second.
     */
    public static BezierConnection curveWithReferenceNormalAtAnchorEndpoint(
        Level level,
        BezierConnection bc,
        BlockPos anchorPos,
        Vec3 referenceNormal
    ) {
        Vec3 axis = bc.bePositions.getFirst().equals(anchorPos)
            ? bc.axes.getFirst()
            : bc.axes.getSecond();
        return withFrameAtEndpoint(level, bc, anchorPos, axis, referenceNormal);
    }

    /**
     * Starts stay as they are. Any endpoint equal to the given position gets the new axis and a
     * normal made perpendicular to it, with anchor geometry as the fallback.
     */
    private static BezierConnection withFrameAtEndpoint(
        Level level,
        BezierConnection bc,
        BlockPos endpoint,
        Vec3 newAxis,
        Vec3 newNormal
    ) {
        Vec3 a1 = bc.axes.getFirst();
        Vec3 a2 = bc.axes.getSecond();
        Vec3 n1 = bc.normals.getFirst();
        Vec3 n2 = bc.normals.getSecond();
        if (bc.bePositions.getFirst().equals(endpoint)) {
            a1 = newAxis;
            n1 = orthonormalToAxis(newNormal, newAxis, level, endpoint);
        }
        if (bc.bePositions.getSecond().equals(endpoint)) {
            a2 = newAxis;
            n2 = orthonormalToAxis(newNormal, newAxis, level, endpoint);
        }
        return new BezierConnection(
            Couple.create(bc.bePositions.getFirst(), bc.bePositions.getSecond()),
            Couple.create(bc.starts.getFirst(), bc.starts.getSecond()),
            Couple.create(a1, a2), Couple.create(n1, n2),
            bc.isPrimary(), bc.hasGirder, bc.getMaterial()
        );
    }

    /**
     * Like withFrameAtEndpoint but also moves the start. Both ends are updated if both positions
     * match.
     */
    private static BezierConnection withStartAndFrameAtEndpoint(
        Level level,
        BezierConnection bc,
        BlockPos endpoint,
        Vec3 newStart,
        Vec3 newAxis,
        Vec3 newNormal
    ) {
        Vec3 s1 = bc.starts.getFirst();
        Vec3 s2 = bc.starts.getSecond();
        Vec3 a1 = bc.axes.getFirst();
        Vec3 a2 = bc.axes.getSecond();
        Vec3 n1 = bc.normals.getFirst();
        Vec3 n2 = bc.normals.getSecond();
        if (bc.bePositions.getFirst().equals(endpoint)) {
            s1 = newStart;
            a1 = newAxis;
            n1 = orthonormalToAxis(newNormal, newAxis, level, endpoint);
        }
        if (bc.bePositions.getSecond().equals(endpoint)) {
            s2 = newStart;
            a2 = newAxis;
            n2 = orthonormalToAxis(newNormal, newAxis, level, endpoint);
        }
        return new BezierConnection(
            Couple.create(bc.bePositions.getFirst(), bc.bePositions.getSecond()),
            Couple.create(s1, s2), Couple.create(a1, a2), Couple.create(n1, n2),
            bc.isPrimary(), bc.hasGirder, bc.getMaterial()
        );
    }

    private static Vec3 orthonormalToAxis(Vec3 normal, Vec3 axis) {
        return orthonormalToAxis(normal, axis, null, null);
    }

    /**
     * Removes the axis component from the normal and normalizes what is left. When the normal is
     * parallel to the axis, an anchorpoint endpoint uses its geometric face normal; otherwise
     * world up projected off the axis is used, then +X. For example, normal (0, 1, 0) with axis
     * (0, 1, 0) leaves zero, the up fallback also vanishes, and (1, 0, 0) is returned.
     */
    private static Vec3 orthonormalToAxis(Vec3 normal, Vec3 axis, @Nullable Level level, @Nullable BlockPos anchorPos) {
        Vec3 a = axis.lengthSqr() < 1e-10D ? new Vec3(0, 1, 0) : axis.normalize();
        Vec3 n = normal.subtract(a.scale(a.dot(normal)));
        if (n.lengthSqr() < 1e-10D) {
            if (level != null
                && anchorPos != null
                && level.getBlockState(anchorPos).getBlock() instanceof CoasterAnchorpointBlock) {
                n = anchorEndpointNormalGeometric(level, anchorPos, a);
            } else {
                Vec3 up = new Vec3(0, 1, 0);
                n = up.subtract(a.scale(a.dot(up)));
                if (n.lengthSqr() < 1e-10D) {
                    Vec3 x = new Vec3(1, 0, 0);
                    n = x.subtract(a.scale(a.dot(x)));
                }
            }
        }
        return n.normalize();
    }

    /**
     * With no level or anchor, a parallel normal falls back to world up and then +X, never to
     * anchor geometry.
     */
    public static Vec3 orthonormalFaceNormalForAxis(Vec3 referenceNormal, Vec3 axisIntoCurve) {
        return orthonormalToAxis(referenceNormal, axisIntoCurve);
    }

    public static Vec3 orthonormalFaceNormalForAxis(
        Level level, BlockPos anchorPos, Vec3 referenceNormal, Vec3 axisIntoCurve
    ) {
        return orthonormalToAxis(referenceNormal, axisIntoCurve, level, anchorPos);
    }

    /**
     * Red-styled translated message for the given key.
     */
    public static Component placementErrorMessage(String translationKey) {
        return Component.translatable(translationKey)
            .withStyle(ChatFormatting.RED);
    }

    /**
     * Segment counts per neighbour preview, index-matched to the neighbour keys, so exactly those
     * lines can be removed on the next tick.
     */
    static int[] lastNeighborLineCounts = new int[0];

    @Environment(EnvType.CLIENT)
    private static void clearNeighborCurvePreviewOutlines() {
        for (int n = 0; n < lastNeighborLineCounts.length; n++) {
            clearCurvePreviewOutlinesForKey(COASTER_PLACEMENT_OUTLINE_NEIGHBOR_CURVE + n, lastNeighborLineCounts[n]);
        }
        lastNeighborLineCounts = new int[0];
    }

    /**
     * Removes the four endpoint stub lines and every curve line key up to
     * COASTER_PLACEMENT_MAX_CURVE_LINE_KEY, whatever the last count was. It then clears the
     * neighbour curves and resets lastLineCount.
     */
    @Environment(EnvType.CLIENT)
    private static void clearCoasterTrackPlacementPreviewOutlines() {
        var o = Outliner.getInstance();
        for (int id = 1; id <= 4; id++) {
            o.remove(Pair.of(COASTER_PLACEMENT_OUTLINE_START, id));
        }
        for (int k = 2; k <= COASTER_PLACEMENT_MAX_CURVE_LINE_KEY; k++) {
            o.remove(Pair.of(COASTER_PLACEMENT_OUTLINE_CURVE, k));
        }
        lastLineCount = 0;
        clearNeighborCurvePreviewOutlines();
    }

    /** Block outlines for the first anchor and the hovered anchor. */
    @Environment(EnvType.CLIENT)
    private static void drawAnchorSelectionOutlines(Minecraft mc, ItemStack stack, int outlineColor, @Nullable BlockPos hoverOverride) {
        // Without a stored first anchor, both outlines are removed. The hover outline uses
        // hoverOverride when one is given, otherwise the crosshair block, and is drawn only for a
        // different anchorpoint.
        BlockPos first = readAnchorFirstSelection(stack);
        if (first == null) {
            Outliner.getInstance().remove(COASTER_PLACEMENT_OUTLINE_ANCHOR_FIRST);
            Outliner.getInstance().remove(COASTER_PLACEMENT_OUTLINE_ANCHOR_HOVER);
            return;
        }
        Level level = mc.level;
        showAnchorBlockOutline(level, first, COASTER_PLACEMENT_OUTLINE_ANCHOR_FIRST, outlineColor);
        BlockPos hover = hoverOverride;
        if (hoverOverride == null) {
            HitResult hit = mc.hitResult;
            if (hit instanceof BlockHitResult bhr && hit.getType() == HitResult.Type.BLOCK) {
                hover = bhr.getBlockPos();
            }
        }
        if (hover != null
            && !first.equals(hover)
            && level.getBlockState(hover).getBlock() instanceof CoasterAnchorpointBlock) {
            showAnchorBlockOutline(level, hover, COASTER_PLACEMENT_OUTLINE_ANCHOR_HOVER, outlineColor);
        } else {
            Outliner.getInstance().remove(COASTER_PLACEMENT_OUTLINE_ANCHOR_HOVER);
        }
    }

    @Environment(EnvType.CLIENT)
    @Nullable
    private static BlockPos resolvePlacementLookBlock(Minecraft mc, ItemStack stack) {
        // Uses the crosshair block first. When aiming at nothing with a first anchor stored, the
        // closest open anchor stands in as the target.
        HitResult hitResult = mc.hitResult;
        if (hitResult instanceof BlockHitResult && hitResult.getType() == HitResult.Type.BLOCK) {
            return ((BlockHitResult) hitResult).getBlockPos();
        }
        if (hasAnchorFirstSelection(stack)) {
            return CoasterTrackOpenEndpointOutlineClient.resolveClosestOpenAnchor(mc);
        }
        return null;
    }

    /**
     * Nothing is shown when the info has no message. A valid result shows Create's
     * valid-connection text. Otherwise the message is resolved either as a mod key or as a Create
     * "track." key, shown in white for the second-point prompt and in red for errors.
     */
    private static void displayPlacementActionBar(Player player, PlacementInfo info) {
        if (info.message == null) {
            return;
        }
        if (info.valid) {
            PlayerCompat.displayClientMessage(
                player,
                CreateLang.translateDirect("track.valid_connection")
                    .withStyle(ChatFormatting.WHITE),
                true
            );
        } else {
            MutableComponent line =
                info.modTranslationKey
                    ? Component.translatable(info.message)
                    : CreateLang.translateDirect(info.message);
            PlayerCompat.displayClientMessage(
                player,
                line.withStyle(info.message.equals("track.second_point") ? ChatFormatting.WHITE : ChatFormatting.RED),
                true
            );
        }
    }

    @Environment(EnvType.CLIENT)
    private static void showAnchorBlockOutline(Level level, BlockPos pos, String outlinerKey, int color) {
        // Outlines the anchor's shape bounds. The key is removed instead when the block is not an
        // anchorpoint or its shape is empty.
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof CoasterAnchorpointBlock)) {
            Outliner.getInstance().remove(outlinerKey);
            return;
        }
        VoxelShape shape = state.getShape(level, pos);
        if (shape.isEmpty()) {
            Outliner.getInstance().remove(outlinerKey);
            return;
        }
        Outliner.getInstance()
            .showAABB(outlinerKey, shape.bounds()
                .move(pos))
            .colored(color)
            .lineWidth(1 / 16f);
    }

    /** Outline box around a targeted block, falling back to a full cube for empty shapes. */
    @Environment(EnvType.CLIENT)
    private static void showTargetBlockOutline(Level level, BlockPos pos, String outlinerKey, int color) {
        BlockState state = level.getBlockState(pos);
        VoxelShape shape = state.getShape(level, pos);
        AABB box = shape.isEmpty()
            ? new AABB(pos)
            : shape.bounds().move(pos);
        Outliner.getInstance().showAABB(outlinerKey, box)
            .colored(color)
            .lineWidth(1 / 16f);
    }

    /**
     * Invalid preview while hovering a non-anchor block with a first anchor selected: red target box, message,
     * and a red curve towards the block above the target.
     */
    @Environment(EnvType.CLIENT)
    private static boolean drawInvalidHoverPreview(
        Minecraft mc,
        LocalPlayer player,
        ItemStack stack,
        BlockPos lookBlock,
        int restoreWarmup
    ) {
        // Returns true when it has taken over this tick's preview, which makes clientTick return
        // early. It does nothing for an anchorpoint target, a missing first anchor, or the first
        // anchor itself. If the block above the target is the first anchor, nothing is drawn.
        if (!hasAnchorFirstSelection(stack)) {
            return false;
        }
        if (lookBlock == null) {
            return false;
        }
        Level level = player.level();
        if (level.getBlockState(lookBlock)
            .getBlock() instanceof CoasterAnchorpointBlock) {
            return false;
        }
        BlockPos anchorFirst =
            CoasterTrackPlacement.readAnchorFirstSelection(stack);
        if (anchorFirst == null || anchorFirst.equals(lookBlock)) {
            return false;
        }
        BlockPos virtualSecond = lookBlock.above();
        if (virtualSecond.equals(anchorFirst)) {
            return false;
        }
        updateTrackCostOverlayForPreviewEndpoints(mc, level, player, stack, anchorFirst, virtualSecond);
        clearCoasterTrackPlacementPreviewOutlines();
        Outliner.getInstance()
            .remove(COASTER_PLACEMENT_OUTLINE_ANCHOR_HOVER);
        showTargetBlockOutline(
            level,
            lookBlock,
            COASTER_PLACEMENT_OUTLINE_INVALID_TARGET,
            COASTER_PREVIEW_INVALID_COLOR
        );
        extraTipWarmup = restoreWarmup;
        extraTipWarmup = 0;
        PlayerCompat.displayClientMessage(
            player,
            Component.translatable("sampcoasters.track.must_attach_to_anchors")
                .withStyle(ChatFormatting.RED),
            true
        );
        // The message and the red box stay even when the curve itself is too far or out of the
        // preview span to draw.
        if (shouldSkipAnchorPreviewDraw(level, anchorFirst, virtualSecond)) {
            return true;
        }
        TrackMaterial material = TrackMaterial.fromItem(stack.getItem());
        boolean suppressNeighborSmooth = CoasterTrackPlacementNeighborSmoothSuppressClient
            .isSuppressNeighborSmoothing();
        // Built with girder off. A null build leaves only the box and the message.
        CoasterAnchorBezierOptimizer.AnchorAnchorBuildResult placement =
            CoasterAnchorBezierOptimizer.buildAnchorToVirtualPeerPlacement(
                level,
                anchorFirst,
                virtualSecond,
                material,
                false,
                suppressNeighborSmooth
            );
        if (placement == null) {
            return true;
        }
        BezierConnection bc = placement.primary();
        PlacementInfo info = new PlacementInfo(material);
        info.curve = bc;
        info.pos1 = bc.bePositions.getFirst();
        info.pos2 = bc.bePositions.getSecond();
        info.valid = false;
        info.end1 = bc.starts.getFirst();
        info.end2 = bc.starts.getSecond();
        info.axis1 = bc.axes.getFirst();
        info.axis2 = bc.axes.getSecond();
        info.normal1 = bc.normals.getFirst();
        info.normal2 = bc.normals.getSecond();
        info.end1Extent = 0;
        info.end2Extent = 0;
        // The animation is pulled towards 0 so the curve uses the invalid dash length and width.
        animation.chase(0, 0.25f, LerpedFloat.Chaser.EXP);
        animation.tickChaser();
        drawClientPlacementPreview(level, info, COASTER_PREVIEW_INVALID_COLOR);
        return true;
    }

    @Environment(EnvType.CLIENT)
    private static boolean shouldSkipAnchorPreviewDraw(Level level, BlockPos anchorA, BlockPos anchorB) {
        // The preview is hidden when the pair is too far apart or outside the client's preview
        // span.
        if (anchorConnectionTooFar(level, anchorA, anchorB)) {
            return true;
        }
        return !CoasterAnchorClientSpace.anchorHostsWithinPreviewSpan(level, anchorA, anchorB);
    }

    @Environment(EnvType.CLIENT)
    private static void drawClientPlacementPreview(Level level, PlacementInfo info, int railColor) {
        // All three endpoint pairs (start, axis, normal) must be present; any null skips drawing
        // for this tick.
        if (info.end1 == null || info.axis1 == null)
            return;
        if (info.end2 == null || info.axis2 == null)
            return;
        if (info.normal1 == null
            || info.normal2 == null)
            return;
        // A pair that is too far also removes the previously drawn curve lines.
        if (info.pos1 != null && info.pos2 != null
            && shouldSkipAnchorPreviewDraw(level, info.pos1, info.pos2)) {
            clearCurvePreviewOutlines(lastLineCount);
            lastLineCount = 0;
            return;
        }
        BezierConnection bc = info.curve;
        double previewLift = CoasterTrackGauge.coasterPreviewSpineVerticalBumpBlocks();
        double previewLiftAlongFaceUp = CoasterTrackGauge.coasterPreviewCurveLiftAlongFaceUp();
        double previewLiftWorldY =
            CoasterTrackGauge.coasterPreviewRailWorldYOffsetBlocks()
                + previewExtraWorldYForAnchors(bc, info.pos1, info.pos2);
        float previewHalf = CoasterTrackGauge.coasterPreviewRailHalfGauge();
        Vec3 previewEnd1 = info.end1;
        Vec3 previewEnd2 = info.end2;
        Vec3 previewAxis1 = info.axis1;
        Vec3 previewAxis2 = info.axis2;
        Vec3 previewNormal1 = info.normal1;
        Vec3 previewNormal2 = info.normal2;
        // The curve's own endpoint data overrides the info fields, so the stubs sit where the
        // drawn curve actually starts.
        if (bc != null) {
            CoasterBezierEndpointData at1 = CoasterBezierEndpointData.at(bc, info.pos1);
            CoasterBezierEndpointData at2 = CoasterBezierEndpointData.at(bc, info.pos2);
            if (at1 != null) {
                previewEnd1 = at1.start();
                previewAxis1 = at1.axis();
                previewNormal1 = at1.normal();
            }
            if (at2 != null) {
                previewEnd2 = at2.start();
                previewAxis2 = at2.axis();
                previewNormal2 = at2.normal();
            }
        }

        // Each end gets two short stub lines, one per rail. They are offset half a gauge along
        // face × tangent, lifted along the face normal plus a world Y offset, and start 0.125
        // blocks back along the axis. They extend by the end extent times the axis length, and the
        // first end's extent drops by 2 when there is no curve.
        Vec3 a1 = previewAxis1.normalize();
        Vec3 n1 = BezierRailSpread.faceCrossTangentOrFallback(previewNormal1, a1)
            .normalize()
            .scale(previewHalf);
        Vec3 lift1 =
            (previewNormal1.lengthSqr() < 1e-10D ? Vec3.ZERO : previewNormal1.normalize().scale(previewLiftAlongFaceUp))
                .add(0, previewLiftWorldY, 0);
        Vec3 o1 = a1.scale(.125f);
        Vec3 ex1 = a1.scale((info.end1Extent - (bc == null && info.end1Extent > 0 ? 2 : 0)) * previewAxis1.length());
        line(1, previewEnd1.add(n1)
            .add(lift1), o1, ex1, railColor);
        line(2, previewEnd1.subtract(n1)
            .add(lift1), o1, ex1, railColor);

        Vec3 a2 = previewAxis2.normalize();
        Vec3 n2 = BezierRailSpread.faceCrossTangentOrFallback(previewNormal2, a2)
            .normalize()
            .scale(previewHalf);
        Vec3 lift2 =
            (previewNormal2.lengthSqr() < 1e-10D ? Vec3.ZERO : previewNormal2.normalize().scale(previewLiftAlongFaceUp))
                .add(0, previewLiftWorldY, 0);
        Vec3 o2 = a2.scale(.125f);
        Vec3 ex2 = a2.scale(info.end2Extent * previewAxis2.length());
        line(3, previewEnd2.add(n2)
            .add(lift2), o2, ex2, railColor);
        line(4, previewEnd2.subtract(n2)
            .add(lift2), o2, ex2, railColor);

        // Curve lines reuse lastLineCount, so surplus lines from a longer previous curve are
        // removed.
        if (bc != null) {
            lastLineCount =
                drawCurvePreview(level, bc, COASTER_PLACEMENT_OUTLINE_CURVE, railColor, previewLift, lastLineCount);
        }
        // Neighbour curves are drawn only when the info carries some; otherwise last tick's
        // neighbour lines are cleared.
        if (info.placementSmoothingNeighbors != null && !info.placementSmoothingNeighbors.isEmpty()) {
            drawNeighborSmoothPreviewCurves(level, info.placementSmoothingNeighbors, railColor);
        } else {
            clearNeighborCurvePreviewOutlines();
        }
    }

    @Environment(EnvType.CLIENT)
    @Nullable
    private static ItemStack findCoasterTrackStack(LocalPlayer player) {
        // Checks the main hand first, then the offhand. Returns null when neither holds a
        // coaster-track item.
        ItemStack main = player.getMainHandItem();
        if (main.getItem() instanceof CoasterTrackItem) {
            return main;
        }
        ItemStack off = player.getOffhandItem();
        return off.getItem() instanceof CoasterTrackItem ? off : null;
    }

    @Environment(EnvType.CLIENT)
    public static void clientTick() {
        // Per-tick client driver. It resets the smoothing hint and clears everything when there is
        // no player, level or coaster item, or when the item has no foil and no first anchor. It
        // then resolves the look target and lets the invalid-hover preview handle non-anchor
        // blocks. Otherwise it runs a cached tryConnect and updates the overlay, action bar, curve
        // preview and anchor outlines. A runtime exception clears the preview and is logged, so
        // later ticks still run.
        CoasterTrackPlacementSmoothHud.setHintActive(false);
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.level == null) {
            CoasterTrackPlacementOverlayRenderer.clear();
            clearCoasterTrackPlacementPreviewOutlines();
            return;
        }

        ItemStack coasterStack = findCoasterTrackStack(player);
        int anchorOutlineColor = ANCHOR_SELECTION_OUTLINE_COLOR;
        ItemStack stack = findCoasterTrackStack(player);
        if (stack == null) {
            CoasterTrackPlacementOverlayRenderer.clear();
            clearCoasterTrackPlacementPreviewOutlines();
            return;
        }
        if (!stack.hasFoil() && !hasAnchorFirstSelection(stack)) {
            CoasterTrackPlacementOverlayRenderer.clear();
            clearCoasterTrackPlacementPreviewOutlines();
            Outliner.getInstance().remove(COASTER_PLACEMENT_OUTLINE_INVALID_TARGET);
            return;
        }

        HitResult hitResult = mc.hitResult;
        int restoreWarmup = extraTipWarmup;
        extraTipWarmup = 0;

        BlockPos lookBlock = resolvePlacementLookBlock(mc, stack);
        if (lookBlock == null) {
            CoasterTrackPlacementOverlayRenderer.clear();
            clearCoasterTrackPlacementPreviewOutlines();
            if (coasterStack != null && hasAnchorFirstSelection(coasterStack)) {
                drawAnchorSelectionOutlines(mc, coasterStack, anchorOutlineColor, null);
            }
            return;
        }

        try {
            if (hitResult instanceof BlockHitResult
                && hitResult.getType() == HitResult.Type.BLOCK
                && drawInvalidHoverPreview(mc, player, stack, lookBlock, restoreWarmup)) {
                if (coasterStack != null && hasAnchorFirstSelection(coasterStack)) {
                    drawAnchorSelectionOutlines(mc, coasterStack, anchorOutlineColor, lookBlock);
                }
                return;
            }
            Outliner.getInstance().remove(COASTER_PLACEMENT_OUTLINE_INVALID_TARGET);
            Level level = player.level();
            BlockState hitState = level.getBlockState(lookBlock);

            clearCoasterTrackPlacementPreviewOutlines();
            extraTipWarmup = restoreWarmup;
            boolean maxTurns = true;
            // maxTurns is true, matching the commit path, so preview and placement build the same
            // curve.
            PlacementInfo info = tryConnect(level, player, lookBlock, hitState, stack, false, maxTurns, true);
            applyCoasterAnchorsOnlyPreviewInvalidMarks(level, info, lookBlock, hitState, stack);

            BlockPos anchorFirst =
                CoasterTrackPlacement.readAnchorFirstSelection(stack);
            // A rejected anchor target turns both anchor outlines the invalid colour.
            if (anchorFirst != null
                && !anchorFirst.equals(lookBlock)
                && hitState.getBlock() instanceof CoasterAnchorpointBlock
                && !info.valid) {
                anchorOutlineColor = COASTER_PREVIEW_INVALID_COLOR;
            }

            if (extraTipWarmup < 20)
                extraTipWarmup++;
            if (!info.valid || (!hoveringMaxed && (info.end1Extent == 0 || info.end2Extent == 0)))
                extraTipWarmup = 0;

            CoasterTrackPlacementOverlayRenderer.updateFromPlacementPreview(
                mc,
                info.requiredTracks,
                info.hasRequiredTracks,
                info.valid
            );

            if (info.valid) {
                PlayerCompat.displayClientMessage(
                    player,
                    CreateLang.translateDirect("track.valid_connection")
                        .withStyle(ChatFormatting.WHITE),
                    true
                );
                // The smoothing hint appears only for a valid anchor-to-anchor target where either
                // anchor already has other legs that smoothing may rewrite.
                if (anchorFirst != null
                    && hitState.getBlock() instanceof CoasterAnchorpointBlock
                    && !anchorFirst.equals(lookBlock)
                    && placementHasNeighborsToCoSmooth(level, anchorFirst, lookBlock)) {
                    CoasterTrackPlacementSmoothHud.setHintActive(true);
                }
            } else if (info.message != null) {
                MutableComponent line =
                    info.modTranslationKey
                        ? Component.translatable(info.message)
                        : CreateLang.translateDirect(info.message);
                PlayerCompat.displayClientMessage(
                    player,
                    line.withStyle(info.message.equals("track.second_point") ? ChatFormatting.WHITE : ChatFormatting.RED),
                    true
                );
            }

            // Curve drawing is skipped for an anchor pair that is too far or outside the preview
            // span, but the overlay and action bar above are still updated.
            boolean skipCurvePreview =
                anchorFirst != null
                    && hitState.getBlock() instanceof CoasterAnchorpointBlock
                    && !anchorFirst.equals(lookBlock)
                    && shouldSkipAnchorPreviewDraw(level, anchorFirst, lookBlock);
            if (!skipCurvePreview
                && info.end1 != null && info.axis1 != null && info.end2 != null && info.axis2 != null
                && info.normal1 != null && info.normal2 != null) {
                animation.chase(info.valid ? 1 : 0, 0.25f, LerpedFloat.Chaser.EXP);
                animation.tickChaser();
                // Invalid previews drop the end extents so the stubs do not extend. This also
                // writes into the cached object.
                if (!info.valid) {
                    info.end1Extent = 0;
                    info.end2Extent = 0;
                }
                // The colour follows the eased animation: 0 gives the invalid colour and 1 the
                // valid one.
                int color = Color.mixColors(
                    COASTER_PREVIEW_INVALID_COLOR,
                    COASTER_PREVIEW_VALID_COLOR,
                    animation.getValue()
                );
                drawClientPlacementPreview(level, info, color);
            }
        } catch (RuntimeException e) {
            CoasterTrackPlacementOverlayRenderer.clear();
            clearCoasterTrackPlacementPreviewOutlines();
            SampCoasters.LOGGER.warn("Coaster track placement preview failed (skipped this tick)", e);
        }

        // Anchor outlines are drawn after the try block, so they still update on a tick whose
        // preview failed.
        if (coasterStack != null && hasAnchorFirstSelection(coasterStack)) {
            drawAnchorSelectionOutlines(mc, coasterStack, anchorOutlineColor, lookBlock);
        } else {
            Outliner.getInstance().remove(COASTER_PLACEMENT_OUTLINE_ANCHOR_FIRST);
            Outliner.getInstance().remove(COASTER_PLACEMENT_OUTLINE_ANCHOR_HOVER);
        }
    }

    @Environment(EnvType.CLIENT)
    private static void clearCurvePreviewOutlines(int prevSegmentCount) {
        // Segment i owns keys 2i and 2i + 1, one per rail. This removes pairs 1 to
        // prevSegmentCount.
        if (prevSegmentCount > 0)
            for (int i = 1; i <= prevSegmentCount; i++) {
                Outliner.getInstance().remove(Pair.of(COASTER_PLACEMENT_OUTLINE_CURVE, i * 2));
                Outliner.getInstance().remove(Pair.of(COASTER_PLACEMENT_OUTLINE_CURVE, i * 2 + 1));
            }
    }

    @Environment(EnvType.CLIENT)
    private static int drawCurvePreview(
        Level level, BezierConnection bc, String key, int railcolor, double previewLift, int prevCount
    ) {
        // An animation value of 0 gives a blend of 1/8 and a width of 1/16, i.e. short dashes. A
        // value of 1 gives full-length segments at a width of 1/8.
        float s = animation.getValue() * 7 / 8f + 1 / 8f;
        float lw = animation.getValue() * 1 / 16f + 1 / 16f;
        return drawCurvePreviewInner(level, bc, key, railcolor, previewLift, prevCount, s, lw, false);
    }

    /** Draws a full-width curve outline preview under {@code outlinerKey}, including open-end extension tips. */
    @Environment(EnvType.CLIENT)
    public static int drawCoasterCurveOutlinePreview(
        BezierConnection bc, String outlinerKey, int railColor, double previewLift, int prevSegmentCount
    ) {
        // Uses a fixed full blend, a width of 1/8 and open-end extensions. It returns
        // prevSegmentCount unchanged when there is no client level, so the caller's count stays
        // valid.
        var mc = Minecraft.getInstance();
        Level level = mc != null ? mc.level : null;
        if (level == null) {
            return prevSegmentCount;
        }
        return drawCurvePreviewInner(level, bc, outlinerKey, railColor, previewLift, prevSegmentCount, 1f, 1f / 8f, true);
    }

    @Environment(EnvType.CLIENT)
    private static void clearCurvePreviewOutlinesForKey(String outlinerKey, int prevSegmentCount) {
        if (prevSegmentCount > 0)
            for (int i = 1; i <= prevSegmentCount; i++) {
                Outliner.getInstance().remove(Pair.of(outlinerKey, i * 2));
                Outliner.getInstance().remove(Pair.of(outlinerKey, i * 2 + 1));
            }
    }

    @Environment(EnvType.CLIENT)
    public static void clearCoasterCurveOutlinePreview(String outlinerKey, int prevSegmentCount) {
        clearCurvePreviewOutlinesForKey(outlinerKey, prevSegmentCount);
    }

    @Environment(EnvType.CLIENT)
    private static float previewExtraWorldYForAnchors(
        @Nullable BezierConnection bc, @Nullable BlockPos pos1, @Nullable BlockPos pos2
    ) {
        Level level = BezierBankBlendLevel.tryGetClientLevel();
        if (level == null) {
            return 0f;
        }
        if (bc != null) {
            for (BlockPos p : bc.bePositions) {
                if (p != null && anchorFacingIsNotUp(level, p)) {
                    return 0f;
                }
            }
            return 0f;
        }
        if (pos1 != null && anchorFacingIsNotUp(level, pos1)) {
            return 0f;
        }
        if (pos2 != null && anchorFacingIsNotUp(level, pos2)) {
            return 0f;
        }
        return 0f;
    }

    @Environment(EnvType.CLIENT)
    private static boolean anchorFacingIsNotUp(Level level, BlockPos pos) {
        // False for any block that is not an anchorpoint.
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof CoasterAnchorpointBlock)) {
            return false;
        }
        return state.getValue(CoasterAnchorpointBlock.FACING) != Direction.UP;
    }

    /** Iterator sample (relative to the first position) to plot-local coordinates, lowered by 3/16. */
    @Environment(EnvType.CLIENT)
    private static Vec3 iteratorSpineSampleToWorld(BezierConnection bc, Vec3 iteratorPosition) {
        return iteratorPosition
            .add(Vec3.atLowerCornerOf(bc.bePositions.getFirst()))
            .add(0, -3f / 16, 0);
    }

    @Environment(EnvType.CLIENT)
    private static int drawCurvePreviewInner(
        Level level, BezierConnection bc, String key, int railcolor, double previewLift, int prevCount,
        float smoothBlend, float lineWidth, boolean drawOpenEndExtensions
    ) {
        // Samples the curve into segCount + 1 spine points, each with a unit lateral and a unit
        // tangent. Two rails are offset half a gauge to either side, and each rail segment is
        // drawn as one outliner line under (key, 2i) or (key, 2i + 1). Returns the number of
        // segment pairs drawn, including open-end tips, for use as the next prevCount.
        BlockPos p1 = bc.bePositions.getFirst();
        BlockPos p2 = bc.bePositions.getSecond();
        if (shouldSkipAnchorPreviewDraw(level, p1, p2)) {
            clearCurvePreviewOutlinesForKey(key, prevCount);
            return 0;
        }
        int actualSegCount = bc.getSegmentCount();
        // Curves with at least 16 segments use the connection's own segment samples. Shorter
        // curves are sampled at 16 uniform t values: 0, 1/16, ..., 1.
        boolean useIteratorParameterization =
            actualSegCount >= 16;
        int segCount = useIteratorParameterization ? actualSegCount : 16;
        Vec3 end1 = bc.starts.getFirst();
        Vec3 end2 = bc.starts.getSecond();
        Vec3 finish1 = CoasterPeerCurveHandleLengths.controlPointWorld(bc, 0);
        Vec3 finish2 = CoasterPeerCurveHandleLengths.controlPointWorld(bc, 1);
        // The lift along face-up is reduced by 3/16, the same amount that iterator samples are
        // lowered by in iteratorSpineSampleToWorld.
        double iteratorWorldY = 3f / 16;
        double liftAlongFaceUp = previewLift - iteratorWorldY;
        double railHalf = CoasterTrackGauge.coasterPreviewRailHalfGauge();
        float extraWorldY = previewExtraWorldYForAnchors(bc, null, null);
        Vec3 worldYOffset = new Vec3(0, CoasterTrackGauge.coasterPreviewRailWorldYOffsetBlocks() + extraWorldY, 0);

        // When either anchor is in a pod, points are computed in that pod's plot space and mapped
        // to render space at the end, using partial ticks.
        BlockPos sublevelHost = previewSublevelHost(level, p1, p2);
        float partialTick =
            level.isClientSide() ? AnimationTickHolder.getPartialTicks(level) : 0f;

        Vec3[] spine = new Vec3[segCount + 1];
        Vec3[] lateralUnit = new Vec3[segCount + 1];
        Vec3[] tangentUnit = new Vec3[segCount + 1];
        Level previewLevel = BezierBankBlendLevel.tryGetClientLevel();
        boolean filledFromIterator = false;

        if (useIteratorParameterization) {
            Vec3 prevLat = null;
            int idx = 0;
            for (BezierConnection.Segment segment : bc) {
                float segT = bc.getSegmentT(segment.index);
                Vec3 lat = CoasterBezierRailFrames.lateralAt(
                    bc, segT, segment.derivative, previewLevel
                );
                // Flips the lateral when it turns more than 90° from the previous sample, so rail
                // 1 stays on one side along the whole curve.
                if (prevLat != null && lat.dot(prevLat) < 0.) {
                    lat = lat.scale(-1);
                }
                Vec3 tan = segment.derivative;
                if (tan.lengthSqr() < 1e-14D) {
                    tan = CoasterBezierRailFrames.unitTangentAt(bc, segT);
                } else {
                    tan = tan.normalize();
                }
                spine[idx] = iteratorSpineSampleToWorld(bc, segment.position);
                lateralUnit[idx] = lat;
                tangentUnit[idx] = tan;
                prevLat = lat;
                idx++;
                if (idx > segCount + 1) {
                    break;
                }
            }
            // The iterator samples are used only if there are exactly segCount + 1 of them.
            // Otherwise the cubic Bezier path below refills all three arrays.
            filledFromIterator = idx == segCount + 1;
        }

        if (!filledFromIterator) {
            Vec3 prevLat = null;
            for (int i = 0; i <= segCount; i++) {
                // Uses the connection's segment t values when it has 16 or more segments, else
                // uniform steps. The cubic runs from the two starts through the two handle control
                // points.
                float t = useIteratorParameterization ? bc.getSegmentT(i) : (float) i / segCount;
                spine[i] = VecHelper.bezier(end1, end2, finish1, finish2, t);
                Vec3 tan = VecHelper.bezierDerivative(end1, end2, finish1, finish2, t);

                if (tan.lengthSqr() < 1e-12D) {
                    tan = CoasterBezierRailFrames.unitTangentAt(bc, t);
                } else {
                    tan = tan.normalize();
                }
                Vec3 lat = CoasterBezierRailFrames.lateralAt(bc, t, tan, previewLevel);
                if (prevLat != null && lat.dot(prevLat) < 0.) {
                    lat = lat.scale(-1);
                }
                lateralUnit[i] = lat;
                tangentUnit[i] = tan;
                prevLat = lat;
            }
        }

        Vec3 prevRail1 = spine[0].add(lateralUnit[0].scale(railHalf));
        Vec3 prevRail2 = spine[0].subtract(lateralUnit[0].scale(railHalf));
        for (int i = 1; i <= segCount; i++) {
            Vec3 latI = lateralUnit[i];
            Vec3 currRail1 = spine[i].add(latI.scale(railHalf));
            Vec3 currRail2 = spine[i].subtract(latI.scale(railHalf));

            Vec3 diff1 = currRail1.subtract(prevRail1);
            // The face-up direction for this segment is chord × lateral, so the lift follows the
            // rail's local plane. A degenerate chord gets no face lift, only the world Y offset.
            Vec3 chordFaceUp1Raw = diff1.cross(latI);
            Vec3 chordFaceUp1 = chordFaceUp1Raw.lengthSqr() < 1e-12D
                ? Vec3.ZERO
                : chordFaceUp1Raw.normalize();
            Vec3 lift1 = chordFaceUp1.scale(liftAlongFaceUp).add(worldYOffset);
            Vec3 prevW1 = prevRail1.add(lift1);
            Vec3 currW1 = currRail1.add(lift1);

            Vec3 diff2 = currRail2.subtract(prevRail2);
            Vec3 chordFaceUp2Raw = diff2.cross(latI);
            Vec3 chordFaceUp2 = chordFaceUp2Raw.lengthSqr() < 1e-12D
                ? Vec3.ZERO
                : chordFaceUp2Raw.normalize();
            Vec3 lift2 = chordFaceUp2.scale(liftAlongFaceUp).add(worldYOffset);
            Vec3 prevW2 = prevRail2.add(lift2);
            Vec3 currW2 = currRail2.add(lift2);

            prevW1 = previewPointToRenderWorld(level, sublevelHost, prevW1, partialTick);
            currW1 = previewPointToRenderWorld(level, sublevelHost, currW1, partialTick);
            prevW2 = previewPointToRenderWorld(level, sublevelHost, prevW2, partialTick);
            currW2 = previewPointToRenderWorld(level, sublevelHost, currW2, partialTick);

            // Each line is shrunk towards its midpoint by smoothBlend; at 1/8 it covers only the
            // middle eighth of the segment.
            Vec3 middle1 = prevW1.add(currW1).scale(.5f);
            Vec3 middle2 = prevW2.add(currW2).scale(.5f);

            Outliner.getInstance()
                .showLine(Pair.of(key, i * 2), VecHelper.lerp(smoothBlend, middle1, prevW1), VecHelper.lerp(smoothBlend, middle1, currW1))
                .colored(railcolor)
                .disableLineNormals()
                .lineWidth(lineWidth);
            Outliner.getInstance()
                .showLine(Pair.of(key, i * 2 + 1), VecHelper.lerp(smoothBlend, middle2, prevW2), VecHelper.lerp(smoothBlend, middle2, currW2))
                .colored(railcolor)
                .disableLineNormals()
                .lineWidth(lineWidth);

            prevRail1 = currRail1;
            prevRail2 = currRail2;
        }
        // Open ends add one extra pair each after the curve's own pairs: the start tip at segCount
        // + 1, and the end tip at the next free index.
        int outlineSegments = segCount;
        if (drawOpenEndExtensions) {
            if (CoasterCurveRailInstancing.isOpenCurveEnd(level, bc, true)) {
                outlineSegments = segCount + 1;
                float ext = CoasterOpenEndExtension.extensionBlocksForCurveEndpoint(level, bc, true);
                drawOpenEndExtensionOutlineSegment(
                    level, bc, key, outlineSegments, railcolor, smoothBlend, lineWidth,
                    spine[0], lateralUnit[0], tangentUnit[0], true, ext, railHalf, liftAlongFaceUp,
                    worldYOffset, sublevelHost, partialTick
                );
            }
            if (CoasterCurveRailInstancing.isOpenCurveEnd(level, bc, false)) {
                outlineSegments++;
                float ext = CoasterOpenEndExtension.extensionBlocksForCurveEndpoint(level, bc, false);
                drawOpenEndExtensionOutlineSegment(
                    level, bc, key, outlineSegments, railcolor, smoothBlend, lineWidth,
                    spine[segCount], lateralUnit[segCount], tangentUnit[segCount], false, ext, railHalf, liftAlongFaceUp,
                    worldYOffset, sublevelHost, partialTick
                );
            }
        }
        // Removes pairs left over from a longer previous drawing under the same key.
        for (int i = outlineSegments + 1; i <= prevCount; i++) {
            Outliner.getInstance().remove(Pair.of(key, i * 2));
            Outliner.getInstance().remove(Pair.of(key, i * 2 + 1));
        }
        return outlineSegments;
    }

    @Environment(EnvType.CLIENT)
    private static void drawOpenEndExtensionOutlineSegment(
        Level level, BezierConnection bc, String key, int outlinePairIndex, int railColor,
        float smoothBlend, float lineWidth, Vec3 junctionSpine, Vec3 lat, Vec3 tan,
        boolean atStart, float extLen, double railHalf, double liftAlongFaceUp, Vec3 worldYOffset,
        @Nullable BlockPos sublevelHost, float partialTick
    ) {
        // Tips shorter than 1e-6 blocks are not drawn, but the caller still counts their pair
        // index.
        if (extLen < 1e-6f) {
            return;
        }
        Vec3 latN = lat.lengthSqr() < 1e-14D ? new Vec3(1, 0, 0) : lat.normalize();
        Vec3 tanN = tan.lengthSqr() < 1e-14D ? new Vec3(0, 0, 1) : tan.normalize();
        Vec3 junctionRail1 = junctionSpine.add(latN.scale(railHalf));
        Vec3 junctionRail2 = junctionSpine.subtract(latN.scale(railHalf));
        // At the curve start the tip runs backwards against the tangent; at the end it runs
        // forwards. Either way it goes extLen blocks from the junction rail point.
        Vec3 tipRail1 = atStart
            ? junctionRail1.subtract(tanN.scale(extLen))
            : junctionRail1.add(tanN.scale(extLen));
        Vec3 tipRail2 = atStart
            ? junctionRail2.subtract(tanN.scale(extLen))
            : junctionRail2.add(tanN.scale(extLen));
        if (atStart) {
            drawOutlineRailLine(
                level, key, outlinePairIndex, true, railColor, smoothBlend, lineWidth,
                tipRail1, junctionRail1, latN, liftAlongFaceUp, worldYOffset, sublevelHost, partialTick
            );
            drawOutlineRailLine(
                level, key, outlinePairIndex, false, railColor, smoothBlend, lineWidth,
                tipRail2, junctionRail2, latN, liftAlongFaceUp, worldYOffset, sublevelHost, partialTick
            );
        } else {
            drawOutlineRailLine(
                level, key, outlinePairIndex, true, railColor, smoothBlend, lineWidth,
                junctionRail1, tipRail1, latN, liftAlongFaceUp, worldYOffset, sublevelHost, partialTick
            );
            drawOutlineRailLine(
                level, key, outlinePairIndex, false, railColor, smoothBlend, lineWidth,
                junctionRail2, tipRail2, latN, liftAlongFaceUp, worldYOffset, sublevelHost, partialTick
            );
        }
    }

    @Environment(EnvType.CLIENT)
    private static void drawOutlineRailLine(
        Level level, String key, int outlinePairIndex, boolean firstRail, int railColor,
        float smoothBlend, float lineWidth, Vec3 fromRail, Vec3 toRail, Vec3 latI,
        double liftAlongFaceUp, Vec3 worldYOffset, @Nullable BlockPos sublevelHost, float partialTick
    ) {
        // Lift and render mapping follow the same rules as the main curve segments, so the tip
        // joins the curve without a step.
        Vec3 diff = toRail.subtract(fromRail);
        Vec3 chordFaceUpRaw = diff.cross(latI);
        Vec3 chordFaceUp = chordFaceUpRaw.lengthSqr() < 1e-12D
            ? Vec3.ZERO
            : chordFaceUpRaw.normalize();
        Vec3 lift = chordFaceUp.scale(liftAlongFaceUp).add(worldYOffset);
        Vec3 fromW = previewPointToRenderWorld(level, sublevelHost, fromRail.add(lift), partialTick);
        Vec3 toW = previewPointToRenderWorld(level, sublevelHost, toRail.add(lift), partialTick);
        Vec3 middle = fromW.add(toW).scale(.5f);
        // Rail 1 uses the even id of the pair and rail 2 the odd one.
        int lineId = outlinePairIndex * 2 + (firstRail ? 0 : 1);
        Outliner.getInstance()
            .showLine(Pair.of(key, lineId), VecHelper.lerp(smoothBlend, middle, fromW), VecHelper.lerp(smoothBlend, middle, toW))
            .colored(railColor)
            .disableLineNormals()
            .lineWidth(lineWidth);
    }

    @Environment(EnvType.CLIENT)
    @Nullable
    private static BlockPos previewSublevelHost(Level level, BlockPos p1, BlockPos p2) {
        // The first anchor found in a pod decides the render transform. Returns null when neither
        // anchor is in a pod.
        if (Pods.at(level, p1) != null) {
            return p1;
        }
        if (Pods.at(level, p2) != null) {
            return p2;
        }
        return null;
    }

    @Environment(EnvType.CLIENT)
    private static Vec3 previewPointToRenderWorld(
        Level level, @Nullable BlockPos sublevelHost, Vec3 plotLocal, float partialTick
    ) {
        // Points outside any pod are already world coordinates and are returned as they are.
        if (sublevelHost == null) {
            return plotLocal;
        }
        return CoasterAnchorClientSpace.toRenderWorld(level, sublevelHost, plotLocal, partialTick);
    }

    @Environment(EnvType.CLIENT)
    private static void line(int id, Vec3 v1, Vec3 o1, Vec3 ex) {
        int color = Color.mixColors(
            COASTER_PREVIEW_INVALID_COLOR,
            COASTER_PREVIEW_VALID_COLOR,
            animation.getValue()
        );
        line(id, v1, o1, ex, color);
    }

    @Environment(EnvType.CLIENT)
    private static void line(int id, Vec3 v1, Vec3 o1, Vec3 ex, int color) {
        Outliner.getInstance()
            .showLine(Pair.of(COASTER_PLACEMENT_OUTLINE_START, id), v1.subtract(o1), v1.add(ex))
            .lineWidth(1 / 8f)
            .disableLineNormals()
            .colored(color);
    }

    private static boolean isCreateTrainTrack(Block block) {
        // Create's TrackBlock marks a train-track block, which coaster placement refuses to join.
        return block instanceof TrackBlock;
    }

    private static PlacementInfo denyCoasterAnchorsOnlyPlacement(PlacementInfo info) {
        return info.withModTranslationKey("sampcoasters.track.must_attach_to_anchors").tooJumbly();
    }

    /**
     * Forbidden when the second block is not an anchorpoint or no first anchor is stored.
     */
    private static boolean coasterAnchorsOnlyPlacementForbidden(
        @Nullable BlockPos anchorFirst,
        BlockState state2
    ) {
        boolean secondIsAnchor = state2.getBlock() instanceof CoasterAnchorpointBlock;
        return !secondIsAnchor || anchorFirst == null;
    }

    /**
     * Marks a fully traced coaster preview invalid (and drops its message) when it does not join two anchors.
     */
    public static void applyCoasterAnchorsOnlyPreviewInvalidMarks(
        Level level,
        PlacementInfo info,
        BlockPos pos2,
        BlockState state2,
        ItemStack stack
    ) {
        // Applies only on the client, for coaster items and the coaster material. Infos with
        // missing frame fields are left as they are. Clearing the message means clientTick shows
        // no action-bar text for it.
        if (!level.isClientSide() || !(stack.getItem() instanceof CoasterTrackItem)) {
            return;
        }
        if (!info.trackMaterial.getId().equals(CoasterTrackMaterials.COASTER.getId())) {
            return;
        }
        BlockPos anchorFirst = CoasterTrackPlacement.readAnchorFirstSelection(stack);
        if (!coasterAnchorsOnlyPlacementForbidden(anchorFirst, state2)) {
            return;
        }
        if (info.end1 == null || info.axis1 == null || info.end2 == null || info.axis2 == null)
            return;
        if (info.normal1 == null || info.normal2 == null)
            return;
        info.valid = false;
        info.message = null;
    }

    /**
     * Returns an invalid info with no message. On the client it is cached under the current keys
     * whether or not the caller asked for caching.
     */
    private static PlacementInfo denyCoasterCrossPreview(
        Level level,
        BlockPos pos2,
        ItemStack stack,
        boolean maximiseTurn,
        int lookAngle,
        boolean suppressNeighborSmooth
    ) {
        PlacementInfo bad = new PlacementInfo(CoasterTrackMaterials.COASTER).tooJumbly();
        if (level.isClientSide()) {
            hoveringMaxed = maximiseTurn;
            hoveringAngle = lookAngle;
            hoveringSuppressNeighborSmooth = suppressNeighborSmooth;
            hoveringPos = pos2;
            lastItem = stack;
            cached = bad;
        }
        return bad;
    }

    /** Accepts any non-null coaster-material curve. */
    public static boolean validateEditedCoasterCurve(Level level, BezierConnection bc) {
        return validateEditedCoasterCurve(level, bc, null);
    }

    public static boolean validateEditedCoasterCurve(
        Level level,
        BezierConnection bc,
        @Nullable List<BezierConnection> previewBatch
    ) {
        if (bc == null
            || !bc.getMaterial().getId().equals(CoasterTrackMaterials.COASTER.getId())) {
            return false;
        }
        return true;
    }

    public static boolean validateCoasterCurveForPlacement(
        Level level,
        BezierConnection bc,
        @Nullable List<BezierConnection> previewBatch
    ) {
        return validateEditedCoasterCurve(level, bc, previewBatch);
    }

    public static BezierConnection curveWithAxisAtEndpointForEdit(
        Level level,
        BezierConnection bc,
        BlockPos endpoint,
        Vec3 newAxisIntoCurve
    ) {
        return withAxisAtEndpoint(level, bc, endpoint, newAxisIntoCurve, false);
    }

    public static BezierConnection curveWithAxisAtEndpointPreservingPeerForJoin(
        Level level,
        BezierConnection bc,
        BlockPos endpoint,
        Vec3 newAxisIntoCurve
    ) {
        return withAxisAtEndpoint(level, bc, endpoint, newAxisIntoCurve, true);
    }

    public static BezierConnection curveWithStartAtAnchorEndpoint(
        Level level,
        BezierConnection bc,
        BlockPos anchorPos,
        Vec3 newStart
    ) {
        if (bc.bePositions.getFirst().equals(anchorPos)) {
            return withStartAndFrameAtEndpoint(
                level, bc, anchorPos, newStart, bc.axes.getFirst(), bc.normals.getFirst()
            );
        }
        if (bc.bePositions.getSecond().equals(anchorPos)) {
            return withStartAndFrameAtEndpoint(
                level, bc, anchorPos, newStart, bc.axes.getSecond(), bc.normals.getSecond()
            );
        }
        return bc;
    }

    public static BezierConnection curveWithStartAndAxisAtEndpointForEdit(
        Level level,
        BezierConnection bc,
        BlockPos endpoint,
        Vec3 newStart,
        Vec3 newAxisIntoCurve
    ) {
        // Coaster axes are normalized first. The normal is then recomputed as the banked face
        // normal at the endpoint for the new axis.
        if (bc.getMaterial().getId().equals(CoasterTrackMaterials.COASTER.getId())
            && newAxisIntoCurve.lengthSqr() > 1e-12D) {
            newAxisIntoCurve = newAxisIntoCurve.normalize();
        }
        Vec3 normal = anchorEndpointNormal(level, endpoint, newAxisIntoCurve);
        return withStartAndFrameAtEndpoint(level, bc, endpoint, newStart, newAxisIntoCurve, normal);
    }

    public static BezierConnection curveWithStartAndReferenceNormalAtAnchorEndpoint(
        Level level,
        BezierConnection bc,
        BlockPos anchorPos,
        Vec3 newStart,
        Vec3 referenceNormal
    ) {
        // An anchor that is not the first endpoint is treated as the second. The existing axis is
        // kept, and referenceNormal is made perpendicular to it.
        Vec3 axis = bc.bePositions.getFirst().equals(anchorPos)
            ? bc.axes.getFirst()
            : bc.axes.getSecond();
        return withStartAndFrameAtEndpoint(level, bc, anchorPos, newStart, axis, referenceNormal);
    }

    /**
     * Primary curve plus the neighbour legs rewritten with it, as produced by
     * finalizePlacementSmoothingBatch.
     */
    private record PlacementSmoothingBatch(BezierConnection primary, List<BezierConnection> neighbors) {}

    private record CoasterSnapGeometryBackup(
        BlockPos pos1,
        BlockPos pos2,
        BlockState state1,
        BlockState state2,
        Vec3 axis1,
        Vec3 axis2,
        Vec3 normedAxis1,
        Vec3 normedAxis2,
        Vec3 end1,
        Vec3 end2,
        Vec3 normal1,
        Vec3 normal2,
        boolean skipCurve,
        boolean parallel,
        double[] intersect,
        double dist,
        int end1Extent,
        int end2Extent
    ) {
        static CoasterSnapGeometryBackup capture(
            BlockPos pos1,
            BlockPos pos2,
            BlockState state1,
            BlockState state2,
            Vec3 axis1,
            Vec3 axis2,
            Vec3 normedAxis1,
            Vec3 normedAxis2,
            Vec3 end1,
            Vec3 end2,
            Vec3 normal1,
            Vec3 normal2,
            boolean skipCurve,
            boolean parallel,
            double[] intersect,
            double dist,
            int end1Extent,
            int end2Extent
        ) {
            return new CoasterSnapGeometryBackup(
                pos1,
                pos2,
                state1,
                state2,
                axis1,
                axis2,
                normedAxis1,
                normedAxis2,
                end1,
                end2,
                normal1,
                normal2,
                skipCurve,
                parallel,
                intersect == null ? null : intersect.clone(),
                dist,
                end1Extent,
                end2Extent
            );
        }
    }

    /**
     * Mutable result shared by preview and commit. tryConnect and finalizeAnchorToAnchorConnection
     * fill it step by step, and the same instance may be the static cache, so a change made by one
     * caller is visible on later cache hits.
     */
    public static class PlacementInfo {

        BezierConnection curve = null;
        boolean valid = false;
        int end1Extent = 0;
        int end2Extent = 0;

        String message = null;
        boolean modTranslationKey = false;
        public int requiredTracks = 0;
        public boolean closedLoop;
        public boolean hasRequiredTracks = false;
        public int requiredPavement = 0;
        public boolean hasRequiredPavement = false;
        public final TrackMaterial trackMaterial;

        Vec3 end1;
        Vec3 end2;
        Vec3 normal1;
        Vec3 normal2;

        Vec3 axis1;
        Vec3 axis2;
        BlockPos pos1;
        BlockPos pos2;
        boolean end2IsAnchor;
        boolean anchorToAnchor;
        /** Reset once the server commit has been scheduled. */
        boolean unlockLockedAnchorPeersAfterCommit;
        /** Build result used by the deferred server commit; cleared once it has run. */
        @Nullable
        CoasterAnchorBezierOptimizer.AnchorAnchorBuildResult anchorAnchorBuildResult;
        /**
         * Previously built curves that picked up a new smoothed leg at a shared junction.
         */
        @Nullable
        List<BezierConnection> placementSmoothingNeighbors;

        public PlacementInfo(TrackMaterial material) {
            trackMaterial = material;
        }

        public PlacementInfo withMessage(String message) {
            // Create-style keys get the "track." prefix, so "too_far" becomes "track.too_far" and
            // is resolved through CreateLang. The mod-key flag is cleared.
            this.message = "track." + message;
            this.modTranslationKey = false;
            return this;
        }

        public PlacementInfo withModTranslationKey(String translationKey) {
            // Stores a full translation key, which is resolved with Component.translatable.
            this.message = translationKey;
            this.modTranslationKey = true;
            return this;
        }

        public PlacementInfo tooJumbly() {
            // Marks the info invalid and drops the curve, build result and neighbours. The message
            // and track counts are kept, so the reason and the cost can still be shown.
            curve = null;
            valid = false;
            anchorAnchorBuildResult = null;
            placementSmoothingNeighbors = null;
            return this;
        }

    }

    /**
     * Upper bound for the curve line ids removed by clearCoasterTrackPlacementPreviewOutlines;
     * those ids start at 2.
     */
    private static final int COASTER_PLACEMENT_MAX_CURVE_LINE_KEY = 4096;
}
