/*
 * Network message that tells clients a rivet was placed so they can play its placement animation.
 * notifyPlacement builds it on the server from a resolved placement and sends it to every player
 * in that dimension. handleOnClient queues RivetPlacementAnimationClient.begin with it. It carries
 * the rivet pod id, the face anchor point, the host face's outward vector and the host block's
 * state.
 */
package dev.samp.sampcoasters.rivet;

import dev.samp.sampcoasters.client.rivet.RivetPlacementAnimationClient;
import dev.samp.sampcoasters.wiring.net.PacketContext;
import dev.samp.sampcoasters.wiring.net.PacketSend;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public record RivetPlaceAnimPayload(
    UUID rivetPodId,
    Vec3 seatWorld,
    Vec3 faceOutwardWorld,
    BlockState hostBlockState
) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<RivetPlaceAnimPayload> TYPE =
        new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("sampcoasters", "rivet_place_anim"));

    /**
     * Writes three raw doubles, x then y then z, with no compression.
     */
    private static final StreamCodec<RegistryFriendlyByteBuf, Vec3> VEC3_CODEC = StreamCodec.composite(
        ByteBufCodecs.DOUBLE, Vec3::x,
        ByteBufCodecs.DOUBLE, Vec3::y,
        ByteBufCodecs.DOUBLE, Vec3::z,
        Vec3::new
    );

    /**
     * Sends the numeric block-state id as a VarInt, so server and client must share the same state
     * id mapping.
     */
    private static final StreamCodec<RegistryFriendlyByteBuf, BlockState> BLOCK_STATE_CODEC = StreamCodec.of(
        (buf, state) -> buf.writeVarInt(Block.getId(state)),
        buf -> Block.stateById(buf.readVarInt())
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, RivetPlaceAnimPayload> STREAM_CODEC = StreamCodec.composite(
        UUIDUtil.STREAM_CODEC, RivetPlaceAnimPayload::rivetPodId,
        VEC3_CODEC, RivetPlaceAnimPayload::seatWorld,
        VEC3_CODEC, RivetPlaceAnimPayload::faceOutwardWorld,
        BLOCK_STATE_CODEC, RivetPlaceAnimPayload::hostBlockState,
        RivetPlaceAnimPayload::new
    );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handleOnClient(RivetPlaceAnimPayload payload, PacketContext ctx) {
        // Deferred through enqueueWork instead of running inside the packet handler itself.
        ctx.enqueueWork(() -> RivetPlacementAnimationClient.begin(payload));
    }

    public static void notifyPlacement(ServerLevel level, UUID rivetPodId, RivetPlacement.Resolved placement) {
        // Read at send time, so it reflects the block at placement.host() as it is now.
        BlockState hostState = level.getBlockState(placement.host());
        PacketSend.sendToPlayersInDimension(level, new RivetPlaceAnimPayload(rivetPodId,
            RivetPlacement.faceAnchorWorld(level, placement), RivetPlacement.hostFaceOutwardWorld(level, placement),
            hostState));
    }
}
