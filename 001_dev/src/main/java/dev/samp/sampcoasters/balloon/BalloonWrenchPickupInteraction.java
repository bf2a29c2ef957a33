package dev.samp.sampcoasters.balloon;

import com.zurrtum.create.AllItems;

import dev.samp.sampcoasters.SampCoasters;
import dev.samp.sampcoasters.compat.McCompat;
import dev.samp.sampcoasters.wiring.events.BlockClick;
import dev.samp.sampphysics.api.ServerPod;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Wrench + shift on a balloon cell picks the balloon up instead of
 * falling through to the host block.
 *
 * <p>Post-pickup cleanup is centralised in
 * {@link BalloonRemoval#safelyRemove}.</p>
 */
public final class BalloonWrenchPickupInteraction {
    private BalloonWrenchPickupInteraction() {}

    /**
     * Predicate + cancel-result execute on both sides; state mutation
     * ({@link BalloonRemoval#safelyRemove}) runs server-only.
     */
    public static void onRightClickBlock(BlockClick.RightClick event) {
        Player player = event.getEntity();
        if (!player.isShiftKeyDown()) return;
        ItemStack stack = player.getItemInHand(event.getHand());
        if (!stack.is(AllItems.WRENCH)) return;
        Level level = event.getLevel();
        BlockPos pos = event.getPos();
        if (!BalloonResolve.targetsBalloonCell(level, pos)) return;

        // This is set on both sides before the side check, so neither side passes the click to the
        // host block.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);

        if (level.isClientSide()) return;
        if (!(player instanceof ServerPlayer serverPlayer)) return;
        if (!(level instanceof ServerLevel serverLevel)) return;
        ServerPod balloon = BalloonResolve.findBalloonAt(serverLevel, pos);
        if (balloon == null) return;
        // The refund follows only a removal made by this call. An already removed pod or one
        // mid-removal returns false and yields no balloon.
        if (!BalloonRemoval.safelyRemove(serverLevel, balloon)) return;

        // Creative mode gets nothing back; survival receives a fresh balloon.
        if (!serverPlayer.getAbilities().instabuild) {
            ItemStack refund = new ItemStack(SampCoasters.RED_BALLOON.get());
            // If the inventory has no room, the balloon is dropped at the player instead.
            if (!serverPlayer.getInventory().add(refund)) {
                McCompat.drop(serverPlayer, refund);
            }
        }

        McCompat.swing(serverPlayer, event.getHand(), true);
    }
}
