/*
 * Computes per-frame instance transforms for the rails, center beam and crossties of one curved
 * coaster connection. apply walks the connection's segment points, turns each consecutive pair
 * into one bent left rail, right rail and center beam piece, and records arc-length samples as it
 * goes. It then adds straight rail extensions at open ends, spaces crossties evenly by arc length
 * along the recorded samples, and hides every instance slot it did not fill. The caller owns the
 * instance arrays, and the count methods here give it slot counts for ties and open-end
 * extensions.
 */
package dev.samp.sampcoasters.client.track;

import dev.samp.sampcoasters.track.CoasterTrackGauge;
import com.mojang.blaze3d.vertex.PoseStack;
import com.zurrtum.create.client.flywheel.lib.instance.ColoredLitOverlayInstance;
import com.zurrtum.create.client.flywheel.lib.instance.TransformedInstance;
import com.zurrtum.create.client.flywheel.lib.transform.TransformStack;
import com.zurrtum.create.content.trains.track.BezierConnection;

import dev.samp.sampcoasters.CoasterTrackMaterials;
import dev.samp.sampcoasters.client.track.bent.BentRailInstance;
import dev.samp.sampcoasters.track.CoasterBezierRailFrames;
import dev.samp.sampcoasters.track.CoasterCurveTintColors;
import dev.samp.sampcoasters.track.CoasterOpenEndExtension;
import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlockEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Segmented batched curve path: rails + crossties for one {@link BezierConnection}.
 */
public final class CoasterCurveRailInstancing {

    /**
     * Static helpers only; never instantiated.
     */
    private CoasterCurveRailInstancing() {}

    /**
     * Only connections whose material id equals the coaster material count as spline rails, and
     * every open-end helper below returns false or 0 for any other material.
     */
    public static boolean useSplineRails(BezierConnection bc) {
        return bc.getMaterial().getId().equals(CoasterTrackMaterials.COASTER.getId());
    }

    /**
     * Number of gaps between crossties along the curve (roughly one per block of span length).
     */
    public static int curveTieGapCount(BezierConnection bc) {
        return curveTieGapCount(curveSpanLengthBlocks(bc));
    }

    /** Tie gap count from span length only. */
    static int curveTieGapCount(double spanLengthBlocks) {
        if (spanLengthBlocks < 1e-8) {
            return 1;
        }
        return Math.max(1, (int) Math.round(spanLengthBlocks / 1.0));
    }

    /** Number of crosstie instances (one more than gaps: both endpoints + interior). */
    public static int curveTieInstanceCount(BezierConnection bc) {
        // For example 3 gaps give 4 ties: one at each end plus 2 inside.
        return curveTieGapCount(bc) + 1;
    }

    /** Curve span length in blocks. */
    private static double curveSpanLengthBlocks(BezierConnection bc) {
        // This is the connection's own length, whereas the tie placement in apply recomputes the
        // gap count from the summed chord lengths of the sampled points.
        return bc.getLength();
    }

    /**
     * Number of open curve ends that get a stretched outer rail extension segment (0–2 per curve).
     */
    public static int openEndRailExtensionSlotCount(@Nullable Level level, BezierConnection bc) {
        // Open-ness needs a block-entity lookup, so with no level the count is 0 and no extension
        // slots are expected.
        if (!useSplineRails(bc) || level == null) {
            return 0;
        }
        int slots = 0;
        if (isOpenCurveEnd(level, bc, true)) {
            slots++;
        }
        if (isOpenCurveEnd(level, bc, false)) {
            slots++;
        }
        return slots;
    }

    /**
     * True when the anchor at this curve endpoint has fewer than two curve legs.
     */
    public static boolean isOpenCurveEnd(Level level, BezierConnection bc, boolean atFirstEndpoint) {
        if (!useSplineRails(bc)) {
            return false;
        }
        BlockPos anchor = atFirstEndpoint ? bc.bePositions.getFirst() : bc.bePositions.getSecond();
        return level.getBlockEntity(anchor) instanceof CoasterAnchorpointBlockEntity be
            && be.legCount() < 2;
    }

