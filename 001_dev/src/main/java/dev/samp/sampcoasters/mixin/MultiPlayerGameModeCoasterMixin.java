/*
 * Takes over client-side mining when the player targets a track curve between two coaster anchors,
 * or a connected anchor that needs a paced break, by hooking the head of vanilla's start,
 * continue, destroy and stop block-breaking methods. Two separate session states live in the
 * fields below, one for curves and one for connected anchors, and beginning either one aborts the
 * other. Each held tick adds a dig increment to the active session, plays hit sounds and drives
 * the crumble overlay. At progress 1.0 the curve session sends a destroy payload to the server,
 * and the anchor session breaks the block through a predicted player action. Vanilla's
 * destroyDelay cooldown gates both sessions, and stopDestroyBlock ends them.
 */
package dev.samp.sampcoasters.mixin;

import com.zurrtum.create.AllItems;
import com.zurrtum.create.client.content.trains.track.TrackBlockOutline;
import com.zurrtum.create.content.trains.track.BezierConnection;

import dev.samp.sampcoasters.PickInteractionGates;
import dev.samp.sampcoasters.SampCoastersBlocks;
import dev.samp.sampcoasters.client.track.AnchorCurveMiningFilter;
import dev.samp.sampcoasters.client.track.AnchorPeerCurveFlywheelPos;
import dev.samp.sampcoasters.client.track.AnchorPeerCurveHit;
import dev.samp.sampcoasters.client.track.AnchorPeerCurveMineTarget;
import dev.samp.sampcoasters.client.track.CoasterConnectedAnchorBreakClient;
import dev.samp.sampcoasters.track.CoasterTrackGauge;
import dev.samp.sampcoasters.track.anchor.AnchorPeerCurveDestroyPayload;
import dev.samp.sampcoasters.track.anchor.AnchorPeerCurvePendingRemoval;
import dev.samp.sampcoasters.track.anchor.AnchorPeerFakeTracks;
import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlock;
import dev.samp.sampcoasters.wiring.net.PacketSend;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.prediction.PredictiveAction;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.gen.Invoker;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Curve mining for peer-curve targets (Create crumble) and fake track-piece voxels sharing Create's progress overlay.
 */
@Mixin(MultiPlayerGameMode.class)
public abstract class MultiPlayerGameModeCoasterMixin {

    /**
     * Vanilla's client reference, used for the player, level, sound manager and tutorial.
     */
    @Final
    @Shadow
    private Minecraft minecraft;

    /**
     * Vanilla's flag for an ordinary block break in progress; it is checked so that a vanilla
     * break is stopped before a custom session takes over.
     */
    @Shadow
    private boolean isDestroying;

    /**
     * Vanilla's cooldown between breaks; both sessions count it down and set it to 5 after each
     * completed custom break.
     */
    @Shadow
    private int destroyDelay;

    /** True while a curve mining session is in progress. */
    private boolean sampcoasters$miningCurve;
    /**
     * Fixed creative dig increment per tick: 0.125 sums to exactly 1.0 after eight ticks, because
     * multiples of 0.125 are exact in float.
     */
    private static final float CREATIVE_CURVED_TRACK_DIG_PER_TICK = 0.125F;
    /**
     * Voxel the curve session is tied to (raster voxel, fake-track voxel or mined anchor, see
     * preferredCurveMinePos); null when no session runs.
     */
    private net.minecraft.core.BlockPos sampcoasters$curveMiningPos;
    /**
     * Anchor pair and wrench flag of the curve being mined; null outside a session, and read again
     * when the break completes.
     */
    private AnchorPeerCurveMineTarget sampcoasters$pendingCurveDestroy;
    /**
     * Accumulated curve dig progress; the session completes at 1.0, and the overlay stage is this
     * value times ten, truncated.
     */
    private float sampcoasters$curveMineProgress;
    /**
     * Tick counter of the curve session, used only to play a hit sound on every fourth tick.
     */
    private float sampcoasters$curveMineTicks;
    /**
     * Held item at session start; a different item or different components aborts the session.
     */
    private ItemStack sampcoasters$curveMineItem = ItemStack.EMPTY;

    /** True while a connected anchor is being mined at a paced rate. */
    private boolean sampcoasters$miningConnectedAnchor;

    /**
     * Position, progress, tick counter and start item of the connected-anchor session, with the
     * same meaning as their curve counterparts.
     */
    private net.minecraft.core.BlockPos sampcoasters$connectedAnchorMiningPos;
    private float sampcoasters$connectedAnchorProgress;
    private float sampcoasters$connectedAnchorTicks;
    private ItemStack sampcoasters$connectedAnchorItem = ItemStack.EMPTY;

