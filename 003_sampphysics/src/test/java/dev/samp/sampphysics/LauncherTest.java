package dev.samp.sampphysics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import dev.samp.sampphysics.render.RenderMode;
import dev.samp.sampphysics.render.RenderSettings;
import standin.Launcher;

/**
 * The launcher starts the library, answers a typed command, ticks, and stop saves the world. The command is
 * the client command /sampphysics render: it switches the render mode and saves the client settings.
 */
class LauncherTest {
    @TempDir
    Path dir;

    @Test
    void startsAnswersTicksAndStops() throws Exception {
        Launcher game = Launcher.start(dir.resolve("world"));
        assertTrue(game.run("/sampphysics render mesh").contains("Pods are rendered in mesh mode now"));
        assertEquals(RenderMode.MESH, RenderSettings.mode());
        Path settings = Path.of(System.getProperty("fabric.configDir"), "sampphysics-client.properties");
        assertTrue(Files.readString(settings).contains("mesh"));
        assertTrue(game.run("/sampphysics render").contains("Render mode: mesh"));
        assertTrue(game.run("/sampphysics render fast").contains("Use /sampphysics render game"));
        game.run("/sampphysics render game");
        int before = game.server.getTickCount();
        game.run("tick 3");
        assertEquals(before + 3, game.server.getTickCount());
        game.run("stop");
        assertTrue(Files.isRegularFile(dir.resolve("world/sampphysics/pods.dat")));
    }
}
