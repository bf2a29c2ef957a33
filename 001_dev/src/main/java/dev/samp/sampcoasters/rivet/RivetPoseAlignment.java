package dev.samp.sampcoasters.rivet;

import dev.samp.sampphysics.api.PoseCopy;
import dev.samp.sampphysics.api.ServerPod;
import dev.samp.sampphysics.api.ServerPods;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Shared server-side rivet pose alignment.
 */
public final class RivetPoseAlignment {

    private RivetPoseAlignment() {}

    public static RivetPlacement.Resolved resolvedFrom(RivetBlockEntity be) {
        return new RivetPlacement.Resolved(be.hostPos(), be.face(),
                be.attachment().lx(), be.attachment().ly(), be.attachment().lz(), be.yRotationDegrees());
    }

    /** Nominal rivet world orientation from its stored placement. */
    public static Quaterniond nominalWorldOrientation(ServerLevel level, RivetBlockEntity be) {
        return RivetPlacement.worldOrientation(level, resolvedFrom(be));
    }

    /**
     * Nominal orientation relative to the host pod for the current host transform.
     */
    public static Quaterniond nominalRelativeOrientation(ServerLevel level, ServerPod hostSub,
                                                        RivetBlockEntity be) {
        Quaterniond nominalWorld = nominalWorldOrientation(level, be);
        // For unit quaternions, the conjugate is the inverse. So relative = conj(host) * world,
        // and host * relative gives back the nominal world orientation.
        return new Quaterniond(hostSub.pose().rotation())
                .conjugate(new Quaterniond())
                .mul(nominalWorld, new Quaterniond());
    }

    /**
     * Snap {@code rivetSub} to its nominal pose: the rivet's outward anchor is placed on the host
     * face anchor with the nominal orientation, rotating about the centre of mass (or the zone
     * cell centre when there is none).
     */
    public static void alignToNominal(ServerLevel level, ServerPods container, ServerPod rivetSub,
                                      RivetBlockEntity be) {
        // Runs before centreOfMass() is read below. weightChanged at the end then notifies the
        // solver.
        rivetSub.reweigh(1.0f);

        RivetPlacement.Resolved resolved = resolvedFrom(be);
        Vec3 faceAnchor = RivetPlacement.faceAnchorWorld(level, resolved);
        Quaterniond orientation = RivetPlacement.worldOrientation(level, resolved);

        BlockPos zoneCell = rivetSub.zone().center();
        Vector3dc rotationPoint = rivetSub.centreOfMass();
        if (rotationPoint == null) {
            rotationPoint = new Vector3d(
                    zoneCell.getX() + 0.5, zoneCell.getY() + 0.5, zoneCell.getZ() + 0.5);
        }

        // The anchor's offset from the pivot is rotated into world space and subtracted from the
        // face anchor. Rotating about the pivot then lands the anchor exactly on the face. With
        // identity orientation, an anchor 0.5 above the pivot and a face anchor at y=10 gives
        // position y=9.5.
        Vec3 anchorZone = RivetPlacement.rivetOutwardAnchorZone(zoneCell);
        Vector3d delta = new Vector3d(
                anchorZone.x - rotationPoint.x(),
                anchorZone.y - rotationPoint.y(),
                anchorZone.z - rotationPoint.z());
        orientation.transform(delta);
        Vec3 logicalPosition = faceAnchor.subtract(delta.x, delta.y, delta.z);

        PoseCopy pose = new PoseCopy();
        pose.pivot().set(rotationPoint);
        pose.rotation().set(orientation);
        pose.position().set(logicalPosition.x, logicalPosition.y, logicalPosition.z);
        // The pod pose, its last pose and the solver all receive the same position and
        // orientation.
        rivetSub.setPose(pose);
        rivetSub.snapLastPose();
        container.solver().moveTo(rivetSub,
                new Vector3d(logicalPosition.x, logicalPosition.y, logicalPosition.z), orientation);
        container.solver().weightChanged(rivetSub);
    }
}