    /**
     * Exposes vanilla's carried-item sync, so the server knows the selected slot before each
     * mining tick.
     */
    @Invoker("ensureHasSentCarriedItem")
    protected abstract void sampcoasters$ensureHasSentCarriedItem();

    /**
     * Exposes vanilla's predicted-action helper, which hands a sequence number to the lambda that
     * builds the packet.
     */
    @Invoker("startPrediction")
    protected abstract void sampcoasters$invokeStartPrediction(ClientLevel clientLevel, PredictiveAction predictiveAction);

    /**
     * Releasing attack ends both sessions and clears their overlays; nothing is cancelled, so
     * vanilla's own stop logic still runs afterwards.
     */
    @Inject(method = "stopDestroyBlock", at = @At("HEAD"), require = 0)
    private void sampcoasters$releaseCurveMine(CallbackInfo ci) {
        this.sampcoasters$abortCurveMiningClient();
        this.sampcoasters$abortConnectedAnchorMiningClient();
    }

    /**
     * A targeted curve starts a curve mining session; its crumble overlay is drawn at the curve's crumble anchor,
     * not the held raster voxel.
     */
    @Inject(method = "startDestroyBlock", at = @At("HEAD"), require = 0, cancellable = true)
    private void sampcoasters$startDestroyHoveredAnchorPeerCurve(net.minecraft.core.BlockPos loc, Direction face, CallbackInfoReturnable<Boolean> cir) {
        // Missing player or level, restricted action or outside the world border: return without
        // cancelling and leave the attempt to vanilla.
        if (this.minecraft.player == null || this.minecraft.level == null) return;
        if (this.minecraft.player.blockActionRestricted(this.minecraft.level, loc, ((MultiPlayerGameMode) (Object) this).getPlayerMode())) return;
        if (!this.minecraft.level.getWorldBorder().isWithinBounds(loc)) return;

        // A hovered curve that qualifies at this position wins over every other handling.
        Optional<AnchorPeerCurveMineTarget> pending = resolvePendingCurveDestroy(loc);
        if (pending.isPresent()) {
            net.minecraft.core.BlockPos mineLoc = preferredCurveMinePos(loc, pending.get());
            // The two session kinds are exclusive, so a running anchor session is dropped before
            // curve mining starts.
            if (this.sampcoasters$miningConnectedAnchor) {
                this.sampcoasters$abortConnectedAnchorMiningClient();
            }
            // Same edge and same item keeps the accumulated progress and only moves the session
            // voxel, for example when the crosshair slides from one raster voxel to the next along
            // the same curve.
            if (this.sampcoasters$miningCurve && this.sampcoasters$sameAnchorPeerEdge(pending.get())
                    && ItemStack.isSameItemSameComponents(this.sampcoasters$curveMineItem, this.minecraft.player.getMainHandItem())) {
                this.sampcoasters$curveMiningPos = mineLoc.immutable();
                cir.setReturnValue(true);
                cir.cancel();
                return;
            }
            // A different edge starts over, so the old progress and overlay are cleared first.
            if (this.sampcoasters$miningCurve && !this.sampcoasters$sameAnchorPeerEdge(pending.get())) {
                this.sampcoasters$abortCurveMiningClient();
            }
            // Stops an ordinary vanilla break so its overlay and state do not run alongside the
            // custom session.
            if (this.isDestroying) {
                ((MultiPlayerGameMode) (Object) this).stopDestroyBlock();
            }
            BlockState blockstate1 = this.minecraft.level.getBlockState(mineLoc);
            this.sampcoasters$beginCurveMiningSession(pending.get(), mineLoc);
            this.minecraft.getTutorial().onDestroyBlock(this.minecraft.level, mineLoc, blockstate1, 0.0F);
            // Reset the crumble overlay at the curve's anchor.
            setAnchorCurveDestroyProgress(this.minecraft, this.minecraft.player.getId(), pending.get(), -1);
            // Returning true and cancelling skips vanilla's start code, so no vanilla start action
            // is sent for this voxel.
            cir.setReturnValue(true);
            cir.cancel();
            return;
        }

        // No curve resolves here: a curve session on another voxel is abandoned, while the same
        // voxel keeps its session and the next tick's re-check decides.
        if (this.sampcoasters$miningCurve && !loc.equals(this.sampcoasters$curveMiningPos)) {
            this.sampcoasters$abortCurveMiningClient();
        } else if (this.sampcoasters$miningCurve && loc.equals(this.sampcoasters$curveMiningPos)) {
            cir.setReturnValue(true);
            cir.cancel();
            return;
        }
        // Connected anchors that need a paced break get their own session instead of vanilla's
        // break.
        if (CoasterConnectedAnchorBreakClient.requiresCreativePacedBreak(this.minecraft.level, loc)) {
            if (this.sampcoasters$miningCurve) {
                this.sampcoasters$abortCurveMiningClient();
            }
            // Same anchor and same item: keep the running progress.
            if (this.sampcoasters$miningConnectedAnchor && loc.equals(this.sampcoasters$connectedAnchorMiningPos)
                    && ItemStack.isSameItemSameComponents(this.sampcoasters$connectedAnchorItem, this.minecraft.player.getMainHandItem())) {
                cir.setReturnValue(true);
                cir.cancel();
                return;
            }
            // Another anchor: drop the old session. A same-position item change needs no abort
            // here, because beginning a session resets everything anyway.
            if (this.sampcoasters$miningConnectedAnchor && !loc.equals(this.sampcoasters$connectedAnchorMiningPos)) {
                this.sampcoasters$abortConnectedAnchorMiningClient();
            }
            if (this.isDestroying) {
                ((MultiPlayerGameMode) (Object) this).stopDestroyBlock();
            }
            BlockState anchorState = this.minecraft.level.getBlockState(loc);
            // If neither case applies, the method returns without cancelling and vanilla's start
            // runs.
            this.sampcoasters$beginConnectedAnchorMiningSession(loc);
            this.minecraft.getTutorial().onDestroyBlock(this.minecraft.level, loc, anchorState, 0.0F);
            cir.setReturnValue(true);
            cir.cancel();
        }
    }

