/*
 * Carries a request to commit a lift edit at one anchor position toward a world target point, and
 * applies it on the server. handleOnServer queues a task that ignores the request unless the
 * sender is a server player, the target is not near the origin vector, the anchor is within the
 * curve interaction range and ServerGuard.mayEdit accepts the anchor. Only then does it pass the
 * anchor and target unchanged to CoasterBezierHandleEdit.commitLift.
 */
package dev.samp.sampcoasters.track;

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

/** Request to commit a Bézier lift edit toward a virtual target point. */
public record BezierLiftEditPayload(
      BlockPos anchorPos,
      Vec3 virtualTargetWorld
) implements CustomPacketPayload {
   /**
    * Three raw doubles in x, y, z order.
    */
   private static final StreamCodec<RegistryFriendlyByteBuf, Vec3> VEC3_CODEC = StreamCodec.composite(
         ByteBufCodecs.DOUBLE, v -> v.x,
         ByteBufCodecs.DOUBLE, v -> v.y,
         ByteBufCodecs.DOUBLE, v -> v.z,
         (x, y, z) -> new Vec3(x, y, z));

   public static final CustomPacketPayload.Type<BezierLiftEditPayload> TYPE = new CustomPacketPayload.Type<>(
         Identifier.fromNamespaceAndPath("sampcoasters", "bezier_lift_edit"));
   /**
    * Wire order is anchor position, then target point.
    */
   public static final StreamCodec<RegistryFriendlyByteBuf, BezierLiftEditPayload> STREAM_CODEC = StreamCodec.composite(
         BlockPos.STREAM_CODEC,
         BezierLiftEditPayload::anchorPos,
         VEC3_CODEC,
         BezierLiftEditPayload::virtualTargetWorld,
         BezierLiftEditPayload::new);

   @Override
   public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
      return TYPE;
   }

   public static void handleOnServer(BezierLiftEditPayload payload, PacketContext ctx) {
      ctx.enqueueWork(() -> {
         var ctxPlayer = ctx.player();
         // The target is a world position, so this rejects any target within about 1e-6 blocks of
         // the world origin.
         if (!(ctxPlayer instanceof ServerPlayer player) || payload.virtualTargetWorld.lengthSqr() < 1.0e-12) {
            return;
         }
         int maxRange = CoasterTrackGauge.maxCoasterCurvePacketInteractionRangeBlocks();
         // Only the anchor is range-checked; the target point may lie farther away.
         if (!player.isWithinBlockInteractionRange(payload.anchorPos, maxRange)) {
            return;
         }
         if (!ServerGuard.mayEdit(player, payload.anchorPos)) {
            return;
         }
         CoasterBezierHandleEdit.commitLift(player, payload.anchorPos, payload.virtualTargetWorld);
      });
   }
}
