/*
 * Builds Bezier track curves between two coaster anchorpoints, or between one anchorpoint and a
 * position with no block entity, by searching for endpoint axes that keep the curve smooth and
 * free of backward loops. A build orders the two positions by asLong and reads starts and axes
 * from the anchorpoint block entities. It then runs optimizeAxesForPlacement and re-solves the
 * axis at any anchor with no legs. Finally it creates the BezierConnection and stores chord/3
 * handle lengths for it. Unless neighbor smoothing is suppressed, the result also carries axis
 * writes for existing curves joined through a hub and for their single-leg far ends, without
 * writing them itself.
 */
package dev.samp.sampcoasters.track;

import com.zurrtum.create.catnip.data.Couple;
import com.zurrtum.create.catnip.math.VecHelper;
import com.zurrtum.create.content.trains.track.BezierConnection;
import com.zurrtum.create.content.trains.track.TrackMaterial;

import dev.samp.sampcoasters.SampCoastersBlocks;
import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlockEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Builds anchor↔anchor {@link BezierConnection} curves.
 *
 * <p>{@link #buildAnchorAnchorPlacement} orients a Bezier between two anchorpoints. Endpoint starts, axes, normals and
 * handle lengths are chosen together, with the axes kept within each anchor's local placement plane.
 */
public final class CoasterAnchorBezierOptimizer {
    /**
     * Holds static helpers only; the private constructor prevents instances.
     */
    private CoasterAnchorBezierOptimizer() {
    }

    /** Neighbor-join axis candidate for a newly wired anchor↔anchor peer. */
    public record AnchorJoinOptimization(
            Vec3 existingAxis,
            Vec3 newAxisAtAnchor,
            BlockPos remotePos,
            BezierConnection curve
    ) {
    }

    /**
     * Full anchor↔anchor join solve.
     *
     * @param primary          the new curve
     * @param neighborJoinWrites per-hub axis updates for existing curves joined through a hub
     * @param circularLoopNeighbors optional extra neighbor curves; {@code null} when not supplied
     */
    public record AnchorAnchorBuildResult(
            BezierConnection primary,
            List<NeighborJoinAxisWrite> neighborJoinWrites,
            @Nullable List<BezierConnection> circularLoopNeighbors
    ) {
        /**
         * Both builders in this class use this two-argument form, so circularLoopNeighbors is null
         * in every result they return.
         */
        public AnchorAnchorBuildResult(BezierConnection primary, List<NeighborJoinAxisWrite> neighborJoinWrites) {
            this(primary, neighborJoinWrites, null);
        }
    }

    /** Endpoint orientation for a shared hub anchor after optimizing the enclosing peer-curve join. */
    public record NeighborJoinAxisWrite(BlockPos sharedAnchor, BlockPos remotePos, Vec3 axisIntoCurveAtSharedAnchor) {
    }

    /**
     * Builds the curve between two anchorpoints, optimizing both endpoint axes. Returns {@code null} if either position
     * holds no anchorpoint or has no endpoint toward the other.
     */
    @Nullable
    public static AnchorAnchorBuildResult buildAnchorAnchorPlacement(Level level, BlockPos anchorA, BlockPos anchorB,
                                                                     TrackMaterial material, boolean girder) {
        // Delegates with suppressNeighborSmoothing false, so neighbor joins are solved and hub
        // axis writes are collected.
        return buildAnchorAnchorPlacement(level, anchorA, anchorB, material, girder, false);
    }

    /**
     * Full build between two anchorpoints. When suppressNeighborSmoothing is true, axes at
     * existing joins are locked to continue the neighbor curve. The flag also becomes the
     * enforce-radius switch for the first axis pass and the greenfield pass, and the result then
     * carries no neighbor writes.
     */
    @Nullable
    public static AnchorAnchorBuildResult buildAnchorAnchorPlacement(Level level, BlockPos anchorA, BlockPos anchorB,
                                                                     TrackMaterial material, boolean girder,
                                                                     boolean suppressNeighborSmoothing) {
        long aKey = anchorA.asLong();
        long bKey = anchorB.asLong();
        // The pair is ordered by asLong so that (A, B) and (B, A) give the same lo→hi curve and
        // the same handle-length entry. Example: keys 7 and 3 make anchorB lo, and equal keys keep
        // anchorA as lo.
        BlockPos lo = aKey <= bKey ? anchorA : anchorB;
        BlockPos hi = aKey <= bKey ? anchorB : anchorA;
        // Both positions must hold anchorpoint block entities; if either is missing, null is
        // returned before anything is computed.
        if (!(level.getBlockEntity(lo) instanceof CoasterAnchorpointBlockEntity beLo)
                || !(level.getBlockEntity(hi) instanceof CoasterAnchorpointBlockEntity beHi)) {
            return null;
        }
        // Each anchor supplies its endpoint toward the other, and a null from either side aborts
        // the build.
        CoasterAnchorpointBlockEntity.AnchorEndpointTowardPeer epLo = beLo.endpointTowardPeer(level, hi);
        CoasterAnchorpointBlockEntity.AnchorEndpointTowardPeer epHi = beHi.endpointTowardPeer(level, lo);
        if (epLo == null || epHi == null) {
            return null;
        }
        // Starts go through the hub resolution helper with the raw endpoint start and the peer
        // position, while the search seeds below use the endpoint axes unchanged.
        Vec3 startLo = CoasterTrackPlacement.resolvePlacementStartAtHub(level, lo, hi, epLo.worldStart());
        Vec3 startHi = CoasterTrackPlacement.resolvePlacementStartAtHub(level, hi, lo, epHi.worldStart());
        Vec3 axisLo = epLo.axisIntoCurve();
        Vec3 axisHi = epHi.axisIntoCurve();
        // The two trailing true flags request a neighbor-join solve at both ends, since both are
        // real anchorpoints.
        AxisOptimizationResult axes = optimizeAxesForPlacement(level, lo, hi, startLo, startHi, axisLo, axisHi,
                epLo.normal(), epHi.normal(), girder, material, suppressNeighborSmoothing, true, true);
        Vec3 optAxisLo = axes.axisLo();
        Vec3 optAxisHi = axes.axisHi();
        // Runs after the join solve, so an anchor with zero legs gets its open-end axis re-solved
        // against the axis already chosen at the other end; anchors with legs keep the previous
        // axes.
        LoHiAxes greenfieldAxes =
                applyGreenfieldOpenEndAxisPass(level, lo, hi, beLo, beHi,
                        startLo, startHi, optAxisLo, optAxisHi, epLo.normal(), epHi.normal(),
                        girder, material, suppressNeighborSmoothing);
        optAxisLo = greenfieldAxes.lo();
        optAxisHi = greenfieldAxes.hi();
        // Axes are stored normalized. The normals at both hubs are derived from the final
        // optimized axes, not from the endpoint normals used during the search.
        BezierConnection bc = new BezierConnection(
                Couple.create(lo, hi),
                Couple.create(startLo, startHi),
                Couple.create(optAxisLo.normalize(), optAxisHi.normalize()),
                Couple.create(
                        CoasterTrackPlacement.resolvePlacementNormalAtHub(level, lo, hi, optAxisLo),
                        CoasterTrackPlacement.resolvePlacementNormalAtHub(level, hi, lo, optAxisHi)),
                true,
                girder,
                material);
        // Both handles get one third of the straight start-to-start distance, with a floor of
        // 1.0e-4. A 9-block chord gives h = 3, and coincident starts give 1.0e-4. This is the same
        // value defaultHandleLength gave every score and check during the search, and it is stored
        // under the canonical key that isBuiltPlacementCurveValid reads back.
        double chord = startLo.distanceTo(startHi);
        double h = Math.max(1.0e-4, chord / 3.0);
        CoasterPeerCurveHandleLengths.putCanonical(bc, h, h);
        // Hub writes come only from the join solves recorded in axes; in suppressed mode those are
        // null, so the list is empty either way.
        List<NeighborJoinAxisWrite> writes = suppressNeighborSmoothing
                ? List.of()
                : collectNeighborJoinWrites(level, axes.optAtLo(), axes.optAtHi(), lo, hi, material, girder);
        return new AnchorAnchorBuildResult(bc, writes);
    }

    /**
     * Single open anchor → virtual peer. Does not require a block entity at the far position.
     */
    @Nullable
    public static AnchorAnchorBuildResult buildAnchorToVirtualPeerPlacement(Level level, BlockPos anchorA, BlockPos virtualB,
                                                                            TrackMaterial material, boolean girder) {
        // Delegates with suppressNeighborSmoothing false.
        return buildAnchorToVirtualPeerPlacement(level, anchorA, virtualB, material, girder, false);
    }

    /**
     * Variant in which virtualB has no block entity. Only anchorA is checked, and the far endpoint
     * comes from endpointTowardPeerAt at virtualB. lo and hi are still ordered by asLong, so the
     * real anchor can sit at either end, and each per-end choice below tests which one equals
     * anchorA.
     */
    @Nullable
    public static AnchorAnchorBuildResult buildAnchorToVirtualPeerPlacement(Level level, BlockPos anchorA, BlockPos virtualB,
                                                                            TrackMaterial material, boolean girder,
                                                                            boolean suppressNeighborSmoothing) {
        if (!(level.getBlockEntity(anchorA) instanceof CoasterAnchorpointBlockEntity beReal)) {
            return null;
        }
        long aKey = anchorA.asLong();
        long vKey = virtualB.asLong();
        BlockPos lo = aKey <= vKey ? anchorA : virtualB;
        BlockPos hi = aKey <= vKey ? virtualB : anchorA;
        CoasterAnchorpointBlockEntity.AnchorEndpointTowardPeer epAtReal = beReal.endpointTowardPeer(level, virtualB);
        CoasterAnchorpointBlockEntity.AnchorEndpointTowardPeer epAtVirtual =
                CoasterAnchorpointBlockEntity.endpointTowardPeerAt(level, virtualB, anchorA);
        // Both lookups must succeed; the virtual endpoint is resolved from the level and its
        // position alone.
        if (epAtReal == null || epAtVirtual == null) {
            return null;
        }
        CoasterAnchorpointBlockEntity.AnchorEndpointTowardPeer epLo = lo.equals(anchorA) ? epAtReal : epAtVirtual;
        CoasterAnchorpointBlockEntity.AnchorEndpointTowardPeer epHi = hi.equals(anchorA) ? epAtReal : epAtVirtual;
        // Only the real anchor's start goes through hub resolution; the virtual end keeps its raw
        // world start.
        Vec3 startLo = lo.equals(anchorA)
                ? CoasterTrackPlacement.resolvePlacementStartAtHub(level, lo, hi, epLo.worldStart())
                : epLo.worldStart();
        Vec3 startHi = hi.equals(anchorA)
                ? CoasterTrackPlacement.resolvePlacementStartAtHub(level, hi, lo, epHi.worldStart())
                : epHi.worldStart();
        Vec3 axisLo = epLo.axisIntoCurve();
        Vec3 axisHi = epHi.axisIntoCurve();
        // A neighbor join is requested only at the end that equals anchorA, so the virtual end is
        // never paired with a neighbor curve.
        AxisOptimizationResult axes = optimizeAxesForPlacement(level, lo, hi, startLo, startHi, axisLo, axisHi,
                epLo.normal(), epHi.normal(), girder, material, suppressNeighborSmoothing, lo.equals(anchorA), hi.equals(anchorA));
        Vec3 optAxisLo = axes.axisLo();
        Vec3 optAxisHi = axes.axisHi();
        // Passing null on the virtual side skips its greenfield re-solve; the real side is
        // re-solved only if it has no legs.
        LoHiAxes greenfieldAxes =
                applyGreenfieldOpenEndAxisPass(level, lo, hi,
                        lo.equals(anchorA) ? beReal : null,
                        hi.equals(anchorA) ? beReal : null,
                        startLo, startHi, optAxisLo, optAxisHi, epLo.normal(), epHi.normal(),
                        girder, material, suppressNeighborSmoothing);
        optAxisLo = greenfieldAxes.lo();
        optAxisHi = greenfieldAxes.hi();
        // The real end's normal comes from hub resolution, and the virtual end's normal comes from
        // the face-normal helper for its final axis.
        BezierConnection bc = new BezierConnection(
                Couple.create(lo, hi),
                Couple.create(startLo, startHi),
                Couple.create(optAxisLo.normalize(), optAxisHi.normalize()),
                Couple.create(
                        lo.equals(anchorA)
                                ? CoasterTrackPlacement.resolvePlacementNormalAtHub(level, lo, hi, optAxisLo)
                                : CoasterTrackPlacement.anchorFaceNormalForAxis(level, lo, optAxisLo),
                        hi.equals(anchorA)
                                ? CoasterTrackPlacement.resolvePlacementNormalAtHub(level, hi, lo, optAxisHi)
                                : CoasterTrackPlacement.anchorFaceNormalForAxis(level, hi, optAxisHi)),
                true,
                girder,
                material);
        // Uses the same chord/3 handle-length rule as the anchor↔anchor build, so later validity
        // checks see the lengths the search assumed.
        double chord = startLo.distanceTo(startHi);
        double h = Math.max(1.0e-4, chord / 3.0);
        CoasterPeerCurveHandleLengths.putCanonical(bc, h, h);
        List<NeighborJoinAxisWrite> writes = suppressNeighborSmoothing
                ? List.of()
                : collectNeighborJoinWrites(level, axes.optAtLo(), axes.optAtHi(), lo, hi, material, girder);
        return new AnchorAnchorBuildResult(bc, writes);
    }

    /**
     * Convenience form that returns only the curve; any neighbor join writes computed by the full
     * build are dropped.
     */
    @Nullable
    public static BezierConnection buildAnchorAnchorBezier(Level level, BlockPos anchorA, BlockPos anchorB,
                                                            TrackMaterial material, boolean girder) {
        AnchorAnchorBuildResult r = buildAnchorAnchorPlacement(level, anchorA, anchorB, material, girder);
        return r == null ? null : r.primary();
    }

    /**
     * @param bc placement output from {@link #buildAnchorAnchorPlacement}/{@link #buildAnchorToVirtualPeerPlacement}, or an
     *           already-resolved peer curve at its canonical edge
     */
    public static boolean isBuiltPlacementCurveValid(@Nullable BezierConnection bc) {
        if (bc == null) {
            return false;
        }
        // Stored lengths are kept in canonical lo-first order and are swapped when the curve's
        // first position is not the lexMin of the two. Example: stored (2.0, 5.0) on a curve whose
        // first position is the other end gives h0 = 5.0 and h1 = 2.0.
        Couple<Double> stored = CoasterPeerCurveHandleLengths.getCanonicalLengths(bc);
        final double h0;
        final double h1;
        if (stored != null) {
            BlockPos lo = CoasterPeerCurveHandleLengths.lexMin(bc.bePositions.getFirst(), bc.bePositions.getSecond());
            boolean firstIsLo = bc.bePositions.getFirst().equals(lo);
            h0 = firstIsLo ? stored.getFirst() : stored.getSecond();
            h1 = firstIsLo ? stored.getSecond() : stored.getFirst();
        } else {
            // Without a stored entry both ends use chord/3, the length the placement search scored
            // with.
            h0 = h1 = defaultHandleLength(bc);
        }
        // Only the placement acceptance test is applied; the minimum end radius is not checked
        // here.
        return handlesWithinReasonableScopeExplicit(bc, h0, h1)
                && anchorCurveFreeOfOvershootLoopExplicit(bc, h0, h1);
    }

    /**
     * Checks the curve against the 2-block minimum end radius, using default handle lengths.
     */
    public static boolean meetsAltSuppressMinCurveRadius(@Nullable BezierConnection bc) {
        if (bc == null) {
            return false;
        }
        // Uses default chord/3 lengths at both ends; meetsMinCurveRadiusWithHandleLengths covers
        // curves whose real handle lengths differ.
        double h = defaultHandleLength(bc);
        return meetsAltSuppressMinCurveRadiusExplicit(bc, h, h);
    }

    /**
     * Same radius test with caller-supplied handle lengths, the first applied at bc's first start
     * and the second at its second start; a null curve fails.
     */
    public static boolean meetsMinCurveRadiusWithHandleLengths(
            @Nullable BezierConnection bc,
            double handleLenAtEndpoint0,
            double handleLenAtEndpoint1
    ) {
        if (bc == null) {
            return false;
        }
        return meetsAltSuppressMinCurveRadiusExplicit(bc, handleLenAtEndpoint0, handleLenAtEndpoint1);
    }

    /**
     * Optimizes both endpoint axes of a new curve. With neighbor smoothing suppressed, axes at existing joins are locked
     * to continue the existing curve; otherwise each requested end is solved jointly with the anchor's neighbor curve.
     */
    private static AxisOptimizationResult optimizeAxesForPlacement(
            Level level, BlockPos lo, BlockPos hi,
            Vec3 startLo, Vec3 startHi, Vec3 axisLo, Vec3 axisHi,
            Vec3 normalLo, Vec3 normalHi,
            boolean girder, TrackMaterial material,
            boolean suppressNeighborSmoothing,
            boolean neighborJoinAtLo, boolean neighborJoinAtHi) {
        // Endpoint axes are allowed to rotate inside each anchor's local placement plane.
        Vec3 planeLo = CoasterAnchorCoplanarPlane.placementTangentPlaneNormal(level, lo, hi);
        // The call that solves hi's axis (pos2 = hi) searches in planeLo, and the call that solves
        // lo's axis searches in planeHi.
        Vec3 planeHi = CoasterAnchorCoplanarPlane.placementTangentPlaneNormal(level, hi, lo);
        // First pass: each end is solved with the other end's original axis held fixed, so neither
        // result depends on the other; the enforce-radius flag here is suppressNeighborSmoothing.
        Vec3 optAxisHi = optimizeAnchorAxis(level, lo, hi, startLo, startHi, axisLo, axisHi,
                CoasterTrackPlacement.anchorFaceNormalForAxis(level, lo, axisLo), null,
                girder, material, suppressNeighborSmoothing, planeLo);
        Vec3 optAxisLo = optimizeAnchorAxis(level, hi, lo, startHi, startLo, axisHi, axisLo,
                CoasterTrackPlacement.anchorFaceNormalForAxis(level, hi, axisHi), null,
                girder, material, suppressNeighborSmoothing, planeHi);
        // In this mode no join solves run, so the result carries null join entries and no writes
        // follow from it.
        if (suppressNeighborSmoothing) {
            // Lock axes at existing joins to continue the existing curve; re-solve a free side against a locked one.
            Vec3 lockedLo = lockedNewCurveAxisAtExistingJoin(level, lo, hi);
            // A lock is the reversed tangent of the anchor's lowest-keyed other curve, so the new
            // curve leaves the anchor in line with it.
            Vec3 lockedHi = lockedNewCurveAxisAtExistingJoin(level, hi, lo);
            boolean hasLockLo = lockedLo != null;
            boolean hasLockHi = lockedHi != null;
            if (hasLockLo) {
                optAxisLo = lockedLo;
            }
            if (hasLockHi) {
                optAxisHi = lockedHi;
            }
            // When both sides are locked the locks stand as they are. When neither is locked, the
            // independent first-pass axes are kept.
            if (hasLockLo && !hasLockHi) {
                optAxisHi = optimizeAnchorAxis(level, lo, hi, startLo, startHi, optAxisLo, optAxisHi,
                        CoasterTrackPlacement.anchorFaceNormalForAxis(level, lo, optAxisLo), null,
                        girder, material, suppressNeighborSmoothing, planeLo);
            } else if (hasLockHi && !hasLockLo) {
                optAxisLo = optimizeAnchorAxis(level, hi, lo, startHi, startLo, optAxisHi, optAxisLo,
                        CoasterTrackPlacement.anchorFaceNormalForAxis(level, hi, optAxisHi), null,
                        girder, material, suppressNeighborSmoothing, planeHi);
            }
            return new AxisOptimizationResult(optAxisLo, optAxisHi, null, null);
        }
        // Otherwise solve each requested end jointly with the anchor's existing neighbor curve.
        AnchorJoinOptimization optAtLo = neighborJoinAtLo
                ? optimizeNewAnchorPeerAxisFromNeighbor(level, lo, hi, startLo, normalLo, optAxisLo,
                        hi, startHi, normalHi, optAxisHi, girder, material) : null;
        // A join at lo replaces the lo axis with the hub axis chosen for the new curve.
        if (optAtLo != null) {
            optAxisLo = optAtLo.newAxisAtAnchor();
        }
        // hi is re-solved against the joined lo axis without the radius check, before the hi join
        // runs. The order is lo join, hi re-solve, hi join.
        optAxisHi = optimizeAnchorAxis(level, lo, hi, startLo, startHi, optAxisLo, optAxisHi,
                CoasterTrackPlacement.anchorFaceNormalForAxis(level, lo, optAxisLo), null,
                girder, material, false, planeLo);
        // The hi join pairs hi's lowest-keyed other neighbor with the new curve, treating the
        // current lo axis as the fixed far-end axis.
        AnchorJoinOptimization optAtHi = neighborJoinAtHi
                ? optimizeNewAnchorPeerAxisFromNeighbor(level, hi, lo, startHi, normalHi, optAxisHi,
                        lo, startLo, normalLo, optAxisLo, girder, material) : null;
        if (optAtHi != null) {
            optAxisHi = optAtHi.newAxisAtAnchor();
        }
        return new AxisOptimizationResult(optAxisLo, optAxisHi, optAtLo, optAtHi);
    }

    /**
     * Final axes at lo and hi plus the join solves that produced them; a null join means no
     * neighbor curve was paired at that end.
     */
    private record AxisOptimizationResult(
            Vec3 axisLo,
            Vec3 axisHi,
            @Nullable AnchorJoinOptimization optAtLo,
            @Nullable AnchorJoinOptimization optAtHi
    ) {
    }

    /**
     * Returns the axis a new curve must take at anchorPos to continue the anchor's lowest-keyed
     * other neighbor curve. It returns null when there is no such curve or its tangent there is
     * near zero.
     */
    @Nullable
    private static Vec3 lockedNewCurveAxisAtExistingJoin(Level level, BlockPos anchorPos, BlockPos newPeerPos) {
        AnchorNeighborEndpoint existing = firstNeighborEndpointForAnchorSmoothing(level, anchorPos, newPeerPos);
        if (existing == null) {
            return null;
        }
        // The tangent is read from the primary form of the stored curve; a non-primary entry is
        // swapped for its secondary().
        BezierConnection curve = existing.curve().isPrimary() ? existing.curve() : existing.curve().secondary();
        Vec3 into = CoasterBezierHandleEdit.tangentIntoFromAnchor(curve, anchorPos);
        // Negated because the tangent points into the existing curve, and the new curve must leave
        // the anchor the opposite way.
        return into == null || into.lengthSqr() < 1.0e-12 ? null : into.normalize().scale(-1.0);
    }

    /** Collects axis updates for existing neighbor curves at the hubs, plus their opposite open ends. */
    private static List<NeighborJoinAxisWrite> collectNeighborJoinWrites(
            Level level,
            @Nullable AnchorJoinOptimization optAtLo,
            @Nullable AnchorJoinOptimization optAtHi,
            BlockPos lo,
            BlockPos hi,
            TrackMaterial material,
            boolean girder
    ) {
        // At most two hub writes are added here, and the opposite-end pass can add up to two more.
        List<NeighborJoinAxisWrite> writes = new ArrayList<>(4);
        // Near-zero axes are skipped rather than normalized.
        if (optAtLo != null && optAtLo.existingAxis().lengthSqr() > 1.0e-12) {
            writes.add(new NeighborJoinAxisWrite(lo, optAtLo.remotePos(), optAtLo.existingAxis().normalize()));
        }
        if (optAtHi != null && optAtHi.existingAxis().lengthSqr() > 1.0e-12) {
            writes.add(new NeighborJoinAxisWrite(hi, optAtHi.remotePos(), optAtHi.existingAxis().normalize()));
        }
        // Opposite open ends are handled after the hub writes exist, because each re-solve holds
        // its hub at the axis just written.
        return appendOppositeOpenEndAxisWrites(level, writes, material, girder);
    }

    /**
     * For each rewritten neighbor curve whose far end is a single-leg anchor, adds a re-optimized axis for that open end
     * unless a write for it already exists.
     */
    private static List<NeighborJoinAxisWrite> appendOppositeOpenEndAxisWrites(
            Level level,
            List<NeighborJoinAxisWrite> hubJoinWrites,
            TrackMaterial material,
            boolean girder
    ) {
        // An empty input returns an empty list without any block entity lookups.
        if (hubJoinWrites.isEmpty()) {
            return List.of();
        }
        // Keyed by endpoint:peer, so each curve end gets at most one write. Insertion order puts
        // the hub writes first, then the opposite ends in hub-write order.
        LinkedHashMap<String, NeighborJoinAxisWrite> merged = new LinkedHashMap<>();
        for (NeighborJoinAxisWrite w : hubJoinWrites) {
            merged.putIfAbsent(joinWriteKey(w.sharedAnchor(), w.remotePos()), w);
        }
        for (NeighborJoinAxisWrite hubWrite : hubJoinWrites) {
            BlockPos hub = hubWrite.sharedAnchor();
            BlockPos openEnd = hubWrite.remotePos();
            BlockEntity openEntity = level.getBlockEntity(openEnd);
            // Only far ends that are anchorpoints with exactly one leg are re-solved; anchors with
            // other leg counts keep their axis.
            if (!(openEntity instanceof CoasterAnchorpointBlockEntity beOpen) || beOpen.legCount() != 1) {
                continue;
            }
            // A write already present for this curve end is never replaced.
            String oppositeKey = joinWriteKey(openEnd, hub);
            if (merged.containsKey(oppositeKey)) {
                continue;
            }
            // The neighbor curve is read from the open end's peer map under the hub key and then
            // taken in its primary form.
            BezierConnection raw = beOpen.getAnchorPeerCurvesView().get(hub);
            if (raw == null) {
                continue;
            }
            BezierConnection curve = raw.isPrimary() ? raw : raw.secondary();
            CoasterBezierEndpointData atHub = CoasterBezierEndpointData.at(curve, hub);
            CoasterBezierEndpointData atOpen = CoasterBezierEndpointData.at(curve, openEnd);
            if (atHub == null || atOpen == null) {
                continue;
            }
            // The hub end is held at its newly written axis. The open end starts from its stored
            // axis and keeps its stored normal, with no radius check.
            Vec3 optimizedOpen = optimizeGreenfieldOpenEndAxis(level, hub, openEnd,
                    atHub.start(), atOpen.start(), hubWrite.axisIntoCurveAtSharedAnchor(), atOpen.axis(), atOpen.normal(), girder,
                    material, false);
            // A near-zero result is dropped rather than normalized.
            if (optimizedOpen.lengthSqr() < 1.0e-12) {
                continue;
            }
            merged.put(oppositeKey, new NeighborJoinAxisWrite(openEnd, hub, optimizedOpen.normalize()));
        }
        // Returns an unmodifiable copy that keeps insertion order.
        return List.copyOf(merged.values());
    }

    /**
     * Key of one directed curve end: the written endpoint's asLong, a colon, then the peer's
     * asLong, so (a, b) and (b, a) are distinct keys.
     */
    private static String joinWriteKey(BlockPos endpoint, BlockPos peer) {
        return endpoint.asLong() + ":" + peer.asLong();
    }

    /**
     * Tolerance within which two smoothness scores, or two fallback penalties, count as equal in
     * optimizeAnchorPair.
     */
    private static final double AXIS_EPS = 1e-9;
    /**
     * Cap on scored candidates in optimizeAnchorPair; candidates rejected by the handle-scope test
     * do not count toward it.
     */
    private static final int MAX_SEARCH_EVALUATIONS = 40;

    /**
     * Joins a new curve to the anchor's lowest-keyed other neighbor curve by choosing one line
     * through the anchor: the axis into the neighbor and its exact opposite into the new curve.
     * The far ends stay fixed at the neighbor's remote start and axis and at the new curve's
     * remote start and given axis. Returns null when the anchor has no other neighbor curve.
     */
    @Nullable
    private static AnchorJoinOptimization optimizeNewAnchorPeerAxisFromNeighbor(
            Level level,
            BlockPos anchorPos,
            BlockPos newTrackPos,
            Vec3 newAnchorStart,
            Vec3 newAnchorNormal,
            Vec3 newAnchorAxisFallback,
            BlockPos newRemotePos,
            Vec3 newRemoteStart,
            Vec3 newRemoteNormal,
            Vec3 newRemoteAxisIntoCurve,
            boolean girder,
            TrackMaterial material
    ) {
        // Pair the new curve with the anchor's lowest-keyed other neighbor curve.
        AnchorNeighborEndpoint existing = firstNeighborEndpointForAnchorSmoothing(level, anchorPos, newTrackPos);
        if (existing == null) {
            return null;
        }
        // The neighbor's fallback is the direction from the new anchor start to the neighbor's
        // remote start; below 1.0e-8 squared length it falls back to the neighbor's stored anchor
        // axis.
        Vec3 existingAnchorFallback = existing.remoteStart().subtract(newAnchorStart);
        if (existingAnchorFallback.lengthSqr() < 1.0e-8) {
            existingAnchorFallback = existing.anchorAxis();
        } else {
            existingAnchorFallback = existingAnchorFallback.normalize();
        }
        // The new curve's fallback follows the same rule, falling back to the caller's axis.
        Vec3 newAnchorFallback = newRemoteStart.subtract(newAnchorStart);
        if (newAnchorFallback.lengthSqr() < 1.0e-8) {
            newAnchorFallback = newAnchorAxisFallback;
        } else {
            newAnchorFallback = newAnchorFallback.normalize();
        }
        // Both curves are searched inside one hub join plane built from the anchor and both remote
        // positions.
        Vec3 hubPlane = CoasterAnchorCoplanarPlane.hubJoinPlaneNormal(level, anchorPos, existing.remotePos(), newRemotePos);
        // Both curves are modeled as ending at newAnchorStart, so the neighbor is scored as if its
        // anchor end sat at the new curve's start. No lock is passed, so the candidate search
        // runs.
        AnchorPair pair = optimizeAnchorPair(level, existing.remotePos(), newRemotePos, anchorPos,
                existing.remoteStart(), newRemoteStart, existing.remoteAxis(), newRemoteAxisIntoCurve,
                existing.remoteNormal(), newRemoteNormal,
                existingAnchorFallback, newAnchorFallback, newAnchorStart, newAnchorStart,
                girder, material, hubPlane, null);
        // existingAxis is the hub axis into the neighbor curve and later becomes a
        // NeighborJoinAxisWrite; newAxisAtAnchor replaces the new curve's axis.
        return new AnchorJoinOptimization(pair.existingAxis(), pair.newAxis(), existing.remotePos(), existing.curve());
    }

    /**
     * Searches one shared axis at the anchor (opposite directions for the existing and the new curve) that keeps both
     * curves smooth. A locked existing axis skips the search.
     */
    private static AnchorPair optimizeAnchorPair(
            Level level,
            BlockPos existingTrackPos,
            BlockPos newTrackPos,
            BlockPos anchorPos,
            Vec3 existingEnd,
            Vec3 newEnd,
            Vec3 existingAxisTrack,
            Vec3 newAxisTrack,
            Vec3 existingNormalTrack,
            Vec3 newNormalTrack,
            Vec3 existingAxisAnchorFallback,
            Vec3 newAxisAnchorFallback,
            Vec3 existingAnchorEnd,
            Vec3 newAnchorEnd,
            boolean girder,
            TrackMaterial material,
            @Nullable Vec3 coplanarPlaneNormal,
            @Nullable Vec3 lockedExistingAnchorAxisInto
    ) {
        // These are the directions from the anchor end toward each curve's far end. A candidate
        // must point roughly along both, its own way.
        Vec3 baseExisting = existingEnd.subtract(existingAnchorEnd).normalize();
        Vec3 baseNew = newEnd.subtract(newAnchorEnd).normalize();
        if (lockedExistingAnchorAxisInto != null && lockedExistingAnchorAxisInto.lengthSqr() > 1.0e-12) {
            // Locked existing axis: the new axis is simply its opposite.
            Vec3 axisExisting = CoasterAnchorCoplanarPlane.projectAxisOntoPlane(lockedExistingAnchorAxisInto, coplanarPlaneNormal,
                    lockedExistingAnchorAxisInto);
            Vec3 axisNew = axisExisting.scale(-1.0);
            return new AnchorPair(axisExisting, axisNew);
        }
        // The starting result is the pair of projected fallbacks, returned if no candidate is ever
        // scored; unlike searched pairs, these two need not be opposite.
        Vec3 bestExisting = CoasterAnchorCoplanarPlane.projectAxisOntoPlane(existingAxisAnchorFallback, coplanarPlaneNormal, existingAxisAnchorFallback);
        Vec3 bestNew = CoasterAnchorCoplanarPlane.projectAxisOntoPlane(newAxisAnchorFallback, coplanarPlaneNormal, newAxisAnchorFallback);
        double best = Double.POSITIVE_INFINITY;
        double bestFallbackPenalty = Double.POSITIVE_INFINITY;
        // Evaluates to 40.
        int maxEvals = Math.max(8, MAX_SEARCH_EVALUATIONS);
        List<Vec3> sharedAxes = sharedAnchorAxisCandidates(
                existingEnd, newEnd,
                existingAnchorEnd, newAnchorEnd,
                existingAxisAnchorFallback, newAxisAnchorFallback,
                coplanarPlaneNormal);
        int evalCount = 0;
        // Seeds are tried in list order, each with both signs, because the candidate list keeps
        // only one sign per axis line.
        for (Vec3 seed : sharedAxes) {
            for (int sign : new int[]{1, -1}) {
                // Once 40 candidates have been scored, the best pair so far is returned at once
                // and later seeds are not looked at.
                if (evalCount >= maxEvals) {
                    return new AnchorPair(
                            CoasterAnchorCoplanarPlane.projectAxisOntoPlane(bestExisting, coplanarPlaneNormal, bestExisting),
                            CoasterAnchorCoplanarPlane.projectAxisOntoPlane(bestNew, coplanarPlaneNormal, bestNew));
                }
                Vec3 axisExisting = CoasterAnchorCoplanarPlane.projectAxisOntoPlane(seed.scale(sign), coplanarPlaneNormal, seed.scale(sign));
                Vec3 axisNew = axisExisting.scale(-1.0);
                // Rejects candidates more than about 69.5 degrees (cosine 0.35) from either
                // reference direction. Example: if the two far ends lie in exactly opposite
                // directions from the anchor, only the sign of a seed that leans toward the
                // existing side can pass.
                if (axisExisting.dot(baseExisting) < 0.35 || axisNew.dot(baseNew) < 0.35) {
                    continue;
                }
                // Each candidate builds two trial curves from the far end to the anchor, with the
                // anchor normals recomputed from the candidate axes.
                Vec3 existingAnchorNormal = CoasterTrackPlacement.anchorFaceNormalForAxis(level, anchorPos, axisExisting);
                Vec3 newAnchorNormal = CoasterTrackPlacement.anchorFaceNormalForAxis(level, anchorPos, axisNew);
                BezierConnection bcExisting = new BezierConnection(
                        Couple.create(existingTrackPos, anchorPos),
                        Couple.create(existingEnd, existingAnchorEnd),
                        Couple.create(existingAxisTrack, axisExisting),
                        Couple.create(existingNormalTrack, existingAnchorNormal),
                        true,
                        girder,
                        material);
                BezierConnection bcNew = new BezierConnection(
                        Couple.create(newTrackPos, anchorPos),
                        Couple.create(newEnd, newAnchorEnd),
                        Couple.create(newAxisTrack, axisNew),
                        Couple.create(newNormalTrack, newAnchorNormal),
                        true,
                        girder,
                        material);
                // Use default matching handle lengths during this evaluation pass.
                double hEx = defaultHandleLength(bcExisting);
                // Handle-scope failures are skipped before evalCount is incremented, so they do
                // not use the budget.
                double hNw = defaultHandleLength(bcNew);
                if (!handlesWithinReasonableScopeExplicit(bcExisting, hEx, hEx)
                        || !handlesWithinReasonableScopeExplicit(bcNew, hNw, hNw)) {
                    continue;
                }
                evalCount++;
                // The penalty sums how far each axis strays from its fallback line, ignoring sign:
                // 0 when parallel or anti-parallel, and 1 when perpendicular.
                double fallbackPenalty = (1.0 - Math.abs(axisExisting.normalize().dot(existingAxisAnchorFallback.normalize())))
                        + (1.0 - Math.abs(axisNew.normalize().dot(newAxisAnchorFallback.normalize())));
                // Score is the summed bend of both curves.
                double score =
                        optimizationSmoothnessScoreExplicit(bcExisting, hEx, hEx)
                                + optimizationSmoothnessScoreExplicit(bcNew, hNw, hNw);
                // A new best must beat the old score by more than AXIS_EPS. For example, 0.010
                // replaces 0.012, but 0.01 against 0.01 + 5e-10 goes to the tie rules below.
                if (score + AXIS_EPS < best) {
                    best = score;
                    bestFallbackPenalty = fallbackPenalty;
                    bestExisting = axisExisting;
                    bestNew = axisNew;
                } else if (Math.abs(score - best) <= AXIS_EPS) {
                    // On a tie prefer axes closer to the fallbacks, then the lexicographically smaller axis.
                    boolean betterFallback = fallbackPenalty + AXIS_EPS < bestFallbackPenalty;
                    boolean sameFallback = Math.abs(fallbackPenalty - bestFallbackPenalty) <= AXIS_EPS;
                    if (betterFallback || (sameFallback && axisLexicographicallySmaller(axisExisting, bestExisting))) {
                        best = score;
                        bestFallbackPenalty = fallbackPenalty;
                        bestExisting = axisExisting;
                        bestNew = axisNew;
                    }
                }
            }
        }
        // The pair is projected once more on return.
        return new AnchorPair(
                CoasterAnchorCoplanarPlane.projectAxisOntoPlane(bestExisting, coplanarPlaneNormal, bestExisting),
                CoasterAnchorCoplanarPlane.projectAxisOntoPlane(bestNew, coplanarPlaneNormal, bestNew));
    }

    /**
     * Re-solves the open-end axis on any side whose anchorpoint has no legs, holding the other
     * side fixed. lo is solved first, and hi then uses the new lo axis. A null block entity, or a
     * leg count other than 0, leaves that axis unchanged.
     */
    private static LoHiAxes applyGreenfieldOpenEndAxisPass(
            Level level,
            BlockPos lo,
            BlockPos hi,
            @Nullable CoasterAnchorpointBlockEntity beLo,
            @Nullable CoasterAnchorpointBlockEntity beHi,
            Vec3 startLo,
            Vec3 startHi,
            Vec3 axisLo,
            Vec3 axisHi,
            Vec3 normalLo,
            Vec3 normalHi,
            boolean girder,
            TrackMaterial material,
            boolean enforceMinRadius
    ) {
        if (beLo != null && beLo.legCount() == 0) {
            axisLo = optimizeGreenfieldOpenEndAxis(level, hi, lo,
                    startHi, startLo, axisHi, axisLo, normalLo, girder, material, enforceMinRadius);
        }
        if (beHi != null && beHi.legCount() == 0) {
            axisHi = optimizeGreenfieldOpenEndAxis(level, lo, hi,
                    startLo, startHi, axisLo, axisHi, normalHi, girder, material, enforceMinRadius);
        }
        return new LoHiAxes(axisLo, axisHi);
    }

    /** Solves the open end's axis of the curve hub → open, keeping the hub axis fixed and searching around several centers. */
    private static Vec3 optimizeGreenfieldOpenEndAxis(
            Level level,
            BlockPos hubPos,
            BlockPos openPos,
            Vec3 hubStart,
            Vec3 openStart,
            Vec3 hubAxisInto,
            Vec3 openAxisFallback,
            Vec3 openNormal,
            boolean girder,
            TrackMaterial material,
            boolean enforceMinRadius
    ) {
        // Coincident starts give no approach direction, so the fallback axis is returned without a
        // search.
        Vec3 towardHub = hubStart.subtract(openStart);
        if (towardHub.lengthSqr() < 1.0e-8) {
            return openAxisFallback;
        }
        towardHub = towardHub.normalize();
        // The approach plane comes from the open and hub positions; centers, candidates and the
        // result are all projected into it.
        Vec3 approachPlane = CoasterAnchorCoplanarPlane.openEndApproachPlaneNormal(level, openPos, hubPos);
        // Centers come deduplicated in the order chord direction, fallback, reversed hub axis,
        // reversed neighbor axis, then the cone.
        List<Vec3> centers = buildGreenfieldApproachSearchCenters(level, hubPos, openPos, hubStart, openStart,
                hubAxisInto, towardHub, openAxisFallback, approachPlane);
        Vec3 hubNormal = CoasterTrackPlacement.anchorFaceNormalForAxis(level, hubPos, hubAxisInto);
        // The starting best is the fallback axis, or the chord direction if the fallback is near
        // zero, projected; it is returned when every center scores infinite.
        Vec3 best = CoasterAnchorCoplanarPlane.projectAxisOntoPlane(
                openAxisFallback.lengthSqr() > 1.0e-10 ? openAxisFallback.normalize() : towardHub,
                approachPlane, towardHub);
        double bestScore = Double.POSITIVE_INFINITY;
        // The evaluation budget is split across the search centers.
        int budgetPerCenter = Math.max(8, 120 / Math.max(1, centers.size()));
        for (Vec3 center : centers) {
            center = CoasterAnchorCoplanarPlane.projectAxisOntoPlane(center, approachPlane, center);
            // Centers that vanish under projection or lie more than about 78.5 degrees (cosine
            // 0.2) from the hub direction are skipped.
            if (center.lengthSqr() < 1.0e-10 || center.dot(towardHub) < 0.2) {
                continue;
            }
            AxisSearchResult found = searchEndpointAxisAroundCenter(level, hubPos, openPos, hubStart, openStart,
                    hubAxisInto, hubNormal, openNormal, openAxisFallback, center, towardHub, girder, material,
                    budgetPerCenter, enforceMinRadius, approachPlane);
            // Only strictly lower scores win, so on equal scores the earliest center's axis is
            // kept.
            if (found.score() < bestScore) {
                bestScore = found.score();
                best = found.axis();
            }
        }
        return CoasterAnchorCoplanarPlane.projectAxisOntoPlane(best, approachPlane, best);
    }

    /** Distinct search centers for the open-end axis: chord direction, fallback, reversed hub axis, neighbor axis and a cone. */
    private static List<Vec3> buildGreenfieldApproachSearchCenters(
            Level level,
            BlockPos hubPos,
            BlockPos openPos,
            Vec3 hubStart,
            Vec3 openStart,
            Vec3 hubAxisInto,
            Vec3 towardHub,
            Vec3 openAxisFallback,
            @Nullable Vec3 coplanarPlaneNormal
    ) {
        // putSharedAxis keys by absolute components, so a center whose reverse was already
        // inserted is dropped, and the order of insertion decides which sign survives.
        LinkedHashMap<String, Vec3> uniq = new LinkedHashMap<>();
        putSharedAxis(uniq, CoasterAnchorCoplanarPlane.projectAxisOntoPlane(towardHub, coplanarPlaneNormal, towardHub));
        if (openAxisFallback.lengthSqr() > 1.0e-10) {
            putSharedAxis(uniq, CoasterAnchorCoplanarPlane.projectAxisOntoPlane(openAxisFallback, coplanarPlaneNormal, openAxisFallback));
        }
        if (hubAxisInto.lengthSqr() > 1.0e-10) {
            putSharedAxis(uniq, CoasterAnchorCoplanarPlane.projectAxisOntoPlane(hubAxisInto.scale(-1.0), coplanarPlaneNormal, towardHub));
        }
        // The hub's lowest-keyed neighbor curve, other than the open end, contributes its reversed
        // hub axis, a center that lines the open curve up with that neighbor.
        AnchorNeighborEndpoint existing = firstNeighborEndpointForAnchorSmoothing(level, hubPos, openPos);
        if (existing != null && existing.anchorAxis().lengthSqr() > 1.0e-10) {
            putSharedAxis(uniq, CoasterAnchorCoplanarPlane.projectAxisOntoPlane(existing.anchorAxis().normalize().scale(-1.0),
                    coplanarPlaneNormal, towardHub));
        }
        // Adds the cone around the direction from the open start toward the hub start, preceded by
        // the fallback.
        for (Vec3 c : anchorAxisCandidates(hubStart, openStart, towardHub, coplanarPlaneNormal)) {
            putSharedAxis(uniq, c);
        }
        return new ArrayList<>(uniq.values());
    }

    /**
     * Lo and hi axes returned by the greenfield pass.
     */
    private record LoHiAxes(Vec3 lo, Vec3 hi) {
    }

    /** Solves only for {@code fallbackAxis2} on (pos1 → pos2), keeping {@code axis1} fixed. */
    private static Vec3 optimizeAnchorAxis(
            Level level,
            BlockPos pos1,
            BlockPos pos2,
            Vec3 end1,
            Vec3 end2,
            Vec3 axis1,
            Vec3 fallbackAxis2,
            Vec3 normalAtPos1,
            @Nullable Vec3 normalAtPos2IfConstant,
            boolean girder,
            TrackMaterial material,
            boolean enforceMinRadius,
            @Nullable Vec3 coplanarPlaneNormal) {
        // chord points from end2 to end1, so the search center for the axis at pos2 is the
        // direction toward pos1; coincident ends return the projected fallback.
        Vec3 chord = end1.subtract(end2);
        if (chord.lengthSqr() < 1.0e-8) {
            return CoasterAnchorCoplanarPlane.projectAxisOntoPlane(fallbackAxis2, coplanarPlaneNormal, fallbackAxis2);
        }
        Vec3 towardPos1 = chord.normalize();
        // Keep the search center in the selected placement plane.
        towardPos1 = CoasterAnchorCoplanarPlane.projectAxisOntoPlane(towardPos1, coplanarPlaneNormal, towardPos1);
        // Budget is max(12, 120) = 120 scored candidates, and the chord direction serves as both
        // the search center and the forward hemisphere.
        return searchEndpointAxisAroundCenter(level, pos1, pos2, end1, end2, axis1, normalAtPos1,
                normalAtPos2IfConstant, fallbackAxis2, towardPos1, towardPos1, girder, material, Math.max(12, 120), enforceMinRadius,
                coplanarPlaneNormal).axis();
    }

    /**
     * Searches rings of axes around {@code searchCenter} for the smoothest valid curve; the score is infinite if no
     * candidate is valid.
     */
    private static AxisSearchResult searchEndpointAxisAroundCenter(
            Level level,
            BlockPos pos1,
            BlockPos pos2,
            Vec3 end1,
            Vec3 end2,
            Vec3 axis1,
            Vec3 normalAtPos1,
            @Nullable Vec3 normalAtPos2IfConstant,
            Vec3 fallbackAxis2,
            Vec3 searchCenter,
            Vec3 forwardHemisphereAxis,
            boolean girder,
            TrackMaterial material,
            int maxEvals,
            boolean enforceMinRadius,
            @Nullable Vec3 coplanarPlaneNormal) {
        // Near-zero axes and normals are replaced by world up (0, 1, 0) here and below, so each
        // trial curve gets a usable direction.
        Vec3 axis1n = axis1.lengthSqr() < 1.0e-10 ? new Vec3(0.0, 1.0, 0.0) : axis1.normalize();
        Vec3 base = searchCenter.lengthSqr() < 1.0e-10 ? forwardHemisphereAxis : searchCenter.normalize();
        Vec3 forwardHem = CoasterAnchorCoplanarPlane.projectAxisOntoPlane(forwardHemisphereAxis, coplanarPlaneNormal, forwardHemisphereAxis);
        base = CoasterAnchorCoplanarPlane.projectAxisOntoPlane(base, coplanarPlaneNormal, forwardHem);
        Vec3 n1 = normalAtPos1.lengthSqr() < 1.0e-10 ? new Vec3(0.0, 1.0, 0.0) : normalAtPos1.normalize();
        // The cone frame's up reference is pos2's normal for the fallback axis.
        Vec3 upBasis = normalAtPos2ForOptimizer(level, pos2, fallbackAxis2, normalAtPos2IfConstant);
        Vec3 up = upBasis.lengthSqr() < 1.0e-10 ? new Vec3(0.0, 1.0, 0.0) : upBasis.normalize();
        // side and basisUp complete an orthonormal frame around base. Example: base (1, 0, 0) with
        // up (0, 1, 0) gives side (0, 0, 1) and basisUp (0, 1, 0). If base is parallel to up, the
        // x axis and then the z axis are tried instead.
        Vec3 side = base.cross(up);
        if (side.lengthSqr() < 1.0e-8) {
            side = base.cross(new Vec3(1.0, 0.0, 0.0));
            if (side.lengthSqr() < 1.0e-8) {
                side = base.cross(new Vec3(0.0, 0.0, 1.0));
            }
        }
        side = side.normalize();
        Vec3 basisUp = side.cross(base).normalize();

        // The projected fallback is scored first as the baseline and counts as evaluation 1. Its
        // score is infinite when it fails handle scope or, if enforced, the radius test.
        Vec3 best = fallbackAxis2.lengthSqr() < 1.0e-10
                ? base
                : CoasterAnchorCoplanarPlane.projectAxisOntoPlane(fallbackAxis2, coplanarPlaneNormal, base);
        Vec3 n2Fallback = normalAtPos2ForOptimizer(level, pos2, fallbackAxis2, normalAtPos2IfConstant);
        n2Fallback = n2Fallback.lengthSqr() < 1.0e-10 ? new Vec3(0.0, 1.0, 0.0) : n2Fallback.normalize();
        BezierConnection fallbackBc = new BezierConnection(
                Couple.create(pos1, pos2),
                Couple.create(end1, end2),
                Couple.create(axis1n, best),
                Couple.create(n1, n2Fallback),
                true,
                girder,
                material);
        // Use default matching handle lengths during endpoint-axis scoring.
        double hf = defaultHandleLength(fallbackBc);
        double bestScore = handlesWithinReasonableScopeExplicit(fallbackBc, hf, hf)
                && (!enforceMinRadius || meetsAltSuppressMinCurveRadiusExplicit(fallbackBc, hf, hf))
                ? optimizationSmoothnessScoreExplicit(fallbackBc, hf, hf)
                : Double.POSITIVE_INFINITY;
        int evalCount = 1;

        // Stop after ring 3 once two consecutive rings bring no improvement, or when the evaluation budget runs out.
        int ringsWithoutImprovement = 0;
        // Ring r tilts base by r × 11.25 degrees, so ring 8 lies 90 degrees off. Ring 0 is base
        // alone and ring r ≥ 1 has 16 + 4r azimuth steps: 20 on ring 1, 48 on ring 8, 273
        // candidates in all.
        final int maxRing = 8;
        final double ringStepDeg = 11.25;
        for (int ring = 0; ring <= maxRing; ring++) {
            boolean improvedThisRing = false;
            double theta = Math.toRadians(ring * ringStepDeg);
            double c = Math.cos(theta);
            double s = Math.sin(theta);
            int azSteps = ring == 0 ? 1 : 16 + ring * 4;
            for (int i = 0; i < azSteps; i++) {
                // Only scored candidates raise evalCount, so rejected ones do not consume the
                // budget; this check ends the ring and the one after the ring ends the search.
                if (evalCount >= maxEvals) {
                    break;
                }
                double phi = 2.0 * Math.PI * i / azSteps;
                Vec3 radial = side.scale(Math.cos(phi)).add(basisUp.scale(Math.sin(phi)));
                Vec3 candidate = base.scale(c).add(radial.scale(s));
                if (candidate.lengthSqr() < 1.0e-8) {
                    continue;
                }
                candidate = CoasterAnchorCoplanarPlane.projectAxisOntoPlane(candidate, coplanarPlaneNormal, forwardHem);
                if (candidate.lengthSqr() < 1.0e-8) {
                    continue;
                }
                // When base equals forwardHem and projection leaves candidates unchanged, rings 7
                // and 8 (78.75 and 90 degrees, cosines about 0.195 and 0) fall entirely below the
                // 0.2 limit that follows.
                candidate = candidate.normalize();
                // Keep selected handles in the forward hemisphere; reverse-direction handles create visible U/S loops.
                if (candidate.dot(forwardHem) < 0.2) {
                    continue;
                }
                // Each candidate gets pos2's normal recomputed for its own axis; a near-zero
                // result falls back to n2Fallback.
                Vec3 n2Cand = normalAtPos2ForOptimizer(level, pos2, candidate, normalAtPos2IfConstant);
                n2Cand = n2Cand.lengthSqr() < 1.0e-10 ? n2Fallback : n2Cand.normalize();
                BezierConnection bc = new BezierConnection(
                        Couple.create(pos1, pos2),
                        Couple.create(end1, end2),
                        Couple.create(axis1n, candidate),
                        Couple.create(n1, n2Cand),
                        true,
                        girder,
                        material);
                double hc = defaultHandleLength(bc);
                // A candidate must pass handle scope, chord monotonicity and, when requested, the
                // end radius; failures are skipped without counting.
                if (!handlesWithinReasonableScopeExplicit(bc, hc, hc)
                        || !anchorCurveFreeOfOvershootLoopExplicit(bc, hc, hc)
                        || (enforceMinRadius && !meetsAltSuppressMinCurveRadiusExplicit(bc, hc, hc))) {
                    continue;
                }
                double score = optimizationSmoothnessScoreExplicit(bc, hc, hc);
                evalCount++;
                // Only strictly better scores replace the best, so inner rings keep their
                // candidate on ties.
                if (score < bestScore) {
                    bestScore = score;
                    best = candidate;
                    improvedThisRing = true;
                }
            }
            // Example: if ring 4 improves and rings 5 and 6 do not, the loop ends after ring 6;
            // with no improvement on rings 2 and 3, it ends after ring 3.
            ringsWithoutImprovement = improvedThisRing ? 0 : ringsWithoutImprovement + 1;
            if (ring >= 3 && ringsWithoutImprovement >= 2) {
                break;
            }
            if (evalCount >= maxEvals) {
                break;
            }
        }
        // When nothing valid was found, the forward-hemisphere direction is tried as a last
        // candidate. If that fails too, the projected fallback is returned with an infinite score,
        // which optimizeGreenfieldOpenEndAxis then never prefers.
        if (Double.isInfinite(bestScore)) {
            Vec3 n2Chord = normalAtPos2ForOptimizer(level, pos2, forwardHem, normalAtPos2IfConstant);
            n2Chord = n2Chord.lengthSqr() < 1.0e-10 ? n2Fallback : n2Chord.normalize();
            BezierConnection chordBc = new BezierConnection(
                    Couple.create(pos1, pos2),
                    Couple.create(end1, end2),
                    Couple.create(axis1n, forwardHem),
                    Couple.create(n1, n2Chord),
                    true,
                    girder,
                    material);
            double hb = defaultHandleLength(chordBc);
            if (handlesWithinReasonableScopeExplicit(chordBc, hb, hb)
                    && anchorCurveFreeOfOvershootLoopExplicit(chordBc, hb, hb)
                    && (!enforceMinRadius || meetsAltSuppressMinCurveRadiusExplicit(chordBc, hb, hb))) {
                return new AxisSearchResult(forwardHem, optimizationSmoothnessScoreExplicit(chordBc, hb, hb));
            }
        }
        return new AxisSearchResult(CoasterAnchorCoplanarPlane.projectAxisOntoPlane(best, coplanarPlaneNormal, best), bestScore);
    }

    /**
     * Chosen axis and its smoothness score; an infinite score marks a result that had no valid
     * candidate.
     */
    private record AxisSearchResult(Vec3 axis, double score) {
    }

    /**
     * One third of the straight distance between the curve's two starts, with a floor of 1.0e-4;
     * for example, starts 6 blocks apart give 2.0.
     */
    private static double defaultHandleLength(BezierConnection bc) {
        return Math.max(1.0e-4, bc.starts.getFirst().distanceTo(bc.starts.getSecond()) / 3.0);
    }

    /**
     * Picks the normal assumed at pos2 for a trial axis. A given constant wins, and an anchorpoint
     * block uses its face normal for that axis. Otherwise it is world up with the axis component
     * removed. Example: axis (1, 0, 0) gives (0, 1, 0); a vertical axis leaves nothing, so axis ×
     * (1, 0, 0) = (0, 0, -1) is used.
     */
    private static Vec3 normalAtPos2ForOptimizer(Level level, BlockPos pos2, Vec3 axisIntoCurve, @Nullable Vec3 constantNormal) {
        if (constantNormal != null) {
            return constantNormal;
        }
        BlockState st = level.getBlockState(pos2);
        if (st.is(SampCoastersBlocks.COASTER_ANCHORPOINT.get())) {
            return CoasterTrackPlacement.anchorFaceNormalForAxis(level, pos2, axisIntoCurve);
        }
        Vec3 axis = axisIntoCurve.lengthSqr() < 1.0e-10 ? new Vec3(0.0, 1.0, 0.0) : axisIntoCurve.normalize();
        Vec3 up = new Vec3(0.0, 1.0, 0.0);
        Vec3 n = up.subtract(axis.scale(axis.dot(up)));
        if (n.lengthSqr() < 1.0e-10) {
            n = axis.cross(new Vec3(1.0, 0.0, 0.0));
        }
        return n.normalize();
    }

    /**
     * Example: a curve with 5 segments is sampled 12 times, one with 13 segments 13 times, and one
     * with 20 segments 14 times.
     */
    private static double optimizationSmoothnessScoreExplicit(BezierConnection bc, double handleLenFirst, double handleLenSecond) {
        // Sample count is kept between 12 and 14.
        int target = Math.max(8, 14);
        int samples = Math.min(Math.max(12, bc.getSegmentCount()), target);
        return smoothnessScoreExplicit(bc, handleLenFirst, handleLenSecond, samples);
    }

    /**
     * Walks the curve in equal parameter steps and sums the squared bend between consecutive step
     * directions, where bend = 1 − cos of the turn. A straight curve scores 0, and a 10 degree
     * turn adds about (1 − 0.985)² ≈ 0.00023. Squaring makes one sharp kink cost far more than the
     * same turn spread over many steps.
     */
    private static double smoothnessScoreExplicit(BezierConnection bc, double handleLenFirst, double handleLenSecond, int samples) {
        Vec3 e1 = bc.starts.getFirst();
        Vec3 e2 = bc.starts.getSecond();
        Vec3 a1 = bc.axes.getFirst().lengthSqr() < 1.0e-10 ? new Vec3(0.0, 1.0, 0.0) : bc.axes.getFirst().normalize();
        Vec3 a2 = bc.axes.getSecond().lengthSqr() < 1.0e-10 ? new Vec3(0.0, 1.0, 0.0) : bc.axes.getSecond().normalize();
        // Each control point sits one handle length from its own start along that end's axis; both
        // axes point into the curve.
        Vec3 f1 = e1.add(a1.scale(handleLenFirst));
        Vec3 f2 = e2.add(a2.scale(handleLenSecond));
        Vec3 prev = VecHelper.bezier(e1, e2, f1, f2, 0.0f);
        Vec3 prevTan = null;
        double score = 0.0;
        for (int i = 1; i <= samples; i++) {
            float t = (float) ((double) i / samples);
            Vec3 cur = VecHelper.bezier(e1, e2, f1, f2, t);
            Vec3 seg = cur.subtract(prev);
            // Zero-length steps advance prev without resetting prevTan, so the next bend is
            // measured across the stall.
            if (seg.lengthSqr() < 1.0e-12) {
                prev = cur;
                continue;
            }
            Vec3 tan = seg.normalize();
            if (prevTan != null) {
                // Clamped so rounding cannot push the dot product outside [−1, 1].
                double dot = Mth.clamp(prevTan.dot(tan), -1.0, 1.0);
                double bend = 1.0 - dot;
                score += bend * bend;
            }
            prevTan = tan;
            prev = cur;
        }
        return score;
    }

    /**
     * Rejects handle lengths whose control points lie more than 0.85 chord lengths from the chord
     * line, or project more than 0.6 chord lengths before the first start or past the second.
     * Coincident starts pass. Example with default handles, chord 9 and h = 3: a control point
     * lies at most 3 from the line against a cap of 7.65, and it projects within [−1/3, 1/3] or
     * [2/3, 4/3].
     */
    private static boolean handlesWithinReasonableScopeExplicit(BezierConnection bc, double handleLenFirst, double handleLenSecond) {
        Vec3 e1 = bc.starts.getFirst();
        Vec3 e2 = bc.starts.getSecond();
        Vec3 chord = e2.subtract(e1);
        double chordLenSq = chord.lengthSqr();
        if (chordLenSq < 1.0e-10) {
            return true;
        }
        double chordLen = Math.sqrt(chordLenSq);
        Vec3 chordN = chord.scale(1.0 / chordLen);
        Vec3 a1 = bc.axes.getFirst().lengthSqr() < 1.0e-10 ? new Vec3(0.0, 1.0, 0.0) : bc.axes.getFirst().normalize();
        Vec3 a2 = bc.axes.getSecond().lengthSqr() < 1.0e-10 ? new Vec3(0.0, 1.0, 0.0) : bc.axes.getSecond().normalize();
        Vec3 f1 = e1.add(a1.scale(handleLenFirst));
        Vec3 f2 = e2.add(a2.scale(handleLenSecond));
        // Generous caps: only veto handles that reach far off the chord line or far past either end of the chord.
        final double maxPerp = chordLen * 0.85;
        if (distancePointToLine(f1, e1, chordN) > maxPerp) {
            return false;
        }
        if (distancePointToLine(f2, e1, chordN) > maxPerp) {
            return false;
        }
        final double maxPast = 0.6;
        // t1 and t2 are fractions of the chord, 0 at the first start and 1 at the second.
        double t1 = f1.subtract(e1).dot(chordN) / chordLen;
        double t2 = f2.subtract(e1).dot(chordN) / chordLen;
        return !(t1 < -maxPast) && !(t1 > 1.0 + maxPast) && !(t2 < -maxPast) && !(t2 > 1.0 + maxPast);
    }

    /**
     * Samples the curve and requires projection onto the chord axis to be (almost) non-decreasing — i.e. no S/U "wiggle back"
     * along the connection direction. Tight bends that swing away from the line without reversing remain allowed.
     */
    private static boolean bezierChordProjectionMonotonicExplicit(BezierConnection bc, double handleLenFirst, double handleLenSecond) {
        Vec3 e1 = bc.starts.getFirst();
        Vec3 e2 = bc.starts.getSecond();
        Vec3 chord = e2.subtract(e1);
        double chordLen = Math.sqrt(chord.lengthSqr());
        if (chordLen < 1.0e-8) {
            return true;
        }
        Vec3 chordN = chord.scale(1.0 / chordLen);
        Vec3 a1 = bc.axes.getFirst().lengthSqr() < 1.0e-10 ? new Vec3(0.0, 1.0, 0.0) : bc.axes.getFirst().normalize();
        Vec3 a2 = bc.axes.getSecond().lengthSqr() < 1.0e-10 ? new Vec3(0.0, 1.0, 0.0) : bc.axes.getSecond().normalize();
        Vec3 f1 = e1.add(a1.scale(handleLenFirst));
        Vec3 f2 = e2.add(a2.scale(handleLenSecond));
        // At least 32 steps, or 3 per segment on longer curves.
        int steps = Math.max(32, bc.getSegmentCount() * 3);
        // Each step may fall back by up to 0.035 of the chord length, which is 0.7 blocks on a
        // 20-block chord.
        double maxDrop = 0.035;
        double prevS = 0.0;
        for (int i = 0; i <= steps; i++) {
            double t = (double) i / steps;
            Vec3 p = VecHelper.bezier(e1, e2, f1, f2, (float) t);
            double s = p.subtract(e1).dot(chordN) / chordLen;
            if (i > 0 && s < prevS - maxDrop) {
                return false;
            }
            prevS = s;
        }
        return true;
    }

    /** Placement acceptance: handle scope plus chord-monotonic check (no minimum radius). */
    private static boolean anchorCurveFreeOfOvershootLoopExplicit(BezierConnection bc, double h1, double h2) {
        // Used by isBuiltPlacementCurveValid and for each ring candidate in
        // searchEndpointAxisAroundCenter, so a placement that was chosen under this test is
        // checked again with it.
        return handlesWithinReasonableScopeExplicit(bc, h1, h2)
                && bezierChordProjectionMonotonicExplicit(bc, h1, h2);
    }

    /**
     * Samples the first and last quarter of the curve and requires the smallest Menger radius there to be at least
     * 2 blocks.
     */
    private static boolean meetsAltSuppressMinCurveRadiusExplicit(BezierConnection bc, double handleLenFirst, double handleLenSecond) {
        // The limit is 2.0, compared against the smallest mengerRadius value found in the first
        // and last quarter of the curve.
        double minRadius = 2.0;
        return minRadius <= 0.0 || approximateMinEndRadiusExplicit(bc, handleLenFirst, handleLenSecond) >= minRadius;
    }

    /**
     * Only the end quarters are sampled, t in [0, 0.25] and [0.75, 1] with 7 points each, so bends
     * in the middle half do not count.
     */
    private static double approximateMinEndRadiusExplicit(BezierConnection bc, double handleLenFirst, double handleLenSecond) {
        Vec3 e1 = bc.starts.getFirst();
        Vec3 e2 = bc.starts.getSecond();
        Vec3 a1 = bc.axes.getFirst().lengthSqr() < 1.0e-10 ? new Vec3(0.0, 1.0, 0.0) : bc.axes.getFirst().normalize();
        Vec3 a2 = bc.axes.getSecond().lengthSqr() < 1.0e-10 ? new Vec3(0.0, 1.0, 0.0) : bc.axes.getSecond().normalize();
        Vec3 f1 = e1.add(a1.scale(handleLenFirst));
        Vec3 f2 = e2.add(a2.scale(handleLenSecond));
        double endRegion = 0.25;
        int samples = 7;
        double minR = Double.POSITIVE_INFINITY;
        minR = Math.min(minR, minRadiusAlongBezierSpan(e1, e2, f1, f2, 0.0, endRegion, samples));
        minR = Math.min(minR, minRadiusAlongBezierSpan(e1, e2, f1, f2, 1.0 - endRegion, 1.0, samples));
        return minR;
    }

    /**
     * Samples evenly spaced points over [tStart, tEnd] and takes the minimum over each consecutive
     * triple; 7 samples give 5 triples spaced 0.25 / 6 ≈ 0.042 apart in t. Fewer than 3 samples
     * return infinity.
     */
    private static double minRadiusAlongBezierSpan(Vec3 e1, Vec3 e2, Vec3 f1, Vec3 f2, double tStart, double tEnd, int samples) {
        if (samples < 3) {
            return Double.POSITIVE_INFINITY;
        }
        Vec3[] pts = new Vec3[samples];
        for (int i = 0; i < samples; i++) {
            double t = tStart + (tEnd - tStart) * i / (samples - 1);
            pts[i] = VecHelper.bezier(e1, e2, f1, f2, (float) t);
        }
        double minR = Double.POSITIVE_INFINITY;
        for (int i = 0; i < samples - 2; i++) {
            minR = Math.min(minR, mengerRadius(pts[i], pts[i + 1], pts[i + 2]));
        }
        return minR;
    }

    /** Radius of the circle through three points; infinity if nearly collinear or degenerate. */
    private static double mengerRadius(Vec3 pointA, Vec3 pointB, Vec3 pointC) {
        // Returns la·lb·lc divided by |edgeA × span|, the cross product being twice the triangle's
        // area. Example: (0, 0, 0), (1, 1, 0), (2, 0, 0) give √2·√2·2 = 4 over 2, so 2.0. Very
        // short edges or near-collinear points return infinity and so pass any radius limit.
        Vec3 edgeA = pointB.subtract(pointA);
        Vec3 edgeB = pointC.subtract(pointB);
        Vec3 span = pointC.subtract(pointA);
        double la = edgeA.length();
        double lb = edgeB.length();
        double lc = span.length();
        if (la < 1.0e-8 || lb < 1.0e-8 || lc < 1.0e-8) {
            return Double.POSITIVE_INFINITY;
        }
        double area2 = edgeA.cross(span).length();
        if (area2 < 1.0e-10) {
            return Double.POSITIVE_INFINITY;
        }
        return (la * lb * lc) / area2;
    }

    /**
     * Removes the component of p − linePoint along the direction; the direction must be unit
     * length for this to be the perpendicular distance.
     */
    private static double distancePointToLine(Vec3 p, Vec3 linePoint, Vec3 lineDirUnit) {
        Vec3 d = p.subtract(linePoint);
        double along = d.dot(lineDirUnit);
        Vec3 perp = d.subtract(lineDirUnit.scale(along));
        return Math.sqrt(perp.lengthSqr());
    }

    /**
     * Picks the anchor's peer curve with the smallest remote asLong, skipping excludePeer and null
     * entries, so the choice does not depend on map iteration order. Returns null when the
     * position holds no anchorpoint, no other curve exists, or the curve lacks endpoint data at
     * either position.
     */
    @Nullable
    private static AnchorNeighborEndpoint firstNeighborEndpointForAnchorSmoothing(Level level, BlockPos anchorPos, BlockPos excludePeer) {
        if (!(level.getBlockEntity(anchorPos) instanceof CoasterAnchorpointBlockEntity anchor)) {
            return null;
        }
        BlockPos bestRemote = null;
        BezierConnection best = null;
        for (Map.Entry<BlockPos, BezierConnection> e : anchor.getAnchorPeerCurvesView().entrySet()) {
            BlockPos remote = e.getKey();
            if (remote.equals(excludePeer)) {
                continue;
            }
            BezierConnection c = e.getValue();
            if (c == null) {
                continue;
            }
            if (bestRemote == null || remote.asLong() < bestRemote.asLong()) {
                bestRemote = remote.immutable();
                best = c;
            }
        }
        if (best == null) {
            return null;
        }
        CoasterBezierEndpointData atAnchor = CoasterBezierEndpointData.at(best, anchorPos);
        CoasterBezierEndpointData atRemote = CoasterBezierEndpointData.at(best, bestRemote);
        return atAnchor == null || atRemote == null ? null : new AnchorNeighborEndpoint(
                bestRemote,
                atAnchor.start(),
                atAnchor.axis(),
                atAnchor.normal(),
                atRemote.start(),
                atRemote.axis(),
                atRemote.normal(),
                best);
    }

    /**
     * Compares x, then y, then z using exact equality; within this class it only breaks ties in
     * optimizeAnchorPair.
     */
    private static boolean axisLexicographicallySmaller(Vec3 a, Vec3 b) {
        if (a.x != b.x) {
            return a.x < b.x;
        }
        if (a.y != b.y) {
            return a.y < b.y;
        }
        return a.z < b.z;
    }

    /** Shared-anchor axis candidates for anchor↔anchor optimization (both endpoints lie on the same anchor). */
    private static List<Vec3> sharedAnchorAxisCandidates(
            Vec3 existingEnd,
            Vec3 newEnd,
            Vec3 existingAnchorEnd,
            Vec3 newAnchorEnd,
            Vec3 existingFallback,
            Vec3 newFallback,
            @Nullable Vec3 coplanarPlaneNormal
    ) {
        // The first candidate is the line between the two anchor ends. When they coincide, as in
        // optimizeNewAnchorPeerAxisFromNeighbor where both are newAnchorStart, it is omitted.
        LinkedHashMap<String, Vec3> uniq = new LinkedHashMap<>();
        Vec3 seg = existingAnchorEnd.subtract(newAnchorEnd);
        if (seg.lengthSqr() > 1.0e-8) {
            putSharedAxis(uniq, CoasterAnchorCoplanarPlane.projectAxisOntoPlane(seg.normalize(), coplanarPlaneNormal, seg.normalize()));
        }
        // Then come each curve's cones around its anchor-to-far-end direction, the existing curve
        // first; repeats by absolute components keep their first occurrence.
        Vec3[] a = anchorAxisCandidates(existingEnd, existingAnchorEnd, existingFallback, coplanarPlaneNormal);
        Vec3[] b = anchorAxisCandidates(newEnd, newAnchorEnd, newFallback, coplanarPlaneNormal);
        for (Vec3 v : a) {
            putSharedAxis(uniq, v);
        }
        for (Vec3 v : b) {
            putSharedAxis(uniq, v);
        }
        return new ArrayList<>(uniq.values());
    }

    /**
     * Drops near-zero axes and keys the normalized axis by absolute components rounded to 6
     * decimals, so v, −v and any other sign flips collapse to the first one inserted.
     * optimizeAnchorPair restores the sign by trying both; optimizeGreenfieldOpenEndAxis filters
     * centers by direction instead.
     */
    private static void putSharedAxis(LinkedHashMap<String, Vec3> uniq, Vec3 axis) {
        if (axis.lengthSqr() < 1.0e-8) {
            return;
        }
        Vec3 n = axis.normalize();
        double kx = Math.abs(n.x);
        double ky = Math.abs(n.y);
        double kz = Math.abs(n.z);
        String key = String.format("%.6f:%.6f:%.6f", kx, ky, kz);
        uniq.putIfAbsent(key, n);
    }

    /**
     * Builds candidates around the direction from anchorEnd to trackEnd: the projected fallback if
     * non-zero, the projected base, then 4 rings at 10, 20, 30 and 40 degrees with 10, 12, 14 and
     * 16 azimuth steps, up to 54 vectors. Coincident ends return only the projected fallback.
     */
    private static Vec3[] anchorAxisCandidates(Vec3 trackEnd, Vec3 anchorEnd, Vec3 fallback, @Nullable Vec3 coplanarPlaneNormal) {
        Vec3 dir = trackEnd.subtract(anchorEnd);
        if (dir.lengthSqr() < 1.0e-8) {
            return new Vec3[] { CoasterAnchorCoplanarPlane.projectAxisOntoPlane(fallback, coplanarPlaneNormal, fallback) };
        }
        Vec3 base = CoasterAnchorCoplanarPlane.projectAxisOntoPlane(dir.normalize(), coplanarPlaneNormal, dir.normalize());
        // Builds the frame as searchEndpointAxisAroundCenter does, but with fixed world up; a
        // vertical base switches to the x axis.
        Vec3 side = base.cross(new Vec3(0.0, 1.0, 0.0));
        if (side.lengthSqr() < 1.0e-8) {
            side = base.cross(new Vec3(1.0, 0.0, 0.0));
        }
        side = side.normalize();
        Vec3 up = side.cross(base).normalize();
        List<Vec3> out = new ArrayList<>();
        if (fallback.lengthSqr() > 1.0e-8) {
            out.add(CoasterAnchorCoplanarPlane.projectAxisOntoPlane(fallback, coplanarPlaneNormal, fallback));
        }
        out.add(base);
        for (int ring = 1; ring <= 4; ring++) {
            double theta = Math.toRadians(ring * 10.0);
            double c = Math.cos(theta);
            double s = Math.sin(theta);
            int azSteps = 8 + ring * 2;
            for (int i = 0; i < azSteps; i++) {
                double phi = 2.0 * Math.PI * i / azSteps;
                Vec3 radial = side.scale(Math.cos(phi)).add(up.scale(Math.sin(phi)));
                Vec3 v = base.scale(c).add(radial.scale(s));
                if (v.lengthSqr() < 1.0e-8) {
                    continue;
                }
                out.add(CoasterAnchorCoplanarPlane.projectAxisOntoPlane(v, coplanarPlaneNormal, base));
            }
        }
        return out.toArray(new Vec3[0]);
    }

    /** Optimized axes at a shared anchor for the existing and the new curve. */
    public record AnchorPair(Vec3 existingAxis, Vec3 newAxis) {
    }

    /** Endpoint data of an anchor's existing neighbor curve at both of its ends. */
    public record AnchorNeighborEndpoint(
            BlockPos remotePos,
            Vec3 anchorStart,
            Vec3 anchorAxis,
            Vec3 anchorNormal,
            Vec3 remoteStart,
            Vec3 remoteAxis,
            Vec3 remoteNormal,
            BezierConnection curve
    ) {
    }
}
