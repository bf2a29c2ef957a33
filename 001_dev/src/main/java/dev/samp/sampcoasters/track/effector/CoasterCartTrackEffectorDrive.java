/*
 * Runs the server-side, per-tick track effects for one physics pod on a coaster edge. It gathers
 * the powered sections and effector anchorpoints at the cart's position and applies the cosmetic
 * section effects (sensors, rainbow, bobsled bank and snow). It then runs rider drive control,
 * picks the highest-priority driving mode, and changes the pod's velocity along the track tangent
 * through the solver. Per-pod and per-train state is kept in static concurrent maps, keyed by UUID
 * and stamped with game ticks, and each map is pruned once it grows past a size threshold.
 * Brake-section holds act on whole linked trains and pin their members with solver links.
 * clearHolds and releaseStaleHolds are the public entry points for dropping that train state.
 */
package dev.samp.sampcoasters.track.effector;

import dev.samp.sampcoasters.CoasterDiag;
import dev.samp.sampcoasters.Config;
import dev.samp.sampcoasters.SampCoastersParticles;
import dev.samp.sampcoasters.SampCoastersSoundEvents;
import dev.samp.sampcoasters.advancement.SampRideTracker;
import dev.samp.sampcoasters.seat.SampSeats;
import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlockEntity;
import dev.samp.sampcoasters.track.cart.CoasterCartTrainLinkConstraint;
import dev.samp.sampcoasters.track.cart.drive.CoasterCartDriverControl;
import dev.samp.sampcoasters.track.chainlift.ChainLiftCommittedSegment;
import dev.samp.sampcoasters.track.effector.section.PoweredSection;
import dev.samp.sampcoasters.track.effector.section.PoweredSectionIndex;
import dev.samp.sampcoasters.track.effector.section.PoweredSectionLinks;
import dev.samp.sampcoasters.track.effector.section.SectionSettings;
import dev.samp.sampcoasters.track.graph.CoasterPathEdge;
import dev.samp.sampcoasters.track.graph.CoasterPathGraphManager;
import dev.samp.sampcoasters.track.graph.CoasterPathTrackFrame;
import dev.samp.sampphysics.api.Link;
import dev.samp.sampphysics.api.Pods;
import dev.samp.sampphysics.api.PoseCopy;
import dev.samp.sampphysics.api.ServerPod;
import dev.samp.sampphysics.api.Solver;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustColorTransitionOptions;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Server drive side of {@link AnchorMode}.
 */
public final class CoasterCartTrackEffectorDrive {
    /**
     * Speed below which the cart counts as standing. BOOST, SPLASH, SLIPPERY, unheld BRAKE and
     * REVERSE do nothing below it, while LAUNCH and STATION take their push direction from the
     * section or anchor instead of from the motion.
     */
    private static final double MIN_SPEED = 0.05;
    /**
     * Dust that shifts between two colours at scale 1.2, sent alongside the flames in boostFx.
     */
    private static final DustColorTransitionOptions EXHAUST =
            new DustColorTransitionOptions(0xFFC24D, 0xC01808, 1.2f);

    /**
     * Last tick a particle effect fired per pod. It is shared by station, slippery, boost, launch,
     * splash, brake and hold effects, so within one tick only the first of them to pass the gate
     * emits.
     */
    private static final Map<UUID, Long> LAST_PARTICLE = new ConcurrentHashMap<>();
    /**
     * Last bobsled snow spray per pod, gated to one burst every 2 ticks.
     */
    private static final Map<UUID, Long> LAST_SNOW = new ConcurrentHashMap<>();
    /**
     * Last effect sound per pod, shared by several helpers. brakeFx also stamps it directly so the
     * periodic hiss waits after an opening clack.
     */
    private static final Map<UUID, Long> LAST_SOUND = new ConcurrentHashMap<>();
    /**
     * Holds the tick until which a pod may not reverse again (now + 20), not the tick of the last
     * reversal.
     */
    private static final Map<UUID, Long> REVERSE_CD = new ConcurrentHashMap<>();
    /**
     * LAST_RAINBOW and LAST_RAINBOW_SND are cleared together once LAST_RAINBOW holds more than 256
     * pods.
     */
    private static final Map<UUID, Long> LAST_RAINBOW = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> LAST_RAINBOW_SND = new ConcurrentHashMap<>();
    /**
     * Tick of each pod's latest brakeFx call. A gap of more than 20 ticks marks the start of a new
     * brake run.
     */
    private static final Map<UUID, Long> BRAKE_SEEN = new ConcurrentHashMap<>();

    /**
     * Semitone offsets over an octave and a third. applyRainbow maps each one to pitch
     * 2^((note-12)/12), so 0 gives 0.5, 12 gives 1.0 and 16 gives about 1.26.
     */
    private static final int[] PENTATONIC = {0, 2, 4, 7, 9, 12, 14, 16};

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private CoasterCartTrackEffectorDrive() {
    }

