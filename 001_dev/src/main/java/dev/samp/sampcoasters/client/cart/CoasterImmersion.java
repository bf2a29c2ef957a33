package dev.samp.sampcoasters.client.cart;

import com.mojang.blaze3d.platform.InputConstants;

import dev.samp.sampcoasters.SampCoastersSoundEvents;
import dev.samp.sampcoasters.client.rivet.RivetTransparency;
import dev.samp.sampcoasters.client.sound.CoasterRideLoop;
import dev.samp.sampcoasters.compat.PlayerCompat;
import dev.samp.sampcoasters.track.cart.CoasterCartResolve;
import dev.samp.sampphysics.api.LevelPods;
import dev.samp.sampphysics.api.Pod;
import dev.samp.sampphysics.api.Pods;
import dev.samp.sampphysics.api.PoseCopy;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/** Client-side ride immersion: camera offsets (turn bank, G-feel pitch and shake),
 *  speed FOV boost, and wind audio/particles.
 *
 *  <p>{@link #clientTick} runs every tick regardless of riding so the bank/G/shake
 *  channels keep decaying after stepping off. The camera offsets are exposed as
 *  roll = {@link #viewRoll} (turn bank), pitch = {@link #viewPitch} (G-feel +
 *  shake), yaw = {@link #viewYaw} (shake).
 */
@Environment(EnvType.CLIENT)
public final class CoasterImmersion {

    private CoasterImmersion() {}

    /** Toggle key for the ride camera; unbound by default. */
    private static KeyMapping cameraKey;

    /** Registers the ride-camera toggle key. */
    public static void register() {
        cameraKey = new KeyMapping(
            "key.sampcoasters.toggle_ride_camera",
            InputConstants.UNKNOWN.getValue(),
            RivetTransparency.CATEGORY);
        KeyMappingHelper.registerKeyMapping(cameraKey);
    }

    /** True while the ride camera is enabled and any of its offsets is non-zero. */
    public static boolean cameraActive() {
        // The thresholds match the snap-to-zero limits in updateCamera, so this turns false once
        // every channel has fully settled, whether or not the player is still riding.
        return cameraEnabled && (Math.abs(bank) > 0.01f || Math.abs(gPitch) > 0.01f
            || shakeAmp > 0.005f);
    }

    /** True while a ridden cart was detected on the last tick. */
    public static boolean riding() {
        return ridingNow;
    }

    /** Drawn world velocity of the ridden cart from the last tick's ride
     *  detection; {@link Vec3#ZERO} when not riding. */
    public static Vec3 rideVelocity() {
        return lastRideVel;
    }

    /** Whether the ride camera toggle is on. */
    public static boolean immersionCameraEnabled() {
        return cameraEnabled;
    }

    /** Smoothed turn-bank roll to layer onto the drawn orientation. */
    public static float viewRoll() {
        return bank;
    }

    /** Smoothed vertical G-load pitch plus a light high-frequency shake term. */
    public static float viewPitch() {
        return gPitch + shake(23.3, 19.7);
    }

    /** High-frequency shake term only. */
    public static float viewYaw() {
        return shake(31.1, 43.7);
    }

    private static final float MAX_BANK   = 5.0f;  // full-scale lean
    private static final float MAX_GPITCH = 4.0f;  // full-scale nose dip (-Vy = dive)
    private static final float MAX_SHAKE  = 0.9f;  // subtle vibration at top speed

    private static boolean cameraEnabled = true;
    private static float bank   = 0f;
    private static float gPitch = 0f;
    private static float shakeAmp = 0f;
    private static float fovBoost = 0f;          // smoothed FOV punch to match the speed boost
    private static Vec3 prevHeading = null;      // last ridden horizontal heading (world)
    private static double prevVelY = 0;          // last ridden vertical velocity

    private static final float MAX_FOV_BOOST = 7f; // degrees — subtle at top of the curve

    /** Current extra FOV (degrees) to add to the camera's vertical FOV for speed punch. 0 when not riding/slow. */
    public static float fovBoost() {
        return fovBoost;
    }
    private static double clock = 0;             // per-tick phase for the wind gust wobble
    /** Cached velocity of the currently ridden cart for client-side effects. */
    private static Vec3 lastRideVel = Vec3.ZERO;
    private static boolean ridingNow = false;

