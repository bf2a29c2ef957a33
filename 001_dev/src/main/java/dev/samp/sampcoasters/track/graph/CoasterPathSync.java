/*
 * Registers this mod's network payloads on one shared registrar and keeps clients' copies of the
 * per-dimension coaster path graphs in step with the server's saved data. Graph data travels as
 * one NBT compound, which writeDimensionsTag builds from CoasterPathSavedData and which is wrapped
 * in CoasterGraphSyncPayload and sent to one player or to every player. On the client,
 * handleClient passes the compound to CoasterPathGraphManagerClient on the client thread. Edits
 * can either broadcast a dimension at once or queue it in a static concurrent set that
 * flushPendingBroadcasts empties. The join, dimension-change and logout hooks send a full sync,
 * send only the target dimension, or clear per-player state.
 */
package dev.samp.sampcoasters.track.graph;

import dev.samp.sampcoasters.client.track.graph.CoasterPathGraphManagerClient;
import dev.samp.sampcoasters.rivet.RivetPlaceAnimPayload;
import dev.samp.sampcoasters.rivet.RivetPlacePayload;
import dev.samp.sampcoasters.track.BezierHandleEditPayload;
import dev.samp.sampcoasters.track.BezierLiftEditPayload;
import dev.samp.sampcoasters.track.BezierOpenEndExtensionEditPayload;
import dev.samp.sampcoasters.track.BezierTiltEditPayload;
import dev.samp.sampcoasters.track.ClearCoasterTrackHotbarSelectionPayload;
import dev.samp.sampcoasters.track.CoasterCurveDyeApplyPayload;
import dev.samp.sampcoasters.track.CoasterCurveUndyeApplyPayload;
import dev.samp.sampcoasters.track.CoasterTrackAnchorFirstFromCurvePayload;
import dev.samp.sampcoasters.track.CoasterTrackAnchorSecondFromCurvePayload;
import dev.samp.sampcoasters.track.CoasterTrackHotbarSelectionSyncPayload;
import dev.samp.sampcoasters.track.CoasterTrackPlacementNeighborSmoothSuppress;
import dev.samp.sampcoasters.track.CoasterTrackPlacementNeighborSmoothSuppressPayload;
import dev.samp.sampcoasters.track.anchor.AnchorPeerCurveDestroyPayload;
import dev.samp.sampcoasters.track.cart.CoasterCartLinkDistanceEditPayload;
import dev.samp.sampcoasters.track.cart.CoasterCartLinkSnap;
import dev.samp.sampcoasters.track.cart.CoasterCartLinkSnapSuppressPayload;
import dev.samp.sampcoasters.track.cart.CoasterCartMidTrackPlacePayload;
import dev.samp.sampcoasters.track.cart.CoasterCartRemovePayload;
import dev.samp.sampcoasters.track.chainlift.ChainLiftCommitPayload;
import dev.samp.sampcoasters.track.chainlift.ChainLiftRemovePayload;
import dev.samp.sampcoasters.track.chainlift.ChainLiftShaftCyclePayload;
import dev.samp.sampcoasters.track.chainlift.ChainLiftSpanPathCache;
import dev.samp.sampcoasters.wiring.events.PlayerMoment;
import dev.samp.sampcoasters.wiring.net.PacketContext;
import dev.samp.sampcoasters.wiring.net.PacketSend;
import dev.samp.sampcoasters.wiring.net.PacketSetup;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/**
 * Registers the coaster payloads (server → client graph sync and client → server edit hooks) and sends
 * the per-dimension path graphs to clients, which apply them through {@link CoasterPathGraphManagerClient}.
 * Server-side edits broadcast a dimension's graph through {@link #broadcastDimension}.
 */
public final class CoasterPathSync {

    /**
     * Every member is static, so the private constructor keeps the class from being instantiated.
     */
    private CoasterPathSync() {}

