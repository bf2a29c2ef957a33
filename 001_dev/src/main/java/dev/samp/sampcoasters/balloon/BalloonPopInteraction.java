/*
 * Stops players from clicking or building on a balloon, and pops it on the server instead. A
 * main-hand left click on a balloon cell is cancelled on every side, and only a ServerLevel pops
 * the balloon found there. Right-click and item-use events share blockBuildOnBalloon for the
 * yes/no test, then popForBuildAttempt finds the balloon to pop. onBlockPlaced is the last check
 * for a placement that still reaches the server over a balloon. Every pop goes through
 * BalloonRemoval.pop.
 */
package dev.samp.sampcoasters.balloon;

import dev.samp.sampcoasters.wiring.events.BlockClick;
import dev.samp.sampcoasters.wiring.events.BlockMoment;
import dev.samp.sampcoasters.wiring.events.ItemOnBlock;
import dev.samp.sampphysics.api.ServerPod;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/** Click / build-on predicates for balloon pop interactions. */
public final class BalloonPopInteraction {

    private BalloonPopInteraction() {}

    public static void onLeftClickBlock(BlockClick.LeftClick event) {
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        if (!BalloonResolve.targetsBalloonCell(event.getLevel(), event.getPos())) {
            return;
        }
        // The event is cancelled before the level check, so a client cancels the click too, even
        // though only the server looks up and pops the pod.
        event.setCanceled(true);
        if (event.getLevel() instanceof ServerLevel serverLevel) {
            popAt(serverLevel, event.getPos());
        }
    }

    public static void onRightClickBlock(BlockClick.RightClick event) {
        // This also catches a block aimed at a neighbouring block whose clicked face points into a
        // balloon cell.
        if (blockBuildOnBalloon(event.getLevel(), event.getPos(), event.getFace(), event.getItemStack())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
            if (event.getLevel() instanceof ServerLevel serverLevel) {
                popForBuildAttempt(serverLevel, event.getPos(), event.getFace());
            }
        }
    }

    /**
     * In the ITEM_BEFORE_BLOCK phase, a block item used on or against a balloon cancels the use with FAIL and, on
     * the server, pops the balloon.
     */
    public static void onUseItemOnBlock(ItemOnBlock event) {
        if (event.getUsePhase() != ItemOnBlock.UsePhase.ITEM_BEFORE_BLOCK) {
            return;
        }
        if (blockBuildOnBalloon(event.getLevel(), event.getPos(), event.getFace(), event.getItemStack())) {
            // FAIL is the result the use reports to the game, while popping stays server-only as
            // in the right-click path.
            event.cancelWithResult(InteractionResult.FAIL);
            if (event.getLevel() instanceof ServerLevel serverLevel) {
                popForBuildAttempt(serverLevel, event.getPos(), event.getFace());
            }
        }
    }

    /** Defense in depth: cancel placement and pop if a block reaches the server over this balloon. */
    public static void onBlockPlaced(BlockMoment.Placing event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // The lookup here is by the placed position alone, with no face to follow as in the click
        // paths.
        ServerPod balloon = BalloonResolve.findBalloonAt(level, event.getPos());
        if (balloon != null) {
            event.setCanceled(true);
            BalloonRemoval.pop(level, balloon);
        }
    }

    public static boolean blockBuildOnBalloon(Level level, BlockHitResult hit, ItemStack stack) {
        return blockBuildOnBalloon(level, hit.getBlockPos(), hit.getDirection(), stack);
    }

    public static void handleBuildOnBalloon(ServerLevel level, BlockHitResult hit) {
        popForBuildAttempt(level, hit.getBlockPos(), hit.getDirection());
    }

    /**
     * Example: a player clicks the top face of a block directly under a balloon. The clicked cell
     * is not a balloon, but clicked.relative(UP) is, so this returns true. A null face checks only
     * the clicked cell.
     */
    public static boolean blockBuildOnBalloon(
            Level level, BlockPos clicked, @Nullable Direction face, ItemStack stack) {
        if (!attemptsToBuildOn(stack)) {
            return false;
        }
        if (BalloonResolve.targetsBalloonCell(level, clicked)) {
            return true;
        }
        return face != null && BalloonResolve.targetsBalloonCell(level, clicked.relative(face));
    }

    private static void popAt(ServerLevel level, BlockPos pos) {
        ServerPod balloon = BalloonResolve.findBalloonAt(level, pos);
        if (balloon != null) {
            BalloonRemoval.pop(level, balloon);
        }
    }

    private static void popForBuildAttempt(ServerLevel level, BlockPos clicked, @Nullable Direction face) {
        ServerPod balloon = findBalloonForBuildAttempt(level, clicked, face);
        if (balloon != null) {
            BalloonRemoval.pop(level, balloon);
        }
    }

    @Nullable
    private static ServerPod findBalloonForBuildAttempt(
            ServerLevel level, BlockPos clicked, @Nullable Direction face) {
        ServerPod balloon = BalloonResolve.findBalloonAt(level, clicked);
        if (balloon != null) {
            return balloon;
        }
        // This checks cells in the same order as blockBuildOnBalloon, so the clicked cell's
        // balloon wins when both cells hold one.
        return face == null ? null : BalloonResolve.findBalloonAt(level, clicked.relative(face));
    }

    private static boolean attemptsToBuildOn(ItemStack stack) {
        // Empty stacks and non-block items never count as building, so such clicks pass through
        // untouched.
        return !stack.isEmpty() && stack.getItem() instanceof BlockItem;
    }

}
