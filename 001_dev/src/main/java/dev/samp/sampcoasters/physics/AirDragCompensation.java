package dev.samp.sampcoasters.physics;

import dev.samp.sampphysics.api.PodWorld;
import dev.samp.sampphysics.api.ServerPod;
import dev.samp.sampphysics.api.Solver;

import net.minecraft.server.level.ServerLevel;

import org.joml.Vector3d;

/**
 * <b>Pro-rata air-drag compensation</b>: when a sub-tick stops flying it has
 * experienced only a fraction of the air drag this tick, so the drag owed for
 * the unflown remainder is refunded as velocity kicks.
 */
public final class AirDragCompensation {

    private AirDragCompensation() {}

    /**
     * Pays back the unflown share of this tick's drag: velocity and spin
     * each scaled by {@code c*fraction*dt}. Not idempotent — calling twice
     * compensates twice, so each call site owns its exactly-once guarantee.
     */
    public static void applyPartial(ServerLevel level, Solver physics, ServerPod sub, double dt, double fraction) {
        // With no time step or no unflown share, no drag is owed.
        if (dt <= 0.0 || fraction <= 0.0) return;
        double c = PodWorld.airDrag();
        if (c <= 0.0) return;
        // Example: fraction 0.5, c 0.02, dt 0.05 gives a factor of 0.0005. A velocity of (10,0,0)
        // then gets a kick of (0.005,0,0).
        double factor = fraction * c * dt;
        if (factor <= 0.0) return;
        Solver backend = physics;
        Vector3d v = backend.velocity(sub, new Vector3d());
        Vector3d w = backend.spin(sub, new Vector3d());
        Vector3d dv = new Vector3d(v).mul(factor);
        Vector3d dw = new Vector3d(w).mul(factor);
        // The kick is skipped only when both parts are below about 1e-11 in length.
        if (dv.lengthSquared() < 1e-22 && dw.lengthSquared() < 1e-22) return;
        backend.addVelocity(sub, dv, dw);
    }
}