    /**
     * Writes every slot of the given arrays: curve pieces first, then open-end extensions in the
     * left and right rails, then zero transforms for leftovers, and finally the crossties. The
     * bent rail arrays may be null, and each write is bounds-checked so short arrays just drop the
     * extra pieces.
     */
    @SuppressWarnings("null")
    public static void apply(
        Vec3 visualPos,
        BezierConnection bc,
        TransformedInstance[] ties,
        @Nullable BentRailInstance[] bentLeft,
        @Nullable BentRailInstance[] bentRight,
        @Nullable BentRailInstance[] bentCenterBeam,
        int railDiffuseRgbPacked,
        int beamDiffuseRgbPacked,
        @Nullable Level level
    ) {
        double railHalf = 0.7720000147819519;
        float modelAnchorY = 0.24609375F;
        // The center beam's anchor sits 0.4375 below the rail anchor.
        float centerBeamAnchorY = modelAnchorY + -0.4375F;
        final Vec3 runtimeWorldYOffset = new Vec3(0.0, CoasterTrackGauge.CURVE_RUNTIME_WORLD_Y_OFFSET, 0.0);
        final int rawRail = railDiffuseRgbPacked & 0x00FFFFFF;
        final int rawBeam = beamDiffuseRgbPacked & 0x00FFFFFF;
        // A colour whose low 24 bits are zero means no tint: the multiplier stays 0 and the colour
        // bytes of the instances are not written.
        final int railMul = rawRail == 0 ? 0 : CoasterCurveTintColors.vertexColorMultiplierRgb(rawRail);
        final int beamMul = rawBeam == 0 ? 0 : CoasterCurveTintColors.beamVertexColorMultiplierRgb(rawBeam);

        // Tie poses are built relative to the origin and composed onto this root pose, while bent
        // rails get absolute world positions computed directly below.
        PoseStack rootPose = new PoseStack();
        TransformStack.of(rootPose).translate(visualPos.add(runtimeWorldYOffset));

        // Each sample keeps the cumulative chord length up to its point; the tie spacing reads
        // these later.
        List<SpineSample> spineSamples = new ArrayList<>();
        Vec3 prevPos = null;
        Vec3 prevTangent = null;
        Vec3 prevLateral = null;
        Vec3 firstPos = null;
        Vec3 firstTangent = null;
        Vec3 firstLateral = null;
        Vec3 lastPos = null;
        Vec3 lastTangent = null;
        Vec3 lastLateral = null;
        double arcLength = 0;
        int modelIndex = 0;

        // The first point only seeds the previous state; each later point closes one bent piece at
        // modelIndex, so after the loop modelIndex equals the number of points minus one.
        for (BezierConnection.Segment segment : bc) {
            Vec3 currPos = segment.position;
            Vec3 currTangent = segment.derivative;
            float segT = bc.getSegmentT(segment.index);
            Vec3 currLateral = CoasterBezierRailFrames.lateralAt(bc, segT, currTangent, level);
            // Flips the lateral when it points against the previous one, so the left rail stays on
            // one side; without this the rails would swap sides and twist inside a single piece.
            if (prevLateral != null && currLateral.dot(prevLateral) < 0.0) {
                currLateral = currLateral.scale(-1.0);
            }

            if (prevPos == null) {
                firstPos = currPos;
                firstTangent = currTangent;
                firstLateral = currLateral;
                spineSamples.add(new SpineSample(currPos, currTangent, currLateral, segT, 0));
                prevPos = currPos;
                prevTangent = currTangent;
                prevLateral = currLateral;
                continue;
            }

            // Arc length is the sum of straight chord lengths between sampled points, the same
            // polyline the bent rails follow.
            arcLength += currPos.distanceTo(prevPos);

            if (bentLeft != null && modelIndex < bentLeft.length) {
                // The left rail is offset by +railHalf along the lateral and the right rail by the
                // same amount in the opposite direction.
                Vec3 prevSpine = visualPos.add(prevPos).add(prevLateral.scale(railHalf)).add(runtimeWorldYOffset);
                Vec3 currSpine = visualPos.add(currPos).add(currLateral.scale(railHalf)).add(runtimeWorldYOffset);
                bentLeft[modelIndex].setSegment(prevSpine, currSpine, prevTangent, currTangent, prevLateral, currLateral)
                    .setModelAnchorY(modelAnchorY);
                if (railMul != 0) {
                    applyRgbMultiplier(bentLeft[modelIndex], railMul);
                }
                bentLeft[modelIndex].setChanged();
            }
            if (bentRight != null && modelIndex < bentRight.length) {
                Vec3 prevSpine = visualPos.add(prevPos).subtract(prevLateral.scale(railHalf)).add(runtimeWorldYOffset);
                Vec3 currSpine = visualPos.add(currPos).subtract(currLateral.scale(railHalf)).add(runtimeWorldYOffset);
                bentRight[modelIndex].setSegment(prevSpine, currSpine, prevTangent, currTangent, prevLateral, currLateral)
                    .setModelAnchorY(modelAnchorY);
                if (railMul != 0) {
                    applyRgbMultiplier(bentRight[modelIndex], railMul);
                }
                bentRight[modelIndex].setChanged();
            }
            // The center beam follows the spine itself, using the beam tint and the lower anchor.
            if (bentCenterBeam != null && modelIndex < bentCenterBeam.length) {
                Vec3 prevSpine = visualPos.add(prevPos).add(runtimeWorldYOffset);
                Vec3 currSpine = visualPos.add(currPos).add(runtimeWorldYOffset);
                bentCenterBeam[modelIndex].setSegment(prevSpine, currSpine, prevTangent, currTangent, prevLateral, currLateral)
                    .setModelAnchorY(centerBeamAnchorY);
                if (beamMul != 0) {
                    applyRgbMultiplier(bentCenterBeam[modelIndex], beamMul);
                }
                bentCenterBeam[modelIndex].setChanged();
            }
            spineSamples.add(new SpineSample(currPos, currTangent, currLateral, segT, arcLength));

            lastPos = currPos;
            lastTangent = currTangent;
            lastLateral = currLateral;
            prevPos = currPos;
            prevTangent = currTangent;
            prevLateral = currLateral;
            modelIndex++;
        }

        // Extension slots follow straight after the curve pieces, the start extension before the
        // end one; for example 8 pieces with both ends open use slots 8 and 9, and zeroing begins
        // at 10.
        int extSlot = modelIndex;
        if (level != null && firstPos != null && firstTangent != null && firstLateral != null
            && isOpenCurveEnd(level, bc, true)) {
            float ext = CoasterOpenEndExtension.extensionBlocksForCurveEndpoint(level, bc, true);
            applyOpenEndRailExtension(bentLeft, bentRight, extSlot++, visualPos, runtimeWorldYOffset, railHalf,
                modelAnchorY, railMul, firstPos, firstTangent, firstLateral, true, ext);
        }
        if (level != null && lastPos != null && lastTangent != null && lastLateral != null
            && isOpenCurveEnd(level, bc, false)) {
            float ext = CoasterOpenEndExtension.extensionBlocksForCurveEndpoint(level, bc, false);
            applyOpenEndRailExtension(bentLeft, bentRight, extSlot++, visualPos, runtimeWorldYOffset, railHalf,
                modelAnchorY, railMul, lastPos, lastTangent, lastLateral, false, ext);
        }

        // Left and right rails are zeroed after their extension slots, but the center beam has no
        // extensions, so it is zeroed from modelIndex.
        zeroUnusedBentRails(bentLeft, extSlot, railMul);
        zeroUnusedBentRails(bentRight, extSlot, railMul);
        zeroUnusedBentRails(bentCenterBeam, modelIndex, beamMul);

        // lastPos is set only from the second point on, so a connection with a single sampled
        // point places no ties at all.
        if (firstPos != null && firstTangent != null && firstLateral != null
            && lastPos != null && lastTangent != null && lastLateral != null
            && !spineSamples.isEmpty()) {
            applyCurveTies(ties, rootPose, bc, level, beamMul, spineSamples,
                firstPos, firstTangent, firstLateral, lastPos, lastTangent, lastLateral);
        }
    }

