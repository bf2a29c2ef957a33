package dev.samp.sampcoasters.track.cart;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.samp.sampcoasters.client.cart.CoasterCartTrainLinkClientState;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.jetbrains.annotations.Nullable;

@EventBusSubscriber(modid = "sampcoasters")
public final class CoasterCartTrainLinkSync {

    private CoasterCartTrainLinkSync() {}

    public static void registerPayload(final RegisterPayloadHandlersEvent event) {
        final PayloadRegistrar reg = event.registrar("sampcoasters");
        reg.playToClient(
            CartTrainLinkSyncPayload.TYPE,
            CartTrainLinkSyncPayload.STREAM_CODEC,
            CoasterCartTrainLinkSync::handleClient);
    }

    /**
     * Applies on the main client thread because payload handlers may run off-thread.
     */
    private static void handleClient(final CartTrainLinkSyncPayload payload, final IPayloadContext ctx) {
        ctx.enqueueWork(() -> CoasterCartTrainLinkClientState.applySync(payload.dimension(), payload.cartId(), payload.links()));
    }

    /**
     * A null or non-cart sub-level sends an empty link list, which clears that cart's links on
     * clients.
     */
    public static void broadcastCart(final ServerLevel level, final UUID cartId, final @Nullable ServerSubLevel cart) {
        final List<LinkEntry> links =
            cart == null || !CoasterCartResolve.isCartSubLevel(cart)
                ? List.of()
                : CoasterCartTrainLinkData.readAll(cart).stream()
                    .map(LinkEntry::from)
                    .toList();
        // Only players in the cart's dimension receive it; others get carts through full sync on
        // login or dimension change.
        PacketDistributor.sendToPlayersInDimension(
            level,
            new CartTrainLinkSyncPayload(level.dimension(), cartId, links));
    }

    public static void broadcastCart(final ServerSubLevel cart) {
        broadcastCart(cart.getLevel(), cart.getUniqueId(), cart);
    }

    public static void broadcastAllCartsInDimension(final ServerLevel level) {
        final SubLevelContainer raw = SubLevelContainer.getContainer(level);
        if (!(raw instanceof ServerSubLevelContainer container)) {
            return;
        }
        for (final ServerSubLevel sub : container.getAllSubLevels()) {
            if (CoasterCartResolve.isCartSubLevel(sub)) {
                broadcastCart(sub);
            }
        }
    }

    public static void sendCartToPlayer(final ServerPlayer player, final ServerSubLevel cart) {
        if (!CoasterCartResolve.isCartSubLevel(cart)) {
            return;
        }
        final ServerLevel level = cart.getLevel();
        PacketDistributor.sendToPlayer(
            player,
            new CartTrainLinkSyncPayload(
                level.dimension(),
                cart.getUniqueId(),
                CoasterCartTrainLinkData.readAll(cart).stream().map(LinkEntry::from).toList()));
    }

    /**
     * Sends every cart in every dimension, one packet per cart, not just the player's current
     * level.
     */
    public static void sendFullSyncTo(final ServerPlayer player) {
        final MinecraftServer server = player.level().getServer();
        if (server == null) {
            return;
        }
        for (final ServerLevel level : server.getAllLevels()) {
            final SubLevelContainer raw = SubLevelContainer.getContainer(level);
            if (!(raw instanceof ServerSubLevelContainer container)) {
                continue;
            }
            for (final ServerSubLevel sub : container.getAllSubLevels()) {
                if (CoasterCartResolve.isCartSubLevel(sub)) {
                    sendCartToPlayer(player, sub);
                }
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(final PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (!player.level().isClientSide()) {
            // Deferred to a server task so the player is fully joined before packets are sent.
            player.level().getServer().execute(() -> sendFullSyncTo(player));
        }
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(final PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (!player.level().isClientSide()) {
            player.level().getServer().execute(() -> sendFullSyncTo(player));
        }
    }

    public record CartTrainLinkSyncPayload(
        ResourceKey<Level> dimension,
        UUID cartId,
        List<LinkEntry> links
    ) implements CustomPacketPayload {

        /**
         * Channel id; server and client must register the same one for the payload to be
         * recognised.
         */
        public static final Type<CartTrainLinkSyncPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("sampcoasters", "cart_train_link_sync"));

        private static final StreamCodec<RegistryFriendlyByteBuf, LinkEntry> LINK_CODEC =
            StreamCodec.composite(
                UUIDUtil.STREAM_CODEC, LinkEntry::partnerId,
                ByteBufCodecs.DOUBLE, LinkEntry::centerDistance,
                LinkEntry::new);

        /**
         * Field order on the wire is dimension, cart id, then the link list; changing it breaks
         * clients that decode in the older order.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, CartTrainLinkSyncPayload> STREAM_CODEC =
            StreamCodec.composite(
                ResourceKey.streamCodec(Registries.DIMENSION), CartTrainLinkSyncPayload::dimension,
                UUIDUtil.STREAM_CODEC, CartTrainLinkSyncPayload::cartId,
                LINK_CODEC.apply(ByteBufCodecs.list()), CartTrainLinkSyncPayload::links,
                CartTrainLinkSyncPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record LinkEntry(UUID partnerId, double centerDistance) {
        static LinkEntry from(final CoasterCartTrainLinkData.LinkRecord record) {
            return new LinkEntry(record.partnerId(), record.centerDistance());
        }
    }
}
