package dev.samp.sampcoasters.track.effector;

import dev.samp.sampcoasters.SampCoastersSoundEvents;
import dev.samp.sampcoasters.compat.McCompat;
import dev.samp.sampcoasters.item.PoweredTrackItem;
import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Shift+right-click with an empty hand clears the powered effector on a coaster anchor and
 * returns the matching item to the player. Hand must be {@code MAIN_HAND}.
 */
public final class AnchorEffectorInteraction {

    private AnchorEffectorInteraction() {}

    /**
     * @return true if the event was consumed (caller should cancel default handling);
     *         false if we had nothing to do and the default interaction should run.
     */
    public static boolean tryHandle(Player player, Level level, InteractionHand hand, BlockPos pos) {
        // Only the main-hand event can consume the click. The off-hand event always falls through
        // to the default handling.
        if (hand != InteractionHand.MAIN_HAND) return false;
        if (player == null || player.isSpectator()) return false;
        if (!player.isShiftKeyDown()) return false;
        if (!player.getItemInHand(hand).isEmpty()) return false;
        if (!player.mayBuild()) return false;
        if (!(level.getBlockEntity(pos) instanceof CoasterAnchorpointBlockEntity anchor)) return false;
        AnchorMode current = anchor.effectorMode();
        if (!current.isActive()) return false;

        // The client also returns true, so the default interaction is suppressed on both sides.
        // Only the server clears the effector, returns the item and plays the sound.
        if (!level.isClientSide() && player instanceof ServerPlayer sp) {
            anchor.setEffector(AnchorMode.NONE, 100);
            // Players with instabuild get no item back. The effector is still cleared.
            if (!sp.getAbilities().instabuild) {
                McCompat.giveBack(sp, PoweredTrackItem.stackFor(current));
            }
            level.playSound(null, pos, SampCoastersSoundEvents.SECTION_REMOVE.get(),
                    SoundSource.BLOCKS, 0.9F, 1.0F);
        }
        return true;
    }
}