    private static void applyCurveTies(
        TransformedInstance[] ties,
        PoseStack rootPose,
        BezierConnection bc,
        @Nullable Level level,
        int beamMul,
        List<SpineSample> spineSamples,
        Vec3 firstPos,
        Vec3 firstTangent,
        Vec3 firstLateral,
        Vec3 lastPos,
        Vec3 lastTangent,
        Vec3 lastLateral
    ) {
        // The span here is the polyline length of the last sample, so the tie count can differ
        // from curveTieInstanceCount; surplus slots are zeroed below and placements past the array
        // end are skipped by the slot checks.
        double span = spineSamples.getLast().arcLength();
        int gapCount = curveTieGapCount(span);
        int tieCount = gapCount + 1;
        boolean openStart = level != null && isOpenCurveEnd(level, bc, true);
        boolean openEnd = level != null && isOpenCurveEnd(level, bc, false);

        placeEndpointTie(ties, 0, rootPose, bc, level, beamMul, firstPos, firstTangent, firstLateral, openStart, true);
        for (int k = 1; k < gapCount; k++) {
            // Interior ties sit at equal arc fractions; for span 3.0 and 3 gaps they land at arcs
            // 1.0 and 2.0.
            double arc = span * k / gapCount;
            SpineSample sample = sampleAtArcLength(spineSamples, arc);
            placeMidspanTie(ties, k, rootPose, beamMul, sample);
        }
        placeEndpointTie(ties, tieCount - 1, rootPose, bc, level, beamMul, lastPos, lastTangent, lastLateral,
            openEnd, false);
        // Hides any slot beyond this curve's tie count, keeping the beam tint on it.
        for (int i = tieCount; i < ties.length; i++) {
            zeroTie(ties[i], beamMul);
        }
    }

