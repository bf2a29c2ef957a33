/*
 * Client-to-server packet carrying a cart id and whether to shorten or lengthen that cart's links.
 * The server handler queues its work and acts only after several checks pass: the sender is a
 * server player holding a wrench in either hand, the cart exists and is not removed, its bearing
 * center can be resolved, and that center is within the player's block interaction range. Only
 * then does it pass the edit to the train link constraint.
 */
package dev.samp.sampcoasters.track.cart;

import com.zurrtum.create.AllItems;

import dev.samp.sampcoasters.compat.PlayerCompat;
import dev.samp.sampcoasters.wiring.net.PacketContext;
import dev.samp.sampphysics.api.ServerPod;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** Wrench batch-adjust link distances for one cart (C2S). */
public record CoasterCartLinkDistanceEditPayload(UUID cartId, boolean shorten) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<CoasterCartLinkDistanceEditPayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("sampcoasters", "cart_link_distance_edit"));

    /**
     * The wire format is a UUID followed by one boolean, decoded in that order into the record
     * constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CoasterCartLinkDistanceEditPayload> STREAM_CODEC =
            StreamCodec.composite(
                    UUIDUtil.STREAM_CODEC, CoasterCartLinkDistanceEditPayload::cartId,
                    ByteBufCodecs.BOOL, CoasterCartLinkDistanceEditPayload::shorten,
                    CoasterCartLinkDistanceEditPayload::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handleOnServer(CoasterCartLinkDistanceEditPayload payload, PacketContext ctx) {
        // All checks and the edit run inside the queued task, so they see the world as it is when
        // the task executes.
        ctx.enqueueWork(() -> {
            Player entity = ctx.player();
            if (!(entity instanceof ServerPlayer player)) {
                return;
            }
            if (!player.getMainHandItem().is(AllItems.WRENCH)
                    && !player.getOffhandItem().is(AllItems.WRENCH)) {
                return;
            }
            ServerLevel level = PlayerCompat.serverLevel(player);
            ServerPod cart = CoasterCartResolve.findCartById(level, payload.cartId());
            if (cart == null || cart.isRemoved()) {
                return;
            }
            Vec3 center = CoasterCartLinkPlacement.partnerBearingCenterWorld(cart, null);
            if (center == null) {
                return;
            }
            double reach = player.getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE);
            // Compares squared distances, so a reach of 4.5 gives a limit of 20.25 without taking
            // a square root.
            if (player.getEyePosition().distanceToSqr(center) > reach * reach) {
                return;
            }
            CoasterCartTrainLinkConstraint.adjustEditModeLinkDistances(level, cart, payload.shorten());
        });
    }
}
