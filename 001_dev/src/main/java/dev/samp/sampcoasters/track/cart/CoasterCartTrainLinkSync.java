/*
 * Mirrors server-side cart train links to clients. Each packet carries one cart's dimension, id
 * and full list of links, each link being a partner id plus a centre distance. The client replaces
 * that cart's state through applySync. Sending happens in three scopes: one cart to every player
 * in its dimension, every cart in one dimension, or every cart in every level to a single player
 * on join or dimension change.
 */
package dev.samp.sampcoasters.track.cart;

import dev.samp.sampcoasters.client.cart.CoasterCartTrainLinkClientState;
import dev.samp.sampcoasters.wiring.events.PlayerMoment;
import dev.samp.sampcoasters.wiring.net.PacketContext;
import dev.samp.sampcoasters.wiring.net.PacketSend;
import dev.samp.sampcoasters.wiring.net.PacketSetup;
import dev.samp.sampphysics.api.LevelPods;
import dev.samp.sampphysics.api.Pods;
import dev.samp.sampphysics.api.ServerPod;
import dev.samp.sampphysics.api.ServerPods;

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

import org.jetbrains.annotations.Nullable;

public final class CoasterCartTrainLinkSync {

    private CoasterCartTrainLinkSync() {}

    /**
     * Registers the payload as play-to-client under the "sampcoasters" namespace, tying the stream
     * codec to handleClient on the receiving side.
     */
    public static void registerPayload() {
        final PacketSetup reg = new PacketSetup("sampcoasters");
        reg.playToClient(
            CartTrainLinkSyncPayload.TYPE,
            CartTrainLinkSyncPayload.STREAM_CODEC,
            CoasterCartTrainLinkSync::handleClient);
    }

    /**
     * The handler does not touch client state directly. It queues applySync through
     * ctx.enqueueWork.
     */
    private static void handleClient(final CartTrainLinkSyncPayload payload, final PacketContext ctx) {
        ctx.enqueueWork(() -> CoasterCartTrainLinkClientState.applySync(payload.dimension(), payload.cartId(), payload.links()));
    }

    /**
     * A null cart, or a pod that is not a cart, still produces a packet with an empty link list
     * for that cart id. Otherwise each stored link record becomes one entry, so a cart with two
     * records sends two entries.
     */
    public static void broadcastCart(final ServerLevel level, final UUID cartId, final @Nullable ServerPod cart) {
        final List<LinkEntry> links =
            cart == null || !CoasterCartResolve.isCartPod(cart)
                ? List.of()
                : CoasterCartTrainLinkData.readAll(cart).stream()
                    .map(LinkEntry::from)
                    .toList();
        PacketSend.sendToPlayersInDimension(
            level,
            new CartTrainLinkSyncPayload(level.dimension(), cartId, links));
    }

    public static void broadcastCart(final ServerPod cart) {
        broadcastCart(cart.getLevel(), cart.id(), cart);
    }

    /**
     * Sends nothing if the level's pod container is not a ServerPods. Otherwise it sends one
     * broadcast per cart pod.
     */
    public static void broadcastAllCartsInDimension(final ServerLevel level) {
        final LevelPods raw = Pods.in(level);
        if (!(raw instanceof ServerPods container)) {
            return;
        }
        for (final ServerPod sub : container.all()) {
            if (CoasterCartResolve.isCartPod(sub)) {
                broadcastCart(sub);
            }
        }
    }

    /**
     * Unlike broadcastCart, a pod that is not a cart produces no packet at all, and the packet
     * goes to this one player only.
     */
    public static void sendCartToPlayer(final ServerPlayer player, final ServerPod cart) {
        if (!CoasterCartResolve.isCartPod(cart)) {
            return;
        }
        final ServerLevel level = cart.getLevel();
        PacketSend.sendToPlayer(
            player,
            new CartTrainLinkSyncPayload(
                level.dimension(),
                cart.id(),
                CoasterCartTrainLinkData.readAll(cart).stream().map(LinkEntry::from).toList()));
    }

    /**
     * Walks every loaded level, not just the player's own, and sends one packet per cart. If the
     * player's level has no server, nothing is sent.
     */
    public static void sendFullSyncTo(final ServerPlayer player) {
        final MinecraftServer server = player.level().getServer();
        if (server == null) {
            return;
        }
        for (final ServerLevel level : server.getAllLevels()) {
            final LevelPods raw = Pods.in(level);
            if (!(raw instanceof ServerPods container)) {
                continue;
            }
            for (final ServerPod sub : container.all()) {
                if (CoasterCartResolve.isCartPod(sub)) {
                    sendCartToPlayer(player, sub);
                }
            }
        }
    }

    public static void onPlayerLoggedIn(final PlayerMoment.Joined event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // The full sync is deferred to a server task instead of running inside the login event.
        if (!player.level().isClientSide()) {
            player.level().getServer().execute(() -> sendFullSyncTo(player));
        }
    }

    public static void onPlayerChangedDimension(final PlayerMoment.ChangedDimension event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (!player.level().isClientSide()) {
            // After a dimension change the player again receives every cart in every level, not
            // only those in the new dimension.
            player.level().getServer().execute(() -> sendFullSyncTo(player));
        }
    }

    public record CartTrainLinkSyncPayload(
        ResourceKey<Level> dimension,
        UUID cartId,
        List<LinkEntry> links
    ) implements CustomPacketPayload {

        public static final Type<CartTrainLinkSyncPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("sampcoasters", "cart_train_link_sync"));

        /**
         * Each link is written as the partner UUID followed by the distance as a double.
         */
        private static final StreamCodec<RegistryFriendlyByteBuf, LinkEntry> LINK_CODEC =
            StreamCodec.composite(
                UUIDUtil.STREAM_CODEC, LinkEntry::partnerId,
                ByteBufCodecs.DOUBLE, LinkEntry::centerDistance,
                LinkEntry::new);

        /**
         * Wire order is the dimension key, then the cart UUID, then the list of links. Encode and
         * decode share this single definition, so the order stays matched on both sides.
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

    /**
     * Network-side copy of a stored link record, carrying just the partner id and centre distance.
     */
    public record LinkEntry(UUID partnerId, double centerDistance) {
        static LinkEntry from(final CoasterCartTrainLinkData.LinkRecord record) {
            return new LinkEntry(record.partnerId(), record.centerDistance());
        }
    }
}
