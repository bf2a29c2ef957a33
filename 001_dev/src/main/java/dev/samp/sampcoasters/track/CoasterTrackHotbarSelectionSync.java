package dev.samp.sampcoasters.track;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Keeps the player's client in sync with the main-hand {@link CoasterTrackItem} hotbar stack.
 */
public final class CoasterTrackHotbarSelectionSync {
    private CoasterTrackHotbarSelectionSync() {
    }

    /**
     * Writes the stack (foil when {@code anchorFirstOrNull} is set) back to the given hand, then, for the main hand,
     * sends the selected slot and anchor to the player's client.
     *
     * @param hand off-hand stacks are written back but not sent.
     */
    public static void syncMainHand(
        final ServerPlayer player,
        final InteractionHand hand,
        @Nullable final BlockPos anchorFirstOrNull
    ) {
        final ItemStack stack = player.getItemInHand(hand);
        // Only coaster track stacks are written back or synced; any other item in the hand is left
        // untouched.
        if (!(stack.getItem() instanceof CoasterTrackItem)) {
            return;
        }
        // The same stack is put back in the hand, which marks the slot for resync to the client.
        player.setItemInHand(hand, stack);
        if (hand == InteractionHand.OFF_HAND) {
            return;
        }
        int slot = player.getInventory().getSelectedSlot();
        // A null anchor is sent as 0L, which the client reads as the signal to clear the pending
        // connection.
        final long anchorLong = anchorFirstOrNull == null ? 0L : anchorFirstOrNull.asLong();
        CoasterTrackHotbarSelectionSyncPayload.broadcast(player, slot, anchorLong);
    }
}