    /**
     * Runs every held tick; an active session takes priority and handles the tick itself.
     */
    @Inject(method = "continueDestroyBlock", at = @At("HEAD"), require = 0, cancellable = true)
    private void sampcoasters$continueCurveMine(net.minecraft.core.BlockPos posBlock, Direction directionFacing, CallbackInfoReturnable<Boolean> cir) {
        if (this.sampcoasters$miningCurve) {
            this.sampcoasters$continueCurveMineInner(posBlock, directionFacing, cir);
            return;
        }
        if (this.sampcoasters$miningConnectedAnchor) {
            this.sampcoasters$continueConnectedAnchorMine(posBlock, directionFacing, cir);
            return;
        }
        // No session yet but the target qualifies: a session is begun here and its first tick runs
        // at once, so holding attack while moving onto a curve starts mining without a fresh start
        // call.
        Optional<AnchorPeerCurveMineTarget> pending = resolvePendingCurveDestroy(posBlock);
        if (pending.isPresent() && this.minecraft.player != null && this.minecraft.level != null) {
            net.minecraft.core.BlockPos mineLoc = preferredCurveMinePos(posBlock, pending.get());
            if (this.isDestroying) {
                ((MultiPlayerGameMode) (Object) this).stopDestroyBlock();
            }
            BlockState blockstate1 = this.minecraft.level.getBlockState(mineLoc);
            this.sampcoasters$beginCurveMiningSession(pending.get(), mineLoc);
            this.minecraft.getTutorial().onDestroyBlock(this.minecraft.level, mineLoc, blockstate1, 0.0F);
            setAnchorCurveDestroyProgress(this.minecraft, this.minecraft.player.getId(), pending.get(), -1);
            this.sampcoasters$continueCurveMineInner(posBlock, directionFacing, cir);
            return;
        }
        // The same lazy start applies to connected anchors that need a paced break.
        if (CoasterConnectedAnchorBreakClient.requiresCreativePacedBreak(this.minecraft.level, posBlock) && this.minecraft.player != null) {
            if (this.sampcoasters$miningCurve) {
                this.sampcoasters$abortCurveMiningClient();
            }
            if (this.isDestroying) {
                ((MultiPlayerGameMode) (Object) this).stopDestroyBlock();
            }
            BlockState anchorState = this.minecraft.level.getBlockState(posBlock);
            this.sampcoasters$beginConnectedAnchorMiningSession(posBlock);
            this.minecraft.getTutorial().onDestroyBlock(this.minecraft.level, posBlock, anchorState, 0.0F);
            this.sampcoasters$continueConnectedAnchorMine(posBlock, directionFacing, cir);
        }
    }

    /**
     * Requires a non-null player. It records the target, registers the mined and peer anchors with
     * AnchorCurveMiningFilter, zeroes progress and remembers the held item.
     */
    private void sampcoasters$beginCurveMiningSession(AnchorPeerCurveMineTarget curveTarget, net.minecraft.core.BlockPos loc) {
        this.sampcoasters$miningCurve = true;
        this.sampcoasters$curveMiningPos = loc.immutable();
        this.sampcoasters$pendingCurveDestroy = curveTarget;
        AnchorCurveMiningFilter.beginMining(curveTarget.mined(), curveTarget.peer());
        this.sampcoasters$curveMineProgress = 0.0F;
        this.sampcoasters$curveMineTicks = 0.0F;
        this.sampcoasters$curveMineItem = this.minecraft.player.getMainHandItem();
    }

