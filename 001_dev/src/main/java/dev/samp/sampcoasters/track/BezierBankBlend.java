/*
 * Remaps a coaster Bezier segment's raw parameter so that linear interpolation between the two
 * anchors' joint bank angles follows a cubic Hermite curve, with tangents taken from the
 * neighbouring segments' far anchors. smoothJointBankParameter reads the angles from anchor block
 * entities and walks the connected chain to find weakly monotonic runs. It also checks face-normal
 * alignment, and in those cases it falls back to the clamped raw parameter.
 * mixBankBlendInputSignature hashes the same inputs so callers can cache results. The hash must
 * change whenever any of those inputs changes.
 */
package dev.samp.sampcoasters.track;

import com.zurrtum.create.content.trains.track.BezierConnection;

import dev.samp.sampcoasters.CoasterTrackMaterials;
import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlockEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Joint banks: Hermite blend of the anchors' joint bank angles across a coaster Bezier segment.
 *
 * <p>Segments that lie inside a weakly monotonic run of at least three anchors along the connected chain, or whose
 * geometric face normals are poorly aligned, keep the plain (clamped) parameter.
 */
public final class BezierBankBlend {
    private BezierBankBlend() {}

    /**
     * Steps between consecutive unwrapped angles smaller than this count as flat and never split a
     * monotonic run.
     */
    private static final float CHAIN_MONOTONIC_EPS = 1.0e-4F;

    /** Minimum |dot| between sampled geometric face normals for the blend to apply. */
    private static final float GEOMETRIC_FRAME_ALIGNMENT_DOT_MIN = 0.55F;

    /** Safety cap when walking chain neighbours. */
    private static final int MAX_JOINT_BANK_CHAIN_ANCHORS = 512;

    /**
     * Uses the level from BezierBankBlendLevel; when that is null the raw value comes back
     * unchanged.
     */
    public static float smoothJointBankParameter(float rawT, @Nullable BezierConnection bc) {
        return smoothJointBankParameter(rawT, bc, BezierBankBlendLevel.tryGetClientLevel());
    }

    public static float smoothJointBankParameter(double rawT, @Nullable BezierConnection bc) {
        return smoothJointBankParameter((float) rawT, bc);
    }

    public static float smoothJointBankParameter(double rawT, @Nullable BezierConnection bc, @Nullable Level level) {
        return smoothJointBankParameter((float) rawT, bc, level);
    }

