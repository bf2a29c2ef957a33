/*
 * Maps each cell of a Bezier curve's raster to a world block position, then uses that one mapping
 * both to place, remove or keep alive FAKE_TRACK blocks and to answer queries about them. A query
 * normalises the curve to its primary, or it scans CoasterAnchorpointBlockEntity instances in
 * loaded chunks within two chunks of a cell, to find which hosted curve and which anchor a clicked
 * fake-track cell belongs to. rasterContains, blockPosForCurveHit and manageFakeTracksAlong each
 * repeat the same cell formula, so membership tests agree with the blocks actually placed only
 * while the three stay identical.
 */
package dev.samp.sampcoasters.track.anchor;

import com.zurrtum.create.AllBlocks;
import com.zurrtum.create.catnip.data.Pair;
import com.zurrtum.create.content.trains.track.BezierConnection;
import com.zurrtum.create.content.trains.track.FakeTrackBlock;
import com.zurrtum.create.foundation.block.ProperWaterloggedBlock;

import dev.samp.sampcoasters.CoasterTrackMaterials;
import dev.samp.sampcoasters.track.CoasterBezierRailFrames;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Fake-track scanlines along <b>standalone</b> anchor peer curves.
 */
public final class AnchorPeerFakeTracks {

    private AnchorPeerFakeTracks() {
    }

    /** Exact scanline block test (same cells as {@link #manageFakeTracksAlong}). */
    public static boolean rasterContains(BezierConnection bc, BlockPos worldPos) {
        // A secondary is swapped for its primary so both halves of a pair rasterise from the same
        // base and yield the same cells.
        BezierConnection primary = bc.isPrimary() ? bc : bc.secondary();
        BlockPos base = primary.bePositions.getFirst();
        // The raster is recomputed on every call, so each membership test walks the whole curve.
        Map<Pair<Integer, Integer>, Double> yLevels = primary.rasterise();
        for (Map.Entry<Pair<Integer, Integer>, Double> entry : yLevels.entrySet()) {
            double yValue = entry.getValue();
            int floor = Mth.floor(yValue);
            // The cell is the raster key (x, z) plus the floored y, offset from the first endpoint
            // and raised one block; for example, key (3, -2) with y 1.7 and base (100, 64, 200)
            // gives (103, 66, 198).
            BlockPos targetPos = new BlockPos(entry.getKey().getFirst(), floor, entry.getKey().getSecond())
                .offset(base)
                .above(1);
            if (targetPos.equals(worldPos))
                return true;
        }
        return false;
    }

    /**
     * Cell on the curve closest to {@code worldHit}.
     */
    @Nullable
    public static BlockPos blockPosForCurveHit(BezierConnection bc, Vec3 worldHit) {
        BezierConnection primary = bc.isPrimary() ? bc : bc.secondary();
        Map<Pair<Integer, Integer>, Double> yLevels = primary.rasterise();
        // An empty raster has no cell to offer, so null is returned.
        if (yLevels.isEmpty())
            return null;
        BlockPos base = primary.bePositions.getFirst();
        BlockPos bestPos = null;
        double bestDistSq = Double.MAX_VALUE;
        for (Map.Entry<Pair<Integer, Integer>, Double> entry : yLevels.entrySet()) {
            double yValue = entry.getValue();
            int floor = Mth.floor(yValue);
            BlockPos targetPos = new BlockPos(entry.getKey().getFirst(), floor, entry.getKey().getSecond())
                .offset(base)
                .above(1);
            AABB box = unitBlockBounds(targetPos);
            // Distance is measured to the cell's box, so a hit inside a cell scores zero, and the
            // strict comparison below keeps the first minimum met in map iteration order.
            double d = distSqPointToAabb(worldHit, box);
            if (d < bestDistSq) {
                bestDistSq = d;
                bestPos = targetPos;
            }
        }
        return bestPos;
    }

