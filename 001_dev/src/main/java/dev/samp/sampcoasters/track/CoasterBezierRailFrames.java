package dev.samp.sampcoasters.track;

import com.zurrtum.create.catnip.math.VecHelper;
import com.zurrtum.create.client.content.trains.track.TrackRenderer;
import com.zurrtum.create.content.trains.track.BezierConnection;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Rail frames of coaster curves: the end face normals slerped with the joint-bank blend
 * ({@link BezierBankBlend}), and the lateral rail axis built from them ({@link BezierRailSpread}).
 */
public final class CoasterBezierRailFrames {
    private CoasterBezierRailFrames() {
    }

    public static boolean isCoaster(BezierConnection bc) {
        return CoasterPeerCurveHandleLengths.isCoaster(bc);
    }

    /** Blended face normal at t; a null level keeps t unblended. */
    public static Vec3 faceUpAt(BezierConnection bc, float t, @Nullable Level level) {
        return VecHelper.slerp(BezierBankBlend.smoothJointBankParameter(t, bc, level), bc.normals.getFirst(), bc.normals.getSecond());
    }

    /** Blended face normal at t, made perpendicular to the tangent. */
    public static Vec3 faceNormalAt(BezierConnection bc, float t, Vec3 tangent, @Nullable Level level) {
        return BezierRailSpread.orthogonalFaceForTangent(faceUpAt(bc, t, level), tangent, bc.normals.getFirst(), bc.normals.getSecond());
    }

    /** Unit lateral rail axis at t. */
    public static Vec3 lateralAt(BezierConnection bc, float t, Vec3 tangent, @Nullable Level level) {
        return lateralFromBlendedFace(bc, faceUpAt(bc, t, level), tangent).normalize();
    }

    /** Face × tangent, never zero; the end face normals are the fallbacks. */
    public static Vec3 lateralFromBlendedFace(BezierConnection bc, Vec3 faceNormal, Vec3 derivative) {
        return BezierRailSpread.faceCrossTangentOrFallback(faceNormal, derivative, bc.normals.getFirst(), bc.normals.getSecond());
    }

    public static Vec3 lateralFromBlendedFaceAt(BezierConnection bc, Vec3 derivative, float t) {
        return lateralFromBlendedFace(bc, faceUpAt(bc, t, BezierBankBlendLevel.tryGetClientLevel()), derivative);
    }

    /** Unit tangent of the Bezier at t; the chord where the derivative vanishes. */
    public static Vec3 unitTangentAt(BezierConnection bc, float t) {
        Vec3 d = VecHelper.bezierDerivative(bc.starts.getFirst(), bc.starts.getSecond(),
            CoasterPeerCurveHandleLengths.controlPointWorld(bc, 0), CoasterPeerCurveHandleLengths.controlPointWorld(bc, 1), t);
        if (d.lengthSqr() < 1.0e-12) {
            d = bc.starts.getSecond().subtract(bc.starts.getFirst());
        }
        return d.normalize();
    }

    /** Offset from the spine to the interaction surface: the lift along the face normal, 1/8 block down. */
    public static Vec3 curveInteractionLiftOffset(BezierConnection bc, float t, @Nullable Level level) {
        Vec3 n = faceUpAt(bc, t, level);
        if (n.lengthSqr() < 1.0e-10) {
            n = new Vec3(0, 1, 0);
        }
        return n.normalize().scale(CoasterTrackGauge.curveInteractionLift()).add(0.0, CoasterTrackGauge.CURVE_RUNTIME_INTERACTION_WORLD_Y_OFFSET, 0.0);
    }

    /** Track model angles for a segment along diff, around the rail lateral at t. */
    public static Vec3 modelAnglesForSegment(BezierConnection bc, float t, Vec3 diff, @Nullable Level level) {
        return TrackRenderer.getModelAngles(isCoaster(bc) ? lateralAt(bc, t, diff, level) : bc.getNormal(t), diff);
    }
}
