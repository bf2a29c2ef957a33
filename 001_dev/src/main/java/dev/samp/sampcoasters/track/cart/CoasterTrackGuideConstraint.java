/*
 * Pins each cart bearing pod to its rail snap point with a slide joint that leaves only
 * joint-frame SLIDE_X free, and the track basis maps joint X onto the track's forward direction.
 * Each updateAfterSnap call finds which pod hosts the rail edge. Then, under the STATES lock, it
 * either re-aims the ends of the existing joint or builds a new one from a SlidePlan. Per-bearing
 * state is the joint handle plus its track partner, kept in a weakly keyed map. remove also tears
 * down the staff-rail stabilizer for the same pod.
 */
package dev.samp.sampcoasters.track.cart;

import dev.samp.sampcoasters.physics.SlidePlan;
import dev.samp.sampcoasters.track.graph.CoasterPathEdge;
import dev.samp.sampcoasters.track.graph.CoasterPathTrackFrame;
import dev.samp.sampphysics.api.Axis;
import dev.samp.sampphysics.api.Pod;
import dev.samp.sampphysics.api.Pods;
import dev.samp.sampphysics.api.ServerPod;
import dev.samp.sampphysics.api.SlideLink;
import dev.samp.sampphysics.api.Solver;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/** Locks each cart bearing body to its rail snap point; allows slide along the path tangent. */
final class CoasterTrackGuideConstraint {

    /**
     * SLIDE_X is left out, so the bearing can translate only along joint X, which is the forward
     * tangent once the joint rotation comes from the track basis.
     */
    private static final Set<Axis> RAIL_GUIDE_LOCKED_AXES = EnumSet.of(
            Axis.SLIDE_Y,
            Axis.SLIDE_Z,
            Axis.TURN_X,
            Axis.TURN_Y,
            Axis.TURN_Z);

    /**
     * Keys are held weakly by bearing pod. The multi-step updates below still take the map's
     * monitor, so the lookup and the handle swap happen as one step.
     */
    private static final Map<ServerPod, GuideState> STATES =
            Collections.synchronizedMap(new WeakHashMap<>());

    private CoasterTrackGuideConstraint() {}

    @Nullable
    static ServerPod resolveTrackHostingPod(ServerLevel level, CoasterPathEdge edge) {
        // The edge's from endpoint is tried first, and the to endpoint is checked only when from
        // is not in a ServerPod. A null result means neither endpoint is, and the rail is anchored
        // in the world.
        Pod atFrom = Pods.at(level, edge.from());
        if (atFrom instanceof ServerPod sp) {
            return sp;
        }
        Pod atTo = Pods.at(level, edge.to());
        return atTo instanceof ServerPod sp ? sp : null;
    }

    /**
     * @param snapTargetWorld rigid snap on the nearest path segment (world center)
     * @param bearingZoneLocal bearing body center in its ship-zone coordinates
     */
    static void updateAfterSnap(
            ServerPod bearingSub,
            ServerLevel level,
            Solver physics,
            CoasterPathEdge railEdge,
            Vector3d snapTargetWorld,
            CoasterPathTrackFrame.TrackBasis basis,
            Vec3 bearingZoneLocal) {

        // A null trackSub means world-anchored rail; otherwise the joint's first end is expressed
        // in that pod's zone frame.
        ServerPod trackSub = resolveTrackHostingPod(level, railEdge);
        Quaterniond qWorldJoint = RailConstraintGeometry.quaternionJointWorldFromBasis(basis);
        Vector3d bodyAnchor = new Vector3d(bearingZoneLocal.x, bearingZoneLocal.y, bearingZoneLocal.z);

        synchronized (STATES) {
            GuideState st = STATES.computeIfAbsent(bearingSub, k -> new GuideState());

            // The hosting pod changed, including a change to or from null. The old joint was built
            // against the previous partner, so it is removed and recreated below instead of
            // re-aimed.
            if (!Objects.equals(st.trackPartner, trackSub)) {
                if (st.handle != null && st.handle.isAlive()) {
                    st.handle.remove();
                }
                st.handle = null;
                st.trackPartner = trackSub;
            }

            // A bearing riding rail hosted by its own pod cannot be joined to itself, so any joint
            // is dropped and the partner is cleared; the next call with another host starts fresh.
            if (trackSub != null && trackSub == bearingSub) {
                if (st.handle != null && st.handle.isAlive()) {
                    st.handle.remove();
                }
                st.handle = null;
                st.trackPartner = null;
                return;
            }

            // The plan is built on every call but used only when no live joint exists.
            SlidePlan cfg;
            if (trackSub == null) {
                cfg = new SlidePlan(
                        new Vector3d(snapTargetWorld),
                        bodyAnchor,
                        qWorldJoint,
                        RailConstraintGeometry.Q_JOINT_IN_BODY,
                        RAIL_GUIDE_LOCKED_AXES);
            } else {
                // The world snap point is converted into the track pod's zone coordinates because
                // the first joint end is attached to that pod.
                Vec3 snapMc = trackSub.pose().toZone(new Vec3(
                        snapTargetWorld.x, snapTargetWorld.y, snapTargetWorld.z));
                Vector3d snapOnTrack = new Vector3d(snapMc.x, snapMc.y, snapMc.z);
                Quaterniond qOnTrack = RailConstraintGeometry.quaternionJointLocalOnTrack(trackSub, qWorldJoint);
                cfg = new SlidePlan(
                        snapOnTrack,
                        bodyAnchor,
                        qOnTrack,
                        RailConstraintGeometry.Q_JOINT_IN_BODY,
                        RAIL_GUIDE_LOCKED_AXES);
            }

            // A live joint is re-aimed in place. Both ends move on every snap, so the anchor
            // follows the rail as the cart rolls.
            SlideLink h = st.handle;
            if (h != null && h.isAlive()) {
                if (trackSub == null) {
                    h.moveFirstEnd(snapTargetWorld, qWorldJoint);
                } else {
                    Vec3 snapMc = trackSub.pose().toZone(new Vec3(
                            snapTargetWorld.x, snapTargetWorld.y, snapTargetWorld.z));
                    h.moveFirstEnd(
                            new Vector3d(snapMc.x, snapMc.y, snapMc.z),
                            RailConstraintGeometry.quaternionJointLocalOnTrack(trackSub, qWorldJoint));
                }
                h.moveSecondEnd(bodyAnchor, RailConstraintGeometry.Q_JOINT_IN_BODY);
            } else {
                if (trackSub == null) {
                    // A null first body pairs with the world-space anchor and rotation the plan
                    // was built with.
                    h = cfg.make(physics, null, bearingSub);
                } else {
                    h = cfg.make(physics, trackSub, bearingSub);
                }
                st.handle = h;
            }
        }
    }

    /**
     * Drops this pod's stored state and removes its joint if it is still alive; does nothing when
     * no entry exists.
     */
    static void removeRigidGuideLocked(ServerPod sub) {
        synchronized (STATES) {
            GuideState st = STATES.remove(sub);
            if (st != null && st.handle != null && st.handle.isAlive()) {
                st.handle.remove();
            }
        }
    }

    /**
     * Removes the rigid guide-locked constraint together with the staff-rail stabilizer of the same
     * bearing pod.
     */
    static void remove(ServerPod sub) {
        removeRigidGuideLocked(sub);
        CoasterTrackStaffRailStabilizer.remove(sub);
    }

    /**
     * trackPartner records the pod, or null for the world, that the handle's first end was built
     * against, so a host change can be detected.
     */
    private static final class GuideState {
        @Nullable SlideLink handle;
        @Nullable ServerPod trackPartner;
    }
}
