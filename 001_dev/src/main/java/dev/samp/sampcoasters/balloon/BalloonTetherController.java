package dev.samp.sampcoasters.balloon;

import dev.samp.sampcoasters.CoasterDiag;
import dev.samp.sampcoasters.Config;
import dev.samp.sampphysics.api.LevelPods;
import dev.samp.sampphysics.api.Pod;
import dev.samp.sampphysics.api.PodWorld;
import dev.samp.sampphysics.api.Pods;
import dev.samp.sampphysics.api.ServerPod;
import dev.samp.sampphysics.api.ServerPods;
import dev.samp.sampphysics.api.Solver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Applies balloon lift, the tether spring between each balloon and its host, and the host
 * damping forces on every pre-physics tick.
 *
 * <p>Registered balloons are tracked per sub-level id. Once per game tick and dimension, loaded
 * balloon sub-levels that are not yet registered are handed to {@code BalloonLoadReconciler}.
 */
public final class BalloonTetherController {
    /** Slack string length in blocks; beyond it the tether spring pulls the balloon back. */
    public static final double TETHER_RADIUS_BLOCKS = 4.0;

    private static final double LIFT_MULTIPLIER = 1.75;

    /** Spring stiffness and outward-velocity damping of the stretched tether. */
    private static final double TETHER_SPRING_STIFFNESS = 160.0;
    private static final double TETHER_DAMPING = 14.0;

    /**
     * Ground-relative band (blocks beneath the host AABB bottom). At or below
     * {@link #HOVER_FULL_CLEARANCE} the balloon carries the full payload; at or above
     * {@link #HOVER_CUTOFF_CLEARANCE} it carries none. Linear ramp in between so the handoff is
     * smooth, not a step.
     */
    private static final double HOVER_FULL_CLEARANCE = 3.0;
    private static final double HOVER_CUTOFF_CLEARANCE = 4.5;

    /**
     * Per-second damping rates for the host's horizontal linear velocity and its angular velocity
     * while it carries payload, scaled by the supported fraction of its mass.
     */
    private static final double SWING_LINEAR_DAMPING = 0.0;
    private static final double SWING_ANGULAR_DAMPING = 0.2;

    /** Gain of the torque that turns the host's local Y axis toward world-up under payload. */
    private static final double UPRIGHT_ALIGN_STRENGTH = 0.4;

    private static final double VERTICAL_HOVER_DAMPING = 0.7;
    private static final double VERTICAL_ALIGNMENT_FORGIVENESS = 0.55;

    private static final Map<UUID, ActiveBalloon> ACTIVE = new ConcurrentHashMap<>();
    private static final Map<ResourceKey<Level>, Long> LAST_RESTORE_GAME_TIME = new ConcurrentHashMap<>();

    private BalloonTetherController() {}

    public static void register(ServerPod balloonSub, BalloonBlockEntity be) {
        if (balloonSub.getLevel() == null) {
            return;
        }
        ACTIVE.put(balloonSub.id(), new ActiveBalloon(
                balloonSub.getLevel().dimension(),
                balloonSub.id(),
                be.hostPodId(),
                be.hostPos()));
    }

    public static void unregister(UUID balloonSubId) {
        ACTIVE.remove(balloonSubId);
    }

    public static void clearDimension(ResourceKey<Level> dimension) {
        ACTIVE.entrySet().removeIf(e -> e.getValue().dimension.equals(dimension));
        LAST_RESTORE_GAME_TIME.remove(dimension);
    }

    /** Reconciles every loaded balloon sub-level that is not registered yet (see {@code BalloonLoadReconciler}). */
    public static void restoreTethers(ServerLevel level) {
        final LevelPods raw = Pods.in(level);
        if (!(raw instanceof ServerPods container)) {
            return;
        }
        for (Pod rawSub : container.all()) {
            if (!(rawSub instanceof ServerPod balloonSub)
                    || balloonSub.isRemoved()
                    || !BalloonResolve.isBalloonPod(balloonSub)
                    || ACTIVE.containsKey(balloonSub.id())) {
                continue;
            }
            BalloonLoadReconciler.reconcileBalloon(level, container, balloonSub);
        }
    }

