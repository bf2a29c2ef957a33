/*
 * Carries a request to set a joint's bank from a world target point, and applies it on the server.
 * handleOnServer queues a task that ignores the request unless the sender is a server player, the
 * target is not near the origin vector, the anchor is in reach and ServerGuard.mayEdit accepts the
 * anchor. The task first computes the bank angle from the same anchor and target, then commits the
 * tilt. It awards "curve_banked" with that angle only when the computation returned a value.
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

/** Request to adjust a Bézier joint's bank from a virtual target point. */
public record BezierTiltEditPayload(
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

   public static final CustomPacketPayload.Type<BezierTiltEditPayload> TYPE = new CustomPacketPayload.Type<>(
         Identifier.fromNamespaceAndPath("sampcoasters", "bezier_tilt_edit"));
   /**
    * Wire order is anchor position, then target point.
    */
   public static final StreamCodec<RegistryFriendlyByteBuf, BezierTiltEditPayload> STREAM_CODEC = StreamCodec.composite(
         BlockPos.STREAM_CODEC,
         BezierTiltEditPayload::anchorPos,
         VEC3_CODEC,
         BezierTiltEditPayload::virtualTargetWorld,
         BezierTiltEditPayload::new);

   @Override
   public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
      return TYPE;
   }

   public static void handleOnServer(BezierTiltEditPayload payload, PacketContext ctx) {
      ctx.enqueueWork(() -> {
         var ctxPlayer = ctx.player();
         if (!(ctxPlayer instanceof ServerPlayer player) || payload.virtualTargetWorld.lengthSqr() < 1.0e-12) {
            return;
         }
         int maxRange = CoasterTrackGauge.maxCoasterCurvePacketInteractionRangeBlocks();
         if (!player.isWithinBlockInteractionRange(payload.anchorPos, maxRange)) {
            return;
         }
         if (!ServerGuard.mayEdit(player, payload.anchorPos)) {
            return;
         }
         // Computed before commitTilt from the same level, anchor and target; a null result does
         // not stop the commit.
         var bank = CoasterBezierHandleEdit.computeJointBankRadiansFromVirtualTarget(
               player.level(), payload.anchorPos, payload.virtualTargetWorld);
         CoasterBezierHandleEdit.commitTilt(player, payload.anchorPos, payload.virtualTargetWorld);
         if (bank != null) {
            // The award gets the absolute angle in degrees, so left and right banks count alike; a
            // bank of -0.5 radians gives about 28.6.
            SampAdvancements.award(player, "curve_banked", Math.abs(Math.toDegrees(bank)));
         }
      });
   }
}
