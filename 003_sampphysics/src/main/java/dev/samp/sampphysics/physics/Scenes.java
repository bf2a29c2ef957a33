package dev.samp.sampphysics.physics;

import dev.samp.sampphysics.bridge.LibraryFile;
import dev.samp.sampphysics.physics.library.LibraryScene;
import dev.samp.sampphysics.physics.still.StillScene;

import net.minecraft.server.level.ServerLevel;

/**
 * The scene a level runs: the physics library's when it loaded, else one that holds pods still.
 */
public final class Scenes {
    private Scenes() {
    }

    public static String nameInUse() {
        return LibraryFile.available() ? "library" : "still";
    }

    public static Scene forLevel(final ServerLevel level) {
        return LibraryFile.available() ? new LibraryScene(level) : new StillScene();
    }
}
