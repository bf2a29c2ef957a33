/*
 * Carries a request to apply the previewed dye tint to the curve between two track positions, and
 * applies it on the server. The record holds both positions, a sound position and the hand used.
 * STREAM_CODEC encodes them in that order, with the hand written as a small integer.
 * handleOnServer queues a task that, for a server player only, requires one of the two positions
 * to be within the curve interaction range and ServerGuard.mayEdit to accept both. It then passes
 * all four fields to CoasterCurveDyeInteraction.applyRailTintFromPreview.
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
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Request to apply the previewed dye tint to the Bézier curve between {@link #curveOwner()} and
 * {@link #curveRemote()}.
 */
public record CoasterCurveDyeApplyPayload(BlockPos curveOwner, BlockPos curveRemote, Vec3 soundPos,
      InteractionHand hand) implements CustomPacketPayload {
   /**
    * Three raw doubles in x, y, z order.
    */
   private static final StreamCodec<RegistryFriendlyByteBuf, Vec3> VEC3_CODEC = StreamCodec.composite(
         ByteBufCodecs.DOUBLE, v -> v.x,
         ByteBufCodecs.DOUBLE, v -> v.y,
         ByteBufCodecs.DOUBLE, v -> v.z,
         (x, y, z) -> new Vec3(x, y, z));
   /**
    * The hand is written as VarInt 1 for off hand and 0 for main hand. On read, any value other
    * than 1 decodes as main hand, so a 7 yields MAIN_HAND.
    */
   private static final StreamCodec<RegistryFriendlyByteBuf, InteractionHand> HAND_CODEC = StreamCodec.of(
         (buf, value) -> buf.writeVarInt(value == InteractionHand.OFF_HAND ? 1 : 0),
         buf -> buf.readVarInt() == 1 ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);

   public static final CustomPacketPayload.Type<CoasterCurveDyeApplyPayload> TYPE = new CustomPacketPayload.Type<>(
         Identifier.fromNamespaceAndPath("sampcoasters", "coaster_curve_dye_apply"));
   /**
    * Wire order is owner position, remote position, sound position, then hand; both sides must use
    * this codec.
    */
   public static final StreamCodec<RegistryFriendlyByteBuf, CoasterCurveDyeApplyPayload> STREAM_CODEC = StreamCodec.composite(
         BlockPos.STREAM_CODEC,
         CoasterCurveDyeApplyPayload::curveOwner,
         BlockPos.STREAM_CODEC,
         CoasterCurveDyeApplyPayload::curveRemote,
         VEC3_CODEC,
         CoasterCurveDyeApplyPayload::soundPos,
         HAND_CODEC,
         CoasterCurveDyeApplyPayload::hand,
         CoasterCurveDyeApplyPayload::new);

   @Override
   public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
      return TYPE;
   }

   public static void handleOnServer(CoasterCurveDyeApplyPayload payload, PacketContext ctx) {
      ctx.enqueueWork(() -> {
         Player player = ctx.player();
         // A non-server player makes the task do nothing.
         if (player instanceof ServerPlayer sp) {
            int maxRange = CoasterTrackGauge.maxCoasterCurvePacketInteractionRangeBlocks();
            // The request is rejected only when both curve ends are out of range.
            if (!sp.isWithinBlockInteractionRange(payload.curveOwner(), maxRange)
                  && !sp.isWithinBlockInteractionRange(payload.curveRemote(), maxRange)) {
               return;
            }
            if (!ServerGuard.mayEdit(sp, payload.curveOwner(), payload.curveRemote())) {
               return;
            }
            // The sound position and hand are passed on as received; they are not range-checked
            // here.
            CoasterCurveDyeInteraction.applyRailTintFromPreview(
                  sp, payload.curveOwner(), payload.curveRemote(), payload.soundPos(), payload.hand());
         }
      });
   }
}
