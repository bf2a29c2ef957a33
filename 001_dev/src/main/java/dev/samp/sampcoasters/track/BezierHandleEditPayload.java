/*
 * Carries a client's request to move one control handle of the curve between two track positions,
 * and applies it on the server. STREAM_CODEC writes the record's four fields in a fixed order.
 * handleOnServer does its work in a task queued on the packet context. That task drops the request
 * without reply unless the sender is a server player, the index is 0 or 1, the offset is not near
 * zero, at least one position is in reach and ServerGuard.mayEdit accepts both positions. Only
 * then does it commit the edit and award "curve_reshaped".
 */
package dev.samp.sampcoasters.track;

import dev.samp.sampcoasters.advancement.SampAdvancements;
import dev.samp.sampcoasters.network.ServerGuard;
import dev.samp.sampcoasters.wiring.net.PacketContext;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Request to adjust one Bézier control handle ({@link #endpointIndex()} must be 0 or 1).
 * {@link #handleOffsetWorld()} is the requested world offset; it is not clamped here.
 */
public record BezierHandleEditPayload(
      BlockPos primaryHost,
      BlockPos remoteEnd,
      int endpointIndex,
      Vec3 handleOffsetWorld
) implements CustomPacketPayload {
   /**
    * Writes x, y, z as three raw doubles and reads them back in the same order.
    */
   private static final StreamCodec<RegistryFriendlyByteBuf, Vec3> VEC3_CODEC = StreamCodec.composite(
         ByteBufCodecs.DOUBLE, v -> v.x,
         ByteBufCodecs.DOUBLE, v -> v.y,
         ByteBufCodecs.DOUBLE, v -> v.z,
         (x, y, z) -> new Vec3(x, y, z));

   public static final CustomPacketPayload.Type<BezierHandleEditPayload> TYPE = new CustomPacketPayload.Type<>(
         Identifier.fromNamespaceAndPath("sampcoasters", "bezier_handle_edit"));
   /**
    * Wire order is host position, remote position, endpoint index as a VarInt, then the offset;
    * both sides must use this codec.
    */
   public static final StreamCodec<RegistryFriendlyByteBuf, BezierHandleEditPayload> STREAM_CODEC = StreamCodec.composite(
         BlockPos.STREAM_CODEC,
         BezierHandleEditPayload::primaryHost,
         BlockPos.STREAM_CODEC,
         BezierHandleEditPayload::remoteEnd,
         ByteBufCodecs.VAR_INT,
         BezierHandleEditPayload::endpointIndex,
         VEC3_CODEC,
         BezierHandleEditPayload::handleOffsetWorld,
         BezierHandleEditPayload::new);

   @Override
   public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
      return TYPE;
   }

   public static void handleOnServer(BezierHandleEditPayload payload, PacketContext ctx) {
      ctx.enqueueWork(() -> {
         var ctxPlayer = ctx.player();
         if (!(ctxPlayer instanceof ServerPlayer player)) {
            return;
         }
         // A squared length under 1e-12 means a length under about 1e-6, so a zero or near-zero
         // handle offset is never committed.
         if (!(payload.endpointIndex == 0
               || payload.endpointIndex == 1)
               || payload.handleOffsetWorld.lengthSqr() < 1.0e-12) {
            return;
         }
         int maxRange = CoasterTrackGauge.maxCoasterCurvePacketInteractionRangeBlocks();
         // The request is rejected only when both ends are out of range; one end within maxRange
         // is enough.
         if (!player.isWithinBlockInteractionRange(payload.primaryHost, maxRange)
               && !player.isWithinBlockInteractionRange(payload.remoteEnd, maxRange)) {
            return;
         }
         if (!ServerGuard.mayEdit(player, payload.primaryHost, payload.remoteEnd)) {
            return;
         }
         CoasterBezierHandleEdit.commit(player, payload.primaryHost, payload.remoteEnd, payload.endpointIndex, payload.handleOffsetWorld);
         // Reached only after every check passed and commit was called, so rejected requests award
         // nothing.
         SampAdvancements.award(player, "curve_reshaped");
      });
   }
}
