// Stand-in for Minecraft's PlayerList: the joined players and the operators with their permission levels.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Joined players are held in a list and operator levels in a map kept only in memory, unlike the
 * game, which stores operators in its ops.json file.
 */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, Integer> ops = new HashMap<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> getPlayers() { return players; }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
        return null;
    }

    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
        player.getAdvancements().load(server.getAdvancements());
        player.level().addFreshEntity(player);
    }

    /** Saves what each player keeps in the world folder: its advancements. */
    public void saveAll() {
        for (ServerPlayer p : players) p.getAdvancements().save();
    }

    public void op(NameAndId player, int level) { ops.put(player.id(), level); }
    public void deop(NameAndId player) { ops.remove(player.id()); }
    public boolean isOp(NameAndId player) { return ops.containsKey(player.id()); }
    public int getOpLevel(NameAndId player) { return ops.getOrDefault(player.id(), 0); }

    public void broadcastSystemMessage(Component message, boolean actionBar) {
        for (ServerPlayer p : players) p.displayClientMessage(message, actionBar);
    }
}
