package dev.samp.sampcoasters.track.cart;

import dev.samp.sampcoasters.track.graph.CoasterPathTrackFrame;
import dev.samp.sampphysics.api.ServerPod;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Shared rotation/world-joint math used by both {@link CoasterTrackGuideConstraint} (rigid guide locks)
 * and {@link CoasterTrackStaffRailStabilizer} (top-floor only vertical preload).
 *
 * <p>The constant {@link #Q_JOINT_IN_BODY} places the joint axes in the cart's body frame:
 * joint X along body -Z, joint Y along body +Y, joint Z along body +X.
 */
final class RailConstraintGeometry {

    /**
     * Example: the cart's body -Z maps to joint X, the free sliding axis.
     */
    static final Quaterniond Q_JOINT_IN_BODY;

    static {
        Matrix3d m = new Matrix3d();
        // Columns are the joint axes expressed in body space. The matrix has determinant +1, a
        // proper rotation as setFromNormalized needs.
        m.setColumn(0, 0, 0, -1);
        m.setColumn(1, 0, 1, 0);
        m.setColumn(2, 1, 0, 0);
        Q_JOINT_IN_BODY = new Quaterniond().setFromNormalized(m);
    }

    private RailConstraintGeometry() {}

 /** World-frame joint quaternion built from the active path-frame forward/up/right basis. */
    static Quaterniond quaternionJointWorldFromBasis(CoasterPathTrackFrame.TrackBasis b) {
        // The basis must be orthonormal and right-handed (forward × up = right). Joint X =
        // forward, joint Y = up, joint Z = right.
        Vec3 f = b.forward();
        Vec3 u = b.up();
        Vec3 r = b.right();
        Matrix3d m = new Matrix3d();
        m.setColumn(0, f.x, f.y, f.z);
        m.setColumn(1, u.x, u.y, u.z);
        m.setColumn(2, r.x, r.y, r.z);
        return new Quaterniond().setFromNormalized(m);
    }

 /** Track-hosting variant: rotate the world-frame joint quaternion into the track pod's
     body frame. */
    static Quaterniond quaternionJointLocalOnTrack(ServerPod trackSub, Quaterniond qJointWorld) {
        // For a unit quaternion the conjugate is its inverse, so this gives qTrack⁻¹·qWorld, the
        // joint frame relative to the track pod. Inputs are copied and left unchanged.
        return new Quaterniond(trackSub.pose().rotation())
                .conjugate()
                .mul(new Quaterniond(qJointWorld))
                .normalize();
    }

 /**
     * Y component of the offset from {@code railSnapCenter} to {@code bearingWorld}, expressed in the
     * joint frame given by {@code qJointWorld}.
     */
    static double jointLinearYRelativeToRailAnchor(
            Vec3 railSnapCenter, Vec3 bearingWorld, Quaterniond qJointWorld) {
        Vector3d delta = new Vector3d(
                bearingWorld.x - railSnapCenter.x,
                bearingWorld.y - railSnapCenter.y,
                bearingWorld.z - railSnapCenter.z);
        // The inverse rotation brings the world offset into the joint frame. Example: up = world
        // +Y and bearing 0.5 above the snap gives 0.5.
        new Quaterniond(qJointWorld).conjugate().transform(delta);
        return delta.y;
    }

 /**
     * Snap target for staff-mode rim contact: returns {@code railSnapCenter} while the bearing's
     * joint-frame Y offset is at most {@code minJointY}; otherwise returns the bearing position moved
     * down along the normalized {@code trackUp} by the excess over {@code minJointY}.
     */
    static Vec3 staffBearingSnapCenterWithMinTrackUp(
            Vec3 bearingWorld, Vec3 railSnapCenter, Vec3 trackUp, Quaterniond qJointWorld, double minJointY) {
        double jointY = jointLinearYRelativeToRailAnchor(railSnapCenter, bearingWorld, qJointWorld);
        // At or below the limit, the very same railSnapCenter instance is returned.
        if (jointY <= minJointY) {
            return railSnapCenter;
        }
        // A near-zero up vector (squared length under 1e-12) falls back to world +Y instead of
        // normalizing a zero vector.
        Vec3 up = trackUp.lengthSqr() < 1e-12 ? new Vec3(0, 1, 0) : trackUp.normalize();
        // Example: jointY 0.8, minJointY 0.5, up (0,1,0) lowers the bearing by 0.3.
        return bearingWorld.subtract(up.scale(jointY - minJointY));
    }
}
