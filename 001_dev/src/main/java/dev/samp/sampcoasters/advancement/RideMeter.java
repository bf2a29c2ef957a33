package dev.samp.sampcoasters.advancement;

import dev.samp.sampcoasters.track.effector.AnchorMode;

import java.util.Arrays;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * One rider's read on a cart, fed by the {@link SampRideTracker} observer tick. Pure maths over
 * plain values, free of Minecraft classes.
 *
 * <p><b>Observes, never touches.</b> Every input is a plain value handed in by the caller, and the
 * only output, {@link Events#fire}, is a trigger call.
 */
final class RideMeter {
    /** Sink for level crossings. */
    interface Events {
        /**
         * Key is null for every event this class fires except "powered", which passes the mode
         * name.
         */
        void fire(String event, @Nullable String key, double value);
    }

    /**
     * Indexed by ordinal, matching the anchor tables.
     */
    static final AnchorMode[] MODES = AnchorMode.values();

    /** Far before any game time, so an untouched anchor never looks fresh. */
    static final long NEVER = Long.MIN_VALUE / 4;

    // --- distance, speed, qualification ------------------------------------------------
    private double distance;
    /**
     * The fired* fields hold the last level announced. Each only rises within one meter, so a
     * level fires once per ride.
     */
    private double topSpeed;
    private double firedSpeed;
    private boolean qualified;
    private boolean nightDone;

    // --- gravity transitions -----------------------------------------------------------
    // Drop is measured below the highest point since the last reset; climbing to a new peak,
    // or 3 m back up from the lowest point, re-arms it.
    private double peakY = Double.NaN;
    /**
     * Meaningful only once peakY is a number.
     */
    private double lowY;
    private double firedDrop;
    private boolean valleyDone;

    // --- felt acceleration in g over the last five ticks --------------------------------
    private final Vector3d lastVelocity = new Vector3d();
    private boolean hasLastVelocity;
    /**
     * Shift register with the newest reading at index 0.
     */
    private final double[] gForce = new double[5];
    private int gCount;
    /**
     * Starts at 1 so resting 1g is never announced. The first crossing is 1.25g.
     */
    private double firedPositiveG = 1d;
    private double firedNegativeG;

    // --- airtime -----------------------------------------------------------------------
    private int airTicks;
    private double firedAirtime;

    // --- inversions and hangs ----------------------------------------------------------
    private boolean upsideDown;
    private int inversions;
    private int hangTicks;
    private double firedHang;

    // --- anchors -----------------------------------------------------------------------
    // Last tick each anchor mode was touched; a gap of more than five ticks counts as a new entry.
    private final long[] touched = neverSeen();
    private long lastPushTick = NEVER;
    // standstill_launch: a launch touched within two seconds of being slow, reaching speed
    // within five seconds. Cleared once five seconds pass without it.
    private long standstillLaunchTick = -1;
    private long slowTick = NEVER;
    // rollback: a launch pointing back the way it came within thirty seconds of the last one.
    private final Vector3d launchDir = new Vector3d();
    private long launchTick = NEVER;
    // valleyed: direction reversals and ticks spent nearly still.
    private final Vector3d travelDir = new Vector3d();
    private boolean hasTravelDir;
    private int reversals;
    private int stillTicks;

    /** A fresh table with every mode never seen. */
    static long[] neverSeen() {
        // NEVER leaves headroom: now - NEVER cannot overflow, so "long ago" tests such as now -
        // slowTick <= 40 stay false.
        long[] seen = new long[MODES.length];
        Arrays.fill(seen, NEVER);
        return seen;
    }

    /**
     * @param pull gravity
     * @return true exactly once, on the tick the ride qualifies
     */
    boolean tick(long now, Vector3dc velocity, double y, Vector3dc up, Vector3dc pull,
                 @Nullable long[] poweredSeen, boolean darkOutside, Events out) {
        // Mutable copy; it becomes lastVelocity at the end of the tick.
        Vector3d v = new Vector3d(velocity);
        double speed = v.length();
        // A non-finite or absurd speed is not a real reading: skip the tick and forget the last
        // velocity so it cannot feed the finite differences.
        if (!Double.isFinite(speed) || speed > 150d) {
            hasLastVelocity = false;
            return false;
        }
        // On the first reading there is no earlier speed, so the current one stands in.
        double speedBefore = hasLastVelocity ? lastVelocity.length() : speed;

        // One tick is 1/20 s: at 10 per second this adds 0.5.
        distance += speed / 20d;
        topSpeed = Math.max(topSpeed, speed);
        if (speed < 1d) slowTick = now;

        // Whole-unit levels: a speed of 8.7 fires and sets firedSpeed to 8, so the next fire needs
        // 9.
        if (speed >= firedSpeed + 1d) {
            firedSpeed = Math.floor(speed);
            out.fire("top_speed", null, speed);
        }

        drops(y, out);
        gForces(v, up, pull, out);
        inversions(up, out);
        // Anchor, launch and rollback logic only run for carts that have been pushed recently.
        if (poweredSeen != null) powered(now, v, speed, speedBefore, poweredSeen, out);

        // 100 ticks is five seconds. The launch must reach 8 inside that window or it is dropped.
        if (standstillLaunchTick >= 0) {
            if (now - standstillLaunchTick > 100) {
                standstillLaunchTick = -1;
            } else if (speed >= 8d) {
                standstillLaunchTick = -1;
                out.fire("standstill_launch", null, speed);
            }
        }
        valley(now, v, speed, out);

        boolean justQualified = false;
        if (!qualified && distance >= 64d && topSpeed >= 8d) {
            qualified = true;
            justQualified = true;
        }
        // Only after qualifying, and at most once per meter.
        if (qualified && darkOutside && !nightDone) {
            nightDone = true;
            out.fire("night_ride", null, 0d);
        }

        // Stored last so the next tick's finite differences see this tick's velocity.
        lastVelocity.set(v);
        hasLastVelocity = true;
        return justQualified;
    }

    private void drops(double y, Events out) {
        // The first reading sets the peak, and any reading at or above it raises the peak and
        // re-arms.
        if (Double.isNaN(peakY) || y >= peakY) {
            peakY = y;
            lowY = y;
            firedDrop = 0d;
        } else {
            lowY = Math.min(lowY, y);
            double drop = peakY - lowY;
            // Peak 70, low 58.4 gives a drop of 11.6: it fires and firedDrop becomes 11.
            if (drop >= firedDrop + 1d) {
                firedDrop = Math.floor(drop);
                out.fire("drop", null, drop);
            }
            if (y - lowY >= 3d) {
                // Climbed out: the next drop is a new drop.
                peakY = y;
                lowY = y;
                firedDrop = 0d;
            }
        }
    }

    private void gForces(Vector3d v, Vector3dc up, Vector3dc pull, Events out) {
        double g = pull.length();
        // Without a previous velocity or any gravity there is nothing to measure against.
        if (!hasLastVelocity || g < 1.0e-6) {
            // Emptying the window makes it refill with five consecutive valid readings.
            gCount = 0;
            airTicks = 0;
            return;
        }

        // Velocity change over one tick (1/20 s) as acceleration.
        Vector3d accel = new Vector3d(v).sub(lastVelocity).mul(20d);
        // Felt g along the cart's up axis. At rest and level, accel is zero and pull points down,
        // so this gives 1.
        double felt = accel.sub(pull).dot(up) / g;

        System.arraycopy(gForce, 0, gForce, 1, gForce.length - 1);
        gForce[0] = felt;
        gCount = Math.min(gCount + 1, gForce.length);
        // Nothing is judged until all five slots are filled.
        if (gCount < gForce.length) return;

        double lowest = Double.MAX_VALUE;
        double highest = -Double.MAX_VALUE;
        for (double f : gForce) {
            lowest = Math.min(lowest, f);
            highest = Math.max(highest, f);
        }

        // Coarse levels, so the crossing is announced at 1.25g etc. and not on every tick of noise.
        if (lowest >= firedPositiveG + 0.25d) {
            // Lowest of five ticks, so the load must hold for all of them. A lowest of 1.6 stores
            // 1.5; the next fire needs 1.75.
            firedPositiveG = Math.floor(lowest * 4d) / 4d;
            out.fire("positive_g", null, lowest);
        }
        // Negative g and airtime only count while upright.
        boolean upright = up.y() > 0.5d;
        // Every one of the five ticks must be at or below -0.1g. Tenths: -0.37 stores 0.3.
        if (upright && -highest >= firedNegativeG + 0.1d) {
            firedNegativeG = Math.floor(-highest * 10d) / 10d;
            out.fire("negative_g", null, -highest);
        }

        // Mean of the three newest readings.
        double recent = (gForce[0] + gForce[1] + gForce[2]) / 3d;
        airTicks = upright && recent < 0.3d ? airTicks + 1 : 0;
        // First fires at 5 ticks (0.25 s). At 13 ticks, 0.65 s, firedAirtime becomes 0.5.
        if (airTicks >= 5 && airTicks / 20d >= firedAirtime + 0.25d) {
            firedAirtime = Math.floor(airTicks / 5d) / 4d;
            out.fire("airtime", null, airTicks / 20d);
        }
    }

    private void inversions(Vector3dc up, Events out) {
        // The gap between -0.3 and +0.3 keeps a wobble near sideways from counting twice.
        if (!upsideDown && up.y() < -0.3d) {
            upsideDown = true;
            inversions++;
            out.fire("inversions", null, inversions);
        } else if (upsideDown && up.y() > 0.3d) {
            upsideDown = false;
        }

        hangTicks = up.y() < -0.5d ? hangTicks + 1 : 0;
        // Half-second steps: 10 ticks fires and sets 0.5; the next fire needs 20 ticks.
        if (hangTicks / 20d >= firedHang + 0.5d) {
            firedHang = Math.floor(hangTicks / 10d) / 2d;
            out.fire("hang_time", null, hangTicks / 20d);
        }
    }

    private void powered(long now, Vector3d v, double speed, double speedBefore,
                         long[] seen, Events out) {
        for (AnchorMode mode : MODES) {
            int i = mode.ordinal();
            // Only anchors that pushed this tick or the one before count.
            if (mode == AnchorMode.NONE || seen[i] < now - 1) continue;
            // A gap of more than five ticks since the last touch counts as a fresh entry.
            boolean entered = touched[i] < now - 5;
            touched[i] = now;
            // Sensors, rainbows and bobsled sections do not count as a push.
            if (mode != AnchorMode.SENSOR && mode != AnchorMode.RAINBOW
                    && mode != AnchorMode.BOBSLED) lastPushTick = now;
            // Speed before this tick, so the value reflects entry speed.
            if (entered) out.fire("powered", mode.name(), speedBefore);

            if (mode == AnchorMode.LAUNCH) {
                // 40 ticks is two seconds since the cart was last below speed 1.
                if (standstillLaunchTick < 0 && now - slowTick <= 40) standstillLaunchTick = now;
                // Direction needs a usable speed; below 3 the launch is not recorded.
                if (speed > 3d) {
                    Vector3d dir = new Vector3d(v).div(speed);
                    // 600 ticks is thirty seconds; a dot below -0.5 means more than 120° apart. A
                    // rollback keeps the stored launch, so a repeat reversal fires again.
                    if (now - launchTick <= 600 && dir.dot(launchDir) < -0.5d) {
                        out.fire("rollback", null, speed);
                    } else {
                        launchDir.set(dir);
                        launchTick = now;
                    }
                }
            }
        }
    }

    private void valley(long now, Vector3d v, double speed, Events out) {
        // A direction is only taken above speed 1, so near-still jitter cannot flip it.
        if (speed > 1d) {
            Vector3d dir = new Vector3d(v).div(speed);
            if (hasTravelDir && dir.dot(travelDir) < -0.5d) reversals++;
            travelDir.set(dir);
            hasTravelDir = true;
        }
        // Swinging driven by a push within the last 100 ticks does not count as valleying.
        if (now - lastPushTick < 100) reversals = 0;
        stillTicks = speed < 0.3d ? stillTicks + 1 : 0;

        // Once per meter.
        if (!valleyDone && topSpeed >= 5d
                && (reversals >= 4 || reversals >= 2 && stillTicks >= 60)) {
            valleyDone = true;
            out.fire("valleyed", null, reversals);
        }
    }
}