    /**
     * Entry point for one pod per tick. The graph hit supplies the edge and its parameter, the
     * basis supplies forward and right vectors, and dt scales every acceleration and deceleration.
     */
    public static void apply(
            ServerPod sub,
            ServerLevel level,
            Solver physics,
            CoasterPathTrackFrame.GraphHit graphHit,
            CoasterPathTrackFrame.TrackBasis basis,
            double dt
    ) {
        // A zero or negative time step, or a missing hit or basis, leaves every map and the pod's
        // velocity untouched.
        if (dt <= 0.0 || graphHit == null || basis == null) return;
        // Any Throwable from section lookup, the solver or the effects is caught and logged, so a
        // failure on one pod does not escape this tick.
        try {
            CoasterPathEdge edge = graphHit.edge();
            if (edge == null) return;
            // The same hit list feeds three passes: flag collection, driving-mode selection and
            // reporting to the tracker and seats.
            List<PoweredSectionIndex.Hit> sections = PoweredSectionIndex.at(level, graphHit);

            // Magnitude of the full velocity, including vertical and sideways motion. The drive
            // modes further down use only the along-track component.
            double rideSpeed = physics.velocity(sub, new org.joml.Vector3d()).length();
            // Keeps the highest speed since the pod's last dispatch. station() removes the entry
            // on arrival or dispatch and posts it to the board.
            RIDE_TOP.merge(sub.id(), rideSpeed, Math::max);
            // A coarse bound that empties the whole map past 512 pods, which also drops the
            // running tops of carts still riding.
            if (RIDE_TOP.size() > 512) RIDE_TOP.clear();
            // MUTED is thread-local and is not reset in the catch block, so it is cleared here
            // before any sound can play this call.
            MUTED.set(false);

            // Section effects that apply whatever mode drives the cart: sensors pulse,
            // stations mark their links active, rainbow and bobsled flags are collected.
            boolean sectionRainbow = false;
            // When several RAINBOW or BOBSLED sections overlap, the last hit in the list decides
            // the mute, gain and snow values.
            boolean sectionBobsled = false;
            boolean rainbowMuted = false;
            // Without a bobsled section the gain stays 1.0. A section at percent 50 gives 0.5.
            double bobsledGain = 1.0;
            boolean bobsledSnow = false;
            for (PoweredSectionIndex.Hit h : sections) {
                switch (h.section().mode()) {
                    case SENSOR -> {
                        // Sensor sections record contact on their owning block entity and also
                        // flag their section links as active.
                        h.owner().markSensorActive(level.getGameTime(), rideSpeed);
                        PoweredSectionLinks.markActive(h.section().id(), level.getGameTime());
                    }
                    // A station section only marks its links here. Its driving happens later if it
                    // wins the mode selection.
                    case STATION -> PoweredSectionLinks.markActive(h.section().id(), level.getGameTime());
                    case RAINBOW -> {
                        sectionRainbow = true;
                        rainbowMuted = h.section().settings().muted();
                    }
                    case BOBSLED -> {
                        sectionBobsled = true;
                        bobsledGain = h.section().percent() / 100.0;
                        bobsledSnow = h.section().settings().snow();
                    }
                    default -> {
                    }
                }
            }
            // Anchor-based sensors at the edge ends pulse in addition to any sensor sections.
            pulseSensors(level, edge, rideSpeed);
            // The rainbow section's mute applies only around applyRainbow and is cleared right
            // after, so the drive-mode sounds below use their own mute setting.
            MUTED.set(rainbowMuted);
            // A rainbow section forces the effect; otherwise applyRainbow looks for a RAINBOW
            // anchor at either edge end.
            applyRainbow(sub, level, edge, graphHit, sectionRainbow);
            MUTED.set(false);

            // Bobsled bank is recorded every tick; snow sprays only while leaning.
            double bank = CoasterCartBobsledDrive.bankRadians(level, sub, graphHit, basis, physics, dt, sectionBobsled, bobsledGain);
            BobsledBankSync.record(level, sub, bank, CoasterCartBobsledDrive.dipRadians(sub));
            // 0.05 rad is about 2.9 degrees, below which no snow is thrown.
            if (bobsledSnow && Math.abs(bank) > 0.05) {
                bobsledSnowFx(sub, level, edge, graphHit, basis, bank);
            }

            // Rider drive control along the track's forward direction.
            Vec3 driveFwd = basis.forward();
            // A near-zero forward vector cannot be normalised, so rider control is skipped for the
            // tick.
            if (driveFwd != null && driveFwd.lengthSqr() > 1.0e-12) {
                // Rider control changes velocity before the effector modes read it, so the boost
                // or brake below acts on the speed after the rider's input.
                CoasterCartDriverControl.apply(sub, level, physics,
                        new org.joml.Vector3d(driveFwd.x, driveFwd.y, driveFwd.z).normalize(), dt);
            }

            // Driving mode: active anchor blocks at either edge end and powered sections
            // under the cart. Highest priority wins; on a tie a section overrides the anchor.
            AnchorMode mode = AnchorMode.NONE;
            // Used only once a mode with higher priority replaces NONE, which always assigns it.
            int percent = 100;
            BlockPos anchorPos = null;
            // An anchor needs strictly higher priority to replace the current mode, so when both
            // ends tie, the from end is kept.
            for (BlockPos p : new BlockPos[]{edge.from(), edge.to()}) {
                if (p == null) continue;
                BlockEntity be = level.getBlockEntity(p);
                if (be instanceof CoasterAnchorpointBlockEntity a
                        && a.effectorMode().isActive()
                        && a.effectorMode().priority() > mode.priority()) {
                    mode = a.effectorMode();
                    percent = a.effectorPercent();
                    anchorPos = p;
                }
            }
            // Stays null when an anchor drives. Section-only settings (splash scale, snow, holds,
            // mute, timer) then fall back to defaults.
            PoweredSection section = null;   // the section driving this tick, if any
            for (PoweredSectionIndex.Hit h : sections) {
                AnchorMode m = h.section().mode();
                // Sections whose mode has priority 0 or less never drive. With >=, a section beats
                // an anchor of equal priority, and a later section beats an earlier one of equal
                // priority.
                if (m.priority() > 0 && m.priority() >= mode.priority()) {
                    mode = m;
                    percent = h.section().percent();
                    // anchorPos becomes the section owner's block, so station redstone checks and
                    // the station board use that block rather than an edge anchor.
                    anchorPos = h.owner().getBlockPos();
                    section = h.section();
                }
            }
            // This mute covers every sound played by the mode helpers for the rest of the tick.
            // Anchor-driven modes are never muted.
            MUTED.set(section != null && section.settings().muted());
            // Report the driving mode and every section mode to the ride tracker and seats.
            SampRideTracker.notePowered(sub, mode);
            SampSeats.noteSection(sub, mode);
            for (PoweredSectionIndex.Hit h : sections) {
                SampRideTracker.notePowered(sub, h.section().mode());
                SampSeats.noteSection(sub, h.section().mode());
            }
            // With no driving mode the tick ends here, and cleanup() is not reached.
            if (mode == AnchorMode.NONE) return;

            // percent is clamped to 0..1, so 150 gives 1.0 and -20 gives 0.0.
            double strength = Math.max(0.0, Math.min(1.0, percent / 100.0));
            Vec3 fwd = basis.forward();
            if (fwd == null || fwd.lengthSqr() < 1.0e-12) return;
            org.joml.Vector3d tangent = new org.joml.Vector3d(fwd.x, fwd.y, fwd.z).normalize();

            Solver backend = physics;
            // Signed speed along the tangent. Its sign gives the travel direction relative to
            // basis.forward().
            double along = backend.velocity(sub, new org.joml.Vector3d()).dot(tangent);
            double speed = Math.abs(along);
            double maxSpeed = Config.effectorMaxSpeed();

            // pos may be null. Velocity changes still apply and only the effects that need a
            // position are skipped.
            Vec3 pos = CoasterPathGraphManager.sampleEdgePosition(level, edge, graphHit.t(), null);

            switch (mode) {
                case STATION -> station(sub, level, backend, tangent, pos, speed, along, edge, graphHit, anchorPos, section, strength, maxSpeed, dt);
                case BOOST -> {
                    // Boost accelerates toward maxSpeed * strength, so a 50 percent boost tops out
                    // at half the configured maximum.
                    if (speed < MIN_SPEED) return; // must be rolling to boost
                    accelerate(backend, sub, tangent, speed, Math.signum(along),
                            Config.effectorBoostAcceleration(), maxSpeed * strength, dt);
                    if (pos != null) boostFx(sub, level, pos, tangent, Math.signum(along), speed, maxSpeed, false);
                }
                case SPLASH -> {
                    if (speed < MIN_SPEED) return; // a splash needs forward motion
                    // SPLASH drives exactly like BOOST and differs only in its effects.
                    accelerate(backend, sub, tangent, speed, Math.signum(along),
                            Config.effectorBoostAcceleration(), maxSpeed * strength, dt);
                    if (pos != null) {
                        splashFx(sub, level, pos, tangent, speed,
                                section != null ? section.settings().splash() / 100.0 : 0.5,
                                section != null && section.settings().snow(),
                                Math.signum(along));
                    }
                }
                case SLIPPERY -> {
                    if (speed < MIN_SPEED) return; // can't ice-skate from a standstill
                    // Slippery track uses a fixed acceleration of 3 * strength and the full
                    // maxSpeed as its cap, unlike boost, which scales the cap by strength.
                    accelerate(backend, sub, tangent, speed, Math.signum(along),
                            3.0 * strength, maxSpeed, dt);
                    // One snowflake at most every 3 ticks.
                    if (pos != null && gate(LAST_PARTICLE, sub.id(), level.getGameTime(), 3)) {
                        level.sendParticles(ParticleTypes.SNOWFLAKE,
                                pos.x, pos.y + 0.05, pos.z, 1, 0.3, 0.05, 0.3, 0.01);
                    }
                }
                case LAUNCH -> {
                    // A moving cart keeps its direction. From rest, the section's segment
                    // direction or the anchor end decides which way it launches.
                    double dir = speed >= MIN_SPEED
                            ? Math.signum(along)
                            : section != null
                            ? sectionDirection(section, graphHit, edge, tangent)
                            : launchDirection(edge, anchorPos, tangent);
                    // Launch acceleration is 2.5 times the boost acceleration and has no MIN_SPEED
                    // gate, so it also starts a stationary cart.
                    double accel = Config.effectorBoostAcceleration() * 2.5;
                    // Example: speed 0, boost acceleration 8, dt 0.05 gives 1.0 this tick, unless
                    // maxSpeed * strength is lower.
                    double target = Math.min(speed + accel * dt, maxSpeed * strength);
                    add(backend, sub, tangent, (target - speed) * dir);
                    if (pos != null) launchFx(sub, level, pos, tangent, dir, speed, maxSpeed);
                }
                case BRAKE -> {
                    // Holding brake sections stop and pin the whole linked train. The early return
                    // also skips cleanup() for the tick.
                    if (section != null && section.settings().holds()) {
                        holdBrake(sub, level, backend, tangent, pos, speed, along, edge, graphHit, section, strength, maxSpeed, dt);
                        return;
                    }
                    // A non-holding brake slows only this pod and never pushes it below zero.
                    if (speed < MIN_SPEED) return; // nothing to brake; never reverse
                    brake(backend, sub, tangent, speed, Math.signum(along),
                            Config.effectorBrakeDeceleration() * strength, dt);
                    if (pos != null) brakeFx(sub, level, pos, speed);
                }
                case REVERSE -> {
                    if (speed < MIN_SPEED) return; // needs motion to reverse
                    long now = level.getGameTime();
                    Long until = REVERSE_CD.get(sub.id());
                    if (until != null && now < until) return; // anti-bounce cooldown
                    // throwBack ranges from 0.6 at strength 0 to 1.2 at strength 1.
                    double throwBack = 0.6 + 0.6 * strength;
                    // The change is -along * (1 + throwBack), so the new along-speed is -along *
                    // throwBack. Example: along 10 at strength 1 gives a change of -22, leaving
                    // -12.
                    add(backend, sub, tangent, -along * throwBack - along);
                    // Blocks another reversal for 20 ticks, so a cart still on the reverse section
                    // is not flipped back.
                    REVERSE_CD.put(sub.id(), now + 20L);
                    if (pos != null) reverseFx(sub, level, pos);
                }
                default -> { }
            }

            // Reached only by modes that did not return early.
            cleanup(level.getGameTime());
        } catch (Throwable t) {
            // Logs the failure and drops the rest of this pod's tick.
            CoasterDiag.log("effector drive apply", t);
        }
    }

