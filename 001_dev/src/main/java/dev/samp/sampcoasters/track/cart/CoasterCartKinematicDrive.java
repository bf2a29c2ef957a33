package dev.samp.sampcoasters.track.cart;

import dev.samp.sampcoasters.track.graph.CoasterPathGraph;
import dev.samp.sampcoasters.track.graph.CoasterPathTrackFrame;
import dev.samp.sampphysics.api.ServerPod;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/**
 * Simple server-side kinematic driver: each cart carries a persistent {@code (position, velocity)} state;
 * every tick we integrate gravity and slide along the nearest graph edge at a capped speed.
 *
 * <p>State is held in memory keyed by cart UUID; when no state exists the cart is re-seeded at its current
 * position with zero velocity.
 */
public final class CoasterCartKinematicDrive {

    /** Blocks/tick² gravity. */
    private static final double FALL_PER_TICK = 0.030;
    /** Per-tick velocity damping (fraction lost). Higher = stickier ride. */
    private static final double DRAG = 0.020;
    /** Hard cap on along-edge speed in blocks/tick. */
    private static final double MAX_SPEED = 0.80;
    /** Below this speed the cart is treated as stopped (avoids oscillation at rest). */
    private static final double PARK_SPEED = 0.0025;
    /** Snap-pose candidate radius² for nearest-edge queries. */
    private static final double SNAP_DIST_SQ = 2.5 * 2.5;
    /** Substep distance (blocks) — max distance the cart moves per nearest-edge query. */
    private static final double SUBSTEP = 0.4;
    /** Stored state farther than this (squared) from the bearing is discarded and re-seeded at the bearing. */
    private static final double RESEED_DIST_SQ = 4.0;

    /**
     * Per-cart state is {x, y, z, vx, vy, vz}. An entry stays until clear() runs or the cart loses
     * the graph.
     */
    private static final Map<UUID, double[]> STATE = new HashMap<>();

    private CoasterCartKinematicDrive() {
    }

    /**
     * Advance {@code sub}'s kinematic state along {@code graph} for one tick and return the snapped track
     * frame. {@code null} when the graph is unusable (empty / nothing in reach).
     */
    public static CoasterPathTrackFrame.GraphHit advance(
            ServerLevel level, CoasterPathGraph graph, ServerPod sub, Vec3 bearingWorld) {
        if (graph.edges().isEmpty()) return null;
        UUID id = sub.id();
        double[] s = STATE.get(id);
        Vec3 pos;
        Vec3 vel;
        // Re-seeds on first use or when the stored position is more than 2 blocks (sqrt of 4) from
        // the bearing.
        if (s == null || new Vec3(s[0], s[1], s[2]).distanceToSqr(bearingWorld) > RESEED_DIST_SQ) {
            pos = bearingWorld;
            vel = Vec3.ZERO;
        } else {
            pos = new Vec3(s[0], s[1], s[2]);
            vel = new Vec3(s[3], s[4], s[5]);
        }

        // Find current nearest edge to know the along-track direction.
        CoasterPathTrackFrame.GraphHit hit = CoasterPathTrackFrame.nearestGraphHit(level, graph, pos, SNAP_DIST_SQ);
        if (hit == null) {
            // Dropping the state makes the next call re-seed at the bearing.
            STATE.remove(id);
            return null;
        }
        Vec3 fwd = CoasterPathTrackFrame.trackBasisAtHit(level, hit).forward();
        // With no usable forward direction the hit is returned and the stored state is left
        // untouched.
        if (fwd.lengthSqr() < 1e-9) return hit;
        fwd = fwd.normalize();

        // Gravity: accumulate downward velocity. Then apply drag + cap to keep the cart from infinitely accelerating.
        vel = vel.add(0, -FALL_PER_TICK, 0);
        // Project velocity onto the track direction.
        double speed = vel.dot(fwd);
        speed *= (1.0 - DRAG);
        speed = Math.max(-MAX_SPEED, Math.min(MAX_SPEED, speed));
        if (Math.abs(speed) < PARK_SPEED) {
            // Parked: don't move; keep snapped pose so it can sit without jitter.
            STATE.put(id, new double[]{hit.point().x, hit.point().y, hit.point().z, 0, 0, 0});
            return hit;
        }

        // Substep integration: at each substep, find the current nearest edge and move along its tangent at
        // `speed`. This carries the cart from edge to edge through corners.
        Vec3 cur = hit.point();
        Vec3 dir = fwd;
        // Splits the move so no substep exceeds 0.4 blocks: speed 0.8 gives 2 steps of 0.4, and
        // speed 0.1 gives 1 step.
        int steps = Math.max(1, (int) Math.ceil(Math.abs(speed) / SUBSTEP));
        double perStep = speed / steps;
        CoasterPathTrackFrame.GraphHit last = hit;
        for (int i = 0; i < steps; i++) {
            Vec3 np = cur.add(dir.scale(perStep));
            CoasterPathTrackFrame.GraphHit rh = CoasterPathTrackFrame.nearestGraphHit(level, graph, np, SNAP_DIST_SQ);
            if (rh == null) {
                // Off the graph: stop here with zero velocity.
                STATE.put(id, new double[]{cur.x, cur.y, cur.z, 0, 0, 0});
                // Returns the last successful snap; the cart rests there with zero velocity.
                return last;
            }
            cur = rh.point();
            last = rh;
            Vec3 nf = CoasterPathTrackFrame.trackBasisAtHit(level, rh).forward();
            if (nf.lengthSqr() > 1e-9) {
                nf = nf.normalize();
                // Flips the new tangent so it points the same way as the previous direction, which
                // keeps the sign of speed meaningful across edges.
                if (nf.dot(dir) < 0.0) nf = nf.scale(-1.0);
                dir = nf;
            }
        }

        // Stores velocity along the final direction so the next tick's projection recovers the
        // same signed speed.
        vel = dir.scale(speed);
        STATE.put(id, new double[]{cur.x, cur.y, cur.z, vel.x, vel.y, vel.z});
        return last;
    }

    /** Drop kinematic state for {@code sub}. */
    public static void clear(ServerPod sub) {
        STATE.remove(sub.id());
    }
}
