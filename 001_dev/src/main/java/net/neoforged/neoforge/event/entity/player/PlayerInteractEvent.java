/*
 * Cancellable event describing a player acting on a block: who, in which level, at which position,
 * with which hand and on which face. Those values are fixed at construction, while a mutable
 * cancellation result, PASS until set, lets a listener choose the outcome reported back.
 * RightClickBlock and LeftClickBlock add no state and only let listeners tell the two kinds of
 * click apart by type.
 */
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class PlayerInteractEvent extends Event implements ICancellableEvent {
    private final Player player;
    private final Level level;
    private final BlockPos pos;
    private final InteractionHand hand;
    private final Direction face;

    public PlayerInteractEvent(Player player, Level level, BlockPos pos, InteractionHand hand, Direction face) {
        this.player = player;
        this.level = level;
        this.pos = pos;
        this.hand = hand;
        this.face = face;
    }

    public Player getEntity() {
        return player;
    }

    public Level getLevel() {
        return level;
    }

    public BlockPos getPos() {
        return pos;
    }

    public InteractionHand getHand() {
        return hand;
    }

    public Direction getFace() {
        return face;
    }

    /**
     * Looks the stack up in the player's hand on each call rather than storing it, so the result
     * follows later changes to that hand.
     */
    public ItemStack getItemStack() {
        return player.getItemInHand(hand);
    }

    /**
     * Starts as PASS; setCancellationResult only changes this value and does not cancel the event.
     */
    private InteractionResult cancellationResult = InteractionResult.PASS;

    public void setCancellationResult(InteractionResult result) {
        this.cancellationResult = result;
    }

    public InteractionResult getCancellationResult() {
        return cancellationResult;
    }

    public static class RightClickBlock extends PlayerInteractEvent {
        public RightClickBlock(Player player, Level level, BlockPos pos, InteractionHand hand, Direction face) {
            super(player, level, pos, hand, face);
        }
    }

    public static class LeftClickBlock extends PlayerInteractEvent {
        public LeftClickBlock(Player player, Level level, BlockPos pos, InteractionHand hand, Direction face) {
            super(player, level, pos, hand, face);
        }
    }
}