    // ── Powered-sound gate ─────────────────────────────────────────────────

    /**
     * Per-tick mute flag, set in {@link #apply} from the driving section's settings.
     * {@link #play} skips sounds while it is set; particles are unaffected.
     */
    private static final ThreadLocal<Boolean> MUTED = ThreadLocal.withInitial(() -> false);

    /**
     * Overload for registry holders. The null player argument excludes no one, so the sound
     * reaches every nearby client unless MUTED is set.
     */
    private static void play(ServerLevel level, double x, double y, double z,
                             Holder<SoundEvent> sound,
                             SoundSource source, float volume, float pitch) {
        if (!MUTED.get()) level.playSound(null, x, y, z, sound, source, volume, pitch);
    }

    /**
     * Overload for plain SoundEvent values, with the same mute rule.
     */
    private static void play(ServerLevel level, double x, double y, double z,
                             net.minecraft.sounds.SoundEvent sound,
                             net.minecraft.sounds.SoundSource source, float volume, float pitch) {
        if (!MUTED.get()) level.playSound(null, x, y, z, sound, source, volume, pitch);
    }

    /**
     * {@link AnchorMode#SENSOR} anchorpoints at either end of the edge record the
     * cart's contact and speed this tick.
     */
    private static void pulseSensors(ServerLevel level, CoasterPathEdge edge, double speed) {
        // Only anchors whose effector mode is exactly SENSOR are pulsed. Sensor sections are
        // handled in apply().
        for (BlockPos p : new BlockPos[]{edge.from(), edge.to()}) {
            if (p == null) continue;
            if (level.getBlockEntity(p) instanceof CoasterAnchorpointBlockEntity a
                    && a.effectorMode() == AnchorMode.SENSOR) {
                a.markSensorActive(level.getGameTime(), speed);
            }
        }
    }

    // ── Rainbow (cosmetic) ─────────────────────────────────────────────────

    /**
     * Rainbow track: colour-cycling dust plus a chime stepping a pentatonic scale.
     * Triggered by a RAINBOW anchorpoint at either edge end or by a RAINBOW section
     * under the cart.
     */
    private static void applyRainbow(ServerPod sub, ServerLevel level, CoasterPathEdge edge,
                                     CoasterPathTrackFrame.GraphHit graphHit, boolean forced) {
        // Runs only for a rainbow section or a RAINBOW anchor at either end of the edge.
        if (!forced && !isRainbow(level, edge)) return;
        UUID id = sub.id();
        long t = level.getGameTime();
        // Crude bound: both rainbow maps are wiped together once LAST_RAINBOW passes 256 entries.
        if (LAST_RAINBOW.size() > 256) {
            LAST_RAINBOW.clear();
            LAST_RAINBOW_SND.clear();
        }
        // A one-tick gap means at most one dust burst per pod per game tick, even if apply runs
        // twice in that tick.
        if (!gate(LAST_RAINBOW, id, t, 1)) return;

        Vec3 pos = CoasterPathGraphManager.sampleEdgePosition(level, edge, graphHit.t(), null);
        if (pos == null) return;
        // The hue comes from world time, so every rainbow cart shows the same colour in the same
        // tick. Example: tick 120 gives hue 0.5.
        float hue = (float) ((t % 80L) / 80.0); // full colour cycle every 80 ticks
        int rgb = Mth.hsvToRgb(hue, 0.9f, 1.0f);
        level.sendParticles(new DustParticleOptions(rgb, 1.3f),
                pos.x, pos.y + 0.2, pos.z, 5, 0.28, 0.18, 0.28, 0.0);
        // A note every 4 ticks, stepping the pentatonic scale.
        if (gate(LAST_RAINBOW_SND, id, t, 4)) {
            // While the cart stays on rainbow track, a note fires every 4 ticks and t/4 advances
            // by one each time, walking the scale over 32 ticks. Example: t 100 gives index 1,
            // note 2, pitch 2^(-10/12), about 0.56.
            int note = PENTATONIC[(int) ((t / 4) % PENTATONIC.length)];
            float pitch = (float) Math.pow(2.0, (note - 12) / 12.0);
            play(level, pos.x, pos.y, pos.z, SoundEvents.NOTE_BLOCK_CHIME,
                    SoundSource.BLOCKS, 0.4f, pitch);
        }
    }

    private static boolean isRainbow(ServerLevel level, CoasterPathEdge edge) {
        // True when either end of the edge is a RAINBOW anchor.
        return isRainbowAnchor(level, edge.from()) || isRainbowAnchor(level, edge.to());
    }

    private static boolean isRainbowAnchor(ServerLevel level, BlockPos pos) {
        return pos != null
                && level.getBlockEntity(pos) instanceof CoasterAnchorpointBlockEntity a
                && a.effectorMode() == AnchorMode.RAINBOW;
    }

    // ── STATION: hold, dispatch, restart ───────────────────────────────────

    /** Per-pod station state: {@code [firstHeldTick, lastHeldTick]} (held = at low speed on a STATION node). */
    private static final Map<UUID, long[]> STATION_HOLD = new ConcurrentHashMap<>();
    /** Tick of each pod's latest dispatch; a dispatch stays latched for 10 ticks. */
    private static final Map<UUID, Long> STATION_DISPATCH = new ConcurrentHashMap<>();
    /** Top speed seen per pod since its last dispatch; reported to the station board on arrival. */
    private static final Map<UUID, Double> RIDE_TOP = new ConcurrentHashMap<>();

    /** Longest brake-section hold, in seconds. */
    public static final int MAX_BRAKE_HOLD = 20;

