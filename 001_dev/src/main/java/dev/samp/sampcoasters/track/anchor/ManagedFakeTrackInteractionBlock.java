/*
 * Cancels right-click and item-on-block interactions whose target position is a managed fake
 * track, as decided by AnchorPeerFakeTracks. Both handlers share isBlockedTarget, so changing that
 * test changes both.
 */
package dev.samp.sampcoasters.track.anchor;

import dev.samp.sampcoasters.wiring.events.BlockClick;
import dev.samp.sampcoasters.wiring.events.ItemOnBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.Level;

/**
 * Blocks normal block interactions against managed fake Create bezier tracks.
 */
public final class ManagedFakeTrackInteractionBlock {
  private ManagedFakeTrackInteractionBlock() {}

  public static boolean isBlockedTarget(Level level, BlockPos pos) {
    return AnchorPeerFakeTracks.isManagedFakeTrack(level, pos);
  }

  public static void onRightClickBlock(BlockClick.RightClick event) {
    if (isBlockedTarget(event.getLevel(), event.getPos())) {
      event.setCanceled(true);
      // Besides cancelling, the handler sets a FAIL result so the event carries an explicit
      // refused outcome.
      event.setCancellationResult(InteractionResult.FAIL);
    }
  }

  public static void onUseItemOnBlock(ItemOnBlock event) {
    if (isBlockedTarget(event.getLevel(), event.getPos())) {
      event.cancelWithResult(InteractionResult.FAIL);
    }
  }
}
