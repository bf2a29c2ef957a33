package dev.samp.sampcoasters.track.cart;

import dev.samp.sampcoasters.Config;
import dev.samp.sampcoasters.SampCoastersBlocks;
import dev.samp.sampcoasters.SampCoastersParticles;
import dev.samp.sampcoasters.compat.PhysicsStaffDragProbe;
import dev.samp.sampcoasters.physics.AirDragCompensation;
import dev.samp.sampcoasters.track.effector.CoasterCartTrackEffectorDrive;
import dev.samp.sampcoasters.track.graph.CoasterPathGraph;
import dev.samp.sampcoasters.track.graph.CoasterPathGraphManager;
import dev.samp.sampcoasters.track.graph.CoasterPathTraceEndpoints;
import dev.samp.sampcoasters.track.graph.CoasterPathTrackFrame;
import dev.samp.sampcoasters.track.graph.CoasterPathTrackFrame.GraphHit;
import dev.samp.sampcoasters.track.graph.CoasterPathTrackFrame.TrackBasis;
import dev.samp.sampphysics.api.LevelPods;
import dev.samp.sampphysics.api.Pod;
import dev.samp.sampphysics.api.Pods;
import dev.samp.sampphysics.api.ServerPod;
import dev.samp.sampphysics.api.ServerPods;
import dev.samp.sampphysics.api.Solver;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;

/**
 * Server-side coaster bearing snap: each pre-physics tick the cart's representative bearing is matched against the
 * path graph. In range it is engaged to the rail (guide constraint, or a full reseat while Sable Staff grabs the cart
 * or on the kinematic pipeline); out of range, at a terminal open end, or while the staff lock is active it is
 * disengaged. Glue-peel sound/slime and re-engage sparks are played on those transitions.
 * <p>Edge phase anchors to the cart bearing (zone position transformed to world via {@link Pod#pose()}).
 * While engaged the search radius is {@link #MAX_TRACK_SNAP_DISTANCE_BLOCKS}; while disengaged it shrinks to
 * {@link #RE_ENGAGE_TRACK_SNAP_DISTANCE_BLOCKS}.</p>
 */
public final class CoasterCartTrackSnap {

    /** Engaged search distance (bearing ↔ graph). */
    public static final double MAX_TRACK_SNAP_DISTANCE_BLOCKS = 2.5;
    public static final double MAX_TRACK_SNAP_DIST_SQ =
            MAX_TRACK_SNAP_DISTANCE_BLOCKS * MAX_TRACK_SNAP_DISTANCE_BLOCKS;

    /** Engaged search distance while Sable Staff is grabbing the cart. */
    public static final double STAFF_DRAG_ENGAGED_TRACK_SNAP_DISTANCE_BLOCKS = 1.5;
    public static final double STAFF_DRAG_ENGAGED_TRACK_SNAP_DIST_SQ =
            STAFF_DRAG_ENGAGED_TRACK_SNAP_DISTANCE_BLOCKS * STAFF_DRAG_ENGAGED_TRACK_SNAP_DISTANCE_BLOCKS;

    /**
     * Re-engage after a disengage: while {@link #BEARING_DISENGAGED} is true, only accept snap when
     * {@code distance(bearing, graphHit.point())} is at most this many blocks.
     */
    public static final double RE_ENGAGE_TRACK_SNAP_DISTANCE_BLOCKS = 1.0;
    public static final double RE_ENGAGE_TRACK_SNAP_DIST_SQ =
            RE_ENGAGE_TRACK_SNAP_DISTANCE_BLOCKS * RE_ENGAGE_TRACK_SNAP_DISTANCE_BLOCKS;

    /**
     * Max angle (degrees) between the cart body "up" direction and the rail-basis "up" at the candidate
     * hit point. Re-engage is rejected beyond this, so a tipped or upside-down cart does not re-glue.
     * Applied only when {@link #BEARING_DISENGAGED} is true.
     */
    public static final double RE_ENGAGE_MAX_NORMAL_ANGLE_DEGREES = 80.0;
    /**
     * cos(80°) ≈ 0.174. A dot product at or above this means at most 80° between the up axes, and
     * an upside-down cart gives a negative dot.
     */
    private static final double RE_ENGAGE_MIN_NORMAL_DOT = Math.cos(Math.toRadians(RE_ENGAGE_MAX_NORMAL_ANGLE_DEGREES));

    /** After disengaging at a terminal open end, re-snap is blocked for this many game ticks. */
    public static final int ENDPOINT_REENGAGE_COOLDOWN_TICKS = 5;

    /** Distance to an open path end within which the cart disengages. */
    public static final double OPEN_PATH_END_MATCH_BLOCKS = 0.14;
    private static final double OPEN_PATH_END_MATCH_DIST_SQ =
            OPEN_PATH_END_MATCH_BLOCKS * OPEN_PATH_END_MATCH_BLOCKS;

    private static final double SNAP_OFFSET_BLOCKS_ALONG_TRACK_UP = 5.0 / 16.0;

    /**
     * When the staff releases (or locks) the cart farther than this from the ideal snap center, the glue-peel
     * sound plays and slime particles are scheduled.
     */
    private static final double GLUE_PEEL_STAFF_RELEASE_BLOCKS = 0.22;
    /**
     * The squared form of 0.22 blocks (0.22² = 0.0484), kept as a literal. Update both values
     * together.
     */
    private static final double GLUE_PEEL_STAFF_RELEASE_DIST_SQ = 0.0484;

    private static final int GLUE_SNAP_SLIME_PARTICLE_COUNT = 28;
    private static final double GLUE_SNAP_SLIME_RING_RADIUS_MIN_BLOCKS = 0.56;
    private static final double GLUE_SNAP_SLIME_RING_RADIUS_SPREAD_BLOCKS = 0.16;
    private static final double GLUE_SNAP_SLIME_PARTICLE_SPEED = 0.18;
    private static final double GLUE_SNAP_SLIME_UPWARD_SPEED_MIN = 0.10;
    private static final double GLUE_SNAP_SLIME_UPWARD_SPEED_SPREAD = 0.10;
    private static final Map<ServerPod, PendingGlueSnapParticles> GLUE_SNAP_PARTICLES_PENDING =
            Collections.synchronizedMap(new WeakHashMap<>());

    /** Re-engage sparks: count scales with bearing linear speed; at most this many in total. */
    private static final int RE_ENGAGE_SPARK_COUNT_MAX = 9;
    private static final double RE_ENGAGE_SPARK_COUNT_FULL_BODY_SPEED_BLOCKS = 20.0;

    private static final double RE_ENGAGE_LINE_HALF_LENGTH_TANGENT_BLOCKS = 0.5;
    /** Shift spark segments along the rail normal so particles spawn slightly off the track surface. */
    private static final double RE_ENGAGE_SPAWN_ALONG_NORMAL_BLOCKS = 0.40;
    private static final double RE_ENGAGE_SPAWN_BINORMAL_OFFSET_BLOCKS = 0.6;
    private static final double RE_ENGAGE_VEL_BINORMAL_BASE_BLOCKS = 0.03;
    private static final double RE_ENGAGE_VEL_BINORMAL_PER_TOTAL_BODY_SPEED = 0.01;
    private static final double RE_ENGAGE_VEL_BINORMAL_BODY_SPEED_CAP_BLOCKS = 3.0;
    private static final double RE_ENGAGE_VEL_NORMAL_BLOCKS = 0.06;
    private static final double RE_ENGAGE_VEL_JITTER_TANGENT_BASE_BLOCKS = 0.02;
    private static final double RE_ENGAGE_VEL_JITTER_TANGENT_PER_BODY_SPEED = 0.018;
    private static final double RE_ENGAGE_VEL_JITTER_TANGENT_MAX_HALF_WIDTH_BLOCKS = 0.45;
    private static final double RE_ENGAGE_VEL_JITTER_BINORMAL_MULT_HALF_WIDTH = 0.30;
    private static final double RE_ENGAGE_VEL_JITTER_NORMAL_BLOCKS = 0.05;

