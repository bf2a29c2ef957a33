package dev.samp.sampcoasters.wiring.net;

import dev.samp.sampcoasters.client.net.CoasterClientboundDispatch;

import net.fabricmc.api.EnvType;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;

/**
 * Fluent facade over Fabric's payload registration ({@code playBidirectional},
 * {@code optional}, {@code versioned}). The same code runs on client and server:
 * payload type registration and the server-side receivers are common; the
 * client-only leg {@link CoasterClientboundDispatch#register} is called behind
 * an environment check.
 */
public final class PacketSetup {

    private final String modId;

    public PacketSetup(String modId) {
        this.modId = modId;
    }

    /** No-op on Fabric. */
    public PacketSetup optional() {
        return this;
    }

    /** No-op on Fabric. */
    public PacketSetup versioned(String version) {
        return this;
    }

    /**
     * The payload type is registered on both sides, because both must know the codec. The receiver
     * is only attached when running on the client.
     */
    public <T extends CustomPacketPayload> PacketSetup playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, Handler<T> handler) {
        PayloadTypeRegistry.clientboundPlay().register(type, codec);
        // Client-bound receiver only exists on the client. Routing through a tiny
        // split class (CoasterClientboundDispatch) keeps the client-only types out
        // of this class.
        if (FabricLoader.getInstance().getEnvironmentType() == EnvType.CLIENT) {
            CoasterClientboundDispatch.register(type, handler);
        }
        return this;
    }

    public <T extends CustomPacketPayload> PacketSetup playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, Handler<T> handler) {
        PayloadTypeRegistry.serverboundPlay().register(type, codec);
        // The handler is not run on the network thread. It is handed to the server executor, so it
        // runs on the game thread.
        ServerPlayNetworking.registerGlobalReceiver(type, (payload, context) -> {
            // This context only overrides player and enqueueWork. reply and disconnect keep their
            // interface defaults and do nothing on the server side.
            PacketContext ctx = new PacketContext() {
                @Override
                public Player player() {
                    return context.player();
                }

                @Override
                public void enqueueWork(Runnable work) {
                    // Work is queued on the server executor rather than run inline, even when
                    // called from the game thread.
                    context.server().execute(work);
                }
            };
            context.server().execute(() -> handler.handle(payload, ctx));
        });
        return this;
    }

    /**
     * Uses the same codec and handler for both directions, with the client-bound registration done
     * first.
     */
    public <T extends CustomPacketPayload> PacketSetup playBidirectional(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, Handler<T> handler) {
        playToClient(type, codec, handler);
        return playToServer(type, codec, handler);
    }

    @FunctionalInterface
    public interface Handler<T extends CustomPacketPayload> {
        void handle(T payload, PacketContext ctx);
    }
}