    /**
     * Updates the in-memory host pointer after the host binding changed and rebinds the host index
     * when the host key differs.
     */
    private static void syncHost(ActiveBalloon active, BalloonBlockEntity be, ServerPod host) {
        final dev.samp.sampcoasters.balloon.BalloonHostKey oldKey =
                new dev.samp.sampcoasters.balloon.BalloonHostKey(active.hostSubId, active.hostCell);
        final dev.samp.sampcoasters.balloon.BalloonHostKey newKey = be.hostKey();
        final net.minecraft.world.level.Level hostLevel = host.getLevel();
        if (hostLevel instanceof ServerLevel serverLevel) {
            if (!oldKey.equals(newKey)) {
                BalloonHostIndex.get(serverLevel).rebindHost(oldKey, newKey, active.balloonId);
            }
            active.hostSubId = host.id();
            active.hostCell = be.hostPos().immutable();
        }
    }

    @Nullable
    private static BalloonBlockEntity balloonBlockEntity(ServerPod balloonSub) {
        LevelAccessor embedded = balloonSub.zone().localBlocks();
        net.minecraft.world.level.block.entity.BlockEntity blockEntity =
                embedded.getBlockEntity(BalloonHostKey.BALLOON_BLOCK_CELL);
        return blockEntity instanceof BalloonBlockEntity be ? be : null;
    }

    /** The lift goes straight to the solver as velocity changes, so it needs no channel of its own. */
    public static void registerChannel() {
    }

    public static void onPrePhysicsTick(Solver physics, double timeStep) {
        ServerLevel level = physics.level();
        maybeRestoreTethers(level);
        if (ACTIVE.isEmpty()) {
            return;
        }

        // First pass: tally each valid balloon's supported mass onto its host. `hostSupportContribution`
        // is the host's total over all its balloons this tick; `balloonContribution` is this balloon's
        // own share of it.
        final Map<UUID, Double> hostSupportContribution = new HashMap<>();
        final Map<UUID, Double> balloonContribution = new HashMap<>();
        // This pass only reads, so it walks the live concurrent map directly. Entries skipped here
        // get no tally and end up with a zero payload in the second pass.
        for (ActiveBalloon active : ACTIVE.values()) {
            if (!active.dimension.equals(level.dimension())) {
                continue;
            }
            ServerPod balloon = BalloonResolve.findBalloonById(level, active.balloonId);
            if (balloon == null) {
                continue;
            }
            BalloonBlockEntity be = balloonBlockEntity(balloon);
            if (be == null) {
                continue;
            }
            ServerPod host = be.resolveHostSubLevel(level);
            if (host == null) {
                continue;
            }
            // Mass is floored at 0.05 so a massless or negative reading can't zero out or flip the
            // payload cap. The same floor is used wherever a mass scales an impulse below.
            final double hostMass = Math.max(host.mass(), 0.05);
            final double contribution = balloonSupportContribution(level, host, balloon, be.hostPos(), hostMass);
            balloonContribution.put(active.balloonId, contribution);
            hostSupportContribution.merge(host.id(), contribution, Double::sum);
        }

        Set<UUID> verticalDampedHosts = new HashSet<>();
        // Second pass: apply tether spring, lift, and the host vertical-hover damper using the tallies
        // gathered above.
        for (ActiveBalloon active : List.copyOf(ACTIVE.values())) {
            if (!active.dimension.equals(level.dimension())) {
                continue;
            }
            ServerPod balloon = BalloonResolve.findBalloonById(level, active.balloonId);
            if (balloon == null) {
                // Drop the entry only if the sub-level is still in the container but removed or no
                // longer a balloon; otherwise keep it so a later tick can retry.
                if (isDefunctBalloon(level, active.balloonId)) {
                    unregister(active.balloonId);
                }
                continue;
            }

            BalloonBlockEntity be = balloonBlockEntity(balloon);
            if (be == null) {
                // The balloon sub-level no longer holds its balloon block entity, so the tether is gone.
                unregister(active.balloonId);
                continue;
            }
            ServerPod host = be.resolveHostSubLevel(level);
            if (host == null) {
                continue;
            }

            // The host pointer is refreshed when the block entity now names a different host
            // sub-level or cell. The spring below then uses the updated cell.
            if (!active.hostSubId.equals(host.id()) || !active.hostCell.equals(be.hostPos())) {
                syncHost(active, be, host);
            }

            final double hostMass = Math.max(host.mass(), 0.05);
            final double totalContribution = hostSupportContribution.getOrDefault(host.id(), 0.0);
            final double thisContribution = balloonContribution.getOrDefault(active.balloonId, 0.0);
            // Cap: the total payload carried for a host never exceeds that host's own mass, however
            // many balloons ride it. `payloadForBalloon` is this balloon's proportional slice of it.
            final double totalSupported = Math.min(hostMass, totalContribution);
            final double payloadForBalloon =
                    totalContribution > 1.0E-9 ? totalSupported * (thisContribution / totalContribution) : 0.0;

            // The spring runs before lift. Both change the velocities before this physics step, so
            // they add up for it.
            applyTetherSpring(physics, host, balloon, active.hostCell, timeStep);
            applyLift(physics, host, balloon, level, timeStep, payloadForBalloon);
            // Vertical damping runs once per host even when several balloons share it.
            if (verticalDampedHosts.add(host.id())) {
                dampHostVerticalInBand(physics, host, level, timeStep);
            }
        }

        // Separation runs after every balloon's tether and lift, over all registered balloons in
        // this dimension. It does not depend on whether their hosts resolved.
        applyMutualSeparation(physics, level, timeStep);
    }