    /**
     * Also clears any overlay at the anchor by sending stage -1.
     */
    private void sampcoasters$beginConnectedAnchorMiningSession(net.minecraft.core.BlockPos loc) {
        this.sampcoasters$miningConnectedAnchor = true;
        this.sampcoasters$connectedAnchorMiningPos = loc.immutable();
        this.sampcoasters$connectedAnchorProgress = 0.0F;
        this.sampcoasters$connectedAnchorTicks = 0.0F;
        this.sampcoasters$connectedAnchorItem = this.minecraft.player.getMainHandItem();
        this.minecraft.level.destroyBlockProgress(this.minecraft.player.getId(), loc, -1);
    }

    /**
     * Handles one tick of a curve session and always answers through cir, except when the target
     * vanished and nothing else fits.
     */
    private void sampcoasters$continueCurveMineInner(
        net.minecraft.core.BlockPos posBlock,
        Direction directionFacing,
        CallbackInfoReturnable<Boolean> cir
    ) {
        // The held slot is synced before any progress is counted, as vanilla does.
        this.sampcoasters$ensureHasSentCarriedItem();
        // While the cooldown runs, the call is consumed without progress.
        if (this.destroyDelay > 0) {
            --this.destroyDelay;
            cir.setReturnValue(true);
            cir.cancel();
            return;
        }

        // The target is re-resolved every tick; the edge comparison ignores anchor order but not
        // the wrench flag.
        Optional<AnchorPeerCurveMineTarget> still = resolvePendingCurveDestroy(posBlock);
        boolean sameCurveSession = still.isPresent()
            && this.sampcoasters$pendingCurveDestroy != null
            && sameAnchorPeerEdge(still.get(), this.sampcoasters$pendingCurveDestroy);
        // The target changed: abort, then begin whichever session now fits and re-enter its tick.
        // If nothing fits, return without cancelling so vanilla continues on this position.
        if (!sameCurveSession) {
            this.sampcoasters$abortCurveMiningClient();
            Optional<AnchorPeerCurveMineTarget> newCurve = resolvePendingCurveDestroy(posBlock);
            if (newCurve.isPresent()) {
                this.sampcoasters$beginCurveMiningSession(newCurve.get(), posBlock);
                BlockState st = this.minecraft.level.getBlockState(posBlock);
                this.minecraft.getTutorial().onDestroyBlock(this.minecraft.level, posBlock, st, 0.0F);
                setAnchorCurveDestroyProgress(this.minecraft, this.minecraft.player.getId(), newCurve.get(), -1);
                this.sampcoasters$continueCurveMineInner(posBlock, directionFacing, cir);
            } else if (CoasterConnectedAnchorBreakClient.requiresCreativePacedBreak(this.minecraft.level, posBlock)) {
                this.sampcoasters$beginConnectedAnchorMiningSession(posBlock);
                BlockState anchorState = this.minecraft.level.getBlockState(posBlock);
                this.minecraft.getTutorial().onDestroyBlock(this.minecraft.level, posBlock, anchorState, 0.0F);
                this.sampcoasters$continueConnectedAnchorMine(posBlock, directionFacing, cir);
            }
            return;
        }

        // The session voxel follows the crosshair, so startDestroyBlock's position checks match
        // the latest voxel.
        this.sampcoasters$curveMiningPos = posBlock.immutable();
        // Switching item aborts the session; returning true still suppresses vanilla mining for
        // this tick.
        if (!ItemStack.isSameItemSameComponents(this.sampcoasters$curveMineItem, this.minecraft.player.getMainHandItem())) {
            this.sampcoasters$abortCurveMiningClient();
            cir.setReturnValue(true);
            cir.cancel();
            return;
        }

        BlockState blockstate = this.minecraft.level.getBlockState(posBlock);
        // Air under the crosshair ends the session and reports false.
        if (blockstate.isAir()) {
            this.sampcoasters$abortCurveMiningClient();
            cir.setReturnValue(false);
            cir.cancel();
            return;
        }

        // Dig speed comes from the coaster track material block at the mined anchor, not from the
        // voxel's real state; air is used only when no target exists.
        BlockState digState = sampcoasters$curveDigReferenceState(this.sampcoasters$pendingCurveDestroy);
        net.minecraft.core.BlockPos digPos = (this.sampcoasters$pendingCurveDestroy != null)
            ? this.sampcoasters$pendingCurveDestroy.mined()
            : posBlock;
        // Creative mode adds 0.125 per tick. Survival adds the material's destroy progress times
        // the gauge scale.
        float digIncrement = sampcoasters$survivalCurveDigIncrement(digState, digPos);
        this.sampcoasters$curveMineProgress += digIncrement;

        // Sounds play on ticks 0, 4, 8 and so on. They are quieter and lower than the block's own
        // values: volume 1.0 gives 0.25, and pitch is halved.
        if (this.sampcoasters$curveMineTicks % 4.0F == 0.0F) {
            SoundType soundtype = digState.getSoundType();
            this.minecraft.getSoundManager().play(
                new SimpleSoundInstance(
                    soundtype.getHitSound(),
                    SoundSource.BLOCKS,
                    (soundtype.getVolume() + 1.0F) / 8.0F,
                    soundtype.getPitch() * 0.5F,
                    SoundInstance.createUnseededRandom(),
                    posBlock
                )
            );
        }
        ++this.sampcoasters$curveMineTicks;

        // The tutorial receives the progress clamped to 0..1.
        this.minecraft.getTutorial().onDestroyBlock(
            this.minecraft.level,
            posBlock,
            blockstate,
            Mth.clamp(this.sampcoasters$curveMineProgress, 0.0F, 1.0F)
        );
        if (this.sampcoasters$curveMineProgress >= 1.0F) {
            // The target is captured before the abort nulls it. The abort also clears the overlay
            // and the filter before the payload is sent.
            AnchorPeerCurveMineTarget done = this.sampcoasters$pendingCurveDestroy;
            this.sampcoasters$abortCurveMiningClient();
            if (done != null) {
                sendCurveDestroyPacket(done);
            }
            // A five-tick cooldown follows every completed curve break.
            this.destroyDelay = 5;
            cir.setReturnValue(true);
            cir.cancel();
        } else {
            // The stage is the truncated tenth, for example progress 0.37 gives stage 3. Zero
            // progress gives -1, which hides the overlay. Progress is below 1 here, so the stage
            // is at most 9.
            int stage = this.sampcoasters$curveMineProgress > 0.0F ? (int) (this.sampcoasters$curveMineProgress * 10.0F) : -1;
            setAnchorCurveDestroyProgress(this.minecraft, this.minecraft.player.getId(), this.sampcoasters$pendingCurveDestroy, stage);
            cir.setReturnValue(true);
            cir.cancel();
        }
    }