    private static double windSpeed = 0;
    private static CoasterRideLoop windLoop;
    private static final double WIND_MIN_SPEED = 3.0;

    private static float shake(double fa, double fb) {
        // This is the same floor that updateCamera snaps to zero, so a settled shake costs no trig
        // calls.
        if (shakeAmp < 0.005f) return 0f;
        double t = System.nanoTime() / 1e9;   // time-based so it's smooth at any fps
        // The weights 0.6 and 0.4 sum to 1, so the result never exceeds shakeAmp in magnitude. Two
        // unrelated frequencies keep the wobble from looking periodic.
        return (float) (shakeAmp * (Math.sin(t * fa) * 0.6 + Math.sin(t * fb) * 0.4));
    }

    private static void updateCamera(boolean riding, Vec3 rideVel) {
        float bankTarget = 0f, gTarget = 0f, shakeTarget = 0f;
        if (riding && cameraEnabled) {
            double speed = rideVel.length();

            // Horizontal heading (world). Signed turn this tick → bank.
            Vec3 h = new Vec3(rideVel.x, 0, rideVel.z);
            if (h.lengthSqr() > 1.0e-4) {
                Vec3 heading = h.normalize();
                if (prevHeading != null) {
                    // This is the Y component of prevHeading × heading, and its sign gives the
                    // turn direction.
                    double cross = prevHeading.z * heading.x - prevHeading.x * heading.z;
                    // Rounding on two unit vectors can push the dot product just past ±1, where
                    // acos returns NaN.
                    double dot   = Math.max(-1.0, Math.min(1.0, prevHeading.dot(heading)));
                    double angle = Math.copySign(Math.acos(dot), cross);   // signed turn angle this tick
                    // Bank grows with turn rate and speed.
                    double lateral = angle * speed * 55.0;
                    // For example, a 0.02 rad turn at speed 2 gives lateral 2.2 and a bank of
                    // -2.2, capped at ±MAX_BANK.
                    bankTarget = (float) Math.max(-MAX_BANK, Math.min(MAX_BANK, -lateral));
                }
                prevHeading = heading;
            } else {
                // Near-vertical travel has no usable heading, so the next tick does not measure a
                // turn against a stale one.
                prevHeading = null;
            }

            // Vertical load: + = pulled up into a hill, − = dropping. Dive → nose dip.
            double vAccel = (rideVel.y - prevVelY) * 20.0;                 // tick delta *20 ≈ blocks/s²
            // For example, vertical velocity falling from 0 to -0.1 in one tick gives vAccel -2
            // and a target of 3, within the ±4 cap.
            gTarget = (float) Math.max(-MAX_GPITCH, Math.min(MAX_GPITCH, -vAccel * 1.5));
            prevVelY = rideVel.y;

            // Rumble shake scales with velocity.
            shakeTarget = (float) Math.max(0, Math.min(MAX_SHAKE, (speed - 0.6) * 0.5));
        } else {
            prevHeading = null;
            // Resetting here means the first ridden tick measures vertical acceleration from 0.
            prevVelY = 0;
        }
        // Each channel eases 20% per tick toward its target. Off the ride, or with the camera off,
        // every target is 0, so a bank of 5 decays to about 0.54 after 10 ticks.
        bank      += (bankTarget - bank) * 0.2f;   // naturally recenters off corners
        gPitch    += (gTarget    - gPitch) * 0.2f;
        shakeAmp  += (shakeTarget - shakeAmp) * 0.25f;
        // The snap stops endless tiny values and lets cameraActive report false.
        if (Math.abs(bank) < 0.01f)   bank   = 0f;
        if (Math.abs(gPitch) < 0.01f) gPitch = 0f;
        if (shakeAmp < 0.005f)        shakeAmp = 0f;
    }