    /**
     * Builds a single PacketSetup and hands it to each registration. Server-bound payloads get
     * their server-side handleOnServer, and client-bound payloads get a client-side handler.
     */
    public static void registerPayload() {
        // The namespace given here is the same one used in the identifier of
        // CoasterGraphSyncPayload.TYPE further down.
        PacketSetup reg = new PacketSetup("sampcoasters");
        // Other modules register their own payloads through this same registrar before the ones
        // listed below.
        dev.samp.sampcoasters.track.effector.BobsledBankSync.registerPayload(reg);
        dev.samp.sampcoasters.track.effector.section.PoweredSectionPayloads.register(reg);
        // Player→server cart-driver control payloads.
        dev.samp.sampcoasters.track.cart.drive.CoasterCartDriverControl.registerPayloads(reg);
        // Player→server: seat facing.
        dev.samp.sampcoasters.seat.SeatFacingPayload.register(reg);
        // The graph sync is the only payload whose handler lives in this class. Every other entry
        // points at a handler on its own payload type.
        reg.playToClient(CoasterGraphSyncPayload.TYPE, CoasterGraphSyncPayload.STREAM_CODEC, CoasterPathSync::handleClient);
        reg.playToServer(
                AnchorPeerCurveDestroyPayload.TYPE,
                AnchorPeerCurveDestroyPayload.STREAM_CODEC,
                AnchorPeerCurveDestroyPayload::handleOnServer);
        reg.playToServer(
                BezierHandleEditPayload.TYPE,
                BezierHandleEditPayload.STREAM_CODEC,
                BezierHandleEditPayload::handleOnServer);
        reg.playToServer(
                BezierTiltEditPayload.TYPE,
                BezierTiltEditPayload.STREAM_CODEC,
                BezierTiltEditPayload::handleOnServer);
                reg.playToServer(
                                BezierLiftEditPayload.TYPE,
                                BezierLiftEditPayload.STREAM_CODEC,
                                BezierLiftEditPayload::handleOnServer);
        reg.playToServer(
                BezierOpenEndExtensionEditPayload.TYPE,
                BezierOpenEndExtensionEditPayload.STREAM_CODEC,
                BezierOpenEndExtensionEditPayload::handleOnServer);
        reg.playToServer(
                ClearCoasterTrackHotbarSelectionPayload.TYPE,
                ClearCoasterTrackHotbarSelectionPayload.STREAM_CODEC,
                ClearCoasterTrackHotbarSelectionPayload::handleOnServer);
        reg.playToServer(
                CoasterCartLinkSnapSuppressPayload.TYPE,
                CoasterCartLinkSnapSuppressPayload.STREAM_CODEC,
                CoasterCartLinkSnapSuppressPayload::handleOnServer);
        reg.playToServer(
                CoasterTrackPlacementNeighborSmoothSuppressPayload.TYPE,
                CoasterTrackPlacementNeighborSmoothSuppressPayload.STREAM_CODEC,
                CoasterTrackPlacementNeighborSmoothSuppressPayload::handleOnServer);
        reg.playToServer(
                CoasterCartMidTrackPlacePayload.TYPE,
                CoasterCartMidTrackPlacePayload.STREAM_CODEC,
                CoasterCartMidTrackPlacePayload::handleOnServer);
        reg.playToServer(
                CoasterCartRemovePayload.TYPE,
                CoasterCartRemovePayload.STREAM_CODEC,
                CoasterCartRemovePayload::handleOnServer);
        reg.playToServer(
                dev.samp.sampcoasters.balloon.CoasterBalloonAttachPayload.TYPE,
                dev.samp.sampcoasters.balloon.CoasterBalloonAttachPayload.STREAM_CODEC,
                dev.samp.sampcoasters.balloon.CoasterBalloonAttachPayload::handleOnServer);
        reg.playToServer(
                dev.samp.sampcoasters.balloon.CoasterBalloonPopPayload.TYPE,
                dev.samp.sampcoasters.balloon.CoasterBalloonPopPayload.STREAM_CODEC,
                dev.samp.sampcoasters.balloon.CoasterBalloonPopPayload::handleOnServer);
        reg.playToServer(
                dev.samp.sampcoasters.balloon.CoasterBalloonDyePayload.TYPE,
                dev.samp.sampcoasters.balloon.CoasterBalloonDyePayload.STREAM_CODEC,
                dev.samp.sampcoasters.balloon.CoasterBalloonDyePayload::handleOnServer);
        reg.playToServer(
                CoasterCartLinkDistanceEditPayload.TYPE,
                CoasterCartLinkDistanceEditPayload.STREAM_CODEC,
                CoasterCartLinkDistanceEditPayload::handleOnServer);
        reg.playToServer(
                CoasterCurveDyeApplyPayload.TYPE,
                CoasterCurveDyeApplyPayload.STREAM_CODEC,
                CoasterCurveDyeApplyPayload::handleOnServer);
        reg.playToServer(
                CoasterCurveUndyeApplyPayload.TYPE,
                CoasterCurveUndyeApplyPayload.STREAM_CODEC,
                CoasterCurveUndyeApplyPayload::handleOnServer);
        reg.playToServer(
                CoasterTrackAnchorFirstFromCurvePayload.TYPE,
                CoasterTrackAnchorFirstFromCurvePayload.STREAM_CODEC,
                CoasterTrackAnchorFirstFromCurvePayload::handleOnServer);
        reg.playToServer(
                CoasterTrackAnchorSecondFromCurvePayload.TYPE,
                CoasterTrackAnchorSecondFromCurvePayload.STREAM_CODEC,
                CoasterTrackAnchorSecondFromCurvePayload::handleOnServer);
        // Unlike its neighbours, this payload flows from server to client, so it is registered
        // with a client-side handler.
        reg.playToClient(
                CoasterTrackHotbarSelectionSyncPayload.TYPE,
                CoasterTrackHotbarSelectionSyncPayload.STREAM_CODEC,
                CoasterTrackHotbarSelectionSyncPayload::handleOnClient);
        reg.playToServer(
                ChainLiftCommitPayload.TYPE,
                ChainLiftCommitPayload.STREAM_CODEC,
                ChainLiftCommitPayload::handleOnServer);
        reg.playToServer(
                ChainLiftShaftCyclePayload.TYPE,
                ChainLiftShaftCyclePayload.STREAM_CODEC,
                ChainLiftShaftCyclePayload::handleOnServer);
        reg.playToServer(
                ChainLiftRemovePayload.TYPE,
                ChainLiftRemovePayload.STREAM_CODEC,
                ChainLiftRemovePayload::handleOnServer);
        reg.playToServer(
                RivetPlacePayload.TYPE,
                RivetPlacePayload.STREAM_CODEC,
                RivetPlacePayload::handleOnServer);
        // The rivet place animation goes the other way from RivetPlacePayload above: the server
        // asks clients to play it.
        reg.playToClient(
                RivetPlaceAnimPayload.TYPE,
                RivetPlaceAnimPayload.STREAM_CODEC,
                RivetPlaceAnimPayload::handleOnClient);
        // Server→client: config snapshot.
        reg.playToClient(
                dev.samp.sampcoasters.network.ConfigSyncPayload.TYPE,
                dev.samp.sampcoasters.network.ConfigSyncPayload.STREAM_CODEC,
                dev.samp.sampcoasters.network.ConfigSyncPayload::handleOnClient);
        // The config edit payloads register themselves through the shared registrar, in the same
        // way as the module calls at the top.
        dev.samp.sampcoasters.network.ConfigEditPayloads.register(reg);
    }

