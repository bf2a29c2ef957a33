/*
 * Cancellable event for an item used on a block, tagged with one phase of the useOn path. Every
 * accessor besides the phase reads from the wrapped UseOnContext when called.
 */
package dev.samp.sampcoasters.wiring.events;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/**
 * An item used on a block, in one of the {@link UsePhase}s of the {@code useOn} path.
 */
public class ItemOnBlock extends GameMoment implements Stoppable {
    private final UseOnContext context;
    private final UsePhase usePhase;

    public ItemOnBlock(UseOnContext ctx, UsePhase phase) {
        this.context = ctx;
        this.usePhase = phase;
    }

    public UseOnContext getUseOnContext() { return context; }
    public UsePhase getUsePhase() { return usePhase; }

    public Level getLevel() { return context.getLevel(); }
    public Player getPlayer() { return context.getPlayer(); }
    public BlockPos getPos() { return context.getClickedPos(); }
    public Direction getFace() { return context.getClickedFace(); }
    public ItemStack getItemStack() { return context.getItemInHand(); }

    /**
     * PASS until cancelWithResult replaces it.
     */
    private InteractionResult cancellationResult = InteractionResult.PASS;

    /**
     * Records the result and sets the cancelled flag together, so a listener needs only this call.
     */
    public void cancelWithResult(InteractionResult result) {
        this.cancellationResult = result;
        this.setCanceled(true);
    }

    public InteractionResult getCancellationResult() { return cancellationResult; }

    /**
     * The three phases are declared in this order, item before block, block, then item after
     * block.
     */
    public enum UsePhase { ITEM_BEFORE_BLOCK, BLOCK, ITEM_AFTER_BLOCK }
}