    /**
     * Horizontal radius and vertical range (blocks) within which two balloons push each other
     * apart, and the stiffness of that push.
     */
    private static final double SEPARATION_RADIUS = 1.15;
    private static final double SEPARATION_HEIGHT = 1.6;
    private static final double SEPARATION_STIFFNESS = 12.0;

    /**
     * Pushes every pair of overlapping balloons in this dimension apart horizontally with equal and
     * opposite impulses proportional to their overlap.
     */
    private static void applyMutualSeparation(Solver physics, ServerLevel level, double timeStep) {
        if (timeStep <= 0.0) {
            return;
        }
        try {
            final List<ServerPod> balloons = new ArrayList<>();
            final List<Vector3d> centers = new ArrayList<>();
            for (ActiveBalloon active : ACTIVE.values()) {
                if (!active.dimension.equals(level.dimension())) {
                    continue;
                }
                final ServerPod b = BalloonResolve.findBalloonById(level, active.balloonId);
                if (b == null || b.isRemoved()) {
                    continue;
                }
                balloons.add(b);
                centers.add(balloonCenterWorld(b));
            }
            final int n = balloons.size();
            for (int i = 0; i < n; i++) {
                for (int j = i + 1; j < n; j++) {
                    final Vector3d ci = centers.get(i);
                    final Vector3d cj = centers.get(j);
                    final double dx = cj.x - ci.x;
                    final double dz = cj.z - ci.z;
                    final double dy = Math.abs(cj.y - ci.y);
                    final double horiz = Math.sqrt(dx * dx + dz * dz);
                    if (dy > SEPARATION_HEIGHT || horiz > SEPARATION_RADIUS) {
                        continue;
                    }
                    // Overlap is measured horizontally only. Vertical distance just gates whether
                    // the pair interacts at all.
                    final double overlap = SEPARATION_RADIUS - horiz;
                    final Vector3d dir;
                    if (horiz > 0.0001) {
                        dir = new Vector3d(dx / horiz, 0.0, dz / horiz);
                    } else {
                        // Coincident centers: pick a deterministic direction from the pair indices.
                        final double angle = ((i * 73 + j * 131) % 360) * Math.PI / 180.0;
                        dir = new Vector3d(Math.cos(angle), 0.0, Math.sin(angle));
                    }
                    // Equal and opposite pushes. j moves along the i-to-j direction and i moves
                    // the other way.
                    pushBalloon(physics, balloons.get(j), dir, overlap, timeStep);
                    pushBalloon(physics, balloons.get(i), new Vector3d(dir).negate(), overlap, timeStep);
                }
            }
        } catch (Throwable diagErr) {
            CoasterDiag.log("[COASTER] BalloonTetherController failed", diagErr);
        }
    }

