// Stand-in for Minecraft's MinecraftServer: the levels, players, tick loop and task queue of a world folder.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer {
    private final Path worldFolder;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private int tickCount;
    private NameAndId singleplayerOwner;

    public MinecraftServer(Path worldFolder) {
        this.worldFolder = worldFolder;
    }

    public void addLevel(ServerLevel level) { levels.put(level.dimension(), level); }
    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }
    public PlayerList getPlayerList() { return playerList; }
    public ServerAdvancementManager getAdvancements() { return advancements; }
    public int getTickCount() { return tickCount; }
    public RegistryAccess registryAccess() { return overworld().registryAccess(); }
    public Path getWorldPath(LevelResource resource) { return worldFolder.resolve(resource.id()); }

    public boolean isDedicatedServer() { return false; }
    public void setSingleplayerOwner(NameAndId owner) { singleplayerOwner = owner; }
    public boolean isSingleplayerOwner(NameAndId player) { return player.equals(singleplayerOwner); }

    /** Queues the task; it runs on the server thread before the next tick. */
    public void execute(Runnable task) { tasks.add(task); }

    /** Runs the queued tasks, and those they queue, until none is left, as the server does while it waits for a tick. */
    public void runAllTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }

    /** One tick: queued tasks, the start-tick event, each level's tick, the end-tick event. */
    public void tickServer() {
        runAllTasks();
        tickCount++;
        ServerTickEvents.START_SERVER_TICK.invoker().onStartTick(this);
        for (ServerLevel level : levels.values()) level.tick(() -> true);
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }
}