    /**
     * Same per-tick flow as the curve session, applied to a connected anchor's real block state
     * and position.
     */
    private void sampcoasters$continueConnectedAnchorMine(
        net.minecraft.core.BlockPos posBlock,
        Direction directionFacing,
        CallbackInfoReturnable<Boolean> cir
    ) {
        this.sampcoasters$ensureHasSentCarriedItem();
        if (this.destroyDelay > 0) {
            --this.destroyDelay;
            cir.setReturnValue(true);
            cir.cancel();
            return;
        }
        // The crosshair left the anchor, or the anchor no longer needs a paced break: abort, and
        // switch to a curve session if one is now targeted. Otherwise return without cancelling.
        if (!posBlock.equals(this.sampcoasters$connectedAnchorMiningPos)
            || !CoasterConnectedAnchorBreakClient.requiresCreativePacedBreak(this.minecraft.level, posBlock)) {
            this.sampcoasters$abortConnectedAnchorMiningClient();
            Optional<AnchorPeerCurveMineTarget> newCurve = resolvePendingCurveDestroy(posBlock);
            if (newCurve.isPresent()) {
                this.sampcoasters$beginCurveMiningSession(newCurve.get(), posBlock);
                BlockState st = this.minecraft.level.getBlockState(posBlock);
                this.minecraft.getTutorial().onDestroyBlock(this.minecraft.level, posBlock, st, 0.0F);
                setAnchorCurveDestroyProgress(this.minecraft, this.minecraft.player.getId(), newCurve.get(), -1);
                this.sampcoasters$continueCurveMineInner(posBlock, directionFacing, cir);
            }
            return;
        }
        if (!ItemStack.isSameItemSameComponents(this.sampcoasters$connectedAnchorItem, this.minecraft.player.getMainHandItem())) {
            this.sampcoasters$abortConnectedAnchorMiningClient();
            cir.setReturnValue(true);
            cir.cancel();
            return;
        }
        BlockState blockstate = this.minecraft.level.getBlockState(posBlock);
        if (blockstate.isAir()) {
            this.sampcoasters$abortConnectedAnchorMiningClient();
            cir.setReturnValue(false);
            cir.cancel();
            return;
        }
        // The increment uses the anchor's actual state; creative mode still uses the fixed 0.125.
        float digIncrement = sampcoasters$survivalCurveDigIncrement(blockstate, posBlock);
        this.sampcoasters$connectedAnchorProgress += digIncrement;
        if (this.sampcoasters$connectedAnchorTicks % 4.0F == 0.0F) {
            SoundType soundtype = blockstate.getSoundType();
            this.minecraft.getSoundManager().play(
                new SimpleSoundInstance(
                    soundtype.getHitSound(),
                    SoundSource.BLOCKS,
                    (soundtype.getVolume() + 1.0F) / 8.0F,
                    soundtype.getPitch() * 0.5F,
                    SoundInstance.createUnseededRandom(),
                    posBlock
                )
            );
        }
        ++this.sampcoasters$connectedAnchorTicks;
        this.minecraft.getTutorial().onDestroyBlock(
            this.minecraft.level,
            posBlock,
            blockstate,
            Mth.clamp(this.sampcoasters$connectedAnchorProgress, 0.0F, 1.0F)
        );
        if (this.sampcoasters$connectedAnchorProgress >= 1.0F) {
            // The session is aborted before breaking, because while it runs, the destroyBlock hook
            // returns false for this position and would block the local break below.
            net.minecraft.core.BlockPos donePos = posBlock.immutable();
            this.sampcoasters$abortConnectedAnchorMiningClient();
            MultiPlayerGameMode self = (MultiPlayerGameMode) (Object) this;
            ClientLevel clientLevel = this.minecraft.level;
            // Game mode is read before the lambda and captured with the position and face.
            boolean creative = self.getPlayerMode().isCreative();
            // The predicted action removes the block locally and returns a player-action packet
            // stamped with the sequence. Creative sends START_DESTROY_BLOCK, as vanilla does for
            // creative breaks; survival sends STOP_DESTROY_BLOCK to report a finished dig.
            this.sampcoasters$invokeStartPrediction(clientLevel, sequence -> {
                self.destroyBlock(donePos);
                net.minecraft.network.protocol.game.ServerboundPlayerActionPacket.Action packetAction =
                    creative
                        ? net.minecraft.network.protocol.game.ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK
                        : net.minecraft.network.protocol.game.ServerboundPlayerActionPacket.Action.STOP_DESTROY_BLOCK;
                return new net.minecraft.network.protocol.game.ServerboundPlayerActionPacket(packetAction, donePos, directionFacing, sequence);
            });
            this.destroyDelay = 5;
            cir.setReturnValue(true);
            cir.cancel();
        } else {
            int stage = this.sampcoasters$connectedAnchorProgress > 0.0F ? (int) (this.sampcoasters$connectedAnchorProgress * 10.0F) : -1;
            // The anchor overlay is drawn directly at the anchor position.
            this.minecraft.level.destroyBlockProgress(this.minecraft.player.getId(), posBlock, stage);
            cir.setReturnValue(true);
            cir.cancel();
        }
    }

