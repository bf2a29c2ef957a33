/*
 * Spawns fourteen block-textured particles scattered around a position, each drifting away from it
 * with a slight upward push.
 */
package dev.samp.sampcoasters.client.cart;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Block-shaped particle burst at the given position when a coaster cart is removed; client-only.
 */
@Environment(EnvType.CLIENT)
public final class CoasterCartBreakParticles {
    private CoasterCartBreakParticles() {
    }

    public static void spawnBreak(Level level, BlockState state, Vec3 renderPos) {
        // Non-client levels, a missing state and air are skipped, so no particles spawn in those
        // cases.
        if (!(level instanceof ClientLevel client) || state == null || state.isAir()) {
            return;
        }
        RandomSource rng = client.getRandom();
        BlockParticleOption opt = new BlockParticleOption(ParticleTypes.BLOCK, state);
        for (int i = 0; i < 14; i++) {
            // Each offset is uniform in -0.35..0.35 blocks; a roll of 0.9 gives (0.9 - 0.5) * 0.7
            // = 0.28.
            double ox = (rng.nextDouble() - 0.5) * 0.7;
            double oy = (rng.nextDouble() - 0.5) * 0.7;
            double oz = (rng.nextDouble() - 0.5) * 0.7;
            // Velocity is 0.6 of the offset, so particles move outward from the centre, plus 0.12
            // upward; an offset of 0.28 moves at 0.168.
            client.addParticle(opt, renderPos.x + ox, renderPos.y + oy, renderPos.z + oz, ox * 0.6, oy * 0.6 + 0.12, oz * 0.6);
        }
    }
}
