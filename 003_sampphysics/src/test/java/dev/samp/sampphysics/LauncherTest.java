package dev.samp.sampphysics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Launcher;

/** Issue 7: the launcher starts the library, answers a command line, ticks, and stop saves the world (the pods file). */
class LauncherTest {
    @TempDir
    Path dir;

    @Test
    void startsAnswersTicksAndStops() {
        Launcher game = Launcher.start(dir.resolve("world"));
        // The library alone registers no server command: the dispatcher's refusal reaches the player.
        assertTrue(game.run("/sampphysics render").contains("Unknown command"));
        int before = game.server.getTickCount();
        assertEquals("", game.run("tick 3"));
        assertEquals(before + 3, game.server.getTickCount());
        assertEquals("", game.run("stop"));
        assertTrue(Files.isRegularFile(dir.resolve("world/sampphysics/pods.dat")));
    }
}
