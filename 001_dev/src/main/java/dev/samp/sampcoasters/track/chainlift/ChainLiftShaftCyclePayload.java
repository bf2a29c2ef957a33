/*
 * Carries a client request to cycle the chain lift shaft axis of the anchor at one block position.
 * The server handler runs a chain of checks and silently drops the request at the first one that
 * fails. The checks are a server-side player, a wrench in either hand, interaction range, edit
 * permission, and an anchor block entity that already has a shaft. Only when all pass does it call
 * cycleChainLiftShaftAxis.
 */
package dev.samp.sampcoasters.track.chainlift;

import com.zurrtum.create.AllItems;

import dev.samp.sampcoasters.network.ServerGuard;
import dev.samp.sampcoasters.track.CoasterTrackGauge;
import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlockEntity;
import dev.samp.sampcoasters.wiring.net.PacketContext;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Cycles the chain lift shaft axis of an anchor; requires a wrench, reach and edit permission.
 */
public record ChainLiftShaftCyclePayload(BlockPos anchorPos) implements CustomPacketPayload {

    /**
     * The namespace and path must match what the client sends, or the payload is not routed here.
     */
    public static final Type<ChainLiftShaftCyclePayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("sampcoasters", "chain_lift_shaft_cycle"));

    /**
     * The wire format is the block position alone; decoding rebuilds the record through its
     * constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ChainLiftShaftCyclePayload> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, ChainLiftShaftCyclePayload::anchorPos,
                    ChainLiftShaftCyclePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handleOnServer(ChainLiftShaftCyclePayload payload, PacketContext ctx) {
        // All checks and the edit run inside the enqueued task, not directly in the network
        // callback.
        ctx.enqueueWork(() -> {
            Player contextPlayer = ctx.player();
            if (!(contextPlayer instanceof ServerPlayer player)) return;

            // Either hand counts, so an off-hand wrench with a main-hand item still passes.
            boolean holdingWrench = player.getMainHandItem().is(AllItems.WRENCH)
                    || player.getOffhandItem().is(AllItems.WRENCH);
            if (!holdingWrench) return;

            // Range uses the shared curve-interaction limit rather than the player's default
            // reach.
            int maxRange = CoasterTrackGauge.maxCoasterCurvePacketInteractionRangeBlocks();
            if (!player.isWithinBlockInteractionRange(payload.anchorPos(), maxRange)) return;
            if (!ServerGuard.mayEdit(player, payload.anchorPos())) return;

            BlockEntity blockEntity = player.level().getBlockEntity(payload.anchorPos());
            // Anchors without a shaft are ignored, so the packet cannot add one, only rotate an
            // existing one.
            if (!(blockEntity instanceof CoasterAnchorpointBlockEntity be) || !be.hasChainLiftShaft()) return;

            be.cycleChainLiftShaftAxis();
        });
    }
}
