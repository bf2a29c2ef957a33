package dev.samp.sampcoasters.track.effector;

import dev.samp.sampcoasters.CoasterDiag;
import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlockEntity;
import dev.samp.sampcoasters.track.graph.CoasterPathEdge;
import dev.samp.sampcoasters.track.graph.CoasterPathTrackFrame;
import dev.samp.sampphysics.api.ServerPod;
import dev.samp.sampphysics.api.Solver;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * Bobsled drive: chassis attitude (bank + dip) for carts on bobsled segments.
 * <ul>
 *   <li><b>Bank (roll)</b> — from speed × the smoothed horizontal heading turn rate.</li>
 *   <li><b>Dip (pitch)</b> — from speed × the smoothed slope rate.</li>
 * </ul>
 * Both are clamped, scaled by the segment gain and eased over time.
 */
public final class CoasterCartBobsledDrive {

    private CoasterCartBobsledDrive() {
    }

    /**
     * Maximum bank magnitude (~35°).
     */
    private static final double MAX_BANK = Math.toRadians(35.0);
    // Divisor of speed × rate inside the atan for bank and dip; MAX_BANK/MAX_DIP still clamp it.
    private static final double PULL = 11.0;

    /**
     * Per-cart state is keyed by pod id. All six maps are cleared together, either when the cart
     * leaves a bobsled or when the cap below is hit.
     */
    private static final Map<UUID, Vec3> PREV_HEADING = new ConcurrentHashMap<>();
    private static final Map<UUID, Double> BANK = new ConcurrentHashMap<>();
    /**
     * Maximum dip (pitch) magnitude (~25°) — gentler than bank so the cart never noses hard down.
     */
    private static final double MAX_DIP = Math.toRadians(25.0);
    private static final Map<UUID, Double> PREV_SLOPE = new ConcurrentHashMap<>();
    private static final Map<UUID, Double> DIP = new ConcurrentHashMap<>();
    // Smoothed heading turn rate. Low-passing the rate (not the final bank) quiets path noise.
    private static final Map<UUID, Double> TURN_RATE = new ConcurrentHashMap<>();
    // Smoothed slope rate, low-passed for the same reason as TURN_RATE.
    private static final Map<UUID, Double> SLOPE_RATE = new ConcurrentHashMap<>();
    // Time constant (s) for smoothing the turn and slope rates.
    private static final double RATE_TAU = 0.3;

    /**
     * Time constant (s) for easing the bank toward its target.
     */
    private static final double BANK_TAU = 0.25;
    /**
     * Time constant (s) for easing the dip toward its target — a touch slower than bank.
     */
    private static final double DIP_TAU = 0.4;