    private static void pushBalloon(
            Solver physics, ServerPod balloon, Vector3d worldDir, double overlap, double timeStep) {
        final double mass = Math.max(balloon.mass(), 0.05);
        final Vector3d worldImpulse =
                new Vector3d(worldDir).mul(SEPARATION_STIFFNESS * overlap * mass * timeStep);
        // applyLocalImpulse takes impulses in the body's local frame, so the world vector is rotated
        // by the inverse orientation. Every local impulse in this class is converted the same way.
        final Vector3d localImpulse = new Quaterniond(balloon.pose().rotation())
                .conjugate()
                .transform(worldImpulse, new Vector3d());
        applyLocalImpulse(physics, balloon, null, localImpulse, new Vector3d());
        physics.wake(balloon);
    }

    /**
     * Applies an impulse given in the pod's own axes, at a zone point (null: at the centre of
     * mass), as the change of velocity and spin it makes.
     */
    private static void applyLocalImpulse(
            Solver physics, ServerPod pod, @Nullable Vector3dc zonePoint, Vector3dc linear, Vector3dc angular) {
        final Vector3d turn = new Vector3d(angular);
        final Vector3dc centre = pod.centreOfMass();
        if (zonePoint != null && centre != null) {
            turn.add(new Vector3d(zonePoint).sub(centre).cross(linear));
        }
        final Quaterniondc orientation = pod.pose().rotation();
        physics.addVelocity(pod,
                orientation.transform(new Vector3d(linear).div(Math.max(pod.mass(), 0.05))),
                orientation.transform(pod.inverseInertia().transform(turn)));
    }

    /** The world box of the pod's blocks in use. */
    private static AABB worldBox(ServerPod pod) {
        final BoundingBox used = pod.zone().usedBlocks();
        return pod.pose().boxToWorld(new AABB(used.minX(), used.minY(), used.minZ(), used.maxX() + 1, used.maxY() + 1, used.maxZ() + 1));
    }

    /** Balloon block center in world space, from its plot cell. */
    private static Vector3d balloonCenterWorld(ServerPod balloon) {
        final net.minecraft.core.BlockPos lattice = balloon.zone().center().offset(BalloonHostKey.BALLOON_BLOCK_CELL);
        final Vector3d plot = new Vector3d(lattice.getX() + 0.5, lattice.getY() + 0.5, lattice.getZ() + 0.5);
        return balloon.pose().toWorld(plot, new Vector3d());
    }

    /**
     * Host mass this balloon can carry right now: the per-balloon cap (limited to the host mass)
     * scaled by how vertical, horizontally close and taut the string is, and by the ground-hover
     * factor.
     */
    private static double balloonSupportContribution(
            ServerLevel level,
            ServerPod host,
            ServerPod balloon,
            net.minecraft.core.BlockPos hostPlotLocal,
            double hostMass) {
        final Vector3d hostAnchorZone = BalloonPlacement.hostAnchorZone(host, hostPlotLocal);
        final net.minecraft.core.BlockPos balloonPlotLocal = BalloonHostKey.BALLOON_BLOCK_CELL;
        final Vector3d stringTieZone = BalloonPlacement.stringTieZone(balloon, balloonPlotLocal);

        final Vector3d hostWorld = host.pose().toWorld(hostAnchorZone, new Vector3d());
        final Vector3d stringWorld = balloon.pose().toWorld(stringTieZone, new Vector3d());
        final Vector3d delta = new Vector3d(stringWorld).sub(hostWorld);
        final double distance = delta.length();
        if (distance < 1.0E-6) {
            return 0.0;
        }

        // Only upward string angles count. A balloon level with or below its anchor contributes
        // nothing.
        final double rawVertical = Math.max(0.0, delta.y / distance);
        final double verticalAlignment = rawVertical > 0.0
                ? Math.pow(rawVertical, VERTICAL_ALIGNMENT_FORGIVENESS)
                : 0.0;
        final double horizontalOffset = Math.sqrt(delta.x * delta.x + delta.z * delta.z);
        // Reaches 0 once the tie is TETHER_RADIUS_BLOCKS or more sideways from the anchor.
        final double horizontalAlignment = Math.max(0.0, 1.0 - horizontalOffset / TETHER_RADIUS_BLOCKS);
        // A slack string carries less. Example: at a distance of 2 blocks, tautness is 0.5; at 4
        // blocks or more, it is 1.
        final double tautness = Math.min(1.0, distance / TETHER_RADIUS_BLOCKS);
        final double alignmentFactor = verticalAlignment * horizontalAlignment * tautness;
        final double hoverFactor = groundHoverFactor(level, host, hostWorld);
        // The per-balloon cap is also limited by the host's mass. onPrePhysicsTick caps the summed
        // total again.
        return Math.min(Config.maxBalloonPayloadMass(), hostMass)
                * alignmentFactor
                * hoverFactor;
    }

