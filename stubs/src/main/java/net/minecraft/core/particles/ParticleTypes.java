// Stand-in for Minecraft's ParticleTypes: the vanilla particle kinds the project spawns.
package net.minecraft.core.particles;

/**
 * None of these kinds is registered in BuiltInRegistries.PARTICLE_TYPE here, unlike Minecraft,
 * where each one has a registry id.
 */
public final class ParticleTypes {
    public static final ParticleType<BlockParticleOption> BLOCK = new ParticleType<>(false) {};
    public static final ParticleType<DustParticleOptions> DUST = new ParticleType<>(false) {};
    public static final ParticleType<DustColorTransitionOptions> DUST_COLOR_TRANSITION = new ParticleType<>(false) {};
    public static final SimpleParticleType CLOUD = new SimpleParticleType(false), SPLASH = new SimpleParticleType(false),
        CRIT = new SimpleParticleType(false), SNOWFLAKE = new SimpleParticleType(false), LAVA = new SimpleParticleType(false),
        SMOKE = new SimpleParticleType(false), PORTAL = new SimpleParticleType(false), POOF = new SimpleParticleType(true),
        LARGE_SMOKE = new SimpleParticleType(false), FLAME = new SimpleParticleType(false),
        ELECTRIC_SPARK = new SimpleParticleType(true), BUBBLE = new SimpleParticleType(false);

    private ParticleTypes() {}
}
