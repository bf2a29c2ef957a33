/*
 * Carries a sneak-and-wrench request to remove the chain lift hosted by an anchor block, along
 * with the world point the player clicked. The server handler checks sneaking, a wrench in either
 * hand, finite click coordinates, edit rights, that the chunk is loaded, and that the block entity
 * actually has a shaft. clickOnLift then confirms the click is within reach and near either the
 * anchor or the lift path. Only after that is the shaft cleared and the wrench removal sound
 * played at the clicked point.
 */
package dev.samp.sampcoasters.track.chainlift;

import com.zurrtum.create.AllItems;
import com.zurrtum.create.AllSoundEvents;

import dev.samp.sampcoasters.compat.PlayerCompat;
import dev.samp.sampcoasters.network.ServerGuard;
import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlockEntity;
import dev.samp.sampcoasters.track.graph.CoasterPathGraphSpans;
import dev.samp.sampcoasters.track.graph.CoasterPathTrackFrame;
import dev.samp.sampcoasters.wiring.net.PacketContext;
import dev.samp.sampphysics.api.PodWorld;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Sneak + wrench on a chain lift — the hosting anchorpoint or anywhere along
 * the chain shaft — removes the shaft. The removal sound is played at the
 * clicked point.
 */
public record ChainLiftRemovePayload(BlockPos anchorPos, Vec3 soundWorldPos) implements CustomPacketPayload {

    /**
     * Squared 2-block radius, compared against squared distances so no square root is needed.
     */
    private static final double ON_LIFT_SQ = 2.0 * 2.0;
    // Extra allowance on top of the player's block reach for clicks on the lift.
    private static final double WRENCH_REACH = 24.0;

    private static final StreamCodec<RegistryFriendlyByteBuf, Vec3> VEC3_CODEC =
        StreamCodec.composite(
            ByteBufCodecs.DOUBLE, v -> v.x,
            ByteBufCodecs.DOUBLE, v -> v.y,
            ByteBufCodecs.DOUBLE, v -> v.z,
            (x, y, z) -> new Vec3(x, y, z));

    public static final Type<ChainLiftRemovePayload> TYPE =
        new Type<>(Identifier.fromNamespaceAndPath("sampcoasters", "chain_lift_remove"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ChainLiftRemovePayload> STREAM_CODEC =
        StreamCodec.composite(
            BlockPos.STREAM_CODEC, ChainLiftRemovePayload::anchorPos,
            VEC3_CODEC, ChainLiftRemovePayload::soundWorldPos,
            ChainLiftRemovePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handleOnServer(ChainLiftRemovePayload payload, PacketContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            if (!player.isShiftKeyDown()
                || !(player.getMainHandItem().is(AllItems.WRENCH) || player.getOffhandItem().is(AllItems.WRENCH))) return;

            Vec3 click = payload.soundWorldPos();
            ServerLevel level = PlayerCompat.serverLevel(player);
            // NaN or infinite coordinates are rejected before any distance test or sound uses the
            // click.
            if (!Double.isFinite(click.x) || !Double.isFinite(click.y) || !Double.isFinite(click.z)) return;
            if (!ServerGuard.mayEdit(player, payload.anchorPos())) return;
            // Anchors in unloaded chunks are refused before the block-entity lookup.
            if (!level.isLoaded(payload.anchorPos())) return;
            if (!(level.getBlockEntity(payload.anchorPos()) instanceof CoasterAnchorpointBlockEntity be)
                || !be.hasChainLiftShaft()) return;

            // The shaft is cleared only when the click is confirmed to be on this anchor's lift.
            if (!clickOnLift(level, player, be, click)) return;
            be.clearChainLiftShaft();

            // Gives a pitch in the range [0.5, 1.0).
            float pitch = level.getRandom().nextFloat() * 0.5f + 0.5f;
            AllSoundEvents.WRENCH_REMOVE.play(level, null, click, 1.0f, pitch);
        });
    }

    /** True if the click is within reach and near the hosting anchor or near
     * a sampled point along the lift's span. */
    private static boolean clickOnLift(ServerLevel level, ServerPlayer player,
                                       CoasterAnchorpointBlockEntity host, Vec3 click) {
        // For example, a block reach of 4.5 makes the limit 28.5 blocks, so the squared
        // eye-to-click distance is compared with 812.25.
        double reach = player.blockInteractionRange() + WRENCH_REACH;
        // Range check only.
        if (player.getEyePosition().distanceToSqr(click) > reach * reach) return false;
        // The anchor centre is passed through PodWorld.toWorld so it is compared in the same space
        // as the clicked world point.
        Vec3 hostCenter = PodWorld.toWorld(level, CoasterAnchorpointBlockEntity.worldCenter(level, host.getBlockPos()));
        if (hostCenter.distanceToSqr(click) <= ON_LIFT_SQ) return true;
        // The span is resolved from the host on each call, with offset 0. A host that cannot
        // resolve its span only accepts clicks near the anchor itself.
        CoasterPathGraphSpans.SpanPath path = host.resolveChainLiftSpanPath(0);
        if (path == null) return false;
        CoasterPathGraphSpans.SpanArcSampler lift =
            CoasterPathGraphSpans.SpanArcSampler.of(level, path, null);
        // Samples the arc every 0.5 blocks. The +0.25 margin can add one step past the end: with a
        // length of 3.3 the limit is 3.55, so s runs 0, 0.5, … up to 3.5.
        for (double s = 0; s <= lift.totalLength() + 0.25; s += 0.5) {
            var hit = lift.sampleGraphHit(level, s, null);
            // Samples with no graph hit are skipped; the first sample within 2 blocks of the click
            // ends the search.
            if (hit != null && hit.point().distanceToSqr(click) <= ON_LIFT_SQ) return true;
        }
        return false;
    }

}
