// Stand-in for Create's TrackRenderer: the model rotation that lines a track piece up with a curve.
package com.zurrtum.create.client.content.trains.track;

import com.zurrtum.create.catnip.math.VecHelper;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

public class TrackRenderer {
    /**
     * Angles in radians (x pitch, y yaw, z roll) such that turning a model by yaw about Y, then pitch about X, then roll
     * about Z takes its +Z axis along {@code diff} and its +X axis onto {@code normal}, the track's sideways direction.
     */
    public static Vec3 getModelAngles(Vec3 normal, Vec3 diff) {
        double yaw = Math.atan2(diff.x, diff.z);
        double pitch = Math.atan2(-diff.y, Math.sqrt(diff.x * diff.x + diff.z * diff.z));
        Vec3 local = VecHelper.rotate(VecHelper.rotate(normal, -Math.toDegrees(yaw), Direction.Axis.Y), -Math.toDegrees(pitch), Direction.Axis.X);
        return new Vec3(pitch, yaw, Math.atan2(local.y, local.x));
    }
}
