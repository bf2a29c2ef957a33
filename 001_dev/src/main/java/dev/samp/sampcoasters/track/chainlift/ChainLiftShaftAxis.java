package dev.samp.sampcoasters.track.chainlift;

import com.zurrtum.create.content.contraptions.StructureTransform;

import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * How the shaft axis is derived for chain-lift placement. The direction from the anchor to the player eye is
 * projected onto the plane perpendicular to the anchor's face normal and snapped to the dominant in-plane world axis
 * (x/y/z), so a chain lift cannot be made diagonal.
 */
public final class ChainLiftShaftAxis {

    private static final double AXIS_MATCH_EPS = 0.25d;

    private ChainLiftShaftAxis() {}

    public static Vec3 resolveFromEye(Level level, BlockPos anchor, Vec3 eyePosition) {
        BlockState state = level.getBlockState(anchor);
        Direction facing = state.hasProperty(CoasterAnchorpointBlock.FACING)
            ? state.getValue(CoasterAnchorpointBlock.FACING)
            : Direction.UP;
        Vec3 faceNormal = Vec3.atLowerCornerOf(facing.getUnitVec3i()).normalize();
        Vec3[] inPlane = inPlaneAxes(facing);
        Vec3 center = Vec3.atCenterOf(anchor);
        Vec3 toViewer = eyePosition.subtract(center);
        // Project out the face normal so the shaft sits in the face plane, then snap to the dominant world axis.
        Vec3 planar = toViewer.subtract(faceNormal.scale(toViewer.dot(faceNormal)));
        if (planar.lengthSqr() < 1.0e-8d) {
            return inPlane[0];
        }
        Vec3 planarUnit = planar.normalize();
        double alongFirst = Math.abs(planarUnit.dot(inPlane[0]));
        double alongSecond = Math.abs(planarUnit.dot(inPlane[1]));
        Vec3 axis = alongFirst >= alongSecond ? inPlane[0] : inPlane[1];
        if (planarUnit.dot(axis) < 0.0d) {
            axis = axis.scale(-1.0d);
        }
        return axis;
    }

    public static Direction.Axis toDominantAxis(Vec3 axis) {
        Vec3 n = axis.normalize();
        double ax = Math.abs(n.x);
        double ay = Math.abs(n.y);
        double az = Math.abs(n.z);
        if (ax >= ay && ax >= az) {
            return Direction.Axis.X;
        }
        return ay >= az ? Direction.Axis.Y : Direction.Axis.Z;
    }

    public static Direction.Axis rotateStoredAxis(StructureTransform transform, Direction.Axis axis) {
        return toDominantAxis(transform.applyWithoutOffsetUncentered(unitVector(axis)));
    }

    private static Vec3 unitVector(Direction.Axis axis) {
        return switch (axis) {
            case X -> new Vec3(1.0d, 0.0d, 0.0d);
            case Y -> new Vec3(0.0d, 1.0d, 0.0d);
            case Z -> new Vec3(0.0d, 0.0d, 1.0d);
        };
    }

    /** Whether two axis vectors line up (sign-agnostic), used to validate client-sent axes. */
    public static boolean matchesSentAxis(Vec3 serverAxis, Vec3 clientAxis) {
        if (clientAxis.lengthSqr() < 1.0e-12d) {
            return false;
        }
        Vec3 a = serverAxis.normalize();
        Vec3 b = clientAxis.normalize();
        return Math.abs(a.dot(b)) >= 0.75d;
    }

    public static boolean isValidForFacing(Vec3 axis, Direction facing) {
        if (axis.lengthSqr() < 1.0e-12d) {
            return false;
        }
        Vec3 normal = Vec3.atLowerCornerOf(facing.getUnitVec3i()).normalize();
        return Math.abs(axis.normalize().dot(normal)) < 0.01d;
    }

    /** Next shaft axis in the cycle for {@code facing}: the two in-plane axes, then the face normal axis. */
    public static Direction.Axis alternateAxis(Direction.Axis current, Direction facing) {
        Vec3[] inPlane = inPlaneAxes(facing);
        Direction.Axis first = toDominantAxis(inPlane[0]);
        Direction.Axis second = toDominantAxis(inPlane[1]);
        Direction.Axis normal = facing.getAxis();
        if (current == first) {
            return second;
        }
        if (current == second) {
            return normal;
        }
        return first;
    }

    /** The two world axes perpendicular to {@code facing}'s normal, spanning the face plane. */
    private static Vec3[] inPlaneAxes(Direction facing) {
        return switch (facing.getAxis()) {
            case X -> new Vec3[]{new Vec3(0.0d, 1.0d, 0.0d), new Vec3(0.0d, 0.0d, 1.0d)};
            case Y -> new Vec3[]{new Vec3(1.0d, 0.0d, 0.0d), new Vec3(0.0d, 0.0d, 1.0d)};
            case Z -> new Vec3[]{new Vec3(1.0d, 0.0d, 0.0d), new Vec3(0.0d, 1.0d, 0.0d)};
        };
    }
}
