package dev.samp.sampcoasters.track;

import com.zurrtum.create.content.trains.track.BezierConnection;
import com.zurrtum.create.content.trains.track.TrackBlockEntity;

import dev.samp.sampcoasters.CoasterTrackMaterials;

import net.minecraft.world.phys.Vec3;

/**
 * Crosshair pick state for coaster track curves: the picked track entity and the last sampled bezier segment.
 */
public final class CoasterTrackCurvePickContext {
    private CoasterTrackCurvePickContext() {
    }

    /**
     * Plain static fields with no synchronization, so callers must keep enter, set and consume on
     * a single thread.
     */
    private static boolean inPickCurves;

    private static TrackBlockEntity trackEntity;
    private static BezierConnection pickCurvesBezier;
    private static TrackBlockEntity pickCurvesTrackEntity;
    private static double pickCurvesTForNormal;

    public static void enterPickCurves() {
        inPickCurves = true;
        trackEntity = null;
        // Entering drops any sample left over from an earlier pick, so a stale bezier cannot shift
        // the new hit.
        clearPickCurvesBezierSample();
    }

    public static void exitPickCurves() {
        inPickCurves = false;
        trackEntity = null;
        clearPickCurvesBezierSample();
    }

    public static boolean inPickCurves() {
        return inPickCurves;
    }

    public static void setTrackEntity(TrackBlockEntity be) {
        trackEntity = be;
    }

    public static TrackBlockEntity getTrackEntity() {
        return trackEntity;
    }

    /**
     * Stashes which coaster bezier segment the crosshair sample used.
     */
    public static void stashPickCurvesBezierSample(BezierConnection bc, TrackBlockEntity be, double tForNormal) {
        pickCurvesBezier = bc;
        pickCurvesTrackEntity = be;
        pickCurvesTForNormal = tForNormal;
    }

    /**
     * Leaves the t value as it was; it is only read together with a non-null bezier, so the old
     * number never takes effect.
     */
    private static void clearPickCurvesBezierSample() {
        pickCurvesBezier = null;
        pickCurvesTrackEntity = null;
    }

    /**
     * Consumes the stashed bezier sample and, for coaster material, shifts the spine point at {@code t} by the
     * {@linkplain CoasterBezierRailFrames#curveInteractionLiftOffset curve interaction lift offset}.
     */
    public static Vec3 curvePickSpineMidToBakedRailMid(Vec3 spineMid) {
        // Both fields are read before the clear, so each stashed sample is used by at most one
        // call.
        final BezierConnection bc = pickCurvesBezier;
        final double t = pickCurvesTForNormal;
        clearPickCurvesBezierSample();
        if (bc == null) {
            return spineMid;
        }
        // Non-coaster materials keep the plain spine point, since only coaster rails get the lift
        // offset.
        if (!bc.getMaterial().getId().equals(CoasterTrackMaterials.COASTER.getId())) {
            return spineMid;
        }
        return spineMid.add(CoasterBezierRailFrames.curveInteractionLiftOffset(bc, (float) t, BezierBankBlendLevel.tryGetClientLevel()));
    }
}