    /** Players currently riding this cart. */
    private static int riders(ServerLevel level, ServerPod sub) {
        // Scans every player in the level and counts those whose vehicle resolves through Pods.at
        // to this same pod. It is called only while a held cart has a board owner.
        int n = 0;
        for (ServerPlayer p : level.players()) {
            Entity v = p.getVehicle();
            if (v != null && Pods.at(v) == sub) n++;
        }
        return n;
    }

    /**
     * Station: brake an arriving cart, hold it once stopped, and push it off when
     * dispatched by a redstone signal, a section link signal or the dwell timer.
     */
    private static void station(
            ServerPod sub, ServerLevel level, Solver backend, Vector3d tangent, Vec3 pos,
            double speed, double along, CoasterPathEdge edge, CoasterPathTrackFrame.GraphHit graphHit,
            BlockPos anchorPos, PoweredSection section, double strength, double maxSpeed, double dt
    ) {
        // Dispatch is decided first. The cart then either pushes off, holds at rest, or brakes
        // toward rest.
        UUID id = sub.id();
        long now = level.getGameTime();
        // anchorPos may be the section owner's block, so a redstone signal there counts for
        // sections as well as anchors.
        boolean nodeSignal = anchorPos != null && level.hasNeighborSignal(anchorPos);
        boolean dispatch;
        // Without a section, only redstone dispatches. There is no dwell timer.
        if (section == null) {
            dispatch = nodeSignal;
        } else {
            SectionSettings cfg = section.settings();
            boolean signal = nodeSignal
                    || PoweredSectionLinks.dispatchSignal(section.id());
            // A signal dispatches only when the section is set to wait for one.
            dispatch = cfg.waitsForSignal() && signal;
            // Example: dwellSeconds 5 needs 100 ticks. Held from tick 1000 and refreshed within
            // the last 20 ticks, the cart dispatches at tick 1100.
            if (!dispatch && cfg.usesTimer()) {
                long[] hold = STATION_HOLD.get(id);
                dispatch = hold != null
                        && now - hold[1] <= 20
                        && now - hold[0] >= cfg.dwellSeconds() * 20L;
            }
        }
        // Seats may hold back the dispatch.
        dispatch = SampSeats.gateDispatch(sub, dispatch);
        // Last dispatching tick from an earlier call, read before this call overwrites it.
        Long latched = STATION_DISPATCH.get(id);
        // A recent dispatch stays latched for 10 ticks.
        if (!dispatch && latched != null && now - latched <= 10) {
            dispatch = true;
        }
        CoasterAnchorpointBlockEntity boardOwner = anchorPos != null
                && level.getBlockEntity(anchorPos) instanceof CoasterAnchorpointBlockEntity a ? a : null;

        if (dispatch) {
            // True only on the first tick of a dispatch run. Because the stamp below is refreshed
            // every dispatching tick, the bell and board update fire once per departure.
            boolean launch = latched == null || now - latched > 10;
            if (launch) {
                // Clearing the hold and top speed makes the next stop start a fresh dwell and
                // report a new top speed.
                STATION_HOLD.remove(id);
                RIDE_TOP.remove(id);
                // A fresh dispatch ends the platform wait on the board.
                if (boardOwner != null) {
                    boardOwner.stationBoard().dispatch(now);
                    boardOwner.boardChanged();
                }
                // A link dispatch is credited only when no redstone signal was present at the same
                // time.
                if (section != null && !nodeSignal
                        && PoweredSectionLinks.dispatchSignal(section.id())) {
                    SampRideTracker.noteLinkDispatch(sub);
                }
                // Departure bell.
                net.minecraft.sounds.SoundEvent bell = dev.samp.sampcoasters
                        .SampCoastersSoundEvents.modeVoice(AnchorMode.STATION);
                if (pos != null && bell != null) {
                    play(level, pos.x, pos.y, pos.z, bell,
                            SoundSource.BLOCKS, 0.8f, 1.2f);
                }
            }
            // Refreshed on every dispatching tick, so the 10-tick latch counts from the latest
            // dispatch, not the first.
            STATION_DISPATCH.put(id, now);
            // Push off along the current motion, or from standstill along the
            // section or launch direction.
            double dir = speed >= MIN_SPEED
                    ? Math.signum(along)
                    : section != null
                    ? sectionDirection(section, graphHit, edge, tangent)
                    : launchDirection(edge, anchorPos, tangent);
            // Acceleration is scaled by strength with a floor of 0.1, and the cap is 60 percent of
            // max speed. Example: max 20 gives a cap of 12. A cart already faster than the cap is
            // pulled back down to it.
            double target = Math.min(
                    speed + Config.effectorBoostAcceleration() * Math.max(0.1, strength) * dt,
                    maxSpeed * 0.6);
            add(backend, sub, tangent, (target - speed) * dir);
            // The piston sound is nested under the particle gate, so it needs both gates to pass.
            if (pos != null && gate(LAST_PARTICLE, id, now, 1)) {
                level.sendParticles(ParticleTypes.CLOUD, pos.x, pos.y + 0.1, pos.z,
                        5, 0.25, 0.06, 0.25, 0.03);
                if (gate(LAST_SOUND, id, now, 8)) {
                    play(level, pos.x, pos.y, pos.z, SoundEvents.PISTON_EXTEND,
                            SoundSource.BLOCKS, 0.6f, 0.85f);
                }
            }
        } else if (speed < MIN_SPEED) {
            // Cancel any remaining motion along the track.
            if (Math.abs(along) > 1.0e-4) add(backend, sub, tangent, -along);

            // A hold not refreshed within 20 ticks starts a fresh dwell and reports the arrival.
            long[] hold = STATION_HOLD.get(id);
            // Continuous holding keeps the original first tick, so the dwell keeps counting.
            if (hold != null && now - hold[1] <= 20) {
                hold[1] = now;
            } else {
                hold = new long[]{now, now};
                STATION_HOLD.put(id, hold);
                // The arrival reports the top speed gathered since the last dispatch, and only
                // once per stop, since the entry is removed.
                Double top = RIDE_TOP.remove(id);
                if (boardOwner != null && top != null) {
                    boardOwner.stationBoard().arrive(top.floatValue());
                    boardOwner.boardChanged();
                }
            }
            if (boardOwner != null) {
                SectionSettings cfg = section == null ? null : section.settings();
                // The board receives the dwell length in ticks, or -1 when no timer applies, along
                // with the current rider count.
                boardOwner.stationBoard().hold(
                        now,
                        hold[0],
                        cfg != null && cfg.usesTimer() ? cfg.dwellSeconds() * 20 : -1,
                        riders(level, sub));
            }
        } else {
            // slow down from MOTION only — never creep backwards
            brake(backend, sub, tangent, speed, Math.signum(along),
                    Config.effectorBrakeDeceleration() * 1.3, dt);
            if (pos != null) brakeFx(sub, level, pos, speed);
        }
        // Past 256 held pods, entries idle for more than 200 ticks are pruned.
        if (STATION_HOLD.size() > 256) {
            STATION_HOLD.entrySet().removeIf(e -> now - e.getValue()[1] > 200);
            STATION_DISPATCH.entrySet().removeIf(e -> now - e.getValue() > 200);
        }
    }

    // ── Whole-train brake hold ─────────────────────────────────────────────

    private record TrainOf(long tick, UUID key, List<ServerPod> members) {
    }