    /**
     * Hooks vanilla's local block removal.
     */
    @Inject(method = "destroyBlock", at = @At("HEAD"), require = 0, cancellable = true)
    private void sampcoasters$destroyHoveredAnchorPeerCurve(net.minecraft.core.BlockPos pos, CallbackInfoReturnable<Boolean> cir) {
        Optional<AnchorPeerCurveMineTarget> at = resolvePendingCurveDestroy(pos);
        // While a curve session targets this same edge, the local destroy is refused, so the
        // raster or anchor block stays; removal only follows the payload sent at completion.
        if (this.sampcoasters$miningCurve && this.sampcoasters$pendingCurveDestroy != null && at.isPresent()
                && sameAnchorPeerEdge(at.get(), this.sampcoasters$pendingCurveDestroy)) {
            cir.setReturnValue(false);
            cir.cancel();
            return;
        }
        // The same refusal applies to the connected anchor being paced. The completion path aborts
        // first, so its own destroyBlock call passes.
        if (this.sampcoasters$miningConnectedAnchor && pos.equals(this.sampcoasters$connectedAnchorMiningPos)) {
            cir.setReturnValue(false);
            cir.cancel();
            return;
        }
        // Otherwise a curve that breaks within one survival tick is destroyed at once.
        if (this.tryInstantCurveDestroyOnBlock(pos)) {
            cir.setReturnValue(true);
            cir.cancel();
        }
    }