    /**
     * Fraction of the payload the balloons carry right now: 1 at or below
     * {@link #HOVER_FULL_CLEARANCE} blocks between the host's bottom and the ground beneath the
     * given column, 0 at or above {@link #HOVER_CUTOFF_CLEARANCE}, linearly blended between. No
     * ground within the cutoff distance (the clip reports {@code MISS}) also yields 0.
     */
    private static double groundHoverFactor(ServerLevel level, ServerPod host, Vector3d hostWorld) {
        final double bottomY = worldBox(host).minY();
        final net.minecraft.world.phys.Vec3 from = new net.minecraft.world.phys.Vec3(hostWorld.x, bottomY, hostWorld.z);
        final net.minecraft.world.phys.Vec3 to = new net.minecraft.world.phys.Vec3(
                hostWorld.x, bottomY - HOVER_CUTOFF_CLEARANCE, hostWorld.z);
        final net.minecraft.world.level.ClipContext ctx = new net.minecraft.world.level.ClipContext(
                from,
                to,
                net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE,
                net.minecraft.world.phys.shapes.CollisionContext.empty());
        PodWorld.skipInClip(ctx, host);
        final net.minecraft.world.phys.BlockHitResult hit = level.clip(ctx);
        if (hit.getType() == net.minecraft.world.phys.HitResult.Type.MISS) {
            return 0.0;
        }
        // Example: with the bottom 4 blocks above the hit, the factor is (4.5-4)/(4.5-3.0) = 0.33.
        final double clearance = bottomY - hit.getLocation().y;
        if (clearance <= HOVER_FULL_CLEARANCE) {
            return 1.0;
        }
        return clearance >= HOVER_CUTOFF_CLEARANCE
                ? 0.0
                : (HOVER_CUTOFF_CLEARANCE - clearance) / (HOVER_CUTOFF_CLEARANCE - HOVER_FULL_CLEARANCE);
    }

    /** Runs {@link #restoreTethers} at most once per game tick and dimension. */
    private static void maybeRestoreTethers(ServerLevel level) {
        final long gameTime = level.getGameTime();
        final ResourceKey<Level> dimension = level.dimension();
        final Long last = LAST_RESTORE_GAME_TIME.get(dimension);
        // The stored time is set before restoreTethers runs, so an exception there doesn't trigger
        // a retry in the same tick.
        if (last == null || last != gameTime) {
            LAST_RESTORE_GAME_TIME.put(dimension, gameTime);
            restoreTethers(level);
        }
    }

    /**
     * A registered balloon whose sub-level is still in the loaded container but is removed or no
     * longer a balloon. A sub-level missing from the container is not treated as defunct.
     */
    private static boolean isDefunctBalloon(ServerLevel level, UUID balloonId) {
        final LevelPods raw = Pods.in(level);
        if (!(raw instanceof ServerPods container)) {
            return false;
        }
        final Pod sub = container.byId(balloonId);
        if (sub == null) {
            // An unloaded or missing sub-level keeps its entry, so a tether survives chunk
            // unloads.
            return false;
        }
        return sub.isRemoved() || !BalloonResolve.isBalloonPod(sub);
    }

