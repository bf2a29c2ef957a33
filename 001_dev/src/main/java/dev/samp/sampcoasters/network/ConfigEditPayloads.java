/*
 * Carries config values from server to client and single edits from client back to server. The
 * server builds a Values snapshot of Config.values() plus a per-player edit flag and sends it
 * through PacketSend. The client applies that snapshot on queued work and records the flag and a
 * connected marker in static volatile fields. An Edit from the client is rechecked against the
 * sender's permission before Config.set runs. A successful set makes the server resend both the
 * editor values and the ConfigSyncPayload physics limits to every online player.
 */
package dev.samp.sampcoasters.network;

import dev.samp.sampcoasters.Config;
import dev.samp.sampcoasters.wiring.net.PacketContext;
import dev.samp.sampcoasters.wiring.net.PacketSend;
import dev.samp.sampcoasters.wiring.net.PacketSetup;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.entity.player.Player;

/**
 * Remote config editing between a client's in-game config editor and the server.
 */
public final class ConfigEditPayloads {

    private ConfigEditPayloads() {}

    /** Server → client: full current values and whether this player may edit. */
    public record Values(Map<String, String> values, boolean canEdit)
            implements CustomPacketPayload {

        public static final CustomPacketPayload.Type<Values> TYPE =
                new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("sampcoasters", "config_values"));

        /**
         * Wire order is the map first, then the flag; the map decodes into a new HashMap of UTF-8
         * key/value strings.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Values> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.map(HashMap::new, ByteBufCodecs.STRING_UTF8, ByteBufCodecs.STRING_UTF8), Values::values,
                ByteBufCodecs.BOOL, Values::canEdit,
                Values::new);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Client → server: set one config value. */
    public record Edit(String path, String value) implements CustomPacketPayload {

        public static final CustomPacketPayload.Type<Edit> TYPE =
                new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("sampcoasters", "config_edit"));

        /**
         * Both fields are UTF-8 strings, path first, so the server gets the raw text and leaves
         * parsing to Config.set.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Edit> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, Edit::path,
                ByteBufCodecs.STRING_UTF8, Edit::value,
                Edit::new);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Binds Values to the client-bound handler and Edit to the server-bound one.
     */
    public static void register(PacketSetup reg) {
        reg.playToClient(Values.TYPE, Values.STREAM_CODEC, ConfigEditPayloads::handleValues);
        reg.playToServer(Edit.TYPE, Edit.STREAM_CODEC, ConfigEditPayloads::handleEdit);
    }

    /** Whether this player may edit the config: gamemaster permission or owner of a non-dedicated server. */
    public static boolean canEdit(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        // The gamemaster permission alone is enough; otherwise the player must own an integrated
        // (non-dedicated) server, and a null server yields false.
        return player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)
                || (server != null && !server.isDedicatedServer() && server.isSingleplayerOwner(player.nameAndId()));
    }

    /** Sends the player their current settings and access. */
    public static void sendTo(ServerPlayer player) {
        // The config map is copied into a new HashMap before being placed in the payload, and
        // canEdit is evaluated per player at send time.
        PacketSend.sendToPlayer(player, new Values(new HashMap<>(Config.values()), canEdit(player)));
    }

    /** Client: applies synced values. */
    private static void handleValues(Values payload, PacketContext ctx) {
        // The config update and both flag writes run inside the queued task, not in the handler
        // call itself.
        ctx.enqueueWork(() -> {
            Config.applyRemote(payload.values());
            serverCanEdit = payload.canEdit();
            connected = true;
        });
    }

    /**
     * Written only by handleValues; volatile so other threads reading it see the latest value.
     */
    public static volatile boolean serverCanEdit;
    /** True once the server's values arrived. */
    public static volatile boolean connected;

    /** Server: receives edit from player. */
    private static void handleEdit(Edit payload, PacketContext ctx) {
        ctx.enqueueWork(() -> {
            // Edits from a context without a server player are dropped.
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            // Permission is checked again on the server for every edit, whatever canEdit flag the
            // client was last sent.
            if (!canEdit(player)) return;
            // Only a true result from Config.set causes a broadcast; a false result sends nothing
            // back, not even to the editor.
            if (Config.set(payload.path(), payload.value())) {
                sendToAll(player.level().getServer());
            }
        });
    }

    /** Updates all players + keeps physics limits in sync. */
    public static void sendToAll(MinecraftServer server) {
        // A null server is a no-op, matching the null case in canEdit.
        if (server == null) return;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            sendTo(p);                 // editor values + access
            ConfigSyncPayload.sendTo(p); // physics limits
        }
    }
}
