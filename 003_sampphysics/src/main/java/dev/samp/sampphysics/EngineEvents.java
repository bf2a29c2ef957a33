package dev.samp.sampphysics;

import dev.samp.sampphysics.grid.PodPhysics;

import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Changes of the world that the physics of a level hears about.
 */
public final class EngineEvents {
    private EngineEvents() {
    }

    /** A block of a server level changed: the level's physics reweighs, reloads terrain and wakes pods nearby. */
    public static void onBlockChanged(final ServerLevel level, final LevelChunk chunk, final int x, final int y, final int z,
                                      final BlockState before, final BlockState after) {
        final PodPhysics physics = PodPhysics.get(level);
        if (physics == null) return;
        physics.onBlockChanged(SectionPos.of(x >> 4, y >> 4, z >> 4), chunk.getSection(chunk.getSectionIndex(y)),
                x & 15, y & 15, z & 15, before, after);
    }
}