    /** Applies the received graphs on the client thread and drops cached chain-lift span paths. */
    private static void handleClient(final CoasterGraphSyncPayload payload, final PacketContext ctx) {
        // Both steps run inside the queued task, so the cache is emptied only after the new graphs
        // are applied, and later span lookups are rebuilt against them.
        ctx.enqueueWork(() -> {
            CoasterPathGraphManagerClient.applyClientSync(payload.root());
            ChainLiftSpanPathCache.invalidateAll();
        });
    }

    /** Broadcasts one dimension's graph to every client. */
    public static void broadcastDimension(final MinecraftServer server, final ResourceKey<Level> dimension) {
        // Passing the dimension limits the tag to that one entry. If the saved data has no graph
        // for it, the Dimensions list is empty, but the payload is still sent.
        final CompoundTag root = writeDimensionsTag(server.registryAccess(), CoasterPathSavedData.get(server), dimension);
        // Every connected player receives it, whichever dimension they are currently in.
        PacketSend.sendToAllPlayers(new CoasterGraphSyncPayload(root));
    }

    /**
     * Queues a dimension's graph broadcast until the next {@link #flushPendingBroadcasts} instead of sending it
     * right now, so several edits to the same dimension produce a single broadcast.
     */
    public static void scheduleBroadcastDimension(final MinecraftServer server, final ResourceKey<Level> dimension) {
        // The set ignores duplicates, so scheduling the same dimension five times before a flush
        // leaves a single entry.
        PENDING_BROADCAST.add(dimension);
    }

    /**
     * A static concurrent key set shared by every caller. A scheduling call that arrives while a
     * flush is iterating adds to the live set without disturbing the snapshot being walked.
     */
    private static final java.util.Set<ResourceKey<Level>> PENDING_BROADCAST = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /** Sends the queued dimension broadcasts. */
    public static void flushPendingBroadcasts(final MinecraftServer server) {
        // When nothing is queued, this returns before any copy or packet is made.
        if (PENDING_BROADCAST.isEmpty()) return;
        // Copying before removing means the loop walks a fixed snapshot, not the live set. Each
        // dimension is broadcast once per flush, however many times it was scheduled.
        final java.util.Set<ResourceKey<Level>> dims = java.util.Set.copyOf(PENDING_BROADCAST);
        // Removing only the snapshot, rather than clearing the set, keeps a dimension added after
        // the copy for the next flush. A dimension re-added between the copy and this call is
        // taken out, but it is still broadcast from the snapshot.
        PENDING_BROADCAST.removeAll(dims);
        for (final ResourceKey<Level> dim : dims) {
            // Each dimension is sent as its own payload, so three pending dimensions mean three
            // packets to every player.
            broadcastDimension(server, dim);
        }
    }

