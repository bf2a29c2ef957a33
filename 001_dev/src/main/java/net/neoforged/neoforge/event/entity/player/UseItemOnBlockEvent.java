/*
 * Cancellable event for using an item on a block, wrapping a UseOnContext and a phase. Level,
 * player, position, face and item stack are all read through the context on each call, so they
 * reflect whatever that context holds. cancelWithResult sets the result and cancels in one step,
 * so a listener that cancels this way reports its own InteractionResult instead of the default
 * PASS.
 */
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class UseItemOnBlockEvent extends Event implements ICancellableEvent {
    private final UseOnContext context;
    private final UsePhase usePhase;

    /**
     * Three phases named for whether the item or the block handles the use; the event only stores
     * the phase it was given.
     */
    public enum UsePhase {
        ITEM_BEFORE_BLOCK,
        BLOCK,
        ITEM_AFTER_BLOCK
    }

    private InteractionResult cancellationResult = InteractionResult.PASS;

    public UseItemOnBlockEvent(UseOnContext useOnContext, UsePhase phase) {
        this.context = useOnContext;
        this.usePhase = phase;
    }

    public UseOnContext getUseOnContext() {
        return context;
    }

    public UsePhase getUsePhase() {
        return usePhase;
    }

    public Level getLevel() {
        return context.getLevel();
    }

    public Player getPlayer() {
        return context.getPlayer();
    }

    public BlockPos getPos() {
        return context.getClickedPos();
    }

    public Direction getFace() {
        return context.getClickedFace();
    }

    public ItemStack getItemStack() {
        return context.getItemInHand();
    }

    /**
     * Stores the result before cancelling, so anything reacting to cancellation already sees the
     * new value.
     */
    public void cancelWithResult(InteractionResult interactionResult) {
        this.cancellationResult = interactionResult;
        this.setCanceled(true);
    }

    public InteractionResult getCancellationResult() {
        return cancellationResult;
    }
}