    /**
     * Linear interpolation along the adaptive spine polyline (same positions as bent rails).
     */
    private static SpineSample sampleAtArcLength(List<SpineSample> samples, double arc) {
        if (samples.size() == 1) {
            return samples.getFirst();
        }
        // Clamping keeps targets before the start or after the end on the polyline.
        arc = Mth.clamp(arc, 0.0, samples.getLast().arcLength);
        @SuppressWarnings("null")
        SpineSample last = samples.getLast();
        for (int i = 1; i < samples.size(); i++) {
            SpineSample prev = samples.get(i - 1);
            SpineSample curr = samples.get(i);
            // The 1e-9 tolerance lets a target equal to the full span match the last sample
            // despite rounding.
            if (arc <= curr.arcLength + 1e-9) {
                double segLen = curr.arcLength - prev.arcLength;
                // A zero-length piece gives f = 0, so the earlier sample is used as is.
                double f = segLen < 1e-12 ? 0.0 : (arc - prev.arcLength) / segLen;
                Vec3 pos = prev.pos.lerp(curr.pos, f);
                Vec3 tangent = prev.tangent.lerp(curr.tangent, f);
                Vec3 lateral = prev.lateral.lerp(curr.lateral, f);
                // Blending two laterals can flip their direction, so it is reversed to match the
                // earlier sample, as in apply.
                if (lateral.dot(prev.lateral) < 0.0) {
                    lateral = lateral.scale(-1.0);
                }
                // Nearly cancelled blends cannot be normalised, so the later sample's vector is
                // used instead.
                if (tangent.lengthSqr() < 1e-14) {
                    tangent = curr.tangent;
                } else {
                    tangent = tangent.normalize();
                }
                if (lateral.lengthSqr() < 1e-14) {
                    lateral = curr.lateral;
                } else {
                    lateral = lateral.normalize();
                }
                float segT = Mth.lerp((float) f, prev.segT, curr.segT);
                return new SpineSample(pos, tangent, lateral, segT, arc);
            }
        }
        // Reached only if no sample matched, which the clamp above normally prevents.
        return last;
    }

