/*
 * Takes a clicked cell from the client and, on the server, recolours the balloon pod there using
 * the dye held in the main hand. The handler resolves the pod, confirms it is a live balloon with
 * a BalloonBlockEntity at the zone's local origin, and only then changes the colour. Dye is
 * consumed only when the colour actually changes.
 */
package dev.samp.sampcoasters.balloon;

import dev.samp.sampcoasters.compat.DyeCompat;
import dev.samp.sampcoasters.compat.McCompat;
import dev.samp.sampcoasters.network.ServerGuard;
import dev.samp.sampcoasters.track.cart.CoasterCartResolve;
import dev.samp.sampcoasters.wiring.net.PacketContext;
import dev.samp.sampphysics.api.Pod;
import dev.samp.sampphysics.api.ServerPod;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Dyes a balloon pod with the dye in the main hand. Server mutates via
 * {@link dev.samp.sampcoasters.balloon.BalloonBlockEntity#setColor}.
 */
public record CoasterBalloonDyePayload(BlockPos cell) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<CoasterBalloonDyePayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("sampcoasters", "coaster_balloon_dye"));

    public static final StreamCodec<RegistryFriendlyByteBuf, CoasterBalloonDyePayload> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, CoasterBalloonDyePayload::cell,
            CoasterBalloonDyePayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {return TYPE;}

    public static void handleOnServer(CoasterBalloonDyePayload payload, PacketContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            if (!player.mayBuild()) return;

            ServerLevel level = player.level();

            ItemStack stack = player.getMainHandItem();
            if (!(stack.getItem() instanceof DyeItem dye)) return;

            if (!ServerGuard.canEdit(player, payload.cell())) return;

            // findPodAt may return a client-side or already removed pod; both are rejected here.
            Pod sub = CoasterCartResolve.findPodAt(level, payload.cell());
            if (!(sub instanceof ServerPod ssl) || ssl.isRemoved()) return;
            if (!BalloonResolve.isBalloonPod(ssl)) return;

            // The balloon's block entity sits at BlockPos.ZERO in the pod's own block space, the
            // same spot BalloonRemoval reads.
            BlockEntity be = ssl.zone().localBlocks().getBlockEntity(BlockPos.ZERO);
            if (!(be instanceof BalloonBlockEntity balloon)) return;

            // The mask drops the top byte, leaving 24-bit RGB; for example 0xFF123456 becomes
            // 0x123456.
            int rgb = DyeCompat.colorOf(dye).getTextureDiffuseColor() & 0x00FFFFFF;
            // Dyeing to the current colour returns early, so no dye is used and no sound plays.
            if (balloon.color() == rgb) return;

            balloon.setColor(rgb);

            if (!player.getAbilities().instabuild) {
                stack.shrink(1);
            }
            McCompat.swing(player, InteractionHand.MAIN_HAND, true);

            // The sound plays at the pod zone's center, not at the clicked cell.
            level.playSound(null, ssl.zone().center(), SoundEvents.DYE_USE,
                    SoundSource.BLOCKS, 0.8f, 1.1f);
        });
    }
}