    /**
     * Maps each member's UUID to the train computed for it in the current tick.
     */
    private static final Map<UUID, TrainOf> TRAIN_OF = new ConcurrentHashMap<>();
    /**
     * Per train key: [tick the hold started, tick it was last refreshed].
     */
    private static final Map<UUID, long[]> BRAKE_HOLD = new ConcurrentHashMap<>();
    /**
     * Per train key: tick of the release. It is refreshed while carts keep touching the section
     * and ends the push-off 10 ticks after the last touch.
     */
    private static final Map<UUID, Long> BRAKE_RELEASE = new ConcurrentHashMap<>();
    /**
     * Records which cart of a train applies train-wide velocity changes, and when it last did.
     */
    private record TrainDriver(UUID cart, long tick) { }
    private static final Map<UUID, TrainDriver> BRAKE_DRIVER = new ConcurrentHashMap<>();
    /** Last travel heading per train while braking, used to restart in the same direction. */
    private static final Map<UUID, Vector3d> BRAKE_HEADING = new ConcurrentHashMap<>();
    /** Fixed links holding each stopped train in place until its release. */
    private static final Map<UUID, List<Link>> BRAKE_PINS = new ConcurrentHashMap<>();

    /**
     * Unpins first so a train never carries two sets of pins. Each live member is fixed at its
     * current position, pivot and rotation, and a failing member is logged and skipped.
     */
    private static void pinTrain(Solver backend, UUID key, TrainOf train) {
        unpinTrain(key);
        List<Link> pins = new ArrayList<>();
        for (ServerPod m : train.members()) {
            if (m.isRemoved()) continue;
            try {
                PoseCopy pose = backend.poseNow(m, new PoseCopy());
                Link h = backend.fix(null, m, new org.joml.Vector3d(pose.position()),
                        new org.joml.Vector3d(m.pose().pivot()),
                        new Quaterniond(pose.rotation()));
                if (h != null) pins.add(h);
            } catch (Throwable t) {
                CoasterDiag.log("brake hold pin", t);
            }
        }
        if (!pins.isEmpty()) BRAKE_PINS.put(key, pins);
    }

    /**
     * Removes the key's pins from the map before removing each link, so a second call finds
     * nothing to do.
     */
    private static void unpinTrain(UUID key) {
        List<Link> pins = BRAKE_PINS.remove(key);
        if (pins == null) return;
        for (Link h : pins) {
            try {
                // Dead links are skipped, and an exception from one link does not stop removal of
                // the rest.
                if (h.isAlive()) h.remove();
            } catch (Throwable ignored) {
            }
        }
    }

    /** Drops all brake-hold and train bookkeeping. */
    public static void clearHolds() {
        // Station maps and the effect stamp maps are not touched here.
        BRAKE_PINS.clear();
        BRAKE_HOLD.clear();
        BRAKE_RELEASE.clear();
        BRAKE_DRIVER.clear();
        BRAKE_HEADING.clear();
        TRAIN_OF.clear();
    }

    /**
     * Expires brake holds not refreshed within 20 ticks, unpins their trains and drops
     * train lookups older than 200 ticks.
     */
    public static void releaseStaleHolds(long now) {
        // Holds not refreshed for more than 20 ticks expire, matching the staleness rule in
        // holdBrake.
        BRAKE_HOLD.entrySet().removeIf(e -> now - e.getValue()[1] > 20L);
        // Iterates over a copy of the keys because unpinTrain removes entries from BRAKE_PINS.
        for (UUID key : new ArrayList<>(BRAKE_PINS.keySet())) {
            if (!BRAKE_HOLD.containsKey(key)) unpinTrain(key);
        }
        // Cached train lookups expire after 200 ticks.
        TRAIN_OF.entrySet().removeIf(e -> now - e.getValue().tick() > 200L);
    }

    private static TrainOf trainOf(ServerPod sub, long now) {
        TrainOf cached = TRAIN_OF.get(sub.id());
        // Every car of a train gets the same cached TrainOf within a tick, so only the first car
        // to ask walks the links.
        if (cached != null && cached.tick() == now) return cached;
        // Collect the carts linked to this one.
        Set<ServerPod> chain = new LinkedHashSet<>();
        chain.add(sub);
        CoasterCartTrainLinkConstraint.augmentLoadingDependencyChain(chain);
        // The train is keyed by its smallest member UUID.
        UUID key = sub.id();
        // The smallest UUID is chosen, so every car computes the same key no matter which one asks
        // first.
        for (ServerPod m : chain) if (m.id().compareTo(key) < 0) key = m.id();
        // Members are held as an immutable copy in insertion order.
        TrainOf t = new TrainOf(now, key, List.copyOf(chain));
        // The new train is cached under every member, so the other cars reuse it this tick.
        for (ServerPod m : chain) TRAIN_OF.put(m.id(), t);
        return t;
    }