    /** Do not emit sparks when bearing linear speed is below this (slow re-snaps stay quiet). */
    private static final double RE_ENGAGE_SPARK_MIN_BODY_SPEED_BLOCKS = 0.1;

    /**
     * {@code count} in {@link ServerLevel#sendParticles(net.minecraft.core.particles.ParticleOptions, double, double, double, int, double, double, double, double)}:
     * {@code 0} sends a single particle whose x/y/z offsets are used as its velocity, scaled by the speed argument.
     */
    private static final int PARTICLE_PACKET_COUNT_EXACT = 0;
    /** Speed argument for {@link #PARTICLE_PACKET_COUNT_EXACT} sends. */
    private static final double PARTICLE_VELOCITY_PACKET_SPEED = 1.0;

    /**
     * Keyed weakly by sublevel, so entries vanish when the sublevel is collected. Removal is still
     * done explicitly in tearDownAllRailCouplingForSub.
     */
    private static final Map<ServerPod, Boolean> BEARING_DISENGAGED = Collections.synchronizedMap(new WeakHashMap<>());
    /** Per-cart game-time until which re-snap is blocked after a terminal open-end disengage. */
    private static final Map<ServerPod, Long> ENDPOINT_REENGAGE_AFTER_GAME_TIME = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Whether world motion opposes {@link TrackBasis#forward()} for this cart. Set on the first snap of an engagement;
     * cleared on disengage and when the cart sublevel is removed.
     */
    private static final Map<ServerPod, Boolean> ENGAGED_TRAVEL_NEGATES_EDGE_TANGENT = Collections.synchronizedMap(new WeakHashMap<>());

    /** Previous-tick {@link PhysicsStaffDragProbe#isPhysicsStaffGrabbing(ServerLevel, ServerPod)}. */
    private static final Map<ServerPod, Boolean> PHYSICS_STAFF_GRABBING_PREV = Collections.synchronizedMap(new WeakHashMap<>());

    /** Previous-tick {@link PhysicsStaffDragProbe#isPhysicsStaffLocked(ServerLevel, ServerPod)}. */
    private static final Map<ServerPod, Boolean> PHYSICS_STAFF_LOCKED_PREV = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Last {@link Level#getGameTime()} when {@link #tryPlayGluePeelDisengageSound} played for this cart, so the
     * peel sound plays at most once per tick. Cleared in {@link #tearDownAllRailCouplingForSub}.
     */
    private static final Map<ServerPod, Long> GLUE_PEEL_SOUND_AT_GAME_TIME = Collections.synchronizedMap(new WeakHashMap<>());

    /** Search distance on the kinematic (static) pipeline. */
    private static final double KINEMATIC_SNAP_DIST_SQ = 9.0;

    private CoasterCartTrackSnap() {}

    /**
     * Search radius squared: short while {@link #BEARING_DISENGAGED} is true, slightly reduced while the staff grabs.
     */
    public static double engagedTrackSearchDistSq(boolean wasDisengaged, boolean staffGrabbing) {
        if (wasDisengaged) {
            // Equals RE_ENGAGE_TRACK_SNAP_DIST_SQ (1.0). The engaged radius is larger than this
            // re-engage radius, so once glued the cart stays on through small wobble, but it must
            // come within 1 block to re-glue.
            return RE_ENGAGE_TRACK_SNAP_DISTANCE_BLOCKS * RE_ENGAGE_TRACK_SNAP_DISTANCE_BLOCKS;
        }
        return staffGrabbing ? STAFF_DRAG_ENGAGED_TRACK_SNAP_DIST_SQ : MAX_TRACK_SNAP_DIST_SQ;
    }

    private static boolean isTrackHostedOnSubLevel(ServerLevel level, CoasterPathTrackFrame.GraphHit hit) {
        return CoasterPathGraphManager.edgeHostedOnPod(level, hit.edge());
    }

    /**
     * Bearing snap alignment: compares the cart body's world-up to the rail {@link TrackBasis#up()} at the hit.
     */
    public static boolean normalsAllowReengage(Pod sub, Level level, CoasterPathTrackFrame.GraphHit hit) {
        Vec3 cartUp = bodyUpWorld(sub);
        Vec3 trackUp = CoasterPathTrackFrame.trackBasisAtHit(level, hit).up();
        // A zero-length up vector has no direction, so re-engage is refused rather than
        // normalizing it to NaN.
        if (cartUp.lengthSqr() < 1e-12 || trackUp.lengthSqr() < 1e-12) {
            return false;
        }
        double dot = cartUp.normalize().dot(trackUp.normalize());
        return dot >= RE_ENGAGE_MIN_NORMAL_DOT;
    }

    private static boolean isKinematicPipeline(Solver physics) {
        return physics.isStill();
    }

    private static Vec3 bodyUpWorld(Pod sub) {
        Vector3d up = new Vector3d(0.0, 1.0, 0.0);
        sub.pose().rotation().transform(up);
        return new Vec3(up.x, up.y, up.z);
    }

    /** Sublevels that had a cart bearing on a previous tick; used to wake the body once the cart is gone. */
    private static final Set<ServerPod> WAS_CART = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    /** Clears the rail guide and all per-cart snap state. */
    private static void tearDownAllRailCouplingForSub(ServerPod sub) {
        CoasterTrackGuideConstraint.remove(sub);
        CoasterCartTrackHitCache.remove(sub);
        BEARING_DISENGAGED.remove(sub);
        ENDPOINT_REENGAGE_AFTER_GAME_TIME.remove(sub);
        PHYSICS_STAFF_GRABBING_PREV.remove(sub);
        PHYSICS_STAFF_LOCKED_PREV.remove(sub);
        GLUE_PEEL_SOUND_AT_GAME_TIME.remove(sub);
        GLUE_SNAP_PARTICLES_PENDING.remove(sub);
        ENGAGED_TRAVEL_NEGATES_EDGE_TANGENT.remove(sub);
    }

    private static Vec3 bodyTravelForwardWorld(Quaterniondc bodyOrientation) {
        Vector3d v = new Vector3d(0.0, 0.0, -1.0);
        bodyOrientation.transform(v);
        return new Vec3(v.x, v.y, v.z);
    }

    private static TrackBasis alignedTrackBasis(TrackBasis raw, boolean negateEdgeTangent) {
        if (!negateEdgeTangent) {
            return raw;
        }
        // Forward and right are negated together while up is kept, so the basis stays right-handed
        // and only its heading turns 180°.
        return new TrackBasis(raw.forward().scale(-1.0), raw.right().scale(-1.0), raw.up());
    }

    private static boolean computeTravelNegatesEdgeTangent(ServerPod sub, Level level, GraphHit graphHit) {
        TrackBasis raw = CoasterPathTrackFrame.trackBasisAtHit(level, graphHit);
        Vec3 travel = bodyTravelForwardWorld(sub.pose().rotation());
        // The body travel axis is local −Z. A negative dot with the edge tangent means the cart
        // faces against the edge direction, so the basis must be flipped.
        return travel.dot(raw.forward()) < 0.0;
    }

    private static boolean negateEdgeTangentForSnap(ServerPod sub, Level level, GraphHit graphHit) {
        TrackBasis raw = CoasterPathTrackFrame.trackBasisAtHit(level, graphHit);
        // No direction is locked yet for this engagement, so it is derived fresh from the current
        // pose.
        if (!ENGAGED_TRAVEL_NEGATES_EDGE_TANGENT.containsKey(sub)) {
            return computeTravelNegatesEdgeTangent(sub, level, graphHit);
        }
        boolean lockedNegate = Boolean.TRUE.equals(ENGAGED_TRAVEL_NEGATES_EDGE_TANGENT.get(sub));
        Vec3 travel = bodyTravelForwardWorld(sub.pose().rotation());
        Vec3 alignedForward = alignedTrackBasis(raw, lockedNegate).forward();
        // If the locked direction now points against the body's travel axis (for example after
        // crossing onto an edge traced the opposite way), the flag flips for this snap. The stored
        // value itself is left unchanged here.
        if (alignedForward.dot(travel) < 0.0) {
            return !lockedNegate;
        }
        return lockedNegate;
    }

    private static Vec3 idealRepresentativeSnapCenterWorld(
            ServerLevel level,
            GraphHit graphHit,
            boolean negateEdgeTangent) {
        TrackBasis basis = alignedTrackBasis(CoasterPathTrackFrame.trackBasisAtHit(level, graphHit), negateEdgeTangent);
        Vec3 trackUp = basis.up();
        // A degenerate rail up falls back to world +Y, so the offset stays defined.
        if (trackUp.lengthSqr() < 1e-12) {
            trackUp = new Vec3(0.0, 1.0, 0.0);
        } else {
            trackUp = trackUp.normalize();
        }
        // The snap center sits 5/16 block along the rail up from the hit point. applySnap computes
        // the same target, so the peel distance check matches where a snap would land.
        return graphHit.point().add(trackUp.scale(SNAP_OFFSET_BLOCKS_ALONG_TRACK_UP));
    }

    /** Remove the component of {@code v} along unit {@code unitDir}. */
    private static Vec3 projectPerpendicular(Vec3 v, Vec3 unitDir) {
        return v.subtract(unitDir.scale(v.dot(unitDir)));
    }

    /**
     * Ring frame for glue-peel slime: center is the midpoint between the plot seam top (0.75 above the bearing block)
     * and a point 0.25 along the path up from the path anchor of the nearest rail hit (or the seam top if there is no
     * hit). The ring plane is perpendicular to {@code top - bottom}; axis U comes from the track right/forward when a
     * hit exists.
     */
    private static GlueSeamRingFrame computeGlueSeamRingFrame(
            ServerLevel sl,
            ServerPod sub,
            CoasterPathGraph graph,
            BlockPos bearingPlotPos,
            Vec3 bearingWorld,
            boolean negateEdgeTangent) {
        double seamY = 0.75;
        Vec3 seamTopPlot = new Vec3(
                bearingPlotPos.getX() + 0.5,
                bearingPlotPos.getY() + seamY,
                bearingPlotPos.getZ() + 0.5);
        Vec3 seamTopWorld = sub.pose().toWorld(seamTopPlot);
        Vec3 seamBottomWorld = seamTopWorld;
        TrackBasis basis = null;
        // With no edges there is no hit, so the bottom equals the top and the ring falls back to
        // the body-up normal.
        if (!graph.edges().isEmpty()) {
            GraphHit hit = CoasterCartTrackHitCache.nearestGraphHit(
                    sl, graph, sub, bearingWorld, MAX_TRACK_SNAP_DIST_SQ, new boolean[1]);
            hit = CoasterCartRailSnapEligibility.filterHitForBearing(sub, sl, hit);
            if (hit != null) {
                basis = alignedTrackBasis(CoasterPathTrackFrame.trackBasisAtHit(sl, hit), negateEdgeTangent);
                Quaterniond qPath = CoasterPathTrackFrame.quaternionFromTrackBasis(basis);
                Vec3 pathAnchorBottom = CoasterPathTrackFrame.pathAnchorForSnappedBlock(sl, hit);
                // Offsets 0.25 along the path basis's local up, so the bottom point follows the
                // rail tilt.
                Vector3d off = new Vector3d(0.0, 0.25, 0.0);
                qPath.transform(off);
                seamBottomWorld = pathAnchorBottom.add(off.x, off.y, off.z);
            }
        }
        return buildGlueSeamRingFrame(sub, seamTopWorld, seamBottomWorld, basis);
    }

    /**
     * Glue slime ring from the plot seam top only (degenerate stretch), without a graph lookup.
     */
    private static GlueSeamRingFrame computePlotLocalGlueSeamRingFrame(ServerPod sub, BlockPos bearingPlotPos) {
        double seamY = 0.75;
        Vec3 seamPlot = new Vec3(
                bearingPlotPos.getX() + 0.5,
                bearingPlotPos.getY() + seamY,
                bearingPlotPos.getZ() + 0.5);
        Vec3 seamWorld = sub.pose().toWorld(seamPlot);
        return buildGlueSeamRingFrame(sub, seamWorld, seamWorld, null);
    }

    private static GlueSeamRingFrame buildGlueSeamRingFrame(
            ServerPod sub, Vec3 seamTopWorld, Vec3 seamBottomWorld, @Nullable TrackBasis basis) {
        // The ring sits halfway between the rail-side anchor and the plot seam.
        Vec3 center = seamBottomWorld.lerp(seamTopWorld, 0.5);
        Vec3 stretch = seamTopWorld.subtract(seamBottomWorld);
        double stretchLenSq = stretch.lengthSqr();
        Vec3 stretchDir;
        if (stretchLenSq > 1.0e-12) {
            stretchDir = stretch.scale(1.0 / Math.sqrt(stretchLenSq));
        } else {
            // No distinct bottom anchor: use the body "up" in world space as the ring normal.
            Vector3d bodyUp = new Vector3d(0.0, 1.0, 0.0);
            sub.pose().rotation().transform(bodyUp);
            stretchDir = new Vec3(bodyUp.x, bodyUp.y, bodyUp.z);
        }

        Vec3 axisU;
        if (basis != null) {
            axisU = projectPerpendicular(basis.right(), stretchDir);
            // Right is parallel to the stretch, so it cannot span the ring plane; forward is used
            // instead.
            if (axisU.lengthSqr() < 1.0e-12) {
                axisU = projectPerpendicular(basis.forward(), stretchDir);
            }
        } else {
            Vector3d rx = new Vector3d(1.0, 0.0, 0.0);
            sub.pose().rotation().transform(rx);
            axisU = projectPerpendicular(new Vec3(rx.x, rx.y, rx.z), stretchDir);
            // Body X is parallel to the ring normal, so body Z is used instead.
            if (axisU.lengthSqr() < 1.0e-12) {
                Vector3d rz = new Vector3d(0.0, 0.0, 1.0);
                sub.pose().rotation().transform(rz);
                axisU = projectPerpendicular(new Vec3(rz.x, rz.y, rz.z), stretchDir);
            }
        }
        axisU = axisU.normalize();
        Vec3 axisV = stretchDir.cross(axisU).normalize();
        return new GlueSeamRingFrame(center, axisU, axisV);
    }

    private static void spawnGlueSnapSlimeParticles(ServerLevel level, GlueSeamRingFrame frame) {
        BlockParticleOption options = new BlockParticleOption(ParticleTypes.BLOCK, Blocks.SLIME_BLOCK.defaultBlockState());
        RandomSource rand = level.getRandom();
        int n = GLUE_SNAP_SLIME_PARTICLE_COUNT;
        for (int i = 0; i < n; i++) {
            // Each particle stays in its own 1/n slice of the circle, jittered by up to 40% of
            // that slice, so the ring stays evenly covered.
            double theta = (Math.PI * 2.0) * (i + rand.nextDouble() * 0.4) / n;
            double r = GLUE_SNAP_SLIME_RING_RADIUS_MIN_BLOCKS
                    + rand.nextDouble() * GLUE_SNAP_SLIME_RING_RADIUS_SPREAD_BLOCKS;
            Vec3 outward = frame.axisU().scale(Math.cos(theta)).add(frame.axisV().scale(Math.sin(theta)));
            // Skipped if both ring axes are degenerate, so no NaN direction is sent.
            if (outward.lengthSqr() < 1.0e-12) {
                continue;
            }
            Vec3 radial = outward.normalize();
            Vec3 spawn = frame.center().add(radial.scale(r));
            double speed = GLUE_SNAP_SLIME_PARTICLE_SPEED * (0.8 + rand.nextDouble() * 0.45);
            double upSpeed = GLUE_SNAP_SLIME_UPWARD_SPEED_MIN + rand.nextDouble() * GLUE_SNAP_SLIME_UPWARD_SPEED_SPREAD;
            Vec3 vel = radial.scale(speed).add(0.0, upSpeed, 0.0);
            level.sendParticles(options, spawn.x, spawn.y, spawn.z, PARTICLE_PACKET_COUNT_EXACT, vel.x, vel.y, vel.z, 1.0);
        }
    }

    private static void scheduleGlueSnapParticles(
            ServerPod sub, long disengageGameTime, BlockPos bearingPlotPos, boolean negateEdgeTangent) {
        scheduleGlueSnapParticles(sub, disengageGameTime, bearingPlotPos, negateEdgeTangent, false);
    }

    /**
     * @param plotLocalSeamOnly use {@link #computePlotLocalGlueSeamRingFrame} (seam top only) instead of a graph
     *                          {@code nearestGraphHit}.
     */
    private static void scheduleGlueSnapParticles(
            ServerPod sub,
            long disengageGameTime,
            BlockPos bearingPlotPos,
            boolean negateEdgeTangent,
            boolean plotLocalSeamOnly) {
        /* Spawn 3 ticks after the peel. */
        GLUE_SNAP_PARTICLES_PENDING.put(
                sub, new PendingGlueSnapParticles(
                        disengageGameTime + 3L,
                        bearingPlotPos.immutable(),
                        negateEdgeTangent,
                        plotLocalSeamOnly));
    }

    private static void tickScheduledGlueSnapParticles(ServerLevel sl, ServerPod sub, CoasterPathGraph graph, long gameTime) {
        PendingGlueSnapParticles pending = GLUE_SNAP_PARTICLES_PENDING.get(sub);
        // Not due yet: the entry is kept so that a later tick spawns it.
        if (pending == null || gameTime < pending.spawnAtGameTime()) {
            return;
        }
        // Removed before the checks below, so a pending ring that cannot spawn is dropped rather
        // than retried every tick.
        GLUE_SNAP_PARTICLES_PENDING.remove(sub);
        if (sub.isRemoved()) {
            return;
        }
        // The current bearing is only checked for existence; the ring uses the bearing position
        // captured when the peel was scheduled.
        BlockPos bearingPlotPos = representativeBearingZonePos(sub);
        if (bearingPlotPos == null) {
            return;
        }
        GlueSeamRingFrame frame = pending.plotLocalSeamOnly()
                ? computePlotLocalGlueSeamRingFrame(sub, pending.bearingPlotPos())
                : computeGlueSeamRingFrame(
                        sl, sub, graph, pending.bearingPlotPos(),
                        sub.pose().toWorld(Vec3.atCenterOf(pending.bearingPlotPos())),
                        pending.negateEdgeTangent());
        spawnGlueSnapSlimeParticles(sl, frame);
    }

    /**
     * Glue-peel disengage sound (trapdoor close + slime place) at {@code soundPos}; plays at most once per game tick
     * per cart.
     */
    private static void tryPlayGluePeelDisengageSound(ServerLevel sl, ServerPod sub, long gameTime, Vec3 soundPos) {
        synchronized (GLUE_PEEL_SOUND_AT_GAME_TIME) {
            // Checking and writing happen under the map's own lock, so two callers in the same
            // tick cannot both play the sound.
            if (Objects.equals(GLUE_PEEL_SOUND_AT_GAME_TIME.get(sub), Long.valueOf(gameTime))) {
                return;
            }
            GLUE_PEEL_SOUND_AT_GAME_TIME.put(sub, gameTime);
        }
        BlockPos soundPosBlock = BlockPos.containing(soundPos);
        sl.playSound(null, soundPosBlock, SoundEvents.IRON_TRAPDOOR_CLOSE, SoundSource.BLOCKS, 0.35F, 0.85F);
        sl.playSound(null, soundPosBlock, SoundEvents.SLIME_BLOCK_PLACE, SoundSource.BLOCKS, 0.45F, 1.0F);
    }

    public static void onPrePhysicsTick(Solver physics, double dt) {
        ServerLevel sl = physics.level();
        LevelPods raw = Pods.in(sl);
        if (!(raw instanceof ServerPods container)) {
            return;
        }

        CoasterPathGraph graph = CoasterPathGraphManager.get(sl);
        boolean hasEdges = !graph.edges().isEmpty();
        List<CoasterPathTraceEndpoints.OpenEndRef> openPathEndRefs =
                hasEdges ? CoasterCartTrackHitCache.openEndRefs(sl, graph) : List.of();
        long gameTime = sl.getGameTime();

        for (ServerPod sub : container.all()) {
            if (sub.isRemoved()) {
                tearDownAllRailCouplingForSub(sub);
                CoasterCartKinematicDrive.clear(sub);
                continue;
            }
            // A duplicate was resolved this tick, so cached bearing scan data is stale.
            if (CoasterCartDuplicateEnforcer.enforceSingleCart(sub)) {
                CoasterCartBearingTickCache.invalidate(sub);
            }

            BlockPos bearingPlotPos = representativeBearingZonePos(sub);
            if (bearingPlotPos == null) {
                // The cart block is gone; wake the body once so physics resumes after the snap
                // coupling is removed.
                if (WAS_CART.remove(sub)) {
                    physics.wake(sub);
                }
                tearDownAllRailCouplingForSub(sub);
                CoasterCartBlock.syncZoneSnapEngaged(sub, false);
                CoasterCartTrainLinkConstraint.onCartRemoved(sub);
                CoasterCartKinematicDrive.clear(sub);
                continue;
            }

            WAS_CART.add(sub);

            // Refreshes the logical pose before reading it below, so bearing positions use the
            // current physics state.
            physics.readPose(sub);
            // Kinematic pipeline (unless the staff lock is active): advance along the rail and reseat the cart
            // on the hit every tick.
            if (isKinematicPipeline(physics)
                    && !PhysicsStaffDragProbe.isPhysicsStaffLocked(sl, sub)) {
                Vec3 kBearingPlot = Vec3.atCenterOf(bearingPlotPos);
                Vec3 kBearingWorld = sub.pose().toWorld(kBearingPlot);
                GraphHit kHit = hasEdges
                        ? CoasterCartTrackHitCache.nearestGraphHit(
                        sl, graph, sub, kBearingWorld, KINEMATIC_SNAP_DIST_SQ, new boolean[1])
                        : null;
                kHit = CoasterCartRailSnapEligibility.filterHitForBearing(sub, sl, kHit);
                if (kHit == null) {
                    // No rail in range: leave the body where it is.
                    CoasterCartKinematicDrive.clear(sub);
                    CoasterCartBlock.syncZoneSnapEngaged(sub, false);
                    continue;
                }
                // The kinematic path always counts as engaged, so a later switch back starts from
                // an engaged state.
                BEARING_DISENGAGED.remove(sub);
                if (!ENGAGED_TRAVEL_NEGATES_EDGE_TANGENT.containsKey(sub)) {
                    ENGAGED_TRAVEL_NEGATES_EDGE_TANGENT.put(sub, computeTravelNegatesEdgeTangent(sub, sl, kHit));
                }
                boolean kNegate = negateEdgeTangentForSnap(sub, sl, kHit);
                GraphHit driveHit = CoasterCartKinematicDrive.advance(sl, graph, sub, kBearingWorld);
                // Prefers the hit advanced by the kinematic drive and falls back to the nearest
                // hit if the drive returns none.
                applySnap(sub, sl, physics, driveHit != null ? driveHit : kHit, kBearingWorld, kBearingPlot, kNegate);
                CoasterCartBlock.syncZoneSnapEngaged(sub, true);
                continue;
            }

            // Spawn any slime peel scheduled on an earlier tick.
            tickScheduledGlueSnapParticles(sl, sub, graph, gameTime);

            boolean wasDisengaged = Boolean.TRUE.equals(BEARING_DISENGAGED.get(sub));
            // Staff lock: disengage and skip all rail coupling while it lasts.
            boolean staffFrozenNow = PhysicsStaffDragProbe.isPhysicsStaffLocked(sl, sub);
            // put returns the previous value, so this reads last tick's lock state and stores this
            // tick's in one step.
            boolean staffWasFrozen = Boolean.TRUE.equals(PHYSICS_STAFF_LOCKED_PREV.put(sub, staffFrozenNow));
            if (staffFrozenNow) {
                if (!wasDisengaged) {
                    // On the first locked tick, peel if the cart sits noticeably off the ideal snap center.
                    if (!staffWasFrozen) {
                        Vec3 bearingPlot = Vec3.atCenterOf(bearingPlotPos);
                        Vec3 bearingWorld = sub.pose().toWorld(bearingPlot);
                        if (hasEdges) {
                            GraphHit freezeHit = CoasterCartTrackHitCache.nearestGraphHit(
                                    sl, graph, sub, bearingWorld, MAX_TRACK_SNAP_DIST_SQ, new boolean[1]);
                            freezeHit = CoasterCartRailSnapEligibility.filterHitForBearing(sub, sl, freezeHit);
                            if (freezeHit != null) {
                                boolean negateEdgeTangent = negateEdgeTangentForSnap(sub, sl, freezeHit);
                                Vec3 idealSnap = idealRepresentativeSnapCenterWorld(sl, freezeHit, negateEdgeTangent);
                                if (bearingWorld.distanceToSqr(idealSnap) > GLUE_PEEL_STAFF_RELEASE_DIST_SQ) {
                                    tryPlayGluePeelDisengageSound(sl, sub, gameTime, bearingWorld);
                                    scheduleGlueSnapParticles(
                                            sub, gameTime, bearingPlotPos, negateEdgeTangent, true);
                                }
                            }
                        }
                    }
                    // Stays disengaged while locked. The travel direction is dropped so re-engage
                    // re-derives it from the pose.
                    BEARING_DISENGAGED.put(sub, Boolean.TRUE);
                    ENGAGED_TRAVEL_NEGATES_EDGE_TANGENT.remove(sub);
                }
                CoasterTrackGuideConstraint.remove(sub);
                CoasterCartTrackHitCache.clearEngagedTick(sub);
                CoasterCartBlock.syncZoneSnapEngaged(sub, false);
                continue;
            }

            Vec3 bearingPlot = Vec3.atCenterOf(bearingPlotPos);
            Vec3 bearingWorld = sub.pose().toWorld(bearingPlot);
            boolean staffGrabbingNow = PhysicsStaffDragProbe.isPhysicsStaffGrabbing(sl, sub);
            double searchDistSq = engagedTrackSearchDistSq(wasDisengaged, staffGrabbingNow);
            // Set by the hit search when the hit lies on sub-level-hosted track.
            boolean[] outSubLevelTrack = new boolean[] {false};
            GraphHit graphHit = hasEdges
                    ? CoasterCartTrackHitCache.nearestGraphHit(
                            sl, graph, sub, bearingWorld, searchDistSq, outSubLevelTrack)
                    : null;
            graphHit = CoasterCartRailSnapEligibility.filterHitForBearing(sub, sl, graphHit);

            // Step 1: endpoint re-engage cooldown (see {@link #ENDPOINT_REENGAGE_COOLDOWN_TICKS}).
            long reengageBlockedUntil = ENDPOINT_REENGAGE_AFTER_GAME_TIME.getOrDefault(sub, 0L);
            boolean endpointCooldownActive = gameTime < reengageBlockedUntil;

            boolean hitIsTerminalOpenPathEnd =
                    graphHit != null
                            && shouldDisengageAtOpenEndHit(sl, graph, graphHit, openPathEndRefs);

            // Step 2: during the cooldown, or at a terminal open end, stay disengaged.
            boolean staffWasGrabbing = Boolean.TRUE.equals(PHYSICS_STAFF_GRABBING_PREV.put(sub, staffGrabbingNow));
            // Only a present hit blocks here; with no hit the normal out-of-range disengage below
            // handles it.
            if (graphHit != null && endpointCooldownActive) {
                if (!wasDisengaged) {
                    sl.playSound(null, BlockPos.containing(bearingWorld),
                            SoundEvents.IRON_TRAPDOOR_CLOSE, SoundSource.BLOCKS, 0.35F, 0.85F);
                    BEARING_DISENGAGED.put(sub, Boolean.TRUE);
                    ENGAGED_TRAVEL_NEGATES_EDGE_TANGENT.remove(sub);
                }
                CoasterTrackGuideConstraint.remove(sub);
                // Clear stale tick data so re-engage after cooldown builds a fresh {@link CoasterCartTrackHitCache#engagedTickFrame}.
                CoasterCartTrackHitCache.clearEngagedTick(sub);
                CoasterCartBlock.syncZoneSnapEngaged(sub, false);
                continue;
            }
            if (graphHit != null && hitIsTerminalOpenPathEnd) {
                if (!wasDisengaged) {
                    sl.playSound(
                            null,
                            BlockPos.containing(bearingWorld),
                            SoundEvents.IRON_TRAPDOOR_CLOSE,
                            SoundSource.BLOCKS,
                            0.35F,
                            0.85F);
                    BEARING_DISENGAGED.put(sub, Boolean.TRUE);
                    ENGAGED_TRAVEL_NEGATES_EDGE_TANGENT.remove(sub);
                }
                CoasterTrackGuideConstraint.remove(sub);
                // Starts the 5-tick cooldown. For example, a disengage at tick 100 blocks re-snap
                // while the game time is below 105.
                ENDPOINT_REENGAGE_AFTER_GAME_TIME.put(sub, gameTime + ENDPOINT_REENGAGE_COOLDOWN_TICKS);
                CoasterCartTrackHitCache.clearEngagedTick(sub);
                CoasterCartBlock.syncZoneSnapEngaged(sub, false);
                continue;
            }

            // Glue peel when the staff releases the cart noticeably off the ideal snap center.
            if (staffWasGrabbing
                    && !staffGrabbingNow
                    && graphHit != null
                    && !wasDisengaged) {
                boolean negateEdgeTangent = negateEdgeTangentForSnap(sub, sl, graphHit);
                Vec3 idealSnap = idealRepresentativeSnapCenterWorld(sl, graphHit, negateEdgeTangent);
                if (bearingWorld.distanceToSqr(idealSnap) > GLUE_PEEL_STAFF_RELEASE_DIST_SQ) {
                    tryPlayGluePeelDisengageSound(sl, sub, gameTime, bearingWorld);
                    scheduleGlueSnapParticles(sub, gameTime, bearingPlotPos, negateEdgeTangent);
                }
            }

            // Step 3: normal disengage/re-engage on the track search sphere (see {@link #engagedTrackSearchDistSq}).
            boolean inRange = graphHit != null;
            // Re-engage from a disengaged state also requires the cart body's up axis to align with the rail up.
            boolean normalAllowsReengage = !wasDisengaged
                    || graphHit == null
                    || normalsAllowReengage(sub, sl, graphHit);
            if (inRange && normalAllowsReengage) {
                // No stored direction means this engagement just began, so it is locked from the
                // current pose.
                boolean firstSnapSession = !ENGAGED_TRAVEL_NEGATES_EDGE_TANGENT.containsKey(sub);
                if (firstSnapSession) {
                    ENGAGED_TRAVEL_NEGATES_EDGE_TANGENT.put(sub, computeTravelNegatesEdgeTangent(sub, sl, graphHit));
                }
                boolean negateEdgeTangent = negateEdgeTangentForSnap(sub, sl, graphHit);
                if (wasDisengaged) {
                    BEARING_DISENGAGED.remove(sub);
                    Vector3d bodyLinVel = physics.velocity(sub, new Vector3d());
                    double bodySpeed = bodyLinVel.length();
                    // Sparks are suppressed while the staff grabs.
                    playReengageEffects(sl, graphHit, bodySpeed, negateEdgeTangent, !staffGrabbingNow);
                }
                Vec3 bearingPlotLocal = Vec3.atCenterOf(bearingPlotPos);
                if (staffGrabbingNow) {
                    // Staff snaps bypass the shared frame, so cached frame data is cleared to keep
                    // it from going stale.
                    CoasterCartTrackHitCache.clearEngagedTick(sub);
                    applySnap(sub, sl, physics, graphHit, bearingWorld, bearingPlotLocal, negateEdgeTangent);
                } else {
                    // One rail frame per tick, shared by the guide, chain lift and track effector drive.
                    CoasterCartTrackHitCache.EngagedTickFrame frame = CoasterCartTrackHitCache.engagedTickFrame(
                            sl, graph, sub, graphHit, negateEdgeTangent, outSubLevelTrack[0]);
                    updateRailGuideOnly(sub, sl, physics, graphHit, bearingPlotLocal, frame);
                    CoasterCartChainLiftDrive.applySpeedMatch(sub, sl, physics, graphHit, frame.trackBasis(), dt);
                    CoasterCartTrackEffectorDrive.apply(sub, sl, physics, graphHit, frame.trackBasis(), dt);
                    // Kinematic mode: advance along the rail and reseat the bearing on the advanced hit.
                    if (isKinematicPipeline(physics)) {
                        GraphHit driveHit = CoasterCartKinematicDrive.advance(sl, graph, sub, bearingWorld);
                        GraphHit snapTo = driveHit != null ? driveHit : graphHit;
                        applySnap(sub, sl, physics, snapTo, bearingWorld, bearingPlotLocal, negateEdgeTangent);
                    }
                }
                applyPartialUniversalDragCompensation(sub, sl, physics, dt);
            } else {
                CoasterCartTrackHitCache.clearEngagedTick(sub);
                if (!wasDisengaged) {
                    // Uses the direction from the ending engagement, read before it is removed
                    // below.
                    boolean negateEdgeTangentFromMap = Boolean.TRUE.equals(ENGAGED_TRAVEL_NEGATES_EDGE_TANGENT.get(sub));
                    GlueSeamRingFrame glueFrame = computeGlueSeamRingFrame(
                            sl, sub, graph, bearingPlotPos, bearingWorld, negateEdgeTangentFromMap);
                    tryPlayGluePeelDisengageSound(sl, sub, gameTime, glueFrame.center());
                    // Slime is scheduled only for staff-related peels; a plain run-off plays just
                    // the sound.
                    if (staffGrabbingNow || staffWasGrabbing) {
                        scheduleGlueSnapParticles(sub, gameTime, bearingPlotPos, negateEdgeTangentFromMap);
                    }
                    BEARING_DISENGAGED.put(sub, Boolean.TRUE);
                    // Reset the travel direction on every disengage so re-engage picks it up from the current pose.
                    ENGAGED_TRAVEL_NEGATES_EDGE_TANGENT.remove(sub);
                }
                CoasterTrackGuideConstraint.remove(sub);
            }
            // The plot flag mirrors exactly whether this tick engaged.
            CoasterCartBlock.syncZoneSnapEngaged(sub, inRange && normalAllowsReengage);
        }

        // Train-link constraint runs after the per-sublevel loop.
        CoasterCartTrainLinkConstraint.tick(physics, sl);
    }

    /**
     * True if {@code worldHit} is within {@link #OPEN_PATH_END_MATCH_BLOCKS} of any entry in {@code openEnds}.
     */
    public static boolean isNearOpenPathEnd(Vec3 worldHit, List<Vec3> openEnds) {
        for (Vec3 ep : openEnds) {
            if (worldHit.distanceToSqr(ep) <= OPEN_PATH_END_MATCH_DIST_SQ) {
                return true;
            }
        }
        return false;
    }

    public static boolean shouldDisengageAtOpenEndHit(
            Level level,
            CoasterPathGraph graph,
            @Nullable GraphHit hit,
            List<CoasterPathTraceEndpoints.OpenEndRef> openEndRefs) {
        return CoasterPathTraceEndpoints.shouldDisengageAtOpenEndHit(
                level, graph, hit, openEndRefs, OPEN_PATH_END_MATCH_DIST_SQ);
    }

    @Nullable
    public static BlockPos representativeBearingZonePos(Pod sub) {
        if (sub instanceof ServerPod server) {
            ServerLevel level = server.getLevel();
            // On the server the tick cache is used; otherwise the plot is scanned directly.
            if (level != null && !level.isClientSide()) {
                return CoasterCartBearingTickCache.scan(server).representative();
            }
        }
        return CoasterCartZoneScan.representativeBearingZonePos(sub.zone(),
                SampCoastersBlocks.COASTER_CART_BLOCK.get());
    }

    /**
     * After a cart sublevel is spawned, engage it on {@code graphHit} right away instead of waiting for the next
     * {@link #onPrePhysicsTick}.
     */
    public static void applyInitialSnapAfterSpawn(
            ServerPod sub, ServerLevel level, CoasterPathTrackFrame.GraphHit graphHit) {
        BlockPos bearingPlotPos = representativeBearingZonePos(sub);
        if (bearingPlotPos == null) {
            return;
        }
        LevelPods raw = Pods.in(level);
        if (!(raw instanceof ServerPods container)) {
            return;
        }
        Solver physics = container.solver();
        physics.readPose(sub);
        Vec3 bearingPlot = Vec3.atCenterOf(bearingPlotPos);
        Vec3 bearingWorld = sub.pose().toWorld(bearingPlot);
        // Overwrites any previous direction, so the spawn snap always locks direction from the
        // spawn pose.
        ENGAGED_TRAVEL_NEGATES_EDGE_TANGENT.put(sub, computeTravelNegatesEdgeTangent(sub, level, graphHit));
        boolean negateEdgeTangent = negateEdgeTangentForSnap(sub, level, graphHit);
        boolean subLevelTrack = isTrackHostedOnSubLevel(level, graphHit);
        CoasterPathGraph graph = CoasterPathGraphManager.get(level);
        // Frame data cached for sub-level-hosted rails is cleared so the frame is rebuilt for this
        // hit.
        if (subLevelTrack) {
            CoasterCartTrackHitCache.clearEngagedTick(sub);
        }
        CoasterCartTrackHitCache.EngagedTickFrame frame = CoasterCartTrackHitCache.engagedTickFrame(
                level, graph, sub, graphHit, negateEdgeTangent, subLevelTrack);
        // Sub-level-hosted rails get a full reseat; world rails only get the rail guide (plus a reseat on the
        // kinematic pipeline).
        if (subLevelTrack) {
            applySnap(sub, level, physics, graphHit, bearingWorld, bearingPlot, negateEdgeTangent);
        } else {
            updateRailGuideOnly(sub, level, physics, graphHit, bearingPlot, frame);
            if (isKinematicPipeline(physics)) {
                applySnap(sub, level, physics, graphHit, bearingWorld, bearingPlot, negateEdgeTangent);
            }
        }
        CoasterCartBlock.syncZoneSnapEngaged(sub, true);
        playSnapEngageSound(level, graphHit);
    }

    /**
     * Marks a freshly spawned cart as disengaged (see {@link #BEARING_DISENGAGED}) and syncs that to the plot.
     */
    public static void markSpawnedDisengaged(ServerPod sub) {
        BEARING_DISENGAGED.put(sub, Boolean.TRUE);
        CoasterCartBlock.syncZoneSnapEngaged(sub, false);
    }

    /**
     * Last-resolved rail engagement per cart sublevel: {@code true} means the cart is currently disengaged from the
     * rail; {@code false} means it is engaged (or has no recorded state).
     */
    public static boolean isBearingDisengaged(ServerPod sub) {
        return Boolean.TRUE.equals(BEARING_DISENGAGED.get(sub));
    }

    private static double uniformSigned(RandomSource rand) {
        return rand.nextDouble() * 2.0 - 1.0;
    }

    private static Vec3 pathBinormal(TrackBasis basis) {
        Vec3 t = basis.forward();
        Vec3 n = basis.up();
        // Binormal = forward × up. If the two are parallel the cross product vanishes, so the
        // basis right vector is used instead.
        Vec3 b = t.cross(n);
        if (b.lengthSqr() < 1e-14) {
            b = basis.right();
        } else {
            b = b.normalize();
        }
        return b;
    }

    private static int reEngageSparkCountForBodySpeed(double bearingBodySpeed) {
        double speedFromBodyAtMin = RE_ENGAGE_SPARK_MIN_BODY_SPEED_BLOCKS * RE_ENGAGE_VEL_BINORMAL_PER_TOTAL_BODY_SPEED;
        double speedFromBodyAtMax = RE_ENGAGE_SPARK_COUNT_FULL_BODY_SPEED_BLOCKS
                * RE_ENGAGE_VEL_BINORMAL_PER_TOTAL_BODY_SPEED;
        double speedFromBody = Math.min(
                RE_ENGAGE_VEL_BINORMAL_PER_TOTAL_BODY_SPEED * bearingBodySpeed,
                speedFromBodyAtMax);
        // Normalizes the body speed between the quiet threshold and full speed. With 0.1 → t 0 and
        // 20 → t 1, a speed of 10.05 gives t 0.5 and round(9 × 0.5) = 5 sparks. The per-speed
        // factor cancels out of the ratio.
        double t = (speedFromBody - speedFromBodyAtMin) / (speedFromBodyAtMax - speedFromBodyAtMin);
        // At least one spark is always produced: playReengageEffects calls this only at or above
        // the minimum speed, and t is clamped to [0, 1].
        return Math.max(1, (int) Math.round(RE_ENGAGE_SPARK_COUNT_MAX * Math.max(0.0, Math.min(1.0, t))));
    }

    private static double reEngageTangentJitterHalfWidth(double bearingBodySpeed) {
        return Math.min(
                RE_ENGAGE_VEL_JITTER_TANGENT_BASE_BLOCKS + RE_ENGAGE_VEL_JITTER_TANGENT_PER_BODY_SPEED * bearingBodySpeed,
                RE_ENGAGE_VEL_JITTER_TANGENT_MAX_HALF_WIDTH_BLOCKS);
    }

    /** Snap sound only; no re-snap sparks. */
    private static void playSnapEngageSound(ServerLevel level, GraphHit graphHit) {
        Vec3 rail = graphHit.point();
        level.playSound(null, rail.x, rail.y, rail.z,
                SoundEvents.IRON_TRAPDOOR_OPEN, SoundSource.BLOCKS, 0.4F, 1.12F);
    }

    /** Snap sound + optional sparks along the rail basis (re-engage only; scaled by {@code bearingBodySpeed}). */
    private static void playReengageEffects(
            ServerLevel level,
            GraphHit graphHit,
            double bearingBodySpeed,
            boolean negateEdgeTangent,
            boolean spawnSnapSparkParticles) {
        playSnapEngageSound(level, graphHit);
        if (!spawnSnapSparkParticles || bearingBodySpeed < RE_ENGAGE_SPARK_MIN_BODY_SPEED_BLOCKS) {
            return;
        }

        TrackBasis basis = alignedTrackBasis(CoasterPathTrackFrame.trackBasisAtHit(level, graphHit), negateEdgeTangent);
        Vec3 binormal = pathBinormal(basis);
        Vec3 normal = basis.up();
        Vec3 tangent = basis.forward();
        Vec3 rail = graphHit.point();

        RandomSource rand = level.getRandom();
        int n = reEngageSparkCountForBodySpeed(bearingBodySpeed);
        Vec3 base = rail.add(normal.scale(RE_ENGAGE_SPAWN_ALONG_NORMAL_BLOCKS));
        // Odd counts put the extra spark on the first (+binormal) side. For example n = 5 gives 3
        // and 2.
        int countFirstSide = (n + 1) / 2;
        int countSecondSide = n - countFirstSide;
        // Binormal speed grows 0.01 per block/tick of body speed, capped at 3.0. This cap is
        // separate from the 20-block full-count speed used for the spark count.
        double speedFromBody = Math.min(
                RE_ENGAGE_VEL_BINORMAL_PER_TOTAL_BODY_SPEED * bearingBodySpeed,
                RE_ENGAGE_VEL_BINORMAL_BODY_SPEED_CAP_BLOCKS);
        double binormalSpeedMag = RE_ENGAGE_VEL_BINORMAL_BASE_BLOCKS + speedFromBody;
        double tangentJitterHalfWidth = reEngageTangentJitterHalfWidth(bearingBodySpeed);

        for (int side = 0; side < 2; side++) {
            double binormalSign = side == 0 ? 1.0 : -1.0;
            int m = side == 0 ? countFirstSide : countSecondSide;
            Vec3 lineAnchor = base.add(binormal.scale(binormalSign * RE_ENGAGE_SPAWN_BINORMAL_OFFSET_BLOCKS));
            for (int j = 0; j < m; j++) {
                double tAlong;
                // A single spark on a side sits at the line center, which also avoids dividing by
                // m − 1 = 0.
                if (m <= 1) {
                    tAlong = 0.0;
                } else {
                    // Spreads sparks evenly from −0.5 to +0.5 blocks along the tangent, endpoints
                    // included. For example m = 3 gives −0.5, 0 and 0.5.
                    double u = j / (double) (m - 1);
                    tAlong = -RE_ENGAGE_LINE_HALF_LENGTH_TANGENT_BLOCKS
                            + 2.0 * RE_ENGAGE_LINE_HALF_LENGTH_TANGENT_BLOCKS * u;
                }
                Vec3 spawn = lineAnchor.add(tangent.scale(tAlong));
                double jt = uniformSigned(rand) * tangentJitterHalfWidth;
                double binormalMult = 1.0 + uniformSigned(rand) * RE_ENGAGE_VEL_JITTER_BINORMAL_MULT_HALF_WIDTH;
                double jn = uniformSigned(rand) * RE_ENGAGE_VEL_JITTER_NORMAL_BLOCKS;
                Vec3 vel = tangent.scale(jt)
                        .add(binormal.scale(binormalSign * binormalSpeedMag * binormalMult))
                        .add(normal.scale(RE_ENGAGE_VEL_NORMAL_BLOCKS + jn));
                level.sendParticles(
                        SampCoastersParticles.TRACK_SNAP_SPARK.get(),
                        spawn.x, spawn.y, spawn.z,
                        PARTICLE_PACKET_COUNT_EXACT,
                        vel.x, vel.y, vel.z, PARTICLE_VELOCITY_PACKET_SPEED);
            }
        }
    }

    /** Sub-level rigid-body velocity (linear + angular contribution) at a world point. */
    private static Vector3d linearVelocityOfSubLevelAtWorldPoint(
            Solver physics, ServerPod body, Vec3 worldPoint) {
        Vector3d vCom = physics.velocity(body, new Vector3d());
        Vector3d omega = physics.spin(body, new Vector3d());
        Vector3d com = new Vector3d(body.pose().position());
        Vector3d r = new Vector3d(worldPoint.x - com.x, worldPoint.y - com.y, worldPoint.z - com.z);
        // Rigid-body point velocity: v = vCom + omega × r, where r runs from the body position to
        // the point. The pose position is used as the center for r.
        return vCom.add(new Vector3d(omega).cross(r));
    }

    /**
     * Velocity change that cancels the part of {@code v} perpendicular to {@code tangentDir} (normalized in a copy);
     * zero if the tangent is degenerate.
     */
    private static Vector3d velocityBumpRemovePerpendicularToTangent(Vector3d v, Vector3d tangentDir) {
        Vector3d t = new Vector3d(tangentDir);
        double tangentLenSq = t.lengthSquared();
        // A near-zero tangent has no direction to keep, so no correction is made instead of
        // dividing by about zero.
        if (tangentLenSq < 1e-20) {
            return new Vector3d();
        }
        t.normalize();
        Vector3d parallel = new Vector3d(t).mul(v.dot(t));
        // Returns parallel minus v, which is the negative of v's perpendicular part. For example v
        // = (1, 2, 0) with tangent (1, 0, 0) gives (0, -2, 0), so adding it to v leaves (1, 0, 0).
        return parallel.sub(v);
    }

    /**
     * Drops the staff stabilizer and updates the rail guide from the engaged-tick frame built by
     * {@link CoasterCartTrackHitCache#engagedTickFrame}.
     */
    private static void updateRailGuideOnly(
            ServerPod sub,
            ServerLevel sl,
            Solver physics,
            CoasterPathTrackFrame.GraphHit graphHit,
            Vec3 bearingPlotLocal,
            CoasterCartTrackHitCache.EngagedTickFrame frame
    ) {
        CoasterTrackStaffRailStabilizer.remove(sub);
        CoasterTrackGuideConstraint.updateAfterSnap(
                sub,
                sl,
                physics,
                graphHit.edge(),
                frame.snapTargetWorld(),
                frame.trackBasis(),
                bearingPlotLocal
        );
    }

    private static void applySnap(
            ServerPod sub,
            ServerLevel sl,
            Solver physics,
            CoasterPathTrackFrame.GraphHit graphHit,
            Vec3 bearingWorld,
            Vec3 bearingPlotLocal,
            boolean negateEdgeTangent
    ) {
        TrackBasis basis = alignedTrackBasis(CoasterPathTrackFrame.trackBasisAtHit(sl, graphHit), negateEdgeTangent);
        Solver pipeline = physics;
        Vector3d vBefore = pipeline.velocity(sub, new Vector3d());
        Vec3 trackUp = basis.up().lengthSqr() < 1e-12 ? new Vec3(0.0, 1.0, 0.0) : basis.up().normalize();
        Vec3 snapTarget = graphHit.point().add(trackUp.scale(SNAP_OFFSET_BLOCKS_ALONG_TRACK_UP));
        // Grabbing is read again here rather than passed in, so callers on the kinematic path also
        // get the staff branch when the staff grabs.
        boolean staffGrabbing = PhysicsStaffDragProbe.isPhysicsStaffGrabbing(sl, sub);
        Quaterniond qTarget = CoasterPathTrackFrame.quaternionFromTrackBasis(basis);
        Quaterniond qWorldJoint = RailConstraintGeometry.quaternionJointWorldFromBasis(basis);
        // While the staff grabs, the snap center follows the bearing (minimum track-up offset 0).
        Vec3 bearingSnapCenter = staffGrabbing
                ? RailConstraintGeometry.staffBearingSnapCenterWithMinTrackUp(bearingWorld, snapTarget, trackUp, qWorldJoint, 0.0)
                : snapTarget;
        Vec3 tangentMc = basis.forward();
        Vector3d tangent = new Vector3d(tangentMc.x, tangentMc.y, tangentMc.z);
        // Velocity correction: none while grabbing or when the cart hosts the rail itself; relative to the rail
        // host's velocity at the snap point when another sublevel hosts it; otherwise relative to the world.
        ServerPod railHost = CoasterTrackGuideConstraint.resolveTrackHostingPod(sl, graphHit.edge());
        Vector3d dvLinear;
        if (staffGrabbing) {
            dvLinear = new Vector3d();
        } else if (railHost != null && railHost != sub) {
            // Another sublevel hosts the rail: measure the cart's velocity relative to the rail
            // host's velocity at the snap point, so a moving host carries the cart along and only
            // the relative sideways motion is cancelled.
            Vector3d vRailAtSnap = linearVelocityOfSubLevelAtWorldPoint(physics, railHost, snapTarget);
            dvLinear = velocityBumpRemovePerpendicularToTangent(new Vector3d(vBefore).sub(vRailAtSnap), tangent);
        } else if (railHost != null) {
            dvLinear = new Vector3d();
        } else {
            // World-hosted rail: cancel all velocity across the tangent and keep only the
            // along-track component.
            dvLinear = velocityBumpRemovePerpendicularToTangent(vBefore, tangent);
        }
        Vector3d delta = new Vector3d(
                bearingSnapCenter.x - bearingWorld.x,
                bearingSnapCenter.y - bearingWorld.y,
                bearingSnapCenter.z - bearingWorld.z);
        // Teleport position + rotation so the bearing lands on the snap center with the track orientation.
        Vector3d posOld = new Vector3d(sub.pose().position());
        Quaterniond qOld = new Quaterniond(sub.pose().rotation());
        Vector3d posAfterTranslate = new Vector3d(posOld).add(delta);
        // After the pure translation the bearing already sits on the snap center. This offset from
        // the body origin to the snap center is re-expressed in the target orientation, so that
        // rotating to qTarget about the bearing keeps the bearing fixed instead of swinging it
        // around the body origin.
        Vector3d rotShift = new Vector3d(
                bearingSnapCenter.x - posAfterTranslate.x,
                bearingSnapCenter.y - posAfterTranslate.y,
                bearingSnapCenter.z - posAfterTranslate.z);
        // Converts the world-space offset into body-local space through the old orientation, and
        // the next line maps it back to world space under the target orientation.
        new Quaterniond(qOld).invert().transform(rotShift);
        qTarget.transform(rotShift);
        // Places the origin so that origin plus the rotated offset equals the snap center exactly.
        Vector3d posFinal = new Vector3d(bearingSnapCenter.x, bearingSnapCenter.y, bearingSnapCenter.z)
                .sub(rotShift);
        pipeline.moveTo(sub, posFinal, qTarget);
        // Angular velocity is read after the teleport, and the linear delta was computed from
        // velocity read before it.
        Vector3d av = pipeline.spin(sub, new Vector3d());
        // Cancels all angular velocity: the teleport sets the track orientation, and leftover spin
        // would turn the cart off it on the next step.
        Vector3d dav = new Vector3d(-av.x, -av.y, -av.z);
        // Skip the velocity write when both deltas are ~zero.
        if (dvLinear.lengthSquared() >= 1e-18 || dav.lengthSquared() >= 1e-18) {
            pipeline.addVelocity(sub, dvLinear, dav);
        }
        Vector3d snapTargetWorld = new Vector3d(snapTarget.x, snapTarget.y, snapTarget.z);
        if (staffGrabbing) {
            CoasterTrackGuideConstraint.removeRigidGuideLocked(sub);
            CoasterTrackStaffRailStabilizer.updateDuringStaffRailSnap(
                    sub, sl, physics, graphHit.edge(), snapTargetWorld, basis, bearingPlotLocal, bearingWorld);
        } else {
            CoasterTrackStaffRailStabilizer.remove(sub);
            CoasterTrackGuideConstraint.updateAfterSnap(
                    sub, sl, physics, graphHit.edge(), snapTargetWorld, basis, bearingPlotLocal);
        }
    }

    /**
     * Applies {@link AirDragCompensation#applyPartial} with the configured
     * {@code universalDragCompensationFraction}.
     */
    private static void applyPartialUniversalDragCompensation(
            ServerPod sub,
            ServerLevel sl,
            Solver physics,
            double dt
    ) {
        AirDragCompensation.applyPartial(
                sl, physics, sub, dt, Config.universalDragCompensationFraction());
    }

    /** Placement of the glue-peel slime ring; see {@link #computeGlueSeamRingFrame}. */
    private record GlueSeamRingFrame(Vec3 center, Vec3 axisU, Vec3 axisV) {
    }

    private record PendingGlueSnapParticles(
            long spawnAtGameTime,
            BlockPos bearingPlotPos,
            boolean negateEdgeTangent,
            /** When true, {@link #tickScheduledGlueSnapParticles} uses {@link #computePlotLocalGlueSeamRingFrame}. */
            boolean plotLocalSeamOnly) {
    }
}