    /**
     * Returns alpha in [0, 1] such that thetaP + alpha * dTheta equals the Hermite bank angle at
     * t. Non-coaster curves, a null level and equal end angles return rawT unclamped, while the
     * run and alignment fallbacks clamp it.
     */
    public static float smoothJointBankParameter(float rawT, @Nullable BezierConnection bc, @Nullable Level level) {
        if (bc == null || !bc.getMaterial().getId().equals(CoasterTrackMaterials.COASTER.getId()))
            return rawT;
        if (level == null)
            return rawT;

        // Both sides of a connection resolve to the primary, so a0 and a1 come out in the same
        // order and give the same result.
        BezierConnection p = bc.isPrimary() ? bc : bc.secondary();
        BlockPos a0 = p.bePositions.getFirst();
        BlockPos a1 = p.bePositions.getSecond();

        float thetaP = jointBankRadiansAt(level, a0);
        float thetaQ = jointBankRadiansAt(level, a1);
        float dTheta = thetaQ - thetaP;
        // Guards the division by dTheta further down.
        if (Math.abs(dTheta) < 1e-6F)
            return rawT;

        List<BlockPos> chain = orderedAnchorsAlongJointBankChain(level, a0, a1, p);
        int edgeIdx = edgeStartIndexInChain(chain, a0, a1);
        if (segmentInLongMonotonicRun(level, chain, edgeIdx))
            return Mth.clamp(rawT, 0F, 1F);

        float meanFaceDot = geometricFaceNormalsAlignedAcrossSegment(level, a0, a1, p);
        if (meanFaceDot < GEOMETRIC_FRAME_ALIGNMENT_DOT_MIN)
            return Mth.clamp(rawT, 0F, 1F);

        BezierConnection prevNeighbour = neighbourCoasterCurveAtAnchor(level, a0, p);
        BezierConnection nextNeighbour = neighbourCoasterCurveAtAnchor(level, a1, p);

        // Without a neighbour, the endpoint's own angle stands in for the far angle.
        float thetaPrev = prevNeighbour != null
                ? jointBankRadiansAt(level, otherEndpoint(prevNeighbour, a0))
                : thetaP;
        float thetaNext = nextNeighbour != null
                ? jointBankRadiansAt(level, otherEndpoint(nextNeighbour, a1))
                : thetaQ;

        // Each tangent is half the angle change across the neighbouring anchors, in Catmull-Rom
        // fashion. It is zero when there is no neighbour or that neighbour's normals are
        // misaligned, which makes the blend ease in flat at that end.
        float mP = 0F;
        if (prevNeighbour != null) {
            BlockPos aPrev = otherEndpoint(prevNeighbour, a0);
            boolean prevOk = geometricFaceNormalsAlignedAcrossSegment(level, aPrev, a0, prevNeighbour) >= GEOMETRIC_FRAME_ALIGNMENT_DOT_MIN;
            mP = prevOk ? (thetaQ - thetaPrev) * 0.5F : 0F;
        }
        float mQ = 0F;
        if (nextNeighbour != null) {
            BlockPos aNext = otherEndpoint(nextNeighbour, a1);
            boolean nextOk = geometricFaceNormalsAlignedAcrossSegment(level, a1, aNext, nextNeighbour) >= GEOMETRIC_FRAME_ALIGNMENT_DOT_MIN;
            mQ = nextOk ? (thetaNext - thetaP) * 0.5F : 0F;
        }

        float t = Mth.clamp(rawT, 0f, 1F);
        float t2 = t * t;
        float t3 = t2 * t;
        // Standard cubic Hermite basis. At t = 0.5 it gives h00 = h01 = 0.5, h10 = 0.125 and h11 =
        // -0.125.
        float h00 = 2F * t3 - 3F * t2 + 1F;
        float h10 = t3 - 2F * t2 + t;
        float h01 = -2F * t3 + 3F * t2;
        float h11 = t3 - t2;
        float theta = h00 * thetaP + h10 * mP + h01 * thetaQ + h11 * mQ;
        // Example: thetaP = 0, thetaQ = 1, mP = 1, mQ = 0 and t = 0.5 give theta = 0.5 + 0.125 =
        // 0.625, so alpha = 0.625.
        float alpha = (theta - thetaP) / dTheta;
        // Nonzero tangents can push theta outside the range between thetaP and thetaQ, so alpha is
        // clamped.
        return Mth.clamp(alpha, 0f, 1F);
    }

    /**
     * Mixes the values that affect {@link #smoothJointBankParameter} output into a state hash.
     */
    public static long mixBankBlendInputSignature(@Nullable Level level, @Nullable BezierConnection bc, long hash) {
        // Must read the same inputs smoothJointBankParameter reads at, next to and along the chain
        // through this segment, or stale cached results survive a change.
        if (level == null || bc == null || !bc.getMaterial().getId().equals(CoasterTrackMaterials.COASTER.getId()))
            return hash;
        BezierConnection p = bc.isPrimary() ? bc : bc.secondary();
        BlockPos a0 = p.bePositions.getFirst();
        BlockPos a1 = p.bePositions.getSecond();
        hash = mixFloat(hash, jointBankRadiansAt(level, a0));
        hash = mixFloat(hash, jointBankRadiansAt(level, a1));
        // The chain repeats a0 and a1 and adds every anchor position, so a change in chain
        // membership or order also alters the hash.
        for (BlockPos a : orderedAnchorsAlongJointBankChain(level, a0, a1, p)) {
            hash = mixLong(hash, a.asLong());
            hash = mixFloat(hash, jointBankRadiansAt(level, a));
        }
        hash = mixFloat(hash, geometricFaceNormalsAlignedAcrossSegment(level, a0, a1, p));
        hash = mixChainNeighbour(level, a0, p, hash);
        hash = mixChainNeighbour(level, a1, p, hash);
        return hash;
    }

    /**
     * Mixes 0 when there is no neighbour, so that case still perturbs the hash and differs from
     * skipping the step.
     */
    private static long mixChainNeighbour(Level level, BlockPos anchorPos, BezierConnection self, long hash) {
        BezierConnection neighbour = neighbourCoasterCurveAtAnchor(level, anchorPos, self);
        if (neighbour == null)
            return mixLong(hash, 0L);
        BlockPos far = otherEndpoint(neighbour, anchorPos);
        hash = mixLong(hash, far.asLong());
        hash = mixFloat(hash, jointBankRadiansAt(level, far));
        hash = mixFloat(hash, geometricFaceNormalsAlignedAcrossSegment(level, anchorPos, far, neighbour));
        return hash;
    }

