/*
 * Handles a main-hand right-click with the red balloon item. On a block that is not a valid host,
 * the server only shows a grey action-bar hint and the click is left uncancelled. On a valid host,
 * the event is cancelled on both sides and the server tries to spawn the balloon. On success it
 * uses up one item outside creative mode, swings the arm, awards an advancement, plays a wool
 * sound at the host anchor and logs the attach.
 */
package dev.samp.sampcoasters.balloon;

import dev.samp.sampcoasters.SampCoasters;
import dev.samp.sampcoasters.advancement.SampAdvancements;
import dev.samp.sampcoasters.compat.PlayerCompat;
import dev.samp.sampcoasters.wiring.events.BlockClick;
import dev.samp.sampphysics.api.ServerPod;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.joml.Vector3d;

/**
 * Right-click a sub-level host block with a {@link SampCoasters#RED_BALLOON}
 * in the main hand to create a balloon assembly tethered to that sub-level.
 */
public final class BalloonAttachInteraction {

    private BalloonAttachInteraction() {
    }

    public static void onRightClickBlock(BlockClick.RightClick event) {
        // Off-hand clicks are ignored, even when the off hand holds a balloon.
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        Player player = event.getEntity();
        ItemStack stack = player.getMainHandItem();
        if (!stack.is(SampCoasters.RED_BALLOON.get())) {
            return;
        }
        Level level = player.level();
        if (!BalloonPlacement.isValidHost(level, event.getPos())) {
            if (!level.isClientSide() && player instanceof ServerPlayer serverPlayer) {
                PlayerCompat.displayClientMessage(
                        serverPlayer,
                        Component.translatable("sampcoasters.balloon.must_attach_to_sublevel")
                                .withStyle(ChatFormatting.GRAY),
                        true);
            }
            return;
        }

        // Cancelling before the client-side return means client and server both treat the click as
        // consumed, while only the server spawns.
        event.setCanceled(true);

        if (level.isClientSide()) {
            return;
        }
        if (!(player instanceof ServerPlayer serverPlayer)
                || !(level instanceof ServerLevel serverLevel)) {
            return;
        }

        ServerPod balloon = BalloonSpawner.tryAttach(serverLevel, event.getPos());
        if (balloon == null) {
            // On failure the item is kept and no advancement is awarded.
            PlayerCompat.displayClientMessage(
                    serverPlayer,
                    Component.translatable("sampcoasters.balloon.attach_failed").withStyle(ChatFormatting.RED),
                    true);
            return;
        }

        // In creative mode (instabuild) the stack is not reduced.
        if (!serverPlayer.getAbilities().instabuild) {
            stack.shrink(1);
        }
        serverPlayer.swing(InteractionHand.MAIN_HAND, true);
        SampAdvancements.award(serverPlayer, "balloon_attached");
        // The host key is recomputed only for the sound position and the log; when it is null, no
        // sound plays and the log falls back to the clicked position.
        BalloonHostKey hostKey = BalloonHostKey.of(serverLevel, event.getPos());
        Vector3d soundPos = hostKey != null
                ? BalloonPlacement.hostAnchorWorld(
                BalloonPlacement.resolveHostSub(serverLevel, hostKey.hostPodId()),
                hostKey.cell())
                : null;
        if (soundPos != null) {
            serverLevel.playSound(null, BlockPos.containing(soundPos.x, soundPos.y, soundPos.z),
                    SoundEvents.WOOL_PLACE, SoundSource.BLOCKS,
                    0.8F, 1.1F);
        }

        SampCoasters.LOGGER.info("[balloon] attached {} to host plot cell {}",
                balloon.id(),
                hostKey != null ? hostKey.cell() : event.getPos());
    }
}
