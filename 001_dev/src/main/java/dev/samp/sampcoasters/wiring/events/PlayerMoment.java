/*
 * Player events for join, quit and dimension change, each holding the player. Only
 * ChangedDimension adds state, the source and target dimension keys.
 */
package dev.samp.sampcoasters.wiring.events;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** Fires when a player joins, quits or changes dimension. */
public class PlayerMoment extends GameMoment {
    private final Player player;

    public PlayerMoment(Player p) {
        this.player = p;
    }

    /** The player concerned. */
    public Player getEntity() { return player; }

    public static class Joined extends PlayerMoment { public Joined(Player p) { super(p); } }
    public static class Quit extends PlayerMoment { public Quit(Player p) { super(p); } }
    public static class ChangedDimension extends PlayerMoment {
        private final ResourceKey<Level> from;
        private final ResourceKey<Level> to;
        /**
         * With no keys given, from is left null and to is taken from the player's current level,
         * or null when the player is null.
         */
        public ChangedDimension(Player p) {
            this(p, null, p == null ? null : p.level().dimension());
        }

        public ChangedDimension(Player p, ResourceKey<Level> from, ResourceKey<Level> to) {
            super(p);
            this.from = from;
            this.to = to;
        }

        public ResourceKey<Level> getFrom() {
            return from;
        }

        public ResourceKey<Level> getTo() {
            return to;
        }
    }
}
