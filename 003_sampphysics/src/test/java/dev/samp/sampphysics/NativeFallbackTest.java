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
import java.nio.file.Path;
import org.joml.Vector3d;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Launcher;

/** Job 28: no native library here, so its load fails, the status says why, and the still scene runs the pods. */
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
}
