/*
 * Carries a client's request to build a chain lift from an anchor block: the start position, a
 * reference to where the lift ends, and a free shaft direction vector. The server does not trust
 * the client's span and resolves it again from the start and end reference. handleOnServer runs
 * every check inside the enqueued task and returns silently at the first one that fails. Only
 * after all checks pass does it commit the lift on the anchor's block entity, play a sound at the
 * span end and award an advancement.
 */
package dev.samp.sampcoasters.track.chainlift;

import dev.samp.sampcoasters.advancement.SampAdvancements;
import dev.samp.sampcoasters.network.ServerGuard;
import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlock;
import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlockEntity;
import dev.samp.sampcoasters.track.graph.CoasterPathGraphLookup;
import dev.samp.sampcoasters.track.graph.CoasterPathGraphSpans;
import dev.samp.sampcoasters.wiring.net.PacketContext;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Client asks the server to commit a chain lift from the given start anchor.
 * The server re-validates the held item, edit rights, the anchor, the shaft
 * axis and the span resolved via {@link ChainLiftSpan#resolveIdealPath}
 * before committing.
 */
public record ChainLiftCommitPayload(BlockPos startAnchor, ChainLiftEndRef endRef, Vec3 shaftAxis)
    implements CustomPacketPayload {

    // Vec3 as three doubles.
    private static final StreamCodec<RegistryFriendlyByteBuf, Vec3> VEC3_CODEC =
        StreamCodec.composite(
            ByteBufCodecs.DOUBLE, v -> v.x,
            ByteBufCodecs.DOUBLE, v -> v.y,
            ByteBufCodecs.DOUBLE, v -> v.z,
            (x, y, z) -> new Vec3(x, y, z));

    public static final Type<ChainLiftCommitPayload> TYPE =
        new Type<>(Identifier.fromNamespaceAndPath("sampcoasters", "chain_lift_commit"));

    /**
     * Field order here fixes the wire layout: start anchor, then end reference, then the axis as
     * three doubles. Client and server must agree on it.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ChainLiftCommitPayload> STREAM_CODEC =
        StreamCodec.composite(
            BlockPos.STREAM_CODEC, ChainLiftCommitPayload::startAnchor,
            ChainLiftEndRef.STREAM_CODEC, ChainLiftCommitPayload::endRef,
            VEC3_CODEC, ChainLiftCommitPayload::shaftAxis,
            ChainLiftCommitPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handleOnServer(ChainLiftCommitPayload payload, PacketContext ctx) {
        // All checks and the world change happen inside the enqueued task, not in the handler
        // itself.
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            // The chain may be in either hand; any other item ends the request with no message to
            // the player.
            if (!(player.getMainHandItem().is(Items.IRON_CHAIN) || player.getOffhandItem().is(Items.IRON_CHAIN))) return;
            Level level = player.level();

            BlockPos start = payload.startAnchor().immutable();
            if (!ServerGuard.canEdit(player, start)) return;
            if (!(level.getBlockState(start).getBlock() instanceof CoasterAnchorpointBlock)) return;
            // A start anchor that already hosts a shaft is refused, so this path never puts a
            // second lift on one anchor.
            if (!(level.getBlockEntity(start) instanceof CoasterAnchorpointBlockEntity be) || be.hasChainLiftShaft()) return;

            Vec3 shaftAxis = payload.shaftAxis();
            // The shaft axis must be valid for the anchor's facing.
            Direction facing = level.getBlockState(start).getValue(CoasterAnchorpointBlock.FACING);
            // The axis is checked against the anchor's FACING property from the same block state
            // that was confirmed as an anchorpoint above.
            if (!ChainLiftShaftAxis.isValidForFacing(shaftAxis, facing)) return;
            // Resolve the span server-side from the start anchor and end ref.
            CoasterPathGraphSpans.SpanPath spanPath =
                ChainLiftSpan.resolveIdealPath(level, CoasterPathGraphLookup.get(level),
                    start, payload.endRef(), 0.0);
            // A null span means the end reference could not be resolved. The total length must
            // also fall inside the chain-lift range that CoasterPathGraphSpans checks.
            if (spanPath == null || !CoasterPathGraphSpans.isWithinChainLiftSpan(spanPath.totalLength())) return;
            // The same 0.0 offset used when resolving the span is passed to the overlap test, so
            // both work on the same geometry.
            if (ChainLiftSpanOverlap.overlapsAnyExisting(level, spanPath, start, 0.0)) return;

            // The client's vector is reduced to a dominant axis only here, after it has been
            // validated against the facing.
            be.commitChainLift(ChainLiftShaftAxis.toDominantAxis(shaftAxis), payload.endRef(), spanPath);
            // Commit sound at the span end, plus the build advancement.
            ChainLiftPlacementSounds.playChainCommit(level,
                ChainLiftPlacementSounds.spanEndWorldPos(level, spanPath));
            // The award is the last step, so it is granted only for a lift that was actually
            // committed.
            SampAdvancements.award(player, "chain_lift_built");
        });
    }
}
