// Stand-in for Minecraft's ChunkMap: the server's chunk holders by position (the level keeps the chunks themselves);
// a chunk whose holder has a loaded ticket level stays loaded, and one with a ticking level ticks, whether or not a
// player is near.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.world.level.ChunkPos;

public class ChunkMap implements ChunkHolder.PlayerProvider {
    /** The highest ticket level of a loaded (full) chunk, and of one whose blocks tick. */
    private static final int FULL = 33, BLOCK_TICKING = 32;
    private final Long2ObjectMap<ChunkHolder> holders = new Long2ObjectOpenHashMap<>();

    void hold(ChunkPos pos, ChunkHolder holder) {
        holders.put(pos.pack(), holder);
    }

    /** Whether a holder keeps the chunk at the packed position loaded. */
    public boolean keepsLoaded(long pos) {
        ChunkHolder holder = holders.get(pos);
        return holder != null && holder.getTicketLevel() <= FULL;
    }

    /** Whether a holder keeps the chunk at the packed position ticking. */
    public boolean keepsTicking(long pos) {
        ChunkHolder holder = holders.get(pos);
        return holder != null && holder.getTicketLevel() <= BLOCK_TICKING;
    }
}
