// Stand-in for Minecraft's ParticleType: a kind of particle (drawing is not done here).
package net.minecraft.core.particles;

public abstract class ParticleType<T extends ParticleOptions> {
    protected ParticleType(boolean overrideLimiter) {
    }
}
