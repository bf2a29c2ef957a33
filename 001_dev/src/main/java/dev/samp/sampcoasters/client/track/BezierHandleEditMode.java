/*
 * Keeps the single anchor position the client's rail-construction editor works on, in one static
 * field that every method reads or writes. Wrench use on an anchor goes through
 * tryActivateFromInteract. Sneaking sends a chain-lift removal request. Otherwise, a use on the
 * anchor already being edited that hosts a shaft sends a shaft-cycle request. Failing both, the
 * editor switches to that anchor after checking the block entity, the held wrench, the local
 * player and, for direct clicks, reach. Starting a session clears cart edit mode and notifies the
 * drag manager, and clientTick ends the session once its preconditions stop holding.
 */
package dev.samp.sampcoasters.client.track;

import com.zurrtum.create.AllItems;
import com.zurrtum.create.AllSoundEvents;
import com.zurrtum.create.client.catnip.animation.AnimationTickHolder;

import dev.samp.sampcoasters.client.cart.CoasterCartEditMode;
import dev.samp.sampcoasters.client.track.graph.CoasterPathGraphManagerClient;
import dev.samp.sampcoasters.compat.McClientCompat;
import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlockEntity;
import dev.samp.sampcoasters.track.chainlift.ChainLiftRemovePayload;
import dev.samp.sampcoasters.track.chainlift.ChainLiftShaftCyclePayload;
import dev.samp.sampcoasters.track.chainlift.ChainLiftSpanQuery;
import dev.samp.sampcoasters.track.graph.CoasterPathGraph;
import dev.samp.sampcoasters.track.graph.CoasterPathGraphSpans;
import dev.samp.sampcoasters.track.graph.CoasterPathTrackFrame;
import dev.samp.sampcoasters.wiring.net.PacketSend;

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

/**
 * Global rail-construction edit mode (one active anchor at a time). Set by wrench-activating an
 * anchor; exclusive of cart edit ({@link CoasterCartEditMode}). The session ends when the anchor
 * becomes invalid.
 */
@Environment(EnvType.CLIENT)
public final class BezierHandleEditMode {

    /**
     * Null means no session is running. The stored value is always an immutable copy, so a mutable
     * position passed in by a caller cannot change it later.
     */
    @Nullable private static BlockPos activeAnchor;

    private BezierHandleEditMode() {
    }

    public static boolean isActive() { return activeAnchor != null; }

    @Nullable
    public static BlockPos getActiveAnchor() { return activeAnchor; }

    /**
     * Only retargets a session that is already running; it does nothing when inactive, for a null
     * position, for a block with no anchor entity, or for the same anchor. Unlike tryActivate it
     * does not clear cart edit, notify the drag manager or play feedback.
     */
    public static void switchActiveAnchorTo(BlockPos anchorPos, Level level) {
        if (!isActive() || anchorPos == null) return;
        if (!(level.getBlockEntity(anchorPos) instanceof CoasterAnchorpointBlockEntity)) return;
        if (activeAnchor != null && activeAnchor.equals(anchorPos)) return;
        activeAnchor = anchorPos.immutable();
    }

    public static void clear() { activeAnchor = null; }

    /**
     * Wrench use on an anchor. Sneaking removes a chain lift; otherwise cycles the shaft of the
     * anchor being edited, or activates this editor on the anchor.
     *
     * @return whether the interaction was consumed
     */
    public static boolean tryActivateFromInteract(Level level, Player player, BlockPos anchorPos) {
        // The shift path's result is returned even when it is false, so a failed removal never
        // falls through to shaft cycling or activation.
        if (player.isShiftKeyDown()) {
            return tryRemoveChainLiftFromInteract(level, player, anchorPos);
        }
        if (tryCycleChainLiftShaftFromInteract(level, player, anchorPos)) {
            return true;
        }
        // Activation reports false even when it succeeds, so the caller sees the interaction as
        // not consumed.
        tryActivate(level, player, anchorPos, true);
        return false;
    }

    /**
     * No reach check: the rail pick already hit a curve in front of us. Still requires a wrench.
     */
    public static void tryActivateFromCurveInteract(Level level, Player player, BlockPos anchorPos) {
        tryActivate(level, player, anchorPos, false);
    }

