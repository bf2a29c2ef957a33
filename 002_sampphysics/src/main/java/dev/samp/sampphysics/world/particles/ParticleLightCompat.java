package dev.samp.sampphysics.world.particles;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

/** Engine-varying emissive block rendering query for the particle light engine. */
public final class ParticleLightCompat {
    private ParticleLightCompat() {
    }

    /**
     * Only the state is read here. The level and pos are accepted but not used on this engine.
     */
    public static boolean emissive(BlockState state, BlockGetter level, BlockPos pos) {
        return state.emissiveRendering();
    }
}