    private static void placeMidspanTie(
        TransformedInstance[] ties,
        int slot,
        PoseStack rootPose,
        int beamMul,
        SpineSample sample
    ) {
        // Slots outside the array are ignored, so a short tie array loses ties rather than
        // failing.
        if (slot < 0 || slot >= ties.length) {
            return;
        }
        PoseStack tieStack = CoasterTrackAnchorJunctionPlate.midspanTiePoseBelowOrigin(
            sample.pos, sample.lateral, sample.tangent);
        // The transform is reset to the root pose, then the local tie pose is multiplied on.
        ties[slot].setTransform(rootPose).mul(tieStack.last()).setChanged();
        if (beamMul != 0) {
            TransformedInstance tie = ties[slot];
            // Tint is written only when the instance type carries colour.
            if (tie instanceof ColoredLitOverlayInstance overlay) {
                applyRgbMultiplier(overlay, beamMul);
            }
        }
    }

    private static void placeEndpointTie(
        TransformedInstance[] ties,
        int slot,
        PoseStack rootPose,
        BezierConnection bc,
        @Nullable Level level,
        int beamMul,
        Vec3 endpointPos,
        Vec3 endpointTangent,
        Vec3 endpointLateral,
        boolean openEnd,
        boolean atStart
    ) {
        if (slot < 0 || slot >= ties.length) {
            return;
        }

        // Without a level this block is skipped and the endpoint falls back to a midspan-style
        // tie.
        if (level != null) {
            BlockPos anchor = atStart ? bc.bePositions.getFirst() : bc.bePositions.getSecond();
            // A closed end where the junction plate says no tie should render gets a hidden tie in
            // this slot.
            if (!openEnd && !CoasterTrackAnchorJunctionPlate.shouldRenderJunctionTieAt(level, anchor, bc)) {
                zeroTie(ties[slot], beamMul);
                return;
            }
            CoasterTrackAnchorJunctionPlate.EndpointSpine frame =
                CoasterTrackAnchorJunctionPlate.spineAtEndpoint(bc, anchor, level);
            // With no endpoint frame, control falls through to the fallback placement at the
            // curve's own endpoint.
            if (frame != null) {
                PoseStack tieStack = openEnd
                    ? CoasterTrackAnchorJunctionPlate.openEndTiePoseBelowOrigin(frame)
                    : CoasterTrackAnchorJunctionPlate.junctionTiePoseBelowOrigin(frame);
                ties[slot].setTransform(rootPose).mul(tieStack.last()).setChanged();
                if (beamMul != 0) {
                    TransformedInstance tie = ties[slot];
                    if (tie instanceof ColoredLitOverlayInstance overlay) {
                        applyRgbMultiplier(overlay, beamMul);
                    }
                }
                return;
            }
        }

        // Fallback when there is no level or no endpoint spine frame.
        PoseStack tieStack = CoasterTrackAnchorJunctionPlate.midspanTiePoseBelowOrigin(
            endpointPos, endpointLateral, endpointTangent);
        ties[slot].setTransform(rootPose).mul(tieStack.last()).setChanged();
        if (beamMul != 0) {
            TransformedInstance tieInstance = ties[slot];
            if (tieInstance instanceof ColoredLitOverlayInstance overlay) {
                applyRgbMultiplier(overlay, beamMul);
            }
        }
    }

    /**
     * A hidden tie still gets the beam tint and is marked changed so the zero transform takes
     * effect.
     */
    private static void zeroTie(TransformedInstance tie, int beamMul) {
        tie.setZeroTransform();
        if (beamMul != 0 && tie instanceof ColoredLitOverlayInstance overlay) {
            applyRgbMultiplier(overlay, beamMul);
        }
        tie.setChanged();
    }