    /** Sends the full graph for every dimension to one player (join). */
    public static void sendFullSyncTo(final ServerPlayer player) {
        // A null server stops the sync quietly, and no packet is sent.
        final MinecraftServer server = player.level().getServer();
        if (server == null) return;
        // A null filter writes every stored dimension, so a joining player receives graphs for
        // dimensions they are not in as well.
        final CompoundTag root = writeDimensionsTag(server.registryAccess(), CoasterPathSavedData.get(server), null);
        PacketSend.sendToPlayer(player, new CoasterGraphSyncPayload(root));
    }

    /** Builds a {@code {Dimensions:[{Dimension,Graph}]}} tag; {@code onlyDimension} null = all. */
    private static CompoundTag writeDimensionsTag(final HolderLookup.Provider registries, final CoasterPathSavedData data, final ResourceKey<Level> onlyDimension) {
        // For example, a single overworld graph produces
        // {Dimensions:[{Dimension:"minecraft:overworld",Graph:{...}}]}, and with onlyDimension set
        // to the nether that same data produces {Dimensions:[]}.
        final CompoundTag root = new CompoundTag();
        final ListTag list = new ListTag();
        // Walks every stored graph and skips the ones that do not match. A filter with no entry in
        // the map therefore yields an empty list, never a missing key.
        for (final java.util.Map.Entry<ResourceKey<Level>, CoasterPathGraph> e : data.allGraphs().entrySet()) {
            if (onlyDimension != null && !e.getKey().equals(onlyDimension)) continue;
            final CompoundTag dim = new CompoundTag();
            // The key is stored as its namespace:path identifier string, because a ResourceKey
            // cannot be put into NBT directly.
            dim.putString("Dimension", e.getKey().identifier().toString());
            // Each graph serialises itself using the registry lookup passed down from the server.
            dim.put("Graph", e.getValue().write(registries));
            list.add(dim);
        }
        // The list is added even when it is empty, so the receiver always finds a Dimensions
        // entry.
        root.put("Dimensions", list);
        return root;
    }

    /**
     * On disconnect, drops the cart-link snap and neighbour-smooth suppression state kept under
     * the player's UUID, so none of it outlives the session.
     */
    public static void onPlayerLoggedOut(final PlayerMoment.Quit event) {
        CoasterCartLinkSnap.clearPlayer(event.getEntity().getUUID());
        CoasterTrackPlacementNeighborSmoothSuppress.clearPlayer(event.getEntity().getUUID());
    }

    /**
     * On join, sends a server-side player the full graph for every dimension, then the config
     * snapshot and the config edit data.
     */
    public static void onPlayerLoggedIn(final PlayerMoment.Joined event) {
        // Events for anything other than a ServerPlayer on the server side return here without
        // sending anything.
        if (!(event.getEntity() instanceof final ServerPlayer sp) || sp.level().isClientSide()) return;
        sendFullSyncTo(sp);
        dev.samp.sampcoasters.network.ConfigSyncPayload.sendTo(sp);
        dev.samp.sampcoasters.network.ConfigEditPayloads.sendTo(sp);
    }

    /**
     * After a dimension change, only the destination dimension taken from event.getTo() is
     * written. This makes the packet smaller than the full join sync.
     */
    public static void onPlayerChangedDimension(final PlayerMoment.ChangedDimension event) {
        if (!(event.getEntity() instanceof final ServerPlayer sp) || sp.level().isClientSide()) return;
        final MinecraftServer server = sp.level().getServer();
        if (server == null) return;
        final CompoundTag root = writeDimensionsTag(server.registryAccess(), CoasterPathSavedData.get(server), event.getTo());
        PacketSend.sendToPlayer(sp, new CoasterGraphSyncPayload(root));
    }

    /**
     * Carries the dimensions tag as one NBT compound, and the same type is used for the full,
     * single-dimension and broadcast syncs.
     */
    public record CoasterGraphSyncPayload(CompoundTag root) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<CoasterGraphSyncPayload> TYPE =
                new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("sampcoasters", "coaster_paths_sync"));
        /**
         * A one-field composite: encoding reads the compound through root(), and decoding passes
         * the decoded compound to the record constructor.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, CoasterGraphSyncPayload> STREAM_CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.COMPOUND_TAG,
                        CoasterGraphSyncPayload::root,
                        CoasterGraphSyncPayload::new);

        /**
         * Returns the shared TYPE, which is how the networking layer matches this payload to the
         * codec and handler registered for it.
         */
        @Override
        public CustomPacketPayload.Type<CoasterGraphSyncPayload> type() {
            return TYPE;
        }
    }
}
