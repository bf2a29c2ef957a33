/*
 * Carries one host cell from client to server, where the handler checks the player, build rights,
 * the main-hand item, edit permission and host validity before calling BalloonSpawner.tryAttach.
 * Only after a successful attach does it charge the item, swing the arm, award the advancement,
 * play a sound and log. A failed host check or attach sends the player a message and leaves the
 * stack untouched.
 */
package dev.samp.sampcoasters.balloon;

import dev.samp.sampcoasters.SampCoasters;
import dev.samp.sampcoasters.advancement.SampAdvancements;
import dev.samp.sampcoasters.compat.McCompat;
import dev.samp.sampcoasters.compat.PlayerCompat;
import dev.samp.sampcoasters.network.ServerGuard;
import dev.samp.sampcoasters.wiring.net.PacketContext;
import dev.samp.sampphysics.api.ServerPod;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

/**
 * Full server-side validation chain on receipt: balloon in hand →
 * edit permission → host cell predicate → attach → consume item → swing arm.
 */
public record CoasterBalloonAttachPayload(BlockPos hostCell) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<CoasterBalloonAttachPayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("sampcoasters", "coaster_balloon_attach"));

    /**
     * The wire format is just the encoded BlockPos, so decoding rebuilds the record from that
     * single position.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CoasterBalloonAttachPayload> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, CoasterBalloonAttachPayload::hostCell,
            CoasterBalloonAttachPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {return TYPE;}

    public static void handleOnServer(CoasterBalloonAttachPayload payload, PacketContext ctx) {
        // Every check and mutation runs inside this queued task, not at the point the packet
        // arrives.
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            if (!player.mayBuild()) return;

            ServerLevel level = player.level();

            ItemStack stack = player.getMainHandItem();
            // The balloon is read from the server's view of the main hand; the packet only names a
            // cell, so a client cannot claim an item it lacks.
            if (!stack.is(SampCoasters.RED_BALLOON.get())) return;

            BlockPos hostCell = payload.hostCell();
            if (!ServerGuard.canEdit(player, hostCell)) return;

            // This failure and the one below both pass true as the last argument, sending a styled
            // translatable message instead of failing silently.
            if (!BalloonPlacement.isValidHost(level, hostCell)) {
                PlayerCompat.displayClientMessage(player,
                        Component.translatable("sampcoasters.balloon.must_attach_to_pod")
                                .withStyle(ChatFormatting.GRAY), true);
                return;
            }

            // A null result means nothing was attached, so the method returns before any item is
            // consumed.
            ServerPod placed = BalloonSpawner.tryAttach(level, hostCell);
            if (placed == null) {
                PlayerCompat.displayClientMessage(player,
                        Component.translatable("sampcoasters.balloon.attach_failed")
                                .withStyle(ChatFormatting.RED), true);
                return;
            }

            // Consumption comes after the attach succeeds, so every earlier failure is free;
            // players with instabuild keep the stack.
            if (!player.getAbilities().instabuild) {
                stack.shrink(1);
            }
            McCompat.swing(player, InteractionHand.MAIN_HAND, true);

            SampAdvancements.award(player, "balloon_attached");

            level.playSound(null, hostCell, SoundEvents.WOOL_PLACE,
                    SoundSource.BLOCKS, 0.8f, 1.1f);

            SampCoasters.LOGGER.debug("[balloon] attached {} to host cell {}", placed.id(), hostCell);
        });
    }
}
