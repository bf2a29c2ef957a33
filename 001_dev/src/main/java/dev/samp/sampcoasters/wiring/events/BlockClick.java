/*
 * Event objects for a player clicking a block. Each one carries the player, level, position, hand
 * and face, plus a cancellation result. RightClick and LeftClick differ only by their type, so
 * listeners can tell the two apart.
 */
package dev.samp.sampcoasters.wiring.events;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * A player clicking a block, with the clicked position, hand and face.
 */
public class BlockClick extends GameMoment implements Stoppable {
    private final Player player;
    private final Level level;
    private final BlockPos pos;
    private final InteractionHand hand;
    private final Direction face;

    public BlockClick(Player player, Level level, BlockPos pos, InteractionHand hand, Direction face) {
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
     * Reads the hand when called, not when the event was created, so it reflects any change to the
     * held item since then.
     */
    public ItemStack getItemStack() {
        return player.getItemInHand(hand);
    }

    /**
     * Starts as PASS until a listener sets it.
     */
    private InteractionResult cancellationResult = InteractionResult.PASS;

    /** Set the result to return to the player for the entire interaction. */
    public void setCancellationResult(InteractionResult result) {
        // Unlike ItemOnBlock.cancelWithResult, this leaves the cancelled flag as it was.
        this.cancellationResult = result;
    }

    /** Result for the entire interaction. */
    public InteractionResult getCancellationResult() {
        return cancellationResult;
    }

    /**
     * Adds no state; the subclass alone marks a right click.
     */
    public static class RightClick extends BlockClick {
        public RightClick(Player p, Level l, BlockPos pos, InteractionHand h, Direction f) {
            super(p, l, pos, h, f);
        }
    }

    public static class LeftClick extends BlockClick {
        public LeftClick(Player p, Level l, BlockPos pos, InteractionHand h, Direction f) {
            super(p, l, pos, h, f);
        }
    }
}