    /** Every client tick — the camera channels keep decaying off-ride;
     *  wind starts/stops purely on threshold crossing. */
    public static void clientTick(Minecraft mc) {
        // Ride detect + velocity cache — one shot, reused by the channels below.
        double target = 0;
        Vec3 ridePos = null;
        Vec3 rideVel = Vec3.ZERO;
        if (mc.player != null && mc.level != null) {
            Pod cart = riddenCart(mc);
            if (cart != null) {
                BlockPos center = cart.zone().center();
                PoseCopy pose = new PoseCopy();
                // This uses the same pose sampling as riddenCart, so detection and effects agree
                // on where the cart is drawn.
                cart.poseBetween(1.0, pose);
                ridePos = pose.toWorld(Vec3.atCenterOf(center));
                // If velocity lookup fails, the player still counts as riding but with zero
                // velocity, so there is no FOV punch, wind or shake.
                try {
                    rideVel = cart.velocityAt(ridePos);
                } catch (Throwable ignored) {}
                double speed = rideVel.length();
                // Ramp the punch in from 6 blocks/s and saturate at 30 blocks/s (full boost).
                if (speed > 6.0) target = MAX_FOV_BOOST * Math.min(1.0, (speed - 6.0) / 24.0);
            }
        }
        fovBoost += (float) ((target - fovBoost) * 0.15);   // ease in/out
        // The snap applies only when easing toward 0, so a small boost during a ride is never cut
        // off.
        if (Math.abs(fovBoost) < 0.02f && target == 0) fovBoost = 0;

        if (ridePos != null && rideVel.length() > 14.0) {
            // Streaks appear only above 14 blocks/s and on every other game tick.
            if (mc.level != null && mc.level.getGameTime() % 2 == 0) {
                spawnWind(mc, mc.player.position(), rideVel);
            }
        }

        // These must be set before manageWind and the wind callbacks read them.
        windSpeed = ridePos != null ? rideVel.length() : 0;
        ridingNow = ridePos != null;
        lastRideVel = ridingNow ? rideVel : Vec3.ZERO;
        clock += 0.05;

        // ── Wind-audio lifecycle ─────────────────────────────────────────────
        manageWind(mc);

        // Ride-camera toggle key.
        if (cameraKey != null && mc != null) {
            // Every queued press toggles the camera, so two presses in one tick cancel out.
            while (cameraKey.consumeClick()) {
                cameraEnabled = !cameraEnabled;
                if (mc.player != null) {
                    PlayerCompat.displayClientMessage(mc.player,
                        Component.translatable("sampcoasters.ride_camera."
                            + (cameraEnabled ? "on" : "off")), true);
                }
            }
        }

        // This runs after the toggle, so disabling the camera zeroes the targets on the same tick.
        updateCamera(ridePos != null, rideVel);
    }

    private static void manageWind(Minecraft mc) {
        if (mc == null) {
            if (windLoop != null) { windLoop.fadeOut(); windLoop = null; }
            return;
        }
        boolean want = windSpeed > WIND_MIN_SPEED;
        // A fading loop is replaced rather than revived, and the fading one is left to finish by
        // itself.
        if (want && (windLoop == null || windLoop.fading())) {
            windLoop = new CoasterRideLoop(SampCoastersSoundEvents.RIDE_WIND.get(),
                CoasterImmersion::windVolume, CoasterImmersion::windPitch);
            mc.getSoundManager().play(windLoop);
        } else if (!want && windLoop != null && !windLoop.fading()) {
            windLoop.fadeOut();
            windLoop = null;
        }
    }

    /** 0 at {@link #WIND_MIN_SPEED} → 1 by 25 blocks/s (smoothstep). */
    private static double windCurve(double speed) {
        // 22 is 25 minus WIND_MIN_SPEED. For example, 14 blocks/s gives t = 0.5 and a curve value
        // of 0.5.
        double t = Math.max(0, Math.min(1, (speed - WIND_MIN_SPEED) / 22.0));
        return t * t * (3 - 2 * t);
    }