    /** Brake the whole train to a stop, hold it for the section's dwell (at most
     *  {@link #MAX_BRAKE_HOLD} seconds), then push the whole train off again. */
    private static void holdBrake(ServerPod sub, ServerLevel level, Solver backend, Vector3d tangent, Vec3 pos,
                                  double speed, double along, CoasterPathEdge edge, CoasterPathTrackFrame.GraphHit graphHit,
                                  PoweredSection section, double strength, double maxSpeed, double dt) {
        long now = level.getGameTime();
        TrainOf train = trainOf(sub, now);
        UUID key = train.key();
        TrainDriver driver = BRAKE_DRIVER.get(key);
        // The registered cart keeps driving. Another cart takes over only when none is registered
        // or the driver skipped a tick. Example: A drives at tick 500, so B at tick 500 does not;
        // if A is absent at 502, B drives.
        boolean driving = driver == null || driver.cart().equals(sub.id()) || now - driver.tick() > 1;
        if (driving) BRAKE_DRIVER.put(key, new TrainDriver(sub.id(), now));
        Long released = BRAKE_RELEASE.get(key);
        // Release window: for 10 ticks after the last touch, the hold logic is skipped so the
        // train is not stopped again.
        if (released != null && now - released <= 10) {
            // Just released: the driving cart pushes the whole train back up to speed
            // while it keeps touching the section.
            BRAKE_RELEASE.put(key, now);
            // The restart cap is 60 percent of max speed and never above 4.0.
            double cap = Math.min(maxSpeed * 0.6, 4.0);
            if (driving && speed < cap) {
                Vector3d heading = BRAKE_HEADING.get(key);
                // A remembered heading that is nearly perpendicular to the current tangent gives
                // no usable sign, so the section direction decides instead.
                double dir = speed >= MIN_SPEED ? Math.signum(along)
                        : heading != null && Math.abs(heading.dot(tangent)) > 1.0e-3
                        ? Math.signum(heading.dot(tangent))
                        : sectionDirection(section, graphHit, edge, tangent);
                double target = Math.min(
                        speed + Config.effectorBoostAcceleration() * Math.max(0.25, strength) * dt, cap);
                // The same push goes to every member, so linked cars gain equal speed.
                Vector3d push = new Vector3d(tangent).mul((target - speed) * dir);
                for (ServerPod m : train.members()) {
                    if (!m.isRemoved()) backend.addVelocity(m, new Vector3d(push), new Vector3d());
                }
                if (pos != null && gate(LAST_PARTICLE, sub.id(), now, 2)) {
                    level.sendParticles(ParticleTypes.CLOUD, pos.x, pos.y + 0.1, pos.z,
                            2, 0.22, 0.04, 0.22, 0.02);
                }
            }
            return;
        }
        long[] hold = BRAKE_HOLD.get(key);
        // A hold not refreshed within 20 ticks is stale.
        if (hold != null && now - hold[1] > 20L) {
            BRAKE_HOLD.remove(key);
            unpinTrain(key);
        }
        if (hold != null && now - hold[1] <= 20L) {
            hold[1] = now;
            // Dwell in seconds, capped at MAX_BRAKE_HOLD.
            int wait = Math.max(1, Math.min(section.settings().dwellSeconds(), MAX_BRAKE_HOLD)) * 20;
            // On expiry the pins come off, the release window opens, and the next call pushes the
            // train off.
            if (now - hold[0] >= wait) {
                BRAKE_HOLD.remove(key);
                unpinTrain(key);
                BRAKE_RELEASE.put(key, now);
                if (pos != null) {
                    play(level, pos.x, pos.y, pos.z,
                            SampCoastersSoundEvents.BRAKE_HISS.get(),
                            SoundSource.BLOCKS, 0.8f, 1.15f);
                }
                return;
            }
            // Without pins, the driving cart zeroes the train's velocity each tick.
            if (driving && !BRAKE_PINS.containsKey(key)) stopTrain(backend, train);
            // Every member is reported as held, not just the cart touching the section.
            for (ServerPod m : train.members()) SampSeats.noteHeld(m);
            return;
        }
        // Remember the travel heading for the restart.
        if (speed >= MIN_SPEED) BRAKE_HEADING.put(key, new Vector3d(tangent).mul(Math.signum(along)));
        // Example: configured deceleration 10, strength 1 and dt 0.05 give 10 * 1.3 * 0.05 = 0.65
        // per call.
        double decel = Config.effectorBrakeDeceleration()
                * (0.6 + 0.7 * strength) * dt;
        // With decel 0.65, any speed at or below 0.65 * 1.25 + 0.05 = 0.8625 counts as slow enough
        // to stop.
        if (speed <= decel * 1.25 + MIN_SPEED) {
            // Slow enough: stop and pin the whole train and start the hold.
            BRAKE_HOLD.put(key, new long[]{now, now});
            stopTrain(backend, train);
            pinTrain(backend, key, train);
            for (ServerPod m : train.members()) SampSeats.noteHeld(m);
            if (pos != null) {
                play(level, pos.x, pos.y, pos.z,
                        SampCoastersSoundEvents.BRAKE_HISS.get(),
                        SoundSource.BLOCKS, 0.9f, 0.8f);
                level.sendParticles(ParticleTypes.CLOUD, pos.x, pos.y + 0.1, pos.z,
                        6, 0.3, 0.05, 0.3, 0.02);
            }
            return;
        }
        // The driving cart cuts each member's full speed by decel. The factor (s - decel) / s - 1
        // times v is the change needed, so s = 5 with decel 0.5 leaves 4.5, in the same direction.
        if (driving) for (ServerPod m : train.members()) {
            if (m.isRemoved()) continue;
            org.joml.Vector3d v = backend.velocity(m, new org.joml.Vector3d());
            double s = v.length();
            if (s > 1.0e-6) backend.addVelocity(m, v.mul(Math.max(s - decel, 0.0) / s - 1.0), new org.joml.Vector3d());
        }
        if (pos != null) brakeFx(sub, level, pos, speed);
        // Bookkeeping is pruned only when more than 256 trains have registered a driver.
        if (BRAKE_DRIVER.size() > 256) {
            BRAKE_DRIVER.entrySet().removeIf(e -> now - e.getValue().tick() > 200);
            BRAKE_HOLD.entrySet().removeIf(e -> now - e.getValue()[1] > 200);
            for (UUID k : new ArrayList<>(BRAKE_PINS.keySet())) {
                if (!BRAKE_HOLD.containsKey(k)) unpinTrain(k);
            }
            BRAKE_RELEASE.entrySet().removeIf(e -> now - e.getValue() > 200);
            TRAIN_OF.entrySet().removeIf(e -> now - e.getValue().tick() > 200);
            // A heading is dropped only when no hold, release or driver entry still uses its key.
            BRAKE_HEADING.keySet().removeIf(k -> !BRAKE_HOLD.containsKey(k)
                    && !BRAKE_RELEASE.containsKey(k) && !BRAKE_DRIVER.containsKey(k));
        }
    }

    /**
     * Adding the negated velocity brings each live member to rest. Near-zero velocities are left
     * alone.
     */
    private static void stopTrain(Solver backend, TrainOf train) {
        for (ServerPod m : train.members()) {
            if (m.isRemoved()) continue;
            org.joml.Vector3d v = backend.velocity(m, new org.joml.Vector3d());
            if (v.lengthSquared() > 1.0e-8) backend.addVelocity(m, v.negate(), new org.joml.Vector3d());
        }
    }

    /** BOBSLED snow spray thrown off the outer side of the bank. */
    private static void bobsledSnowFx(ServerPod sub, ServerLevel level, CoasterPathEdge edge,
                                      CoasterPathTrackFrame.GraphHit graphHit,
                                      CoasterPathTrackFrame.TrackBasis basis, double bank) {
        long t = level.getGameTime();
        // Snow sprays at most every 2 ticks per pod.
        if (!gate(LAST_SNOW, sub.id(), t, 2)) return;
        Vec3 pos = CoasterPathGraphManager.sampleEdgePosition(level, edge, graphHit.t(), null);
        if (pos == null || basis.right() == null) return;
        // The spray goes to the side opposite the sign of the bank: a positive bank throws it
        // toward -right.
        Vec3 outside = basis.right().scale(-Math.signum(bank));
        // 45 degrees of bank gives full amount. Example: 22.5 degrees gives 0.5 and 2 + 4 = 6
        // particles.
        double amount = Math.min(1.0, Math.abs(bank) / Math.toRadians(45.0));
        int n = 2 + (int) (8 * amount);
        RandomSource rnd = level.getRandom();
        for (int i = 0; i < n; i++) {
            // With a particle count of 0, vanilla treats the three offset values as the particle's
            // motion. Each spray particle therefore flies outward and upward at its own random
            // speed.
            level.sendParticles(SampCoastersParticles.SNOW_SPRAY.get(),
                    pos.x + outside.x * 0.6, pos.y + 0.1, pos.z + outside.z * 0.6, 0,
                    outside.x * (0.15 + 0.25 * rnd.nextDouble()),
                    0.2 + 0.25 * rnd.nextDouble() * amount,
                    outside.z * (0.15 + 0.25 * rnd.nextDouble()), 1.0);
        }
    }

    // ── Small helpers ──────────────────────────────────────────────────────

    /**
     * Launch sign from standstill: with the edge's from→to direction (as seen along the
     * tangent) when the anchor is the edge's from end, against it otherwise.
     */
    private static double launchDirection(CoasterPathEdge edge, BlockPos anchorPos, Vector3d tangent) {
        // s is the sign of the tangent along from to to, so the result pushes away from the
        // anchor's end. A null or unmatched anchor is treated as the to end.
        Vec3 fromW = Vec3.atCenterOf(edge.from());
        Vec3 toW = Vec3.atCenterOf(edge.to());
        Vec3 edgeDir = toW.subtract(fromW);
        double alongEdge = tangent.x * edgeDir.x + tangent.y * edgeDir.y + tangent.z * edgeDir.z;
        double s = alongEdge >= 0.0 ? 1.0 : -1.0;
        boolean markedFrom = anchorPos != null && anchorPos.equals(edge.from());
        // Example: the tangent points from to to and the anchor is at to, so the result is -1 and
        // the cart heads toward from.
        return markedFrom ? s : -s;
    }