    private static long mixLong(long hash, long value) {
        // XOR then multiply by the 64-bit FNV prime; the product wraps on overflow.
        return (hash ^ value) * 1_099_511_628_211L;
    }

    private static long mixFloat(long hash, float value) {
        // The int bits are sign-extended to long. floatToIntBits maps every NaN to one value, so
        // NaN inputs hash alike.
        return mixLong(hash, Float.floatToIntBits(value));
    }

    private static float jointBankRadiansAt(Level level, BlockPos pos) {
        // Positions without an anchor block entity read as zero bank.
        return level.getBlockEntity(pos) instanceof CoasterAnchorpointBlockEntity be ? be.getJointBankRadians() : 0F;
    }

    @Nullable
    private static BezierConnection neighbourCoasterCurveAtAnchor(Level level, BlockPos anchorPos, BezierConnection self) {
        // A neighbour exists only where exactly two primary coaster curves meet the anchor.
        // Junctions and dead ends return null.
        if (!(level.getBlockEntity(anchorPos) instanceof CoasterAnchorpointBlockEntity be))
            return null;
        List<BezierConnection> incident = CoasterBezierHandleEdit.incidentPrimaryCoasterCurves(level, be);
        if (incident.size() != 2)
            return null;
        BezierConnection a = incident.get(0);
        BezierConnection b = incident.get(1);
        BezierConnection other = sameEdge(a, self) ? b : a;
        // If both incident curves match self's endpoints, there is no distinct neighbour.
        return sameEdge(other, self) ? null : other;
    }

    private static boolean sameEdge(BezierConnection a, BezierConnection b) {
        BlockPos a0 = a.bePositions.getFirst();
        BlockPos a1 = a.bePositions.getSecond();
        BlockPos b0 = b.bePositions.getFirst();
        BlockPos b1 = b.bePositions.getSecond();
        // Endpoint order is ignored, so a connection and its reverse count as the same edge.
        return (a0.equals(b0) && a1.equals(b1)) || (a0.equals(b1) && a1.equals(b0));
    }

    private static BlockPos otherEndpoint(BezierConnection bc, BlockPos thisEnd) {
        // If thisEnd is neither endpoint, the first endpoint is returned.
        return bc.bePositions.getFirst().equals(thisEnd) ? bc.bePositions.getSecond() : bc.bePositions.getFirst();
    }

    /**
     * Anchors of the chain through this segment, ordered from one end to the other (segment endpoints included).
     */
    private static List<BlockPos> orderedAnchorsAlongJointBankChain(Level level, BlockPos a0, BlockPos a1, BezierConnection segment) {
        // Since a0 and a1 stay adjacent while the walks prepend to the left and append to the
        // right, a0 is directly followed by a1 in the result.
        ArrayList<BlockPos> anchors = new ArrayList<>();
        anchors.add(a0);
        anchors.add(a1);
        Set<BlockPos> visited = new HashSet<>();
        visited.add(a0);
        visited.add(a1);

        BlockPos left = a0;
        BezierConnection inc = segment;
        while (anchors.size() < MAX_JOINT_BANK_CHAIN_ANCHORS) {
            BezierConnection nb = neighbourCoasterCurveAtAnchor(level, left, inc);
            if (nb == null)
                break;
            BlockPos prev = otherEndpoint(nb, left);
            // A revisited anchor means the chain closes into a loop, so the walk stops there
            // instead of circling.
            if (!visited.add(prev))
                break;
            anchors.add(0, prev);
            left = prev;
            inc = nb;
        }

        BlockPos right = a1;
        inc = segment;
        while (anchors.size() < MAX_JOINT_BANK_CHAIN_ANCHORS) {
            BezierConnection nb = neighbourCoasterCurveAtAnchor(level, right, inc);
            if (nb == null)
                break;
            BlockPos next = otherEndpoint(nb, right);
            if (!visited.add(next))
                break;
            anchors.add(next);
            right = next;
            inc = nb;
        }

        return anchors;
    }

