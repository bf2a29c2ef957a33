/*
 * Keeps the render mode in a client properties file in the loader's config directory, loaded on
 * the first call to either accessor. Reading the mode and setting it both load first, and setting
 * it writes the whole file back out at once.
 */
package dev.samp.sampphysics.render;

import dev.samp.sampphysics.api.SettingsFile;

import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/**
 * The client side settings file holding the render mode.
 */
public final class RenderSettings {

    private static final String FILE_NAME = "sampphysics-client.properties";

    private static SettingsFile file;
    private static SettingsFile.ChoiceSetting<RenderMode> mode;

    private RenderSettings() {}

    public static RenderMode mode() {
        load();
        return mode.get();
    }

    public static void setMode(RenderMode wanted) {
        load();
        mode.set(wanted);
        file.writeOut(path());
    }

    /**
     * The file is built and loaded at most once. Because load is synchronized, two threads cannot
     * build it twice.
     */
    private static synchronized void load() {
        if (file != null) return;
        SettingsFile.Builder settings = new SettingsFile.Builder();
        mode = settings
                .explain("How SampPhysics renders pods: game (every block handed to the game"
                                + " each frame) or mesh (the visible sides kept and reused).",
                "Change it in game with /sampphysics render game or /sampphysics render mesh;"
                        + " /sampphysics render shows the numbers.")
                .addChoice("renderMode", RenderMode.GAME, RenderMode.values());
        SettingsFile built = settings.build();
        built.load(path());
        // The file is published only after loading, so if loading throws, the field stays null and
        // the next call tries again.
        file = built;
    }

    private static Path path() {
        return FabricLoader.getInstance().getConfigDir().resolve(FILE_NAME);
    }
}