    /**
     * Wrench on rail: removes the chain lift whose span covers the graph hit, if any.
     */
    public static boolean tryRemoveChainLiftFromCurveInteract(Level level, Player player, CoasterPathTrackFrame.GraphHit hit) {
        // Applies the same gates as the other wrench paths: client side only, a wrench in either
        // hand, and the player must be the local one.
        if (!level.isClientSide() || hit == null) return false;
        if (!player.getMainHandItem().is(AllItems.WRENCH) && !player.getOffhandItem().is(AllItems.WRENCH)) return false;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != player) return false;
        float pt = AnimationTickHolder.getPartialTicks(level);
        ChainLiftSpanQuery.ChainLiftSpanHit lift = ChainLiftSpanQuery.findAtGraphHit(level, hit, pt);
        if (lift == null) return false;
        // The graph hit point travels in the payload as the position for the removal sound.
        return sendChainLiftRemove(player, lift.anchor().getBlockPos(), hit.point());
    }

    private static void tryActivate(Level level, Player player, BlockPos anchorPos, boolean enforceReach) {
        if (!level.isClientSide()) return;
        if (!(level.getBlockEntity(anchorPos) instanceof CoasterAnchorpointBlockEntity)) return;
        if (!player.getMainHandItem().is(AllItems.WRENCH) && !player.getOffhandItem().is(AllItems.WRENCH)) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != player) return;
        // Compares squared distances, which avoids a square root. For example, with a total reach
        // of 6 blocks an anchor centre 7 blocks away gives 49 > 36 and is rejected.
        if (enforceReach) {
            float pt = AnimationTickHolder.getPartialTicks(level);
            Vec3 eye = player.getEyePosition(pt);
            double reach = player.getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE) + BezierHandleDragManager.HANDLE_EXTRA_REACH_BLOCKS;
            Vec3 ac = CoasterAnchorClientSpace.anchorCenterRenderWorld(level, anchorPos);
            if (eye.distanceToSqr(ac) > reach * reach) return;
        }
        // Re-activating the same anchor returns here, so the sound, the drag-manager reset and the
        // cart-mode clear are not repeated.
        if (activeAnchor != null && activeAnchor.equals(anchorPos)) return;
        // Cart edit is cleared before the anchor is set, which keeps the two edit modes exclusive.
        CoasterCartEditMode.clear();
        activeAnchor = anchorPos.immutable();
        BezierHandleDragManager.onEditModeActivated();
        playWrenchActivateFeedback(player);
    }

    /**
     * Wrench use on the anchor being edited cycles its chain-lift shaft.
     *
     * @return whether the interaction was consumed
     */
    private static boolean tryCycleChainLiftShaftFromInteract(Level level, Player player, BlockPos anchorPos) {
        // Only the anchor currently being edited, and only one with a shaft, qualifies. In every
        // other case this returns false and tryActivateFromInteract falls back to activation.
        if (activeAnchor == null || !activeAnchor.equals(anchorPos)) return false;
        if (!(level.getBlockEntity(anchorPos) instanceof CoasterAnchorpointBlockEntity be)) return false;
        if (!be.hasChainLiftShaft()) return false;
        if (!player.getMainHandItem().is(AllItems.WRENCH) && !player.getOffhandItem().is(AllItems.WRENCH)) return false;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != player) return false;

        float pt = AnimationTickHolder.getPartialTicks(level);
        Vec3 eye = player.getEyePosition(pt);
        double reach = player.getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE) + BezierHandleDragManager.HANDLE_EXTRA_REACH_BLOCKS;
        Vec3 ac = CoasterAnchorClientSpace.anchorCenterRenderWorld(level, anchorPos, pt);
        if (eye.distanceToSqr(ac) > reach * reach) return false;

        // Only a request goes to the server. The local activeAnchor is left as it was; only the
        // drag manager is told to refresh.
        PacketSend.sendToServer(new ChainLiftShaftCyclePayload(anchorPos));
        BezierHandleDragManager.onEditModeActivated();
        playWrenchActivateFeedback(player);
        return true;
    }

    /**
     * Shift+wrench on an anchor removes the chain lift it hosts, or else one whose span covers it.
     */
    private static boolean tryRemoveChainLiftFromInteract(Level level, Player player, BlockPos anchorPos) {
        // Unlike shaft cycling, this does not require an active session, so shift+wrench removes
        // lifts even when the editor is off.
        if (!(level.getBlockEntity(anchorPos) instanceof CoasterAnchorpointBlockEntity be)) return false;
        if (!player.getMainHandItem().is(AllItems.WRENCH) && !player.getOffhandItem().is(AllItems.WRENCH)) return false;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != player) return false;

        float pt = AnimationTickHolder.getPartialTicks(level);
        Vec3 eye = player.getEyePosition(pt);
        double reach = player.getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE) + BezierHandleDragManager.HANDLE_EXTRA_REACH_BLOCKS;
        Vec3 ac = CoasterAnchorClientSpace.anchorCenterRenderWorld(level, anchorPos, pt);
        if (eye.distanceToSqr(ac) > reach * reach) return false;

        // The clicked anchor is the host when it carries a shaft itself. Otherwise the host is the
        // first lift whose span covers one of its junctions.
        BlockPos hostPos = null;
        if (be.hasChainLiftShaft()) {
            hostPos = anchorPos;
        } else {
            CoasterAnchorpointBlockEntity host = findChainLiftHostCoveringAnchor(level, anchorPos, pt);
            if (host != null) hostPos = host.getBlockPos();
        }
        if (hostPos == null) return false;
        // The anchor centre, not a rail hit, serves as the sound position here.
        return sendChainLiftRemove(player, hostPos, ac);
    }

    @Nullable
    private static CoasterAnchorpointBlockEntity findChainLiftHostCoveringAnchor(Level level, BlockPos anchorPos, float partialTick) {
        // Returns the first lift found while walking the anchor's junction hits in the client
        // graph, so the order of anchorJunctionHits decides which host is used when several spans
        // meet here.
        CoasterPathGraph graph = CoasterPathGraphManagerClient.get(level);
        for (CoasterPathTrackFrame.GraphHit junction : CoasterPathGraphSpans.anchorJunctionHits(level, graph, anchorPos, partialTick)) {
            ChainLiftSpanQuery.ChainLiftSpanHit lift = ChainLiftSpanQuery.findAtGraphHit(level, junction, partialTick);
            if (lift != null) return lift.anchor();
        }
        return null;
    }

    private static boolean sendChainLiftRemove(Player player, BlockPos hostPos, Vec3 soundWorldPos) {
        PacketSend.sendToServer(new ChainLiftRemovePayload(hostPos, soundWorldPos));
        // The drag manager is notified only when a session exists, because removal can happen
        // while the editor is inactive.
        if (isActive()) BezierHandleDragManager.onEditModeActivated();
        playWrenchSwing(player);
        return true;
    }

    private static void playWrenchSwing(Player player) {
        // Swings the main hand when it holds the wrench, otherwise the off hand; every caller has
        // already checked that one of them does.
        InteractionHand hand = player.getMainHandItem().is(AllItems.WRENCH) ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
        player.swing(hand);
    }

    private static void playWrenchActivateFeedback(Player player) {
        playWrenchSwing(player);
        // Pitch is jittered into the range [1.0, 1.08) so repeated activations do not sound
        // identical.
        float pitch = 1.0F + player.getRandom().nextFloat() * 0.08F;
        BezierHandleClientSounds.playCreateUi(AllSoundEvents.WRENCH_ROTATE.getMainEvent(), 0.9F, pitch);
    }

    /**
     * Ends the session when any screen is open, the wrench is no longer held, or the anchor is gone.
     */
    public static void clientTick(Minecraft mc) {
        if (activeAnchor == null) return;
        // Player and level are checked before any dereference below; an open screen also ends the
        // session.
        if (mc.player == null || mc.level == null || McClientCompat.screen(mc) != null) {
            clear();
            return;
        }
        if (!mc.player.getMainHandItem().is(AllItems.WRENCH) && !mc.player.getOffhandItem().is(AllItems.WRENCH)) {
            clear();
            return;
        }
        // Anchor validity is checked last, after the held-wrench check, because it needs mc.level
        // to be non-null.
        if (!(mc.level.getBlockEntity(activeAnchor) instanceof CoasterAnchorpointBlockEntity)) {
            clear();
        }
    }
}