    /**
     * Builds one straight piece of extensionBlocks length along the endpoint tangent for each
     * rail; a near-zero tangent or lateral falls back to +Z or +X.
     */
    private static void applyOpenEndRailExtension(
        @Nullable BentRailInstance[] bentLeft,
        @Nullable BentRailInstance[] bentRight,
        int slot,
        Vec3 visualPos,
        Vec3 runtimeWorldYOffset,
        double railHalf,
        float modelAnchorY,
        int railMul,
        Vec3 endpointPos,
        Vec3 endpointTangent,
        Vec3 endpointLateral,
        boolean atStart,
        float extensionBlocks
    ) {
        Vec3 tan = endpointTangent.lengthSqr() < 1e-14
            ? new Vec3(0, 0, 1)
            : endpointTangent.normalize();
        double extLen = extensionBlocks;
        Vec3 lat = endpointLateral.lengthSqr() < 1e-14
            ? new Vec3(1, 0, 0)
            : endpointLateral.normalize();
        Vec3 junctionLeft = visualPos.add(endpointPos).add(lat.scale(railHalf)).add(runtimeWorldYOffset);
        Vec3 junctionRight = visualPos.add(endpointPos).subtract(lat.scale(railHalf)).add(runtimeWorldYOffset);
        // At the start the tip lies behind the junction and at the end ahead of it; for example a
        // junction at (0,0,0) with tangent (0,0,1) and length 2 at the start gives a tip at
        // (0,0,-2).
        Vec3 tipLeft = atStart ? junctionLeft.subtract(tan.scale(extLen)) : junctionLeft.add(tan.scale(extLen));
        Vec3 tipRight = atStart ? junctionRight.subtract(tan.scale(extLen)) : junctionRight.add(tan.scale(extLen));
        // The prev/curr order makes each piece run the same way as the curve: tip to junction at
        // the start, junction to tip at the end.
        Vec3 prevLeft = atStart ? tipLeft : junctionLeft;
        Vec3 currLeft = atStart ? junctionLeft : tipLeft;
        Vec3 prevRight = atStart ? tipRight : junctionRight;
        Vec3 currRight = atStart ? junctionRight : tipRight;
        if (bentLeft != null && slot < bentLeft.length) {
            // The same tangent and lateral at both ends give an unbent straight piece.
            bentLeft[slot].setSegment(prevLeft, currLeft, tan, tan, lat, lat).setModelAnchorY(modelAnchorY);
            if (railMul != 0) {
                applyRgbMultiplier(bentLeft[slot], railMul);
            }
            bentLeft[slot].setChanged();
        }
        if (bentRight != null && slot < bentRight.length) {
            bentRight[slot].setSegment(prevRight, currRight, tan, tan, lat, lat).setModelAnchorY(modelAnchorY);
            if (railMul != 0) {
                applyRgbMultiplier(bentRight[slot], railMul);
            }
            bentRight[slot].setChanged();
        }
    }

    /**
     * Hides every slot from fromIndex to the end and keeps its tint in step; a null array is
     * skipped.
     */
    private static void zeroUnusedBentRails(@Nullable BentRailInstance[] rails, int fromIndex, int railMul) {
        if (rails == null) {
            return;
        }
        for (int i = fromIndex; i < rails.length; i++) {
            rails[i].setZeroTransform();
            if (railMul != 0) {
                applyRgbMultiplier(rails[i], railMul);
            }
            rails[i].setChanged();
        }
    }

    /**
     * Splits the packed colour into bytes and sets alpha to 0xFF; for example 0x336699 gives red
     * 0x33, green 0x66 and blue 0x99.
     */
    private static void applyRgbMultiplier(ColoredLitOverlayInstance inst, int rgbPacked) {
        inst.red = (byte) ((rgbPacked >> 16) & 0xFF);
        inst.green = (byte) ((rgbPacked >> 8) & 0xFF);
        inst.blue = (byte) (rgbPacked & 0xFF);
        inst.alpha = (byte) -1;
    }

    /**
     * One point on the spine: segT is the bezier parameter at that point and arcLength is the
     * summed chord length from the first point.
     */
    private record SpineSample(Vec3 pos, Vec3 tangent, Vec3 lateral, float segT, double arcLength) {
    }
}
