/*
 * Decodes the client's rivet placement request and applies it on the server. The handler checks
 * the held item, build permission, a fresh raycast and the existing rivets, in that order. Only
 * when all pass does it spawn the rivet through RivetSpawner. On success it awards an advancement,
 * sends the placement animation, uses up one item and swings the hand.
 */
package dev.samp.sampcoasters.rivet;

import dev.samp.sampcoasters.SampCoasters;
import dev.samp.sampcoasters.advancement.SampAdvancements;
import dev.samp.sampcoasters.compat.McCompat;
import dev.samp.sampcoasters.compat.PlayerCompat;
import dev.samp.sampcoasters.wiring.net.PacketContext;
import dev.samp.sampphysics.api.ServerPod;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Client → server: place a rivet at the player's crosshair. The server raycasts again and resolves
 * the placement itself; of the payload it uses only the hand, the free-position flag and the
 * Y rotation.
 *
 * <p>{@link #freePosition}: free mode uses the exact hit coordinates; grid mode snaps the axes
 * parallel to the clicked face to the 0.5-block grid.
 */
public record RivetPlacePayload(
        BlockPos host,
        Direction face,
        Vec3 hitLocation,
        boolean freePosition,
        int yRotationDegrees,
        InteractionHand hand
) implements CustomPacketPayload {

    public static final RivetPlacePayload INVALID = new RivetPlacePayload(
            BlockPos.ZERO, Direction.UP, Vec3.ZERO, false, 0, InteractionHand.MAIN_HAND);

    public static final Type<RivetPlacePayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("sampcoasters", "rivet_place"));

    /**
     * Each axis is written as a full double in x, y, z order, so free-mode hit coordinates reach
     * the server without rounding.
     */
    private static final StreamCodec<RegistryFriendlyByteBuf, Vec3> VEC3_CODEC = StreamCodec.composite(
            ByteBufCodecs.DOUBLE, Vec3::x,
            ByteBufCodecs.DOUBLE, Vec3::y,
            ByteBufCodecs.DOUBLE, Vec3::z,
            Vec3::new);

    /**
     * The hand goes over the wire as a var int: 1 for the off hand, 0 otherwise. On read, any
     * value other than 1 decodes as the main hand, so an unexpected number never fails decoding.
     */
    private static final StreamCodec<RegistryFriendlyByteBuf, InteractionHand> HAND_CODEC = StreamCodec.of(
            (buf, hand) -> buf.writeVarInt(hand == InteractionHand.OFF_HAND ? 1 : 0),
            buf -> buf.readVarInt() == 1 ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);

    /**
     * The order of these pairs is the wire order and the order of the record constructor's
     * parameters. Reordering them changes the byte layout both sides must agree on.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RivetPlacePayload> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC,         RivetPlacePayload::host,
                    Direction.STREAM_CODEC,            RivetPlacePayload::face,
                    VEC3_CODEC,                        RivetPlacePayload::hitLocation,
                    ByteBufCodecs.BOOL,                RivetPlacePayload::freePosition,
                    ByteBufCodecs.VAR_INT,             RivetPlacePayload::yRotationDegrees,
                    HAND_CODEC,                        RivetPlacePayload::hand,
                    RivetPlacePayload::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handleOnServer(RivetPlacePayload payload, PacketContext ctx) {
        // All world and inventory access runs inside the enqueued task. Each failed check returns
        // without any reply to the client.
        ctx.enqueueWork(() -> {
            Player contextPlayer = ctx.player();
            if (!(contextPlayer instanceof ServerPlayer player)) return;
            ServerLevel level = PlayerCompat.serverLevel(player);
            ItemStack stack = player.getItemInHand(payload.hand());
            // The item is checked in the hand named by the payload, so the claimed hand must
            // really hold a rivet.
            if (!stack.is(SampCoasters.RIVET.get())) return;
            if (!player.mayBuild()) return;
            BlockHitResult hit = RivetPlacement.findPlacementHit(level, player);
            if (hit == null) return;
            // This uses the outline ray rather than the collider ray above, so aiming at an
            // existing rivet's outline blocks the placement.
            if (RivetPlacement.looksAtExistingRivet(level, player)) return;
            // withYRotation wraps the client's angle with floorMod, so -15 becomes 345.
            RivetPlacement.Resolved placement = RivetPlacement
                    .resolve(hit, payload.freePosition())
                    .withYRotation(payload.yRotationDegrees());
            if (!RivetPlacement.isValidPlacement(level, placement)) return;
            ServerPod spawned = RivetSpawner.tryPlace(level, placement);
            if (spawned != null) {
                // Free or off-axis placements earn the angled-rivet advancement.
                if (payload.freePosition() || (payload.yRotationDegrees() % 90) != 0) {
                    SampAdvancements.award(player, "rivet_angled");
                }
                RivetPlaceAnimPayload.notifyPlacement(level, spawned.id(), placement);
                // Players with instabuild keep the item. Everyone else loses one rivet, and only
                // after a successful spawn.
                if (!player.getAbilities().instabuild) {
                    stack.shrink(1);
                }
                McCompat.swing(player, payload.hand(), true);
            }
        });
    }
}