    /**
     * Spring-damper that pulls the balloon's string tie back toward the host anchor once the string
     * is stretched beyond {@link #TETHER_RADIUS_BLOCKS}; the opposite impulse goes to the host.
     */
    private static void applyTetherSpring(
            Solver physics,
            ServerPod host,
            ServerPod balloon,
            net.minecraft.core.BlockPos hostPlotLocal,
            double timeStep) {
        if (timeStep <= 0.0) {
            return;
        }
        final Vector3d hostAnchorZone = BalloonPlacement.hostAnchorZone(host, hostPlotLocal);
        final net.minecraft.core.BlockPos balloonPlotLocal = BalloonHostKey.BALLOON_BLOCK_CELL;
        final Vector3d stringTieZone = BalloonPlacement.stringTieZone(balloon, balloonPlotLocal);

        final Vector3d hostWorld = host.pose().toWorld(hostAnchorZone, new Vector3d());
        final Vector3d stringWorld = balloon.pose().toWorld(stringTieZone, new Vector3d());
        final Vector3d hostToString = new Vector3d(stringWorld).sub(hostWorld);
        final double distance = hostToString.length();
        final double stretch = distance - TETHER_RADIUS_BLOCKS;
        // Inside the slack radius the spring applies nothing at all, including damping.
        if (stretch <= 0.0) {
            return;
        }
        // A fallback direction for a zero-length vector. It can't be reached once stretch is
        // positive, because the radius is 4.
        if (distance < 1.0E-8) {
            hostToString.set(0.0, 1.0, 0.0);
        } else {
            hostToString.div(distance);
        }

        final double balloonMass = Math.max(balloon.mass(), 0.05);
        final Vector3d worldImpulse = new Vector3d(hostToString)
                .mul(-stretch * TETHER_SPRING_STIFFNESS * balloonMass * timeStep);

        final Vector3d vBalloon = physics.velocity(balloon, new Vector3d());
        final Vector3d wBalloon = physics.spin(balloon, new Vector3d());
        final Vector3d tieOffsetPlot = new Vector3d(stringTieZone).sub(balloon.pose().pivot());
        final Vector3d tieOffsetWorld =
                new Quaterniond(balloon.pose().rotation()).transform(tieOffsetPlot, new Vector3d());
        // Point velocity of the tie: ω × r + v, with r taken from the rotation point in world
        // space. vHostAnchor below is worked out the same way.
        final Vector3d vString = new Vector3d(wBalloon).cross(tieOffsetWorld).add(vBalloon);
        final Vector3d vHost = physics.velocity(host, new Vector3d());
        final Vector3d wHost = physics.spin(host, new Vector3d());
        final Vector3d anchorOffsetPlot =
                new Vector3d(hostAnchorZone).sub(host.pose().pivot());
        final Vector3d anchorOffsetWorld =
                new Quaterniond(host.pose().rotation()).transform(anchorOffsetPlot, new Vector3d());
        final Vector3d vHostAnchor = new Vector3d(wHost).cross(anchorOffsetWorld).add(vHost);
        final double relativeOutward = vString.dot(hostToString) - vHostAnchor.dot(hostToString);
        // Damping acts only while the string is lengthening, so it never pushes the balloon
        // outward.
        if (relativeOutward > 0.0) {
            // fma adds the damping term along the same direction as the spring.
            worldImpulse.fma(-TETHER_DAMPING * relativeOutward * balloonMass * timeStep, hostToString, worldImpulse);
        }

        // Equal and opposite impulses at the balloon's string tie and the host's anchor.
        final Vector3d balloonLocalImpulse = new Quaterniond(balloon.pose().rotation())
                .conjugate()
                .transform(worldImpulse, new Vector3d());
        final Vector3d hostLocalImpulse = new Quaterniond(host.pose().rotation())
                .conjugate()
                .transform(new Vector3d(worldImpulse).negate(), new Vector3d());
        // Point forces at the tie and anchor also add torque to each body.
        applyLocalImpulse(physics, balloon, stringTieZone, balloonLocalImpulse, new Vector3d());
        applyLocalImpulse(physics, host, hostAnchorZone, hostLocalImpulse, new Vector3d());
        physics.wake(balloon);
        physics.wake(host);
    }

