/*
 * Identifies the block on a host pod that a balloon is tied to, as a pod id plus a cell in that
 * pod's zone-local block space. `of` turns a clicked world position into such a key, but only for
 * a non-air cell on a live server pod. `normalizeHostPlotCell` reinterprets a stored position that
 * may be in another coordinate space. `relocateHostKey` tries the block entity's resolved host,
 * then its lattice position, then a search by the balloon's string tie, and finally scans every
 * non-balloon pod. That last step breaks ties by distance to the string tie, and
 * `locateByStringTie` scores every solid cell of every host pod.
 */
package dev.samp.sampcoasters.balloon;

import dev.samp.sampcoasters.track.cart.CoasterCartResolve;
import dev.samp.sampphysics.api.LevelPods;
import dev.samp.sampphysics.api.Pod;
import dev.samp.sampphysics.api.Pods;
import dev.samp.sampphysics.api.ServerPod;
import dev.samp.sampphysics.api.ServerPods;

import java.util.ArrayList;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Host identity is (hostPodId, plot-local cell), with the plot-local cell
 * relative to the plot center block.
 */
public record BalloonHostKey(UUID hostPodId, BlockPos cell) {
    /** Balloon block cell in balloon-plot space. */
    public static final BlockPos BALLOON_BLOCK_CELL = BlockPos.ZERO;

    public BalloonHostKey {
        // Storing an immutable copy keeps a mutable BlockPos passed in from changing the key's
        // equality and hash after it has been put in a map or set.
        cell = cell.immutable();
    }

    @Nullable
    public static BalloonHostKey of(Level level, BlockPos clicked) {
        Pod sub = CoasterCartResolve.findPodAt(level, clicked);
        if (sub == null || sub.isRemoved()) {
            return null;
        }
        BlockPos plotCell = CoasterCartResolve.zoneLocalCellAt(level, sub, clicked);
        if (plotCell == null) {
            return null;
        }
        if (!(sub instanceof ServerPod hostSub)) {
            return null;
        }
        // A key is never made for an air cell, so a click on empty space inside a pod's zone gives
        // null.
        return hostSub.zone().localBlocks().getBlockState(plotCell).isAir()
                ? null
                : new BalloonHostKey(sub.id(), plotCell);
    }

    /** Resolves a stored host cell to a plot-local cell with a block, or returns it unchanged. */
    public static BlockPos normalizeHostPlotCell(ServerPod hostSub, BlockPos stored) {
        // The first reading treats stored as already plot-local when X and Z are within 4096 of
        // the origin and a block is there, for example (3, 1, -2) with a block is returned as is.
        if (isLikelyPlotLocal(stored) && hasBlockAt(hostSub, stored)) {
            return stored;
        }

        // The second reading treats stored as a cell in the same space as the zone center: with
        // center (1000, 64, 1000), stored (1003, 65, 998) becomes (3, 1, -2).
        BlockPos fromCenterOffset = stored.subtract(hostSub.zone().center());
        if (hasBlockAt(hostSub, fromCenterOffset)) {
            return fromCenterOffset;
        }

        // The third reading treats stored as a level position and lets CoasterCartResolve map it
        // into the pod's zone.
        if (hostSub.getLevel() != null) {
            BlockPos fromPlaySpace = CoasterCartResolve.zoneLocalCellAt(hostSub.getLevel(), hostSub, stored);
            if (fromPlaySpace != null && hasBlockAt(hostSub, fromPlaySpace)) {
                return fromPlaySpace;
            }
        }

        // When no reading lands on a block, the stored value comes back unchanged, so callers can
        // still get an air cell.
        return stored;
    }

    @Nullable
    public static BalloonHostKey relocateHostKey(
            ServerLevel level,
            BalloonBlockEntity be,
            @Nullable ServerPod balloonSub
    ) {
        // A host that the block entity resolves directly wins outright; its stored host position
        // is only normalized, not checked for a block.
        ServerPod hostSub = be.resolveHostSubLevel(level);
        if (hostSub != null) {
            BlockPos plotLocal = normalizeHostPlotCell(hostSub, be.hostPos());
            return new BalloonHostKey(hostSub.id(), plotLocal);
        }

        BlockPos lattice = be.hostLatticePos();
        if (lattice != null) {
            BalloonHostKey fromLattice = of(level, lattice);
            if (fromLattice != null) {
                return fromLattice;
            }
        }

        if (balloonSub != null) {
            // The string-tie search runs only when a balloon pod is given, because it needs the
            // balloon's pose.
            BalloonHostKey fromTether = locateByStringTie(level, balloonSub);
            if (fromTether != null) {
                return fromTether;
            }
        }

        // Last resort: every live non-balloon server pod that has a block at the normalized host
        // position becomes a candidate.
        LevelPods raw = Pods.in(level);
        if (!(raw instanceof ServerPods container)) {
            return null;
        }

        ArrayList<BalloonHostKey> candidates = new ArrayList<>();
        for (Pod sub : container.all()) {
            if (!(sub instanceof ServerPod ssl) || ssl.isRemoved() || BalloonResolve.isBalloonPod(ssl)) {
                continue;
            }
            BlockPos plotLocal = normalizeHostPlotCell(ssl, be.hostPos());
            if (hasBlockAt(ssl, plotLocal)) {
                candidates.add(new BalloonHostKey(ssl.id(), plotLocal));
            }
        }
        if (candidates.isEmpty()) {
            return null;
        }
        if (candidates.size() == 1) {
            return candidates.getFirst();
        }
        // With several candidates but no balloon pod there is no position to compare against, so
        // the first candidate in container order is used.
        if (balloonSub == null) {
            return candidates.getFirst();
        }

        Vector3d stringWorld = balloonSub.pose()
                .toWorld(BalloonPlacement.stringTieZone(balloonSub, BALLOON_BLOCK_CELL), new Vector3d());
        BalloonHostKey best = null;
        double bestDistSq = Double.MAX_VALUE;
        // The search radius is 8 blocks, kept squared (64) so it can be compared with squared
        // distances.
        double maxDistSq = 8.0 * 8.0;
        for (BalloonHostKey candidate : candidates) {
            ServerPod host = BalloonPlacement.resolveHostSub(level, candidate.hostPodId());
            if (host == null) {
                continue;
            }
            Vector3d anchor = BalloonPlacement.hostAnchorWorld(host, candidate.cell());
            if (anchor == null) {
                continue;
            }
            double distSq = anchor.distanceSquared(stringWorld);
            // The strict less-than keeps the earlier candidate on equal distances, and a candidate
            // more than 8 blocks from the tie can never become best.
            if (distSq < bestDistSq && distSq <= maxDistSq) {
                bestDistSq = distSq;
                best = candidate;
            }
        }
        // When no candidate resolves an anchor within 8 blocks, the first candidate is still
        // returned rather than null.
        return best != null ? best : candidates.getFirst();
    }

