package dev.samp.sampcoasters.ponder;

import com.zurrtum.create.client.foundation.ponder.CreateSceneBuilder;

import net.minecraft.core.BlockPos;

/** Plays display-layer undye particles for ponder stages that modify tinted coaster track. */
public final class CoasterPonderUndyeEffects {

    private CoasterPonderUndyeEffects() {
    }

    /**
     * Spawns undye particles on ponder display-layer copies of the dyed layer's curves.
     *
     * @param dyedSourceY saved-structure Y of the dyed layer whose anchor NBT is read
     * @param displayY display-layer Y used for particles and anchor position
     * @param anchorXz XZ columns to scan (Y is ignored; use {@link BlockPos} for convenience)
     */
    public static void spawnUndyeParticlesForDyedLayer(
        CreateSceneBuilder scene,
        int dyedSourceY,
        int displayY,
        BlockPos... anchorXz
    ) {
        // Particles are spawned later, when the instruction ticks, not while the scene is built.
        scene.addInstruction(
            new CoasterPonderUndyeParticleInstruction(dyedSourceY, displayY, anchorXz)
        );
    }
}
