/*
 * Clears per-stack selection state on one hotbar slot of the sending player. handleOnServer queues
 * a task that checks the slot is 0 to 8. On that slot's stack it removes a pending track
 * connection and a cart link selection, each only if present. On an iron chain stack it also
 * removes a link target. It then stores the stack back, and if that slot is the selected one and
 * holds a track item, it resyncs the main hand.
 */
package dev.samp.sampcoasters.track;

import dev.samp.sampcoasters.item.CoasterCartItem;
import dev.samp.sampcoasters.track.cart.CoasterCartLinkSelection;
import dev.samp.sampcoasters.wiring.net.PacketContext;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;

/**
 * Clears the pending track connection, cart link selection and chain link target on one hotbar slot.
 */
public record ClearCoasterTrackHotbarSelectionPayload(int hotbarSlot) implements CustomPacketPayload {
   public static final Type<ClearCoasterTrackHotbarSelectionPayload> TYPE = new Type<>(
         Identifier.fromNamespaceAndPath("sampcoasters", "clear_coaster_track_hotbar_selection"));
   /**
    * The only field is the slot index, sent as a VarInt.
    */
   public static final StreamCodec<RegistryFriendlyByteBuf, ClearCoasterTrackHotbarSelectionPayload> STREAM_CODEC = StreamCodec.composite(
         ByteBufCodecs.VAR_INT, ClearCoasterTrackHotbarSelectionPayload::hotbarSlot,
         ClearCoasterTrackHotbarSelectionPayload::new);

   @Override
   public Type<? extends CustomPacketPayload> type() {
      return TYPE;
   }

   public static void handleOnServer(ClearCoasterTrackHotbarSelectionPayload payload, PacketContext ctx) {
      ctx.enqueueWork(() -> {
         Player unwrappedPlayer = ctx.player();
         if (!(unwrappedPlayer instanceof ServerPlayer player)) {
            return;
         }
         int s = payload.hotbarSlot();
         // Hotbar slots are 0 to 8; any other value, for example -1 or 9, is ignored and no
         // inventory slot is touched.
         if (s < 0 || s > 8) {
            return;
         }
         var inv = player.getInventory();
         var st = inv.getItem(s);
         if (CoasterTrackItem.hasPendingConnection(st)) {
            CoasterTrackItem.clearPendingConnection(st);
         }
         if (CoasterCartItem.hasLinkSelection(st)) {
            CoasterCartItem.clearLinkSelection(st);
         }
         // The link target is cleared only on iron chain stacks; on other items this check is
         // skipped.
         if (st.is(Items.IRON_CHAIN) && CoasterCartLinkSelection.hasLinkTarget(st)) {
            CoasterCartLinkSelection.clearLinkTarget(st);
         }
         // Runs even when nothing was cleared, so the stack is always set back into the slot.
         inv.setItem(s, st);
         // Resync happens only for the held slot with a track item; a cleared slot the player is
         // not holding gets no resync call.
         if (s == inv.getSelectedSlot() && st.getItem() instanceof CoasterTrackItem) {
            CoasterTrackHotbarSelectionSync.syncMainHand(player, InteractionHand.MAIN_HAND, null);
         }
      });
   }
}