    /**
     * Does nothing when no curve session runs. It clears the overlay at the crumble anchor when a
     * target is known, or else at the lone voxel, and then clears the mining filter.
     */
    private void sampcoasters$abortCurveMiningClient() {
        if (!this.sampcoasters$miningCurve) return;
        AnchorPeerCurveMineTarget pending = this.sampcoasters$pendingCurveDestroy;
        net.minecraft.core.BlockPos loneMiningPos = this.sampcoasters$curveMiningPos;
        this.sampcoasters$miningCurve = false;
        this.sampcoasters$curveMiningPos = null;
        this.sampcoasters$pendingCurveDestroy = null;
        this.sampcoasters$curveMineProgress = 0.0F;
        this.sampcoasters$curveMineTicks = 0.0F;
        this.sampcoasters$curveMineItem = ItemStack.EMPTY;
        if (this.minecraft.player != null && this.minecraft.level != null) {
            if (pending != null) {
                setAnchorCurveDestroyProgress(this.minecraft, this.minecraft.player.getId(), pending, -1);
            } else if (loneMiningPos != null) {
                this.minecraft.level.destroyBlockProgress(this.minecraft.player.getId(), loneMiningPos, -1);
            }
        }
        AnchorCurveMiningFilter.clear();
    }

    /**
     * Does nothing when no anchor session runs; otherwise it resets all anchor fields and clears
     * that anchor's overlay.
     */
    private void sampcoasters$abortConnectedAnchorMiningClient() {
        if (!this.sampcoasters$miningConnectedAnchor) return;
        net.minecraft.core.BlockPos p = this.sampcoasters$connectedAnchorMiningPos;
        this.sampcoasters$miningConnectedAnchor = false;
        this.sampcoasters$connectedAnchorMiningPos = null;
        this.sampcoasters$connectedAnchorProgress = 0.0F;
        this.sampcoasters$connectedAnchorTicks = 0.0F;
        this.sampcoasters$connectedAnchorItem = ItemStack.EMPTY;
        if (this.minecraft.player != null && this.minecraft.level != null && p != null) {
            this.minecraft.level.destroyBlockProgress(this.minecraft.player.getId(), p, -1);
        }
    }

    /**
     * Returns false when no curve session target exists.
     */
    private boolean sampcoasters$sameAnchorPeerEdge(AnchorPeerCurveMineTarget pendingNow) {
        return this.sampcoasters$pendingCurveDestroy != null
            && sameAnchorPeerEdge(pendingNow, this.sampcoasters$pendingCurveDestroy);
    }

    /**
     * Edges match when the wrench flags agree and the unordered anchor pairs agree. Packed longs
     * are sorted with min and max, so (A,B) equals (B,A), but (A,B) with a wrench differs from
     * (A,B) without one.
     */
    private static boolean sameAnchorPeerEdge(AnchorPeerCurveMineTarget a, AnchorPeerCurveMineTarget b) {
        if (a.wrench() != b.wrench()) return false;
        long a0 = Math.min(a.mined().asLong(), a.peer().asLong());
        long a1 = Math.max(a.mined().asLong(), a.peer().asLong());
        long b0 = Math.min(b.mined().asLong(), b.peer().asLong());
        long b1 = Math.max(b.mined().asLong(), b.peer().asLong());
        return a0 == b0 && a1 == b1;
    }