    private static void applyLift(
            Solver physics,
            ServerPod host,
            ServerPod balloon,
            ServerLevel level,
            double timeStep,
            double supportedPayload) {
        final Vector3d gravity = new Vector3d(PodWorld.fallPull());
        final double g = gravity.length();
        if (g < 1.0E-8) {
            return;
        }
        final Vector3d up = new Vector3d(gravity).normalize().negate();
        final double balloonMass = Math.max(balloon.mass(), 0.05);
        final Vector3d hoverPointZone = BalloonPlacement.hoverPointZone(balloon, BalloonHostKey.BALLOON_BLOCK_CELL);

        // Baseline buoyancy on the balloon itself: LIFT_MULTIPLIER times its weight, at its lift point.
        Quaterniond balloonOrientation =
                new Quaterniond(balloon.pose().rotation()).conjugate();
        Quaterniond hostOrientation = new Quaterniond(host.pose().rotation()).conjugate();
        final Vector3d balloonHoverImpulse = new Vector3d(up)
                .mul(balloonMass * g * LIFT_MULTIPLIER * timeStep);
        final Vector3d balloonLocalHover = balloonOrientation.transform(balloonHoverImpulse, new Vector3d());
        applyLocalImpulse(physics, balloon, hoverPointZone, balloonLocalHover, new Vector3d());

        // The host only receives lift for the payload share this balloon supports.
        if (supportedPayload > 0.0) {
            // Payload assist straight against gravity, as a linear impulse on the host.
            final Vector3d payloadImpulse = new Vector3d(up).mul(supportedPayload * g * timeStep);
            final Vector3d hostLocalAssist = hostOrientation.transform(payloadImpulse, new Vector3d());
            applyLocalImpulse(physics, host, null, hostLocalAssist, new Vector3d());
            // Damp the host's swing and turn it upright in proportion to the fraction of its mass
            // being carried.
            final double hostMass = Math.max(host.mass(), 0.05);
            // Capped at 1 so the damping and alignment gains never go beyond their full values.
            final double supportFraction = Math.min(1.0, supportedPayload / hostMass);
            dampHostSwing(physics, host, hostOrientation, up, supportFraction, timeStep);
            uprightHostAlignment(physics, host, hostOrientation, up, supportFraction, timeStep);
        }

        physics.wake(balloon);
        physics.wake(host);
    }

    /**
     * Removes part of the host's horizontal linear velocity and of its angular momentum, in
     * proportion to how much payload the hull is carrying. Vertical motion along {@code up} is left
     * untouched.
     */
    private static void dampHostSwing(
            Solver physics,
            ServerPod host,
            Quaterniond hostOrientationConj,
            Vector3d up,
            double supportFraction,
            double timeStep) {
        if (supportFraction <= 0.0 || timeStep <= 0.0) {
            return;
        }
        final double hostMass = Math.max(host.mass(), 0.05);

        // Linear: remove component orthogonal to up. Leaves heave (along up) untouched.
        final Vector3d vWorld = physics.velocity(host, new Vector3d());
        final Vector3d vHorizontal = new Vector3d(vWorld).fma(-vWorld.dot(up), up);
        // SWING_LINEAR_DAMPING is 0, so this impulse is currently zero. The Math.min keeps a
        // larger rate from reversing velocity within one step.
        final double linearScale = Math.min(1.0, SWING_LINEAR_DAMPING * supportFraction * timeStep);
        final Vector3d linearImpulseLocal = hostOrientationConj.transform(
                new Vector3d(vHorizontal).mul(-linearScale * hostMass), new Vector3d());
        applyLocalImpulse(physics, host, null, linearImpulseLocal, new Vector3d());

        // Angular: damp the angular momentum (inertia times local angular velocity).
        final Vector3d wWorld = physics.spin(host, new Vector3d());
        final Vector3d wLocal = hostOrientationConj.transform(wWorld, new Vector3d());
        // Example: at full support with dt 0.05, the scale is 0.2·0.05 = 0.01, so 1% of angular
        // momentum is removed per step.
        final double angularScale = Math.min(1.0, SWING_ANGULAR_DAMPING * supportFraction * timeStep);
        final Vector3d angularMomentumLocal =
                host.inertia().transform(wLocal, new Vector3d());
        final Vector3d angularDampingImpulseLocal =
                new Vector3d(angularMomentumLocal).mul(-angularScale);
        applyLocalImpulse(physics, host, null, new Vector3d(), angularDampingImpulseLocal);
        physics.wake(host);
    }

