package dev.samp.sampphysics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.samp.sampphysics.api.EngineHooks;
import dev.samp.sampphysics.api.PodEvents;
import dev.samp.sampphysics.api.PodWorld;
import dev.samp.sampphysics.api.Pods;
import dev.samp.sampphysics.api.PoseCopy;
import dev.samp.sampphysics.api.ServerPod;
import dev.samp.sampphysics.api.Solver;
import dev.samp.sampphysics.bridge.LibraryFile;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.joml.Vector3d;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Launcher;

/** No native library here, so its load fails, the status says why, and the still scene runs the pods. */
class NativeFallbackTest {
    @TempDir
    static Path dir;
    static Launcher game;

    @AfterAll
    static void stop() {
        game.stop();
    }

    @Test
    void failedLoadIsReportedAndTheStillSceneDrivesPods() {
        game = Launcher.start(dir.resolve("world"));
        assertTrue(EngineHooks.physicsStatus.contains("FAILED") && EngineHooks.physicsStatus.contains("no build of the physics library"),
            EngineHooks.physicsStatus);
        assertEquals("still", PodWorld.solverName());
        Solver solver = Pods.in(game.server.overworld()).solver();
        assertTrue(solver.isStill());

        // A pod made empty and driven from beforeStep, as a cart on its track is: it goes where it is put, and its
        // velocity is measured from that.
        PoseCopy start = new PoseCopy();
        start.position().set(10, 70, 10);
        ServerPod pod = Pods.in(game.server.overworld()).create(start);
        PodEvents.beforeStep((s, dt) -> {
            if (s == solver) s.moveTo(pod, new Vector3d(pod.pose().position()).add(dt * 4, 0, 0), pod.pose().rotation());
        });
        game.tick(2);
        assertEquals(10.4, pod.pose().position().x(), 1e-9);
        assertEquals(4, pod.measuredVelocity().x(), 1e-9);
    }

    /** The library's file name by system: a fresh copy of the library loads once per system named, as on that machine. */
    @Test
    void libraryFileIsNamedForTheSystem() throws Exception {
        String os = System.getProperty("os.name"), arch = System.getProperty("os.arch");
        String[][] systems = {{"Darwin", "aarch64", "sampphysics_engine_aarch64_macos.dylib"},
            {"Windows 11", "amd64", "sampphysics_engine_x86_64_windows.dll"}, {"Linux", "amd64", "sampphysics_engine_x86_64_linux.so"}};
        List<URL> path = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) path.add(Path.of(entry).toUri().toURL());
        for (String[] system : systems) {
            System.setProperty("os.name", system[0]);
            System.setProperty("os.arch", system[1]);
            try (URLClassLoader machine = new URLClassLoader(path.toArray(URL[]::new), ClassLoader.getPlatformClassLoader())) {
                assertEquals(false, machine.loadClass(LibraryFile.class.getName()).getMethod("available").invoke(null));
                String status = (String) machine.loadClass(EngineHooks.class.getName()).getField("physicsStatus").get(null);
                assertTrue(status.startsWith(system[2] + " FAILED on " + system[0] + " " + system[1]), status);
            } finally {
                System.setProperty("os.name", os);
                System.setProperty("os.arch", arch);
            }
        }
    }
}