    /**
     * Launch sign inside a section: the direction of the section segment covering the
     * cart's edge parameter, mapped onto the tangent via the edge's from→to direction.
     */
    private static double sectionDirection(
            PoweredSection section, CoasterPathTrackFrame.GraphHit hit, CoasterPathEdge edge, Vector3d tangent
    ) {
        // Defaults to +1 when no matching segment covers the cart's parameter.
        double paramDir = 1.0;
        for (ChainLiftCommittedSegment s : section.segments()) {
            // A segment matches this edge in either orientation.
            boolean sameDir = s.edgeFrom().equals(edge.from()) && s.edgeTo().equals(edge.to());
            boolean flipped = s.edgeFrom().equals(edge.to()) && s.edgeTo().equals(edge.from());
            if (!sameDir && !flipped) continue;
            double lo = Math.min(s.tStart(), s.tEnd());
            double hi = Math.max(s.tStart(), s.tEnd());
            // The 1e-4 tolerance lets a cart sitting exactly on a segment boundary still match.
            // Zero-length segments are skipped because they have no direction.
            if (hit.t() >= lo - 1.0e-4
                    && hit.t() <= hi + 1.0e-4
                    && Math.abs(s.tEnd() - s.tStart()) > 1.0e-9) {
                // The first matching segment wins.
                paramDir = Math.signum(s.tEnd() - s.tStart());
                break;
            }
        }
        Vec3 edgeDir = Vec3.atCenterOf(edge.to())
                .subtract(Vec3.atCenterOf(edge.from()));
        double alongEdge = tangent.x * edgeDir.x + tangent.y * edgeDir.y + tangent.z * edgeDir.z;
        // Converts the edge-parameter direction into a sign along the tangent. If the tangent
        // opposes from to to, the result flips.
        return (alongEdge >= 0.0 ? 1.0 : -1.0) * paramDir;
    }

    /** Accelerate up to {@code cap} along the tangent in the given direction. */
    private static void accelerate(Solver backend, ServerPod sub, Vector3d tangent, double speed,
                                   double sign, double accel, double cap, double dt) {
        // When the speed is already above cap, the target drops to cap in a single step. Example:
        // speed 5, accel 4, dt 0.05 and cap 10 give 5.2.
        double target = Math.min(speed + accel * dt, cap);
        add(backend, sub, tangent, (target - speed) * sign);
    }

    /** Shave speed off along the current motion direction. */
    private static void brake(Solver backend, ServerPod sub, Vector3d tangent, double speed,
                              double sign, double decel, double dt) {
        // Clamped at zero so braking never reverses. Example: speed 0.3, decel 10, dt 0.05 gives a
        // target of 0, so the change is -0.3 times sign.
        double target = Math.max(speed - decel * dt, 0.0);
        add(backend, sub, tangent, (target - speed) * sign);
    }

    private static void add(Solver backend, ServerPod sub, Vector3d tangent, double delta) {
        // Changes below 1e-6 are skipped to avoid pointless solver calls.
        if (Math.abs(delta) < 1.0e-6) return;
        backend.addVelocity(sub, new Vector3d(tangent).mul(delta), new Vector3d());
    }

    // ── Particles / sound ──────────────────────────────────────────────────

    /** Boost exhaust: flame, dust and crits behind the cart, denser and louder at low speed. */
    private static void boostFx(ServerPod sub, ServerLevel level, Vec3 pos, Vector3d tangent,
                                double sign, double speed, double maxSpeed, boolean heavy) {
        UUID id = sub.id();
        long t = level.getGameTime();
        if (!gate(LAST_PARTICLE, id, t, 1)) return;
        // Intensity is 1 at rest and falls to a floor of 0.15 near max speed. Example: speed 10
        // with max 20 gives 0.5.
        double intensity = Math.max(0.15, 1.0 - speed / Math.max(1.0, maxSpeed));
        // Exhaust trails BEHIND the travel direction.
        double bx = -tangent.x * sign;
        double by = -tangent.y * sign;
        double bz = -tangent.z * sign;
        double x = pos.x + bx * 0.4;
        double y = pos.y + 0.15 + by * 0.4;
        double z = pos.z + bz * 0.4;
        // Example: a light boost at intensity 0.5 emits 2 + (int) 2.5 = 4 flames and 4 exhaust
        // dust.
        int n = (heavy ? 4 : 2) + (int) (intensity * (heavy ? 8 : 5));
        level.sendParticles(ParticleTypes.FLAME, x, y, z, n, 0.12, 0.10, 0.12, 0.02);
        level.sendParticles(EXHAUST, x, y, z, n, 0.12, 0.10, 0.12, 0.06);
        level.sendParticles(ParticleTypes.CRIT, x, y, z,
                1 + (int) (intensity * (heavy ? 4 : 2)), 0.10, 0.10, 0.10, 0.08);
        if (heavy) level.sendParticles(ParticleTypes.LARGE_SMOKE, x, y, z, 2, 0.15, 0.10, 0.15, 0.01);
        // Heavy launches sound every 5 ticks and light boosts every 6.
        if (gate(LAST_SOUND, id, t, heavy ? 5 : 6)) {
            play(level, x, y, z, SoundEvents.BEACON_POWER_SELECT, SoundSource.BLOCKS,
                    (float) ((heavy ? 0.45 : 0.25) + 0.25 * intensity), heavy ? 1.4f : 1.7f);
        }
    }

    /** A launch is a heavy boost. */
    private static void launchFx(ServerPod sub, ServerLevel level, Vec3 pos, Vector3d tangent,
                                 double dir, double speed, double maxSpeed) {
        boostFx(sub, level, pos, tangent, dir, speed, maxSpeed, true);
    }