    /**
     * Turns the host's local Y axis toward {@code worldUp} with an angular impulse along their cross
     * product. The strength scales with {@code supportFraction}, so hulls carrying no payload are
     * left alone.
     */
    private static void uprightHostAlignment(
            Solver physics,
            ServerPod host,
            Quaterniond hostOrientationConj,
            Vector3d worldUp,
            double supportFraction,
            double timeStep) {
        if (supportFraction <= 0.0 || timeStep <= 0.0) {
            return;
        }
        // We need the actual orientation, not the conjugate we were handed
        final Quaterniond hostOrient = new Quaterniond(hostOrientationConj).conjugate();
        final Vector3d localYWorld = hostOrient.transform(new Vector3d(0, 1, 0), new Vector3d());

        // Torque vector required to rotate localYWorld onto worldUp: T = localYWorld x worldUp
        final Vector3d errorAxis = new Vector3d(localYWorld).cross(worldUp);
        // At 180 degrees the cross product vanishes too, so a fully inverted hull gets no upright
        // torque.
        if (errorAxis.lengthSquared() < 1.0E-10) {
            return; // Already aligned, or 180 degrees off (degenerate torque)
        }

        // Scale by strength and payload.
        final Vector3d correctiveTorqueWorld = errorAxis.mul(UPRIGHT_ALIGN_STRENGTH * supportFraction);

        final Vector3d correctiveTorqueLocal = hostOrientationConj.transform(correctiveTorqueWorld, new Vector3d());
        // Torque is multiplied by inertia here, so the gain works as an angular acceleration, not
        // a raw torque.
        final Vector3d angularImpulseLocal = host.inertia()
                .transform(correctiveTorqueLocal, new Vector3d())
                .mul(timeStep);
        applyLocalImpulse(physics, host, null, new Vector3d(), angularImpulseLocal);
        physics.wake(host);
    }

    /**
     * Vertical hover damper, gated to the ground-hover band. Outside the band it does nothing;
     * inside it bleeds a fraction of the host's vertical velocity each tick, strongest in the
     * middle of the band.
     */
    private static void dampHostVerticalInBand(
            Solver physics,
            ServerPod host,
            ServerLevel level,
            double timeStep) {
        if (timeStep <= 0.0) {
            return;
        }
        // Sample ground clearance under the center of the host's bounding box.
        final double centerX = (worldBox(host).minX() + worldBox(host).maxX()) * 0.5;
        final double centerZ = (worldBox(host).minZ() + worldBox(host).maxZ()) * 0.5;
        // The Y value passed in is ignored. groundHoverFactor casts from the bounding-box bottom.
        final double hoverFactor = groundHoverFactor(level, host, new Vector3d(centerX, 0, centerZ));
        // Skipped at exactly 0 or 1, including a clip miss and full support, where bandness would
        // be 0 anyway.
        if (hoverFactor <= 0.0 || hoverFactor >= 1.0) {
            return;
        }
        final Vector3d gravity = new Vector3d(PodWorld.fallPull());
        final double g = gravity.length();
        if (g < 1.0E-8) {
            return;
        }
        final Vector3d up = new Vector3d(gravity).normalize().negate();
        // `4·t·(1−t)` peaks at 1 in the middle of the band and falls to 0 at its edges.
        final double bandness = 4.0 * hoverFactor * (1.0 - hoverFactor);
        final double scale = Math.min(1.0, VERTICAL_HOVER_DAMPING * bandness * timeStep);
        if (scale <= 0.0) {
            return;
        }
        final double hostMass = Math.max(host.mass(), 0.05);
        final Vector3d vWorld = physics.velocity(host, new Vector3d());
        final double verticalSpeed = vWorld.dot(up);
        // The impulse removes the fraction `scale` of the vertical velocity. Example: bandness 1
        // with dt 0.05 removes 3.5% per step.
        final Vector3d impulseWorld = new Vector3d(up).mul(-verticalSpeed * scale * hostMass);
        final Quaterniond hostOrientationConj =
                new Quaterniond(host.pose().rotation()).conjugate();
        final Vector3d impulseLocal = hostOrientationConj.transform(impulseWorld, new Vector3d());
        applyLocalImpulse(physics, host, null, impulseLocal, new Vector3d());
        physics.wake(host);
    }

    private static final class ActiveBalloon {
        final ResourceKey<Level> dimension;
        final UUID balloonId;
        UUID hostSubId;
        BlockPos hostCell;

        ActiveBalloon(ResourceKey<Level> dimension, UUID balloonId, UUID hostSubId, BlockPos hostCell) {
            this.dimension = dimension;
            this.balloonId = balloonId;
            this.hostSubId = hostSubId;
            // The cell is stored immutable, so later changes to a mutable position passed in can't
            // move the anchor.
            this.hostCell = hostCell.immutable();
        }
    }
}
