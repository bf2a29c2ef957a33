package dev.samp.sampphysics.world;

import net.minecraft.world.level.Level;

/**
 * A world border that knows its level, so the zones' far cells can lie outside it.
 */
public interface WorldBorderExtra {
    void sampphysics$setBorderLevel(Level level);
}