    /**
     * Resolves the hosted coaster curve containing the fake-track cell; when several match, the one closest to {@code worldHit}.
     */
    @Nullable
    public static BezierConnection resolvePrimaryCoasterCurveAtFakeCell(Level level, BlockPos fakeCell, Vec3 worldHit) {
        List<BezierConnection> curves = hostedPrimaryCoasterCurvesContainingCell(level, fakeCell);
        if (curves.isEmpty())
            return null;
        // With a single match, the curve sampling is skipped.
        if (curves.size() == 1)
            return curves.get(0);
        BezierConnection best = null;
        double bestD = Double.MAX_VALUE;
        for (BezierConnection bc : curves) {
            // Several curves can share a cell, so they are ranked by their sampled shape rather
            // than by the cell itself.
            double d = distanceSqToCoasterCurveInteraction(bc, worldHit, level);
            if (d < bestD) {
                bestD = d;
                best = bc;
            }
        }
        return best;
    }

    /**
     * Squared distance from {@code worldHit} to the coaster track shown to players (same lift as {@link CoasterBezierRailFrames} when {@code level}
     * is non-null).
     */
    public static double distanceSqToCoasterCurveInteraction(BezierConnection bc, Vec3 worldHit, @Nullable Level level) {
        BezierConnection primary = bc.isPrimary() ? bc : bc.secondary();
        // At least 48 samples are taken, or four per segment; for example, 20 segments gives 80
        // intervals, that is 81 points including t = 0 and t = 1.
        int samples = Math.max(48, primary.getSegmentCount() * 4);
        double best = Double.MAX_VALUE;
        for (int i = 0; i <= samples; i++) {
            double t = i / (double) samples;
            Vec3 p = primary.getPosition(t);
            // The lift is added only for coaster-material curves and only when a level is
            // supplied, matching the displayed rail.
            if (level != null && primary.getMaterial().getId().equals(CoasterTrackMaterials.COASTER.getId()))
                p = p.add(CoasterBezierRailFrames.curveInteractionLiftOffset(primary, (float) t, level));
            double d = p.distanceToSqr(worldHit);
            if (d < best)
                best = d;
        }
        // The closest sample's distance is returned, so curves sharing a cell are ranked by their
        // sampled shape rather than their bounds.
        return best;
    }

    /** Endpoint whose block bounds are closer to {@code worldHit} (ties go to {@code a}). */
    public static BlockPos nearestEndpointBlockForHit(Vec3 worldHit, BlockPos a, BlockPos b) {
        double da = distSqPointToAabb(worldHit, unitBlockBounds(a));
        double db = distSqPointToAabb(worldHit, unitBlockBounds(b));
        // Ties go to a because the comparison is less-or-equal.
        return da <= db ? a : b;
    }

    /**
     * Nudges {@code rawWorld} just inside {@code fakeTrackCell}'s unit AABB.
     */
    public static Vec3 clampInteractionInsideCell(Vec3 rawWorld, BlockPos fakeTrackCell) {
        AABB b = unitBlockBounds(fakeTrackCell);
        // The 1/32 margin keeps the point strictly inside, so flooring each coordinate of the
        // result gives back fakeTrackCell instead of a neighbouring block across a face.
        double eps = 1 / 32.0;
        double x = Mth.clamp(rawWorld.x, b.minX + eps, b.maxX - eps);
        double y = Mth.clamp(rawWorld.y, b.minY + eps, b.maxY - eps);
        double z = Mth.clamp(rawWorld.z, b.minZ + eps, b.maxZ - eps);
        return new Vec3(x, y, z);
    }

    private static AABB unitBlockBounds(BlockPos p) {
        return new AABB(p.getX(), p.getY(), p.getZ(), p.getX() + 1, p.getY() + 1, p.getZ() + 1);
    }