    /** Brake smoke, plus lava and sparks at higher speeds; clack and hiss when a brake run starts. */
    private static void brakeFx(ServerPod sub, ServerLevel level, Vec3 pos, double speed) {
        UUID id = sub.id();
        long t = level.getGameTime();
        // One brake effect per pod per tick at most, through the shared particle gate.
        if (!gate(LAST_PARTICLE, id, t, 1)) return;
        double x = pos.x;
        double y = pos.y + 0.1;
        double z = pos.z;
        level.sendParticles(ParticleTypes.SMOKE, x, y, z, 2, 0.22, 0.02, 0.22, 0.01);
        // Lava appears above speed 10 and sparks, set lower, above speed 20.
        if (speed > 10.0) level.sendParticles(ParticleTypes.LAVA, x, y, z, 1, 0.2, 0.05, 0.2, 0.0);
        if (speed > 20.0) {
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, x, y - 0.35, z,
                    3, 0.35, 0.05, 0.35, 0.08);
        }
        // The first brake tick after a gap of more than 20 ticks plays a clack and a hiss;
        // while braking continues, only an occasional hiss.
        Long seen = BRAKE_SEEN.put(id, t);
        if (seen == null || t - seen > 20) {
            play(level, x, y, z, SampCoastersSoundEvents.BRAKE_CLACKS.get(),
                    SoundSource.BLOCKS, (float) Math.min(1.0, 0.45 + speed * 0.03), 1.0f);
            play(level, x, y, z, SampCoastersSoundEvents.BRAKE_HISS.get(),
                    SoundSource.BLOCKS, (float) Math.min(0.9, 0.35 + speed * 0.03), 1.0f);
            // Stamping LAST_SOUND makes the periodic hiss wait 36 ticks after the opening sounds.
            LAST_SOUND.put(id, t);
        } else if (speed > 2.0 && gate(LAST_SOUND, id, t, 36)) {
            play(level, x, y, z, SampCoastersSoundEvents.BRAKE_HISS.get(),
                    SoundSource.BLOCKS, (float) Math.min(0.8, 0.25 + speed * 0.03),
                    0.92f + level.getRandom().nextFloat() * 0.16f);
        }
    }

    /**
     * SPLASH water/snow spray: a wake at the wheels, sheets to both sides, a crown at
     * the front and, for larger splashes, a curtain thrown ahead. {@code s} is the
     * splash scale (0..1), {@code travel} the travel sign along the tangent.
     */
    private static void splashFx(ServerPod sub, ServerLevel level, Vec3 pos, Vector3d tangent,
                                 double speed, double s, boolean snow, double travel) {
        UUID id = sub.id();
        long t = level.getGameTime();
        if (!gate(LAST_PARTICLE, id, t, 1)) return;
        // Example: s 0.5 gives big 0.125, and pace reaches 1.0 at speed 20.
        double big = s * s * s;                 // cubic emphasis on large scales
        double pace = Math.min(1.0, speed / 20.0); // 0→1 up to speed 20
        // Example: s 0.5 gives a radius of 0.4 + 0.7 + 0.15 = 1.25.
        double spread = 0.4 + 1.4 * s + 1.2 * big;   // wake radius
        double y = pos.y + 0.05;
        RandomSource rnd = level.getRandom();

        SimpleParticleType spray = snow
                ? SampCoastersParticles.SNOW_SPRAY.get()
                : SampCoastersParticles.WATER_SPRAY.get();

        // ── Wake at the wheels ─────────────────────────────────────────────
        if (snow) {
            level.sendParticles(ParticleTypes.SNOWFLAKE, pos.x, y + 0.3, pos.z,
                    6 + (int) (30 * s + 30 * big), spread, 0.2 + 0.4 * s, spread, 0.08);
        } else {
            // Water: splash plus a few bubbles.
            level.sendParticles(ParticleTypes.SPLASH, pos.x, y, pos.z,
                    8 + (int) (40 * s + 50 * big), spread, 0.1 + 0.3 * s, spread, 0.20);
            level.sendParticles(ParticleTypes.BUBBLE, pos.x, pos.y, pos.z,
                    3 + (int) (10 * s), spread * 0.8, 0.1, spread * 0.8, 0.05);
        }
        level.sendParticles(spray, pos.x, y + 0.2, pos.z,
                6 + (int) (30 * s + 30 * big), 0.3 + 0.5 * s, 0.10, 0.3 + 0.5 * s, 0.12 + 0.2 * s);

        // ── Side sheets, alternating left and right of the track ───────────
        double fx = tangent.x * travel, fz = tangent.z * travel;   // forward along travel
        // Rotating the forward vector 90 degrees about the vertical gives the sideways direction.
        double sideX = -fz, sideZ = fx;                            // horizontal perpendicular
        // Example: s 0.5 gives 3 + (int) (6.5 + 3.0) = 12 sheets.
        int sheets = 3 + (int) (13 * s + 24 * big);
        for (int i = 0; i < sheets; i++) {
            // Even indices go right of the track and odd indices go left.
            double side = (i & 1) == 0 ? 1.0 : -1.0;
            double out = (0.15 + 0.35 * s + 0.35 * big) * (0.6 + 0.8 * rnd.nextDouble());
            double up  = (0.3 + 0.45 * s + 0.45 * big) * (0.6 + 0.7 * rnd.nextDouble());
            double fwd = (0.1 + 0.3 * pace) * (rnd.nextDouble() - 0.2);
            double along = (rnd.nextDouble() - 0.5) * 1.2;             // spread along the run
            level.sendParticles(spray,
                    pos.x + sideX * side * 0.5 + fx * along, y + 0.15,
                    pos.z + sideZ * side * 0.5 + fz * along,
                    0, sideX * side * out + fx * fwd, up, sideZ * side * out + fz * fwd, 1.0);
        }

        // ── Crown of spray at the cart's front ─────────────────────────────
        int crown = 2 + (int) (8.0 * s + 10.0 * big);
        for (int i = 0; i < crown; i++) {
            double a = rnd.nextDouble() * Math.PI * 2.0;
            double r = 0.08 + 0.20 * s;
            level.sendParticles(spray,
                    pos.x + fx * 0.6, y + 0.2, pos.z + fz * 0.6, 0,
                    Math.cos(a) * r + fx * 0.25 * pace,
                    0.45 + 0.40 * s * rnd.nextDouble() + 0.30 * big,
                    Math.sin(a) * r + fz * 0.25 * pace, 1.0);
        }

        // ── Curtain thrown ahead, growing with the square of the scale ─────
        int curtain = (int) (18.0 * s * s);
        for (int i = 0; i < curtain; i++) {
            double ahead = 1.8 + rnd.nextDouble() * 2.2;
            double lateral = (rnd.nextDouble() - 0.5) * 2.6;
            level.sendParticles(spray,
                    pos.x + fx * ahead + sideX * lateral, y + 0.3,
                    pos.z + fz * ahead + sideZ * lateral,
                    0, fx * 0.12 * pace + sideX * lateral * 0.08,
                    0.55 + 0.5 * s * rnd.nextDouble(),
                    fz * 0.12 * pace + sideZ * lateral * 0.08, 1.0);
        }

        // ── Audio ──────────────────────────────────────────────────────────
        if (gate(LAST_SOUND, id, t, 24)) {
            float pitch = 0.92f + rnd.nextFloat() * 0.16f;

            if (snow) {
                // Snow: deep powder crack plus a snow-break body.
                play(level, pos.x, pos.y, pos.z, SoundEvents.POWDER_SNOW_BREAK,
                        SoundSource.BLOCKS, (float) (0.6 + 0.6 * s), pitch * 0.85f);
                play(level, pos.x, pos.y, pos.z, SoundEvents.SNOW_BREAK,
                        SoundSource.BLOCKS, (float) (0.5 + 0.5 * s), pitch);
                // Snow returns here so no water sound follows.
                return;
            }

            // Above scale 0.6 the big splash sound replaces the small one.
            if (s > 0.6) {
                // Big splash.
                play(level, pos.x, pos.y, pos.z, SampCoastersSoundEvents.SPLASH_BIG.get(),
                        SoundSource.BLOCKS, (float) (0.5 + 0.5 * s), pitch);
            } else {
                // Small splash.
                play(level, pos.x, pos.y, pos.z, SampCoastersSoundEvents.SPLASH.get(),
                        SoundSource.BLOCKS, (float) (0.4 + 0.6 * s), pitch);
            }
        }
    }

    /** Portal burst and sound for a reversal; the caller applies the velocity change. */
    private static void reverseFx(ServerPod sub, ServerLevel level, Vec3 pos) {
        // Effects only: the REVERSE case in apply() already changed the velocity.
        level.sendParticles(ParticleTypes.PORTAL, pos.x, pos.y + 0.2, pos.z,
                14, 0.35, 0.35, 0.35, 0.30);
        level.sendParticles(ParticleTypes.CLOUD, pos.x, pos.y + 0.2, pos.z,
                6, 0.2, 0.1, 0.2, 0.02);
        play(level, pos.x, pos.y, pos.z, SoundEvents.ENDER_EYE_DEATH, SoundSource.BLOCKS, 0.5f, 1.4f);
    }

    // ── Bookkeeping ────────────────────────────────────────────────────────

    /** Per-pod gate: true (and stamps) only when {@code minGap} ticks elapsed since the pod's last fire. */
    private static boolean gate(Map<UUID, Long> stamps, UUID id, long gameTime, int minGap) {
        // A failed check leaves the stamp unchanged, so the gap is always measured from the last
        // successful fire.
        Long last = stamps.get(id);
        if (last != null && gameTime - last < minGap) return false;
        stamps.put(id, gameTime);
        return true;
    }

    /** Drops effect stamps older than 200 ticks once the maps grow large. */
    private static void cleanup(long t) {
        // All five stamp maps are pruned only once LAST_PARTICLE passes 256 pods, using the same
        // 200-tick age.
        if (LAST_PARTICLE.size() > 256) {
            LAST_PARTICLE.entrySet().removeIf(e -> t - e.getValue() > 200);
            LAST_SNOW.entrySet().removeIf(e -> t - e.getValue() > 200);
            LAST_SOUND.entrySet().removeIf(e -> t - e.getValue() > 200);
            REVERSE_CD.entrySet().removeIf(e -> t - e.getValue() > 200);
            BRAKE_SEEN.entrySet().removeIf(e -> t - e.getValue() > 200);
        }
    }
}
