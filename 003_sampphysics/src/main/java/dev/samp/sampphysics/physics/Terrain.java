package dev.samp.sampphysics.physics;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * The blocks a scene collides with, given to it section by section.
 */
public interface Terrain {
    /** The terrain of a scene that collides with nothing. */
    Terrain NONE = new Terrain() {
        @Override
        public void load(final LevelChunkSection section, final int x, final int y, final int z, final boolean zone) {
        }

        @Override
        public void blockChanged(final SectionPos where, final int x, final int y, final int z, final BlockState state) {
        }

        @Override
        public void drop(final int x, final int y, final int z) {
        }

        @Override
        public void forgetCachedChunk() {
        }
    };

    /** Takes in the section at section coordinates x, y, z; a zone section belongs to a pod. */
    void load(LevelChunkSection section, int x, int y, int z, boolean zone);

    /** One block of a section taken in changed; x, y, z are inside the section. */
    void blockChanged(SectionPos where, int x, int y, int z, BlockState state);

    /** Lets go of the section at section coordinates x, y, z. */
    void drop(int x, int y, int z);

    /** The level's chunks may have changed since they were last looked at. */
    void forgetCachedChunk();
}