    /**
     * Bank angle (rad) for this cart's chassis. 0 when not a bobsled.
     */
    public static double bankRadians(ServerLevel level, ServerPod sub, CoasterPathTrackFrame.GraphHit graphHit,
                                     CoasterPathTrackFrame.TrackBasis basis, Solver backend,
                                     double dt, boolean forced, double gain) {
        UUID id = sub.id();
        try {
            CoasterPathEdge edge = graphHit == null ? null : graphHit.edge();
            // Off bobsled segments, unless forced, all state is dropped. Re-entering starts from
            // zero rates and bank rather than a stale heading or slope.
            if (edge == null || basis == null || (!forced && !isBobsled(level, edge))) {
                PREV_HEADING.remove(id);
                BANK.remove(id);
                PREV_SLOPE.remove(id);
                DIP.remove(id);
                TURN_RATE.remove(id);
                SLOPE_RATE.remove(id);
                return 0.0;
            }

            Vec3 fwd = basis.forward();
            Vector3d tangent = new Vector3d(fwd.x, fwd.y, fwd.z);
            // A near-zero forward vector has no direction. The method returns 0 and leaves the
            // stored state untouched.
            if (tangent.lengthSquared() < 1.0E-9) return 0.0;
            tangent.normalize();

            double along = backend.velocity(sub, new Vector3d()).dot(tangent);
            double speed = Math.abs(along);
            double sign = along < 0 ? -1.0 : 1.0; // keep rotation sign continuous

            // Per-segment tune intensity scales both bank and nose-dip.
            double g = 0.4 + 0.8 * Math.max(0.0, Math.min(1.0, gain));

            // ---- BANK: roll from horizontal heading turn rate ----
            double target = 0.0;
            Vec3 flat = new Vec3(fwd.x * sign, 0.0, fwd.z * sign);
            // ---- DIP: pitch from the slope rate ----
            double slope = Math.asin(Math.max(-1.0, Math.min(1.0, tangent.y * sign)));
            // The first call only stores the slope. The dip target stays 0 until there is a
            // previous value to difference.
            Double pSlope = PREV_SLOPE.put(id, slope);
            double dipTarget = 0.0;
            // The dt guard avoids dividing by zero.
            if (pSlope != null && dt > 1.0e-6) {
                double sr = ease(SLOPE_RATE.getOrDefault(id, 0.0), (slope - pSlope) / dt, dt, RATE_TAU);
                SLOPE_RATE.put(id, sr);
                // g maps gain 0..1 to 0.4..1.2. Example: speed 20, slope rate 0.5 rad/s and gain
                // 0.5 give g 0.8 and atan(10/11)·0.8 ≈ 0.59 rad, which is clamped to MAX_DIP
                // (≈0.436).
                dipTarget = Math.max(-MAX_DIP, Math.min(MAX_DIP, Math.atan((speed * sr) / PULL) * g));
            }
            double dip = ease(DIP.getOrDefault(id, 0.0), dipTarget, dt, DIP_TAU);
            // Tiny dips are stored as exactly 0, so dipRadians reports flat.
            DIP.put(id, Math.abs(dip) < 1.0e-4 ? 0.0 : dip);
            // A vertical tangent has no horizontal heading. The bank target stays 0 and
            // PREV_HEADING keeps its last value.
            if (flat.lengthSqr() > 1.0e-6) {
                Vec3 heading = flat.normalize();
                Vec3 prev = PREV_HEADING.get(id);
                if (prev != null) {
                    // This is the y component of prev × heading, and its sign gives the turn
                    // direction. The dot product is clamped because rounding past ±1 would make
                    // acos return NaN.
                    double cross = prev.z * heading.x - prev.x * heading.z;
                    double dot = Math.max(-1.0, Math.min(1.0, prev.dot(heading)));
                    double dTheta = Math.copySign(Math.acos(dot), cross);
                    // Smooth the turn rate; low-passing the rate holds the steady corner value.
                    double turnRate = dt > 1.0e-6
                            ? ease(TURN_RATE.getOrDefault(id, 0.0), dTheta / dt, dt, RATE_TAU) : 0.0;
                    TURN_RATE.put(id, turnRate);
                    // Lean = atan(speed × turn rate / PULL), scaled by gain and clamped.
                    target = Math.max(-MAX_BANK, Math.min(MAX_BANK, Math.atan((speed * turnRate) / PULL) * g));
                }
                // The first call with a heading only seeds PREV_HEADING, so bank can start only on
                // the second call.
                PREV_HEADING.put(id, heading);
            }
            // ---- EASE the bank toward that target (time-based) ----
            double cur = BANK.getOrDefault(id, 0.0);
            // Example: dt 0.05 and BANK_TAU 0.25 give k = 1 − e^−0.2 ≈ 0.18 of the gap closed this
            // call.
            cur = ease(cur, target, dt, BANK_TAU);
            if (Math.abs(cur) < 1.0e-4) cur = 0.0;
            BANK.put(id, cur);

            // Past 256 carts, every cart's state is wiped, not just this one's. The current value
            // is still returned this call.
            if (BANK.size() > 256) {
                BANK.clear();
                PREV_HEADING.clear();
                PREV_SLOPE.clear();
                DIP.clear();
                TURN_RATE.clear();
                SLOPE_RATE.clear();
            }
            return cur;
        } catch (Throwable diagErr) {
            // Bobsled attitude failing must never break the drive or tick.
            CoasterDiag.log("[COASTER] CoasterCartBobsledDrive failed", diagErr);
            return 0.0;
        }
    }

    /**
     * Exponential approach {@code from → to} over time constant {@code tau} (s). Non-finite targets hold {@code from}.
     */
    private static double ease(double from, double to, double dt, double tau) {
        // A non-positive dt gives k = 0, and a non-finite target returns from unchanged.
        double k = dt > 0.0 ? 1.0 - Math.exp(-dt / tau) : 0.0;
        return Double.isFinite(to) ? from + (to - from) * k : from;
    }

    /**
     * Nose-dip (pitch) angle (rad) last computed by {@link #bankRadians} for this cart — 0 when flat or untracked.
     */
    public static double dipRadians(ServerPod sub) {
        return DIP.getOrDefault(sub.id(), 0.0);
    }

    /** Return {@code b} with {@code up} and {@code right} rolled by {@code angle} about {@code forward}. */
    public static CoasterPathTrackFrame.TrackBasis bankedBasis(CoasterPathTrackFrame.TrackBasis b, double angle) {
        Vec3 f = b.forward();
        Vec3 u = b.up();
        Vec3 r = b.right();
        double c = Math.cos(angle);
        double s = Math.sin(angle);
        // Rotating up and right within their plane leaves forward unchanged. An orthonormal basis
        // stays orthonormal.
        Vec3 nu = u.scale(c).add(r.scale(s));
        Vec3 nr = r.scale(c).subtract(u.scale(s));
        return new CoasterPathTrackFrame.TrackBasis(f, nr, nu);
    }

    /**
     * A bobsled segment is one whose either endpoint anchor is in BOBSLED mode.
     */
    private static boolean isBobsled(ServerLevel level, CoasterPathEdge edge) {
        return isBobsledAnchor(level, edge.from()) || isBobsledAnchor(level, edge.to());
    }

    private static boolean isBobsledAnchor(ServerLevel level, BlockPos pos) {
        // A null endpoint counts as not bobsled.
        return pos != null && level.getBlockEntity(pos) instanceof CoasterAnchorpointBlockEntity a
                && a.effectorMode() == AnchorMode.BOBSLED;
    }

}
