/*
 * Carries a request to extend a curve's open end from an anchor position toward a world target
 * point, and applies it on the server. handleOnServer queues a task with the same gate as the lift
 * request. The sender must be a server player, the target must be away from the origin vector, the
 * anchor must be within the curve interaction range, and ServerGuard.mayEdit must accept the
 * anchor. The task then hands anchor and target to CoasterBezierHandleEdit.commitOpenEndExtension
 * without changing them.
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

/** Request to commit an open-end Bézier extension edit toward a virtual target point. */
public record BezierOpenEndExtensionEditPayload(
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

   public static final CustomPacketPayload.Type<BezierOpenEndExtensionEditPayload> TYPE = new CustomPacketPayload.Type<>(
         Identifier.fromNamespaceAndPath("sampcoasters", "bezier_open_end_extension_edit"));
   /**
    * Wire order is anchor position, then target point.
    */
   public static final StreamCodec<RegistryFriendlyByteBuf, BezierOpenEndExtensionEditPayload> STREAM_CODEC = StreamCodec.composite(
         BlockPos.STREAM_CODEC,
         BezierOpenEndExtensionEditPayload::anchorPos,
         VEC3_CODEC,
         BezierOpenEndExtensionEditPayload::virtualTargetWorld,
         BezierOpenEndExtensionEditPayload::new);

   @Override
   public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
      return TYPE;
   }

   public static void handleOnServer(BezierOpenEndExtensionEditPayload payload, PacketContext ctx) {
      ctx.enqueueWork(() -> {
         var ctxPlayer = ctx.player();
         // A target whose squared length is under 1e-12, for example (0, 0, 0), is dropped before
         // any range or permission check.
         if (!(ctxPlayer instanceof ServerPlayer player) || payload.virtualTargetWorld.lengthSqr() < 1.0e-12) {
            return;
         }
         int maxRange = CoasterTrackGauge.maxCoasterCurvePacketInteractionRangeBlocks();
         // Reach is measured to the anchor only, not to the target point.
         if (!player.isWithinBlockInteractionRange(payload.anchorPos, maxRange)) {
            return;
         }
         if (!ServerGuard.mayEdit(player, payload.anchorPos)) {
            return;
         }
         CoasterBezierHandleEdit.commitOpenEndExtension(player, payload.anchorPos, payload.virtualTargetWorld);
      });
   }
}
