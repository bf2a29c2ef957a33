/*
 * Declares the three simple particle types (track snap spark, water spray, snow spray) in the
 * mod's particle registry under the sampcoasters namespace. Each registration is a supplier, and
 * the Registered handle is what the client uses to look up the type when attaching providers.
 */
package dev.samp.sampcoasters;

import dev.samp.sampcoasters.wiring.registry.Registered;
import dev.samp.sampcoasters.wiring.registry.Registrations;

import net.fabricmc.fabric.api.particle.v1.FabricParticleTypes;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;

/** Coaster particle types. Their providers are registered client-side in SampCoastersClient. */
public final class SampCoastersParticles {
    public static final Registrations<ParticleType<?>> PARTICLE_TYPES =
            Registrations.create(Registries.PARTICLE_TYPE, "sampcoasters");

    public static final Registered<ParticleType<?>, SimpleParticleType> TRACK_SNAP_SPARK =
            PARTICLE_TYPES.register("track_snap_spark", () -> FabricParticleTypes.simple());

    public static final Registered<ParticleType<?>, SimpleParticleType> WATER_SPRAY =
            PARTICLE_TYPES.register("water_spray", () -> FabricParticleTypes.simple());

    public static final Registered<ParticleType<?>, SimpleParticleType> SNOW_SPRAY =
            PARTICLE_TYPES.register("snow_spray", () -> FabricParticleTypes.simple());

    private SampCoastersParticles() {}

    /**
     * Empty on purpose: calling it forces this class to load, which runs the static registrations
     * above.
     */
    public static void register() {}
}
