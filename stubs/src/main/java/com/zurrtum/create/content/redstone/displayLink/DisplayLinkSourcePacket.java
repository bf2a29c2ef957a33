// Stand-in for Create's packet from the Display Link's screen: the display source picked for the link at a place.
package com.zurrtum.create.content.redstone.displayLink;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record DisplayLinkSourcePacket(BlockPos pos, String source) implements CustomPacketPayload {
    public static final Type<DisplayLinkSourcePacket> TYPE = new Type<>(Identifier.fromNamespaceAndPath("create", "display_link_source"));
    public static final StreamCodec<RegistryFriendlyByteBuf, DisplayLinkSourcePacket> STREAM_CODEC = StreamCodec.composite(
        BlockPos.STREAM_CODEC, DisplayLinkSourcePacket::pos, ByteBufCodecs.STRING_UTF8, DisplayLinkSourcePacket::source,
        DisplayLinkSourcePacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /** The server's side: the link at the place reads the picked source. */
    public static void register() {
        PayloadTypeRegistry.serverboundPlay().register(TYPE, STREAM_CODEC);
        ServerPlayNetworking.registerGlobalReceiver(TYPE, (packet, context) -> {
            if (context.player().level().getBlockEntity(packet.pos()) instanceof DisplayLinkBlockEntity link)
                link.choose(Identifier.parse(packet.source()));
        });
    }
}