    /**
     * Finds the host cell under or near this balloon by its string-tie world position.
     */
    @Nullable
    public static BalloonHostKey locateByStringTie(ServerLevel level, ServerPod balloonSub) {
        Vector3d stringWorld = balloonSub.pose()
                .toWorld(BalloonPlacement.stringTieZone(balloonSub, BALLOON_BLOCK_CELL), new Vector3d());

        LevelPods raw = Pods.in(level);
        if (!(raw instanceof ServerPods container)) {
            return null;
        }

        BalloonHostKey best = null;
        double bestScore = Double.MAX_VALUE;
        // Cells more than 12 blocks away horizontally (144 squared) are ignored.
        double maxHorizSq = 12.0 * 12.0;
        for (Pod sub : container.all()) {
            if (!(sub instanceof ServerPod hostSub) || hostSub.isRemoved() || BalloonResolve.isBalloonPod(hostSub)) {
                continue;
            }
            LevelAccessor embedded = hostSub.zone().localBlocks();
            BoundingBox bounds = hostSub.zone().usedBlocks();
            // A zone with no blocks in use has no box.
            if (bounds == null) {
                continue;
            }
            BlockPos center = hostSub.zone().center();
            for (int x = bounds.minX(); x <= bounds.maxX(); x++) {
                for (int y = bounds.minY(); y <= bounds.maxY(); y++) {
                    for (int z = bounds.minZ(); z <= bounds.maxZ(); z++) {
                        // The used-block bounds share the center's space, so subtracting the
                        // center gives the plot-local cell that localBlocks is read with.
                        BlockPos plotLocal = new BlockPos(x, y, z).subtract(center);
                        if (embedded.getBlockState(plotLocal).isAir()) {
                            continue;
                        }
                        Vector3d anchor = BalloonPlacement.hostAnchorWorld(hostSub, plotLocal);
                        if (anchor == null) {
                            continue;
                        }
                        double dy = stringWorld.y - anchor.y;
                        // dy is the tie height minus the anchor height, so an anchor more than
                        // half a block above the tie is skipped; hosts sit below or level with the
                        // string.
                        if (dy < -0.5) {
                            continue;
                        }
                        double horizSq = (anchor.x - stringWorld.x) * (anchor.x - stringWorld.x)
                                + (anchor.z - stringWorld.z) * (anchor.z - stringWorld.z);
                        if (horizSq > maxHorizSq) {
                            continue;
                        }
                        // Vertical distance counts a quarter as much as horizontal: a cell 1 block
                        // over and 8 below scores 1 + 16 = 17, which loses to a cell 3 over and 2
                        // below at 9 + 1 = 10.
                        double score = horizSq + dy * dy * 0.25;
                        if (score < bestScore) {
                            bestScore = score;
                            best = new BalloonHostKey(hostSub.id(), plotLocal);
                        }
                    }
                }
            }
        }
        // Null means no solid cell on any host pod passed the height and 12-block filters.
        return best;
    }

    private static boolean isLikelyPlotLocal(BlockPos pos) {
        // Only X and Z are bounded; Y is not checked.
        return Math.abs(pos.getX()) < 4096
                && Math.abs(pos.getZ()) < 4096;
    }

    private static boolean hasBlockAt(ServerPod hostSub, BlockPos plotCell) {
        return !hostSub.zone().localBlocks().getBlockState(plotCell).isAir();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // Equality uses just the pod id and cell, the same fields hashCode combines, so equal keys
        // always hash alike.
        return obj instanceof BalloonHostKey other
                && hostPodId.equals(other.hostPodId)
                && cell.equals(other.cell);
    }

    @Override
    public int hashCode() {
        return Objects.hash(hostPodId, cell);
    }
}
