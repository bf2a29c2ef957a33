package dev.samp.sampphysics.grid;

import dev.samp.sampphysics.api.PodEvents;
import dev.samp.sampphysics.physics.Scene;
import dev.samp.sampphysics.pod.LivePod;

import org.jetbrains.annotations.Nullable;

/**
 * The steps of one tick of a level's physics: the addons' before-step listeners, the scene's step,
 * the pods' poses read back, and the after-step listeners.
 */
public final class StepLoop {
    @Nullable
    private static volatile PodPhysics stepping;

    private final PodPhysics physics;
    private final int steps;
    private boolean solving;
    private double fraction;

    public StepLoop(final PodPhysics physics, final int steps) {
        this.physics = physics;
        this.steps = Math.max(1, steps);
    }

    /** The physics whose tick runs now, or null. */
    @Nullable
    public static PodPhysics stepping() {
        return stepping;
    }

    /** Whether the scene is taking a step now. */
    public boolean solving() {
        return solving;
    }

    /** How far through the tick the steps are, from 0 to 1. */
    public double fraction() {
        return fraction;
    }

    public void run(final ServerPodGrid grid) {
        final Scene scene = physics.scene();
        final double seconds = PodPhysics.TICK_SECONDS / steps;
        final PodPhysics outer = stepping;
        stepping = physics;
        try {
            scene.startTick();
            for (int step = 0; step < steps; step++) {
                fraction = (double) step / steps;
                PodEvents.fireStep(false, physics, seconds);
                solving = true;
                try {
                    scene.step(seconds);
                } finally {
                    solving = false;
                }
                fraction = (step + 1.0) / steps;
                for (final LivePod pod : grid.allPods()) {
                    if (!pod.isRemoved()) physics.pullPose(pod);
                }
                PodEvents.fireStep(true, physics, seconds);
            }
            scene.finishTick();
        } finally {
            fraction = 0;
            stepping = outer;
        }
    }
}
