/*
 * Keeps a second slide joint per bearing pod for staff-mode rails. It locks rotation and the
 * sideways SLIDE_Z axis and leaves joint X and joint Y free. The steps match the guide constraint:
 * host lookup, teardown on host change, a bailout when the rail is self-hosted, then re-aim or
 * create, all tracked in its own weakly keyed STATES map. After the joint is settled, each call
 * sets a SLIDE_Y drive toward zero offset. The drive is stiff and damped when the bearing sits
 * above the snap point in the joint frame and slack otherwise, so the bearing is pulled down
 * toward the rail but not held up. CoasterTrackGuideConstraint.remove also calls remove.
 */
package dev.samp.sampcoasters.track.cart;

import dev.samp.sampcoasters.physics.SlidePlan;
import dev.samp.sampcoasters.track.graph.CoasterPathEdge;
import dev.samp.sampcoasters.track.graph.CoasterPathTrackFrame;
import dev.samp.sampphysics.api.Axis;
import dev.samp.sampphysics.api.ServerPod;
import dev.samp.sampphysics.api.SlideLink;
import dev.samp.sampphysics.api.Solver;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Rigid seat-side stabilizer for staff-mode rails: same TURN locks and {@code SLIDE_Z} lock as
 * {@link CoasterTrackGuideConstraint}, but <strong>without</strong> the {@code SLIDE_Y} lock. Instead
 * {@link Axis#SLIDE_Y} is driven by a spring ({@link #TRACK_UP_FLOOR_MOTOR_STIFFNESS} /
 * {@link #TRACK_UP_FLOOR_MOTOR_DAMPING}) only while the bearing sits above the rail snap point.
 */
final class CoasterTrackStaffRailStabilizer {

 /**
  * SLIDE_Y is absent, so the joint does not hold the bearing vertically; applyTrackUpFloorMotor
  * supplies a one-sided pull instead. SLIDE_X stays free for travel along the track.
  */
 private static final EnumSet<Axis> STAFF_ENGAGED_PULL_LOCKED_AXES = EnumSet.of(
         Axis.SLIDE_Z,
         Axis.TURN_X,
         Axis.TURN_Y,
         Axis.TURN_Z);

 /** Top-only vertical preload stiffness on the free {@link Axis#SLIDE_Y} joint drive. */
 private static final double TRACK_UP_FLOOR_MOTOR_STIFFNESS = 140.0;

 /**
  * Damping for the same drive; it is set to zero together with the stiffness whenever the bearing
  * is at or below the snap point.
  */
 private static final double TRACK_UP_FLOOR_MOTOR_DAMPING = 14.0;

    /**
     * Separate from the guide constraint's map, so one bearing can hold both joints at once.
     */
    private static final Map<ServerPod, StabilizerState> STATES =
            Collections.synchronizedMap(new WeakHashMap<>());

    private CoasterTrackStaffRailStabilizer() {}

 /** Rolling staff-rail snap — same calling sequence as {@link CoasterTrackGuideConstraint#updateAfterSnap}.
  * Top-only {@link #TRACK_UP_FLOOR_MOTOR_STIFFNESS} drive engages only while the joint
  * {@link Axis#SLIDE_Y} origin sits above the snap-center anchor. */
    static void updateDuringStaffRailSnap(
            ServerPod bearingSub,
            ServerLevel level,
            Solver physics,
            CoasterPathEdge railEdge,
            Vector3d snapTargetWorld,
            CoasterPathTrackFrame.TrackBasis basis,
            Vec3 bearingZoneLocal,
            Vec3 bearingWorld) {
        // Same host resolution as the guide constraint: the from endpoint first, then the to
        // endpoint, and null means a world-hosted rail.
        ServerPod trackSub = CoasterTrackGuideConstraint.resolveTrackHostingPod(level, railEdge);
        Quaterniond qWorldJoint = RailConstraintGeometry.quaternionJointWorldFromBasis(basis);
        Vector3d bodyAnchor = new Vector3d(bearingZoneLocal.x, bearingZoneLocal.y, bearingZoneLocal.z);

        synchronized (STATES) {
            StabilizerState st = STATES.computeIfAbsent(bearingSub, k -> new StabilizerState());
            // A host change invalidates the frame of the old joint's first end, so that joint is
            // discarded and a new one is made below.
            if (!Objects.equals(st.trackPartner, trackSub)) {
                if (st.handle != null && st.handle.isAlive()) {
                    st.handle.remove();
                }
                st.handle = null;
                st.trackPartner = trackSub;
            }

            // Self-hosted rail: the joint is dropped and the early return also skips the floor
            // drive.
            if (trackSub != null && trackSub == bearingSub) {
                if (st.handle != null && st.handle.isAlive()) {
                    st.handle.remove();
                }
                st.handle = null;
                st.trackPartner = null;
                return;
            }

            SlidePlan cfg;
            if (trackSub == null) {
                cfg = new SlidePlan(
                        new Vector3d(snapTargetWorld),
                        bodyAnchor,
                        qWorldJoint,
                        RailConstraintGeometry.Q_JOINT_IN_BODY,
                        STAFF_ENGAGED_PULL_LOCKED_AXES);
            } else {
                // The snap point is moved into the track pod's zone because the first end belongs
                // to that pod.
                Vec3 snapMc = trackSub.pose().toZone(new Vec3(
                        snapTargetWorld.x, snapTargetWorld.y, snapTargetWorld.z));
                Quaterniond qOnTrack = RailConstraintGeometry.quaternionJointLocalOnTrack(trackSub, qWorldJoint);
                cfg = new SlidePlan(
                        new Vector3d(snapMc.x, snapMc.y, snapMc.z),
                        bodyAnchor,
                        qOnTrack,
                        RailConstraintGeometry.Q_JOINT_IN_BODY,
                        STAFF_ENGAGED_PULL_LOCKED_AXES);
            }

            // Live joints are re-aimed on every call so the anchor tracks the moving snap point.
            SlideLink h = st.handle;
            if (h != null && h.isAlive()) {
                if (trackSub == null) {
                    h.moveFirstEnd(snapTargetWorld, qWorldJoint);
                } else {
                    Vec3 snapMc =
                            trackSub.pose().toZone(new Vec3(snapTargetWorld.x, snapTargetWorld.y, snapTargetWorld.z));
                    Quaterniond qOnTrack = RailConstraintGeometry.quaternionJointLocalOnTrack(trackSub, qWorldJoint);
                    h.moveFirstEnd(new Vector3d(snapMc.x, snapMc.y, snapMc.z), qOnTrack);
                }
                h.moveSecondEnd(bodyAnchor, RailConstraintGeometry.Q_JOINT_IN_BODY);
            } else {
                h = trackSub == null
                        ? cfg.make(physics, null, bearingSub)
                        : cfg.make(physics, trackSub, bearingSub);
                st.handle = h;
            }

            // The drive test runs in world space with the world joint rotation rather than the
            // track-local one, since snapTargetWorld and bearingWorld are both world positions.
            applyTrackUpFloorMotor(h, snapTargetWorld, qWorldJoint, bearingWorld);
        }
    }

 /**
     * Free linear {@link Axis#SLIDE_Y} preload only while the bearing joint origin rides above the
     * snap-center anchor {@code snapTargetWorld}; otherwise the drive is switched off.
     */
    private static void applyTrackUpFloorMotor(
            @Nullable SlideLink handle,
            Vector3d snapTargetWorld,
            Quaterniond qJointWorld,
            Vec3 bearingWorld) {
        // With no live joint there is nothing to drive.
        if (handle == null || !handle.isAlive()) {
            return;
        }
        Vec3 snap = new Vec3(snapTargetWorld.x, snapTargetWorld.y, snapTargetWorld.z);
        // This is the bearing's offset from the snap point along joint Y, which is the basis up
        // column. Example: on level track with up = +Y, a bearing 0.3 above the snap gives jointY
        // 0.3 and engages the spring, while 0 or -0.1 releases it.
        double jointY =
                RailConstraintGeometry.jointLinearYRelativeToRailAnchor(snap, bearingWorld, qJointWorld);
        // The threshold is zero, so a bearing exactly on the snap point counts as not above it and
        // the drive is off.
        double maxJointY = 0;
        if (jointY > maxJointY) {
            // A target of 0 with stiffness 140 and damping 14 pulls the joint Y offset back down
            // to the snap point.
            handle.drive(
                    Axis.SLIDE_Y,
                    0.0,
                    TRACK_UP_FLOOR_MOTOR_STIFFNESS,
                    TRACK_UP_FLOOR_MOTOR_DAMPING);
        } else {
            // Zero stiffness and damping leave SLIDE_Y fully free, so a bearing below the rail is
            // not pushed up.
            handle.drive(Axis.SLIDE_Y, 0.0, 0.0, 0.0);
        }
    }

    /**
     * Removes the stored state and its live joint; a pod with no entry is ignored.
     */
    static void remove(ServerPod bearingSub) {
        synchronized (STATES) {
            StabilizerState st = STATES.remove(bearingSub);
            if (st != null && st.handle != null && st.handle.isAlive()) {
                st.handle.remove();
            }
        }
    }

    /**
     * Each new host is compared against trackPartner to decide whether the handle must be rebuilt.
     */
    private static final class StabilizerState {
        @Nullable SlideLink handle;
        @Nullable ServerPod trackPartner;
    }
}