    /**
     * Builds a target only from the hover state in AnchorPeerCurveHit. The position qualifies if
     * it lies in the curve's fake raster, equals the raster position or equals the focus anchor;
     * it also qualifies whenever destroy input is held while a raster exists, whatever the
     * position.
     */
    private static Optional<AnchorPeerCurveMineTarget> resolvePendingCurveDestroy(net.minecraft.core.BlockPos pos) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return Optional.empty();
        if (!AnchorPeerCurveHit.isActive()) return Optional.empty();
        BezierConnection bc = AnchorPeerCurveHit.curve();
        if (bc == null) return Optional.empty();
        net.minecraft.core.BlockPos first = bc.bePositions.getFirst();
        net.minecraft.core.BlockPos second = bc.bePositions.getSecond();
        net.minecraft.core.BlockPos focus = AnchorPeerCurveHit.focusAnchor();
        if (focus == null) return Optional.empty();
        net.minecraft.core.BlockPos raster = AnchorPeerCurveHit.rasterBlockPos();
        boolean hitRasterFake = AnchorPeerFakeTracks.rasterContains(bc, pos)
            || (raster != null && pos.equals(raster));
        boolean hitFocusAnchor = pos.equals(focus);
        boolean miningHoveredCurve = PickInteractionGates.isDestroyInputDown(mc)
            && raster != null;
        if (!hitRasterFake && !hitFocusAnchor && !miningHoveredCurve) return Optional.empty();
        // The peer is the curve's other end. If the focus matches neither end, the first end is
        // used.
        net.minecraft.core.BlockPos peer = focus.equals(first) ? second : first;
        ItemStack main = mc.player.getMainHandItem();
        ItemStack off = mc.player.getOffhandItem();
        // Create's wrench in either hand sets the flag, which is carried to the server in the
        // payload.
        boolean wrench = main.is(AllItems.WRENCH) || off.is(AllItems.WRENCH);
        return Optional.of(new AnchorPeerCurveMineTarget(focus, peer, wrench));
    }

    /**
     * Preference order: the hovered raster voxel, then the given position if it is inside the
     * curve's fake raster, then the mined anchor.
     */
    private static net.minecraft.core.BlockPos preferredCurveMinePos(net.minecraft.core.BlockPos loc, AnchorPeerCurveMineTarget pending) {
        net.minecraft.core.BlockPos raster = AnchorPeerCurveHit.rasterBlockPos();
        if (raster != null) return raster;
        return AnchorPeerCurveHit.curve() != null
            && AnchorPeerFakeTracks.rasterContains(AnchorPeerCurveHit.curve(), loc)
            ? loc
            : pending.mined();
    }

    /**
     * The overlay is drawn at the position computed by AnchorPeerCurveFlywheelPos.crumbleAnchor
     * rather than at the mined voxel; stage -1 clears it.
     */
    private static void setAnchorCurveDestroyProgress(Minecraft mc, int breakerId, AnchorPeerCurveMineTarget pending, int stage) {
        net.minecraft.core.BlockPos flywheelPos = AnchorPeerCurveFlywheelPos.crumbleAnchor(mc.level, pending);
        mc.level.destroyBlockProgress(breakerId, flywheelPos, stage);
    }

    /**
     * Marks the pair as pending removal and sends the payload. It then clears the hover state and
     * Create's track outline, so the curve is not targeted again before the server answers.
     */
    private static void sendCurveDestroyPacket(AnchorPeerCurveMineTarget data) {
        AnchorPeerCurvePendingRemoval.mark(data.mined(), data.peer());
        PacketSend.sendToServer(
            new AnchorPeerCurveDestroyPayload(data.mined(), data.peer(), data.wrench())
        );
        AnchorPeerCurveHit.clear();
        TrackBlockOutline.result = null;
    }

    /**
     * Only survival breaks of non-anchor, non-air blocks qualify, and only when the track
     * material's destroy progress reaches 1.0 in a single tick; in every other case the method
     * returns false and vanilla goes on.
     */
    private boolean tryInstantCurveDestroyOnBlock(net.minecraft.core.BlockPos pos) {
        Optional<AnchorPeerCurveMineTarget> pending = resolvePendingCurveDestroy(pos);
        if (pending.isEmpty()) return false;
        BlockState st = this.minecraft.level.getBlockState(pos);
        if (st.getBlock() instanceof CoasterAnchorpointBlock) return false;
        GameType mode = ((MultiPlayerGameMode) (Object) this).getPlayerMode();
        if (mode.isCreative()) return false;
        AnchorPeerCurveMineTarget target = pending.get();
        BlockState digState = sampcoasters$curveDigReferenceState(target);
        net.minecraft.core.BlockPos digPos = target.mined();
        if (!st.isAir() && !(digState.getDestroyProgress(this.minecraft.player, this.minecraft.player.level(), digPos) < 1.0F)) {
            sendCurveDestroyPacket(target);
            return true;
        }
        return false;
    }

    /**
     * A target means coaster track material is used as the dig reference; without one, air is
     * used.
     */
    private BlockState sampcoasters$curveDigReferenceState(@Nullable AnchorPeerCurveMineTarget pending) {
        return pending == null
            ? Blocks.AIR.defaultBlockState()
            : SampCoastersBlocks.COASTER_TRACK_MATERIAL.get().defaultBlockState();
    }

    /**
     * Creative mode uses the fixed rate. Survival scales vanilla's progress, for example 0.05 per
     * tick with a gauge scale of 0.5 gives 0.025, or 40 ticks to break.
     */
    private float sampcoasters$survivalCurveDigIncrement(BlockState digState, net.minecraft.core.BlockPos digPos) {
        GameType playerMode = ((MultiPlayerGameMode) (Object) this).getPlayerMode();
        return playerMode.isCreative()
            ? CREATIVE_CURVED_TRACK_DIG_PER_TICK
            : digState.getDestroyProgress(this.minecraft.player, this.minecraft.player.level(), digPos)
                * CoasterTrackGauge.survivalCurveDigScale(this.minecraft.player);
    }
}