    private static double windVolume() {
        double c = windCurve(windSpeed);
        // The gust swings up to ±30% at full speed. clock grows by 0.05 per tick, so the 3.7 term
        // repeats about every 34 ticks.
        double gust = 1.0 + 0.3 * c * (Math.sin(clock * 3.7) * 0.6
            + Math.sin(clock * 5.3) * 0.4);         // speed-weighted gust wobble
        // The peak volume is 0.75 × 1.3 = 0.975.
        return c * 0.75 * gust;
    }

    private static double windPitch() {
        // Pitch ranges from 0.85 at the threshold to 1.2 at full speed.
        return 0.85 + 0.35 * windCurve(windSpeed);  // higher as it speeds up
    }

    /** Finds the cart pod the player is riding: a cart whose drawn position is close
     *  around the player, else the nearest cart zone center in range. */
    private static Pod riddenCart(Minecraft mc) {
        LevelPods c = Pods.in(mc.level);
        if (c == null) return null;
        Vec3 p = mc.player.position();
        Pod best = null;
        double bestD = Double.MAX_VALUE;
        for (Pod sub : c.all()) {
            if (sub.isRemoved() || !CoasterCartResolve.isCartPod(sub)) continue;
            BlockPos center = sub.zone().center();
            PoseCopy pose = new PoseCopy();
            sub.poseBetween(1.0, pose);
            Vec3 renderPos = pose.toWorld(Vec3.atCenterOf(center));
            // This is the horizontal squared distance, so 2.6 is a radius of about 1.6 blocks.
            double dRender = (renderPos.x - p.x) * (renderPos.x - p.x)
                + (renderPos.z - p.z) * (renderPos.z - p.z);
            double dyRender = p.y - renderPos.y;
            // The player's feet may sit from 0.7 below to 2.6 above the drawn cart position.
            if (dRender < 2.6 && dyRender > -0.7 && dyRender < 2.6) {
                if (dRender < bestD) { bestD = dRender; best = sub; }
                // A drawn-position match skips the zone fallback for this pod.
                continue;
            }
            double dZone = p.distanceToSqr(Vec3.atCenterOf(center));
            // The fallback uses full 3D squared distance under 6 (about 2.45 blocks) and competes
            // in the same bestD as drawn matches.
            if (dZone < 6.0 && dZone < bestD) { bestD = dZone; best = sub; }
        }
        return best;
    }

    /** Faint "cloud" streaks streaming past the player at high ride speed. */
    private static void spawnWind(Minecraft mc, Vec3 playerPos, Vec3 vel) {
        RandomSource r = mc.level.getRandom();
        double speed = vel.length();
        Vec3 dir = speed > 1.0e-4 ? vel.scale(1.0 / speed) : new Vec3(0, 0, 1);
        // A random lateral offset so streaks pass on either side of the player.
        Vec3 side = dir.cross(new Vec3(0, 1, 0));   // horizontal sideways
        // Straight vertical travel makes the cross product zero, so X is used as the sideways
        // axis.
        Vec3 lat = side.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : side.normalize();
        Vec3 eye = playerPos.add(0, 1.2, 0);
        // Speed is always above 14 here. For example, 14 gives 1 streak, 22 gives 2 and 38 or more
        // gives 4.
        int n = 1 + (int) Math.min(3, (speed - 14.0) / 8.0);   // 1..4 streaks as it speeds up
        for (int i = 0; i < n; i++) {
            // Each streak lands 1.8 to 3.2 blocks to one side, chosen at random.
            double sideOffset = (r.nextDouble() < 0.5 ? -1 : 1) * (1.8 + r.nextDouble() * 1.4);
            Vec3 spawn = eye.add(dir.scale(2.5 + r.nextDouble() * 2.0)) // ahead of the player
                .add(lat.scale(sideOffset))
                .add(0, (r.nextDouble() - 0.5) * 1.6, 0);
            // CLOUD drifts against the travel direction so it streams past the rider.
            double vscale = speed * 2.4;
            // Horizontal drift is 2.4 × speed against travel, while vertical drift is only 0.6 ×
            // speed.
            mc.level.addParticle(ParticleTypes.CLOUD, spawn.x, spawn.y, spawn.z,
                -dir.x * vscale, -dir.y * speed * 0.6, -dir.z * vscale);
        }
    }
}
