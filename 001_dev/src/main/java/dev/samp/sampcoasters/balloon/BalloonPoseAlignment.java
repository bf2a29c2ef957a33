/*
 * Places a balloon pod upright so that its string tie sits INITIAL_SPAWN_HEIGHT_BLOCKS above the
 * host block's anchor. The pivot is the centre of mass, else the balloon cell's centre. The string
 * tie's offset from that pivot is subtracted from the desired world point to get the pod position.
 * The pose is then written to the pod and handed to the solver.
 */
package dev.samp.sampcoasters.balloon;

import dev.samp.sampphysics.api.PoseCopy;
import dev.samp.sampphysics.api.ServerPod;
import dev.samp.sampphysics.api.ServerPods;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Places a balloon pod upright so its string tie sits at the desired point above its host. */
public final class BalloonPoseAlignment {

    private BalloonPoseAlignment() {}

    public static void alignToNominal(
            ServerLevel level,
            ServerPods container,
            ServerPod balloonSub,
            ServerPod hostSub,
            BlockPos hostZoneCell) {
        // This runs before the host check, so the balloon is reweighed even when alignment stops
        // early.
        balloonSub.reweigh(0.35F);

        Vector3d desiredStringWorld = BalloonPlacement.desiredStringWorld(hostSub, hostZoneCell);
        // The host was removed, so the balloon's pose is left unchanged.
        if (desiredStringWorld == null) {
            return;
        }

        BlockPos balloonCell = BalloonHostKey.BALLOON_BLOCK_CELL;
        Vector3d stringTieZone = BalloonPlacement.stringTieZone(balloonSub, balloonCell);

        // Orientation is the identity, so transform leaves delta as it is. With the cell-centre
        // pivot, delta.y = 0.0625 - 0.5 = -0.4375, which puts the position 0.4375 above the
        // desired tie point.
        Quaterniond orientation = new Quaterniond();
        BlockPos zoneLattice = BalloonPlacement.zoneLatticeCell(balloonSub, balloonCell);
        Vector3dc rotationPoint = balloonSub.centreOfMass();
        if (rotationPoint == null) {
            rotationPoint = new Vector3d(
                    zoneLattice.getX() + 0.5, zoneLattice.getY() + 0.5, zoneLattice.getZ() + 0.5);
        }

        Vector3d delta = new Vector3d(stringTieZone).sub(rotationPoint);
        orientation.transform(delta);
        Vector3d logicalPosition = new Vector3d(desiredStringWorld).sub(delta);

        PoseCopy pose = new PoseCopy();
        pose.pivot().set(rotationPoint);
        pose.rotation().set(orientation);
        pose.position().set(logicalPosition);
        balloonSub.setPose(pose);
        // This follows setPose so the stored last pose is the new one, not where the pod was
        // before.
        balloonSub.snapLastPose();
        container.solver().moveTo(balloonSub, logicalPosition, orientation);
        container.solver().weightChanged(balloonSub);
    }
}