    private static double distSqPointToAabb(Vec3 p, AABB aabb) {
        // Clamping gives the nearest point on the box, so the distance is zero for any point
        // inside it.
        double x = Mth.clamp(p.x, aabb.minX, aabb.maxX);
        double y = Mth.clamp(p.y, aabb.minY, aabb.maxY);
        double z = Mth.clamp(p.z, aabb.minZ, aabb.maxZ);
        double dx = p.x - x;
        double dy = p.y - y;
        double dz = p.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * True when {@code pos} holds {@code AllBlocks.FAKE_TRACK} and lies on the raster of a curve hosted by a loaded
     * {@link CoasterAnchorpointBlockEntity}.
     */
    public static boolean isManagedFakeTrack(Level level, BlockPos pos) {
        // The block check is done first so the chunk scan only runs for actual fake-track blocks.
        if (!level.getBlockState(pos).is(AllBlocks.FAKE_TRACK))
            return false;
        return rasterScanHostedCurvesForCell(level, pos);
    }

    /**
     * Coaster primary-edge curves hosted by anchor BEs in loaded nearby chunks, deduped by endpoint edge key, where {@code fakeCell} matches the raster.
     */
    public static List<BezierConnection> hostedPrimaryCoasterCurvesContainingCell(Level level, BlockPos fakeCell) {
        List<BezierConnection> out = new ArrayList<>();
        Set<String> seenEdges = new HashSet<>();
        // Shifting by 4 gives the chunk coordinate, and the loops below cover a 5x5 chunk area; a
        // curve whose hosting anchor lies farther away is not found.
        int bx = fakeCell.getX() >> 4;
        int bz = fakeCell.getZ() >> 4;
        for (int cox = -2; cox <= 2; cox++) {
            for (int coz = -2; coz <= 2; coz++) {
                int cx = bx + cox;
                int cz = bz + coz;
                // Unloaded chunks are skipped rather than loaded.
                if (!level.hasChunk(cx, cz))
                    continue;
                LevelChunk chunk = level.getChunk(cx, cz);
                for (BlockEntity be : chunk.getBlockEntities().values()) {
                    if (!(be instanceof CoasterAnchorpointBlockEntity anchor))
                        continue;
                    for (BezierConnection raw : anchor.getAnchorPeerCurvesView().values()) {
                        if (raw == null)
                            continue;
                        BezierConnection curve = raw.isPrimary() ? raw : raw.secondary();
                        if (!curve.getMaterial().getId().equals(CoasterTrackMaterials.COASTER.getId()))
                            continue;
                        if (!rasterContains(curve, fakeCell))
                            continue;
                        // Both anchors of an edge can host the same curve, so the
                        // order-independent edge key keeps each curve once.
                        if (seenEdges.add(edgeKey(curve)))
                            out.add(curve);
                    }
                }
            }
        }
        return out;
    }

    /**
     * Nearest coaster anchor endpoint to {@code referenceWorld} among the curves containing {@code fakeCell} (dedupes by block pos).
     */
    @Nullable
    public static BlockPos nearestCoasterAnchorPosForFakeTrackCell(Level level, BlockPos fakeCell, Vec3 referenceWorld) {
        BezierConnection primary = resolvePrimaryCoasterCurveAtFakeCell(level, fakeCell, referenceWorld);
        // When a curve is resolved, only its two endpoints are candidates.
        List<BezierConnection> curves = primary != null ? List.of(primary) : hostedPrimaryCoasterCurvesContainingCell(level, fakeCell);
        if (curves.isEmpty())
            return null;
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        Set<Long> seenAnchors = new HashSet<>();
        for (BezierConnection bc : curves) {
            BlockPos a = bc.bePositions.getFirst();
            BlockPos b = bc.bePositions.getSecond();
            for (BlockPos ep : List.of(a, b)) {
                // Endpoints without an anchor block entity are skipped, and each anchor position
                // is measured only once.
                if (!(level.getBlockEntity(ep) instanceof CoasterAnchorpointBlockEntity))
                    continue;
                long key = ep.asLong();
                if (!seenAnchors.add(key))
                    continue;
                Vec3 c = CoasterAnchorpointBlockEntity.worldCenter(level, ep);
                double d = referenceWorld.distanceToSqr(c);
                if (d < bestD) {
                    bestD = d;
                    // An immutable copy is stored so the result does not depend on the position
                    // object held by the curve.
                    best = ep.immutable();
                }
            }
        }
        return best;
    }

    private static String edgeKey(BezierConnection bc) {
        long a = bc.bePositions.getFirst().asLong();
        long b = bc.bePositions.getSecond().asLong();
        // The smaller packed position comes first, so A to B and B to A produce the same key.
        return a <= b ? a + ":" + b : b + ":" + a;
    }

    /**
     * Same test as isManagedFakeTrack, restricted to a server level.
     */
    public static boolean isManagedFakeTrackAt(ServerLevel level, BlockPos pos) {
        if (!level.getBlockState(pos).is(AllBlocks.FAKE_TRACK))
            return false;
        return rasterScanHostedCurvesForCell(level, pos);
    }

    /**
     * Unlike hostedPrimaryCoasterCurvesContainingCell, this has no material filter and stops at
     * the first curve whose raster holds the cell.
     */
    private static boolean rasterScanHostedCurvesForCell(Level level, BlockPos pos) {
        int bx = pos.getX() >> 4;
        int bz = pos.getZ() >> 4;
        for (int cox = -2; cox <= 2; cox++) {
            for (int coz = -2; coz <= 2; coz++) {
                int cx = bx + cox;
                int cz = bz + coz;
                if (!level.hasChunk(cx, cz))
                    continue;
                LevelChunk chunk = level.getChunk(cx, cz);
                for (BlockEntity be : chunk.getBlockEntities().values()) {
                    if (!(be instanceof CoasterAnchorpointBlockEntity anchor))
                        continue;
                    for (BezierConnection raw : anchor.getAnchorPeerCurvesView().values()) {
                        if (raw == null)
                            continue;
                        BezierConnection curve = raw.isPrimary() ? raw : raw.secondary();
                        if (rasterContains(curve, pos))
                            return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Place or remove fake tracks along the raster of the primary peer {@code bc}; secondaries are ignored.
     */
    public static void manageFakeTracksAlong(ServerLevel level, BezierConnection bc, boolean remove) {
        // Only the primary is processed, so each curve pair is placed or removed once.
        if (!bc.isPrimary())
            return;
        Map<Pair<Integer, Integer>, Double> yLevels = bc.rasterise();
        for (Map.Entry<Pair<Integer, Integer>, Double> entry : yLevels.entrySet()) {
            double yValue = entry.getValue();
            int floor = Mth.floor(yValue);
            BlockPos targetPos = new BlockPos(entry.getKey().getFirst(), floor, entry.getKey().getSecond())
                .offset(bc.bePositions.getFirst())
                .above(1);
            // Cells in unloaded chunks are skipped, so a later pass is needed to cover them.
            if (!level.isLoaded(targetPos))
                continue;
            BlockState stateAtPos = level.getBlockState(targetPos);
            boolean present = stateAtPos.is(AllBlocks.FAKE_TRACK);
            if (remove) {
                // Removal touches only FAKE_TRACK blocks; any other block in a raster cell is left
                // in place.
                if (present)
                    level.removeBlock(targetPos, false);
                continue;
            }
            FluidState fluidState = stateAtPos.getFluidState();
            // Lava or flowing water blocks placement, while a water source is allowed and becomes
            // waterlogged through withWater.
            if (!fluidState.isEmpty() && !fluidState.isSourceOfType(Fluids.WATER))
                continue;
            // Placement happens only when the block is missing and the current state is
            // replaceable.
            if (!present && stateAtPos.canBeReplaced())
                level.setBlock(targetPos, ProperWaterloggedBlock.withWater(level, AllBlocks.FAKE_TRACK.defaultBlockState(), targetPos),
                    Block.UPDATE_ALL);
            // keepAlive runs for every loaded cell that passed the fluid check, even where a
            // non-replaceable block stopped placement.
            FakeTrackBlock.keepAlive(level, targetPos);
        }
    }

    /**
     * A non-removing pass, so it also places any cells still missing.
     */
    static void keepAliveAlong(ServerLevel level, BezierConnection bc) {
        manageFakeTracksAlong(level, bc, false);
    }
}
