package dev.samp.sampcoasters.balloon;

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

/**
 * Pop a physics balloon by clicking its body. The server checks edit
 * permission for the cell and confirms the pod there is a live balloon
 * before handing it to {@link BalloonRemoval#pop(ServerLevel, ServerPod)}.
 *
 * <p>The held item is not checked.</p>
 */
public record CoasterBalloonPopPayload(BlockPos cell) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<CoasterBalloonPopPayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("sampcoasters", "coaster_balloon_pop"));

    public static final StreamCodec<RegistryFriendlyByteBuf, CoasterBalloonPopPayload> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, CoasterBalloonPopPayload::cell,
            CoasterBalloonPopPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {return TYPE;}

    public static void handleOnServer(CoasterBalloonPopPayload payload, PacketContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            ServerLevel level = player.level();

            // Edit permission for the clicked cell is the only player check here. mayBuild and the
            // held item are not checked.
            if (!ServerGuard.canEdit(player, payload.cell())) return;

            Pod sub = CoasterCartResolve.findPodAt(level, payload.cell());
            // Removed pods and non-balloon pods are ignored. pop also returns early for a removed
            // pod or one mid-removal, so a repeated packet does nothing further.
            if (!(sub instanceof ServerPod bsub) || bsub.isRemoved()) return;
            if (!BalloonResolve.isBalloonPod(bsub)) return;

            BalloonRemoval.pop(level, bsub);
        });
    }
}
