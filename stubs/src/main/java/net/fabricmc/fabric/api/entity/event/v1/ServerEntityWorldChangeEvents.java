// Stand-in for Fabric API's ServerEntityWorldChangeEvents: fired after a player moves to another level.
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Unlike Fabric API, this stub has no AFTER_ENTITY_CHANGE_WORLD event for entities that are not
 * players.
 */
public final class ServerEntityWorldChangeEvents {
    private ServerEntityWorldChangeEvents() {}

    public static final Event<AfterPlayerChange> AFTER_PLAYER_CHANGE_WORLD = EventFactory.createArrayBacked(AfterPlayerChange.class,
        listeners -> (player, origin, destination) -> { for (AfterPlayerChange l : listeners) l.afterChangeWorld(player, origin, destination); });

    @FunctionalInterface
    public interface AfterPlayerChange {
        void afterChangeWorld(ServerPlayer player, ServerLevel origin, ServerLevel destination);
    }
}
