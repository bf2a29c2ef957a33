/*
 * Maps a parameter t along one coaster bezier edge to a world centreline point, letting t run past
 * 0 and 1 onto straight open-end extensions. forCoasterEdge reads the extension spans in t units
 * and their lengths in blocks at each end, and fixes the sample range [tLo, tHi] from them.
 * zoneLocalCenterline then picks the start extension, the end extension or the curve itself by
 * where t falls. Callers are expected to sample within sampleTRange.
 */
package dev.samp.sampcoasters.track.graph;

import com.zurrtum.create.content.trains.track.BezierConnection;

import dev.samp.sampcoasters.track.CoasterOpenEndExtension;

import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class CoasterBezierEdgeSamplingContext {

    private final CoasterPathEdge edge;
    private final BezierConnection bc;
    /**
     * Extension lengths in t units at each end; 0 means that end has no extension.
     */
    private final double extSpanFrom;
    private final double extSpanTo;
    /**
     * Extension lengths in blocks, used to scale the straight run off each end.
     */
    private final float extLenFrom;
    private final float extLenTo;
    private final double tLo;
    private final double tHi;

    private CoasterBezierEdgeSamplingContext(
            final CoasterPathEdge edge,
            final BezierConnection bc,
            final double extSpanFrom,
            final double extSpanTo,
            final float extLenFrom,
            final float extLenTo,
            final double tLo,
            final double tHi
    ) {
        this.edge = edge;
        this.bc = bc;
        this.extSpanFrom = extSpanFrom;
        this.extSpanTo = extSpanTo;
        this.extLenFrom = extLenFrom;
        this.extLenTo = extLenTo;
        this.tLo = tLo;
        this.tHi = tHi;
    }

    /**
     * Returns null when the edge has no bezier or its bezier is not a coaster-graph one.
     */
    public static CoasterBezierEdgeSamplingContext forCoasterEdge(
            final Level level,
            final CoasterPathEdge edge
    ) {
        final BezierConnection bc = edge.bezier();
        if (bc == null || !CoasterPathGraphManager.isCoasterGraphBezier(bc)) {
            return null;
        }
        final double extSpanFrom = CoasterPathGraphManager.openEndExtensionTSpan(level, edge, true);
        final double extSpanTo = CoasterPathGraphManager.openEndExtensionTSpan(level, edge, false);
        // Open-end extensions push the sampled range below 0 and above 1.
        final double lo = extSpanFrom > 0.0 ? -extSpanFrom : 0.0;
        final double hi = extSpanTo > 0.0 ? 1.0 + extSpanTo : 1.0;
        return new CoasterBezierEdgeSamplingContext(
                edge,
                bc,
                extSpanFrom,
                extSpanTo,
                CoasterOpenEndExtension.extensionBlocks(level, edge.from()),
                CoasterOpenEndExtension.extensionBlocks(level, edge.to()),
                lo,
                hi
        );
    }

    public CoasterPathEdge edge() {
        return edge;
    }

    public double tLo() {
        return tLo;
    }

    public double tHi() {
        return tHi;
    }

    /**
     * A new array is returned on each call, so callers may change it.
     */
    public double[] sampleTRange() {
        return new double[] { tLo, tHi };
    }

    public Vec3 zoneLocalCenterline(final double t) {
        // Below 0, t is mapped linearly onto the start extension: with a span of 0.25, t = -0.125
        // gives s = 0.5, half of extLenFrom out from the start point. The tangent is reversed so
        // the point moves away from the curve.
        if (t < 0.0 && extSpanFrom > 0.0) {
            final double s = Mth.clamp(-t / extSpanFrom, 0.0, 1.0);
            final Vec3 startPoint = CoasterPathGraphManager.pathCenterlineWorld(
                    CoasterPathGraphManager.coasterBezierParametricSpineRaw(bc, 0.0));
            final Vec3 outward = CoasterPathGraphManager.coasterBezierZoneLocalTangent(bc, 0.0).normalize().scale(-1.0);
            return startPoint.add(outward.scale(s * extLenFrom));
        }
        // Above 1, it is the same with the end span and the forward tangent at t = 1.
        if (t > 1.0 && extSpanTo > 0.0) {
            final double s = Mth.clamp((t - 1.0) / extSpanTo, 0.0, 1.0);
            final Vec3 endPoint = CoasterPathGraphManager.pathCenterlineWorld(
                    CoasterPathGraphManager.coasterBezierParametricSpineRaw(bc, 1.0));
            final Vec3 outward = CoasterPathGraphManager.coasterBezierZoneLocalTangent(bc, 1.0).normalize();
            return endPoint.add(outward.scale(s * extLenTo));
        }
        // When an end has no extension, t outside 0..1 is clamped and the curve's end point is
        // returned.
        return CoasterPathGraphManager.pathCenterlineWorld(
                CoasterPathGraphManager.coasterBezierParametricSpineRaw(bc, Mth.clamp(t, 0.0, 1.0)));
    }
}
