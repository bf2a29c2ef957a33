/*
 * Reads the solver's tuning into one immutable record from sampphysics.properties in the loader's
 * config folder. Each of the six settings is declared on a builder with an explanation, a default
 * and an allowed range. The file is loaded once all are declared, and the record is then built
 * from the six handles.
 */
package dev.samp.sampphysics.physics;

import dev.samp.sampphysics.api.SettingsFile;

import net.fabricmc.loader.api.FabricLoader;

/**
 * The solver's settings, from config/sampphysics.properties.
 */
public record SolverTuning(int stepsPerTick, double contactHertz, double contactDamping, int passes, int innerPasses, int settlePasses) {

    public static SolverTuning fromSettings() {
        final SettingsFile.Builder settings = new SettingsFile.Builder();
        // Each addRange gives a name, a default, a lowest and a highest value. For example, steps
        // default to 1 within 1 to 16, and only contactDamping and settlePasses may be 0.
        final var steps = settings.explain("Solver steps in each server tick.").addRange("stepsPerTick", 1, 1, 16);
        final var hertz = settings.explain("How stiff contacts are, as a spring frequency.").addRange("contactHertz", 30.0, 1.0, 240.0);
        final var damping = settings.explain("How much contacts damp their spring.").addRange("contactDamping", 10.0, 0.0, 100.0);
        final var passes = settings.explain("Solver passes in each step.").addRange("passes", 4, 1, 64);
        final var inner = settings.explain("Inner passes of each solver pass.").addRange("innerPasses", 1, 1, 16);
        final var settle = settings.explain("Passes that settle resting contacts.").addRange("settlePasses", 2, 0, 64);
        // Runs after all six settings are declared on the builder, and the handles are read only
        // afterwards.
        settings.build().load(FabricLoader.getInstance().getConfigDir().resolve("sampphysics.properties"));
        return new SolverTuning(steps.get(), hertz.get(), damping.get(), passes.get(), inner.get(), settle.get());
    }
}
