/*
 * Event carrying the level, position and state of a block being broken or placed, and it
 * implements Stoppable. Breaking adds the player, while Placing adds nothing.
 */
package dev.samp.sampcoasters.wiring.events;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** A block being broken or placed. */
public class BlockMoment extends GameMoment implements Stoppable {
    private final Level level;
    private final BlockPos pos;
    /**
     * All fields are final, so handlers always read the values passed at construction.
     */
    private final BlockState state;

    public BlockMoment(Level level, BlockPos pos, BlockState state) {
        this.level = level;
        this.pos = pos;
        this.state = state;
    }

    public Level getLevel() { return level; }
    public BlockPos getPos() { return pos; }
    public BlockState getState() { return state; }

    /** The player may be null. */
    public static class Breaking extends BlockMoment {
        private final Player player;
        /**
         * The player is stored as passed, so handlers must check it for null.
         */
        public Breaking(Level l, BlockPos p, BlockState s, Player player) { super(l, p, s); this.player = player; }
        public Player getPlayer() { return player; }
    }

    public static class Placing extends BlockMoment { public Placing(Level l, BlockPos p, BlockState s) { super(l, p, s); } }
}
