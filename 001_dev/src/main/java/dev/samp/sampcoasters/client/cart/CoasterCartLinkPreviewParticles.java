/*
 * Spawns stationary blue dust at random points along the straight line between two positions, more
 * particles for longer spans.
 */
package dev.samp.sampcoasters.client.cart;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.world.phys.Vec3;

/**
 * Blue dust scattered along a link span between two points.
 */
@Environment(EnvType.CLIENT)
public final class CoasterCartLinkPreviewParticles {
    private CoasterCartLinkPreviewParticles() {
    }

    private static final float DUST_SCALE = 1.0F;

    public static void spawnSpan(ClientLevel level, Vec3 from, Vec3 to) {
        DustParticleOptions dust = displayLinkBlueDust();
        // One particle per whole block of length plus one, never fewer than four: a 2.7-block span
        // gives 4, a 10.2-block span gives 11.
        int segments = Math.max(4, (int) Math.floor(from.distanceTo(to)) + 1);
        for (int i = 0; i < segments; i++) {
            // Each point is a random fraction of the span, so particles scatter rather than sit
            // evenly spaced.
            Vec3 vec = from.lerp(to, level.getRandom().nextFloat());
            level.addParticle(dust, vec.x, vec.y, vec.z, 0.0D, 0.0D, 0.0D);
        }
    }

    private static DustParticleOptions displayLinkBlueDust() {
        int rgb = 0x1D9CCF;
        return new DustParticleOptions(rgb, DUST_SCALE);
    }
}
