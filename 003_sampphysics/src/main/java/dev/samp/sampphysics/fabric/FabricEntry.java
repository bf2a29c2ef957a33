package dev.samp.sampphysics.fabric;

import dev.samp.sampphysics.Engine;
import dev.samp.sampphysics.api.EngineHooks;
import dev.samp.sampphysics.bridge.LibraryFile;
import dev.samp.sampphysics.grid.PodGrid;
import dev.samp.sampphysics.net.Wire;
import dev.samp.sampphysics.save.WorldMarker;
import dev.samp.sampphysics.zone.ZoneLevels;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityWorldChangeEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLevelEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.server.level.ServerLevel;

/**
 * The library's start: it tries the physics library, makes its messages known and ties the pods of
 * each level to the level's life.
 */
public final class FabricEntry implements ModInitializer {
    private static boolean started;

    @Override
    public void onInitialize() {
        ensureStarted();
    }

    /** Starts the library once; later calls do nothing. */
    public static synchronized void ensureStarted() {
        if (started) return;
        started = true;
        final boolean library = LibraryFile.available();
        Wire.register();
        ServerLevelEvents.LOAD.register((server, level) -> {
            WorldMarker.check(server);
            ZoneLevels.open(level);
        });
        ServerLevelEvents.UNLOAD.register((server, level) -> {
            ZoneLevels.save(level, null);
            ZoneLevels.close(level);
        });
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            for (final ServerLevel level : server.getAllLevels()) ZoneLevels.tick(level, true);
        });
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> PodGrid.forLevel(handler.player.level()).showAll(handler.player));
        // A new level for the player's client (a portal) starts without pods, as at joining.
        ServerEntityWorldChangeEvents.AFTER_PLAYER_CHANGE_WORLD.register((player, origin, destination) -> PodGrid.forLevel(destination).showAll(player));
        Engine.LOGGER.info("SampPhysics started; physics: {}{}", EngineHooks.physicsStatus,
                library ? "" : ". Pods stay where they are put");
    }
}