    /**
     * Returns -1 when the pair is not found in this order.
     */
    private static int edgeStartIndexInChain(List<BlockPos> chain, BlockPos segStart, BlockPos segEnd) {
        for (int i = 0; i < chain.size() - 1; i++) {
            if (chain.get(i).equals(segStart) && chain.get(i + 1).equals(segEnd))
                return i;
        }
        return -1;
    }

    /**
     * True when this segment lies inside a weakly increasing or decreasing joint-angle run spanning at least three
     * anchors.
     */
    private static boolean segmentInLongMonotonicRun(Level level, List<BlockPos> chain, int edgeStartIdx) {
        // Fewer than three anchors can never form a qualifying run.
        if (chain.size() < 3 || edgeStartIdx < 0)
            return false;
        float[] unwrapped = unwrappedJointBankChain(level, chain);
        if (unwrapped == null)
            return false;
        for (int[] run : maximalWeaklyMonotonicRuns(unwrapped)) {
            int rs = run[0];
            int re = run[1];
            if (re - rs + 1 < 3)
                continue;
            // The run must contain both endpoints of the segment, i.e. indices edgeStartIdx and
            // edgeStartIdx + 1.
            if (rs <= edgeStartIdx && edgeStartIdx + 1 <= re)
                return true;
        }
        return false;
    }

    /** Joint bank angles along the ordered anchors, unwrapped so consecutive steps stay within ±π. */
    @Nullable
    private static float[] unwrappedJointBankChain(Level level, List<BlockPos> orderedAnchors) {
        int n = orderedAnchors.size();
        if (n < 2)
            return null;
        float[] raw = new float[n];
        for (int i = 0; i < n; i++)
            raw[i] = jointBankRadiansAt(level, orderedAnchors.get(i));
        float[] unwrapped = new float[n];
        unwrapped[0] = raw[0];
        for (int i = 1; i < n; i++) {
            // Wraps each step into [-π, π] and accumulates the results. Example: raw 3.0 then -3.0
            // gives d = -6.0 + 2π ≈ 0.283, so the unwrapped value is ≈ 3.283, not -3.0.
            double d = raw[i] - raw[i - 1];
            while (d > Math.PI)
                d -= 2F * (float) Math.PI;
            while (d < -Math.PI)
                d += 2F * (float) Math.PI;
            unwrapped[i] = unwrapped[i - 1] + (float) d;
        }
        return unwrapped;
    }

    /** Maximal weakly monotonic index runs on the unwrapped sequence; turning points split runs. */
    private static List<int[]> maximalWeaklyMonotonicRuns(float[] unwrapped) {
        int n = unwrapped.length;
        ArrayList<int[]> runs = new ArrayList<>();
        if (n < 2)
            return runs;
        int runStart = 0;
        Boolean increasing = null;
        for (int ei = 0; ei < n - 1; ei++) {
            float d = unwrapped[ei + 1] - unwrapped[ei];
            // Flat steps join whichever run surrounds them.
            if (Math.abs(d) < CHAIN_MONOTONIC_EPS)
                continue;
            boolean inc = d > 0F;
            if (increasing == null) {
                increasing = inc;
            } else if (increasing != inc) {
                // The turning point ends one run and starts the next. Example: [0, 1, 2, 1] gives
                // runs [0, 2] and [2, 3].
                runs.add(new int[]{runStart, ei});
                runStart = ei;
                increasing = inc;
            }
        }
        // The last run is added here. If every step is flat, this is the only run and it spans the
        // whole chain.
        runs.add(new int[]{runStart, n - 1});
        return runs;
    }

    /** Absolute dot of the geometric face normals at both anchors; 1 when a tangent is unavailable. */
    private static float geometricFaceNormalsAlignedAcrossSegment(Level level, BlockPos u, BlockPos v, BezierConnection seg) {
        // Each anchor's normal is taken along the segment's own tangent at that anchor.
        Vec3 axU = CoasterBezierHandleEdit.tangentIntoFromAnchor(seg, u);
        Vec3 axV = CoasterBezierHandleEdit.tangentIntoFromAnchor(seg, v);
        if (axU == null || axV == null)
            return 1F;
        Vec3 gU = CoasterTrackPlacement.anchorGeometricFaceNormal(level, u, axU);
        Vec3 gV = CoasterTrackPlacement.anchorGeometricFaceNormal(level, v, axV);
        // The absolute value makes normals pointing opposite ways count as aligned.
        return (float) Math.abs(gU.dot(gV));
    }
}
