/*
 * Decides whether a coaster cart placed at a proposed origin and rotation would overlap blocks,
 * either blocks in the level or blocks held inside other pods. The cart block's body shape becomes
 * rotated boxes in world space. A world box around the proposed cell picks the pods and world
 * cells to test, and each block box found there is tested against every cart box with a push-out
 * test. All working lists and the client result cache are static and shared, which is why the
 * public entry point is synchronized.
 */
package dev.samp.sampcoasters.track.cart;

import dev.samp.sampcoasters.SampCoastersBlocks;
import dev.samp.sampphysics.api.ClientPod;
import dev.samp.sampphysics.api.Pod;
import dev.samp.sampphysics.api.PodBlock;
import dev.samp.sampphysics.api.PodWorld;
import dev.samp.sampphysics.api.Pods;
import dev.samp.sampphysics.api.PoseCopy;
import dev.samp.sampphysics.api.TiltedBox;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;

/**
 * Overlap tests for a proposed bearing pose: returns whether any world or {@link Pod} blocks intersect it.
 */
public final class CoasterCartPlacementCollision {

    /**
     * Threshold on the squared push-out length: a contact only counts if the separating vector is
     * longer than sqrt(0.05), about 0.224 blocks, so shallow touching is ignored.
     */
    private static final double SAT_MIN_OVERLAP_SQ = 0.05;

    /**
     * Margin added on each side of the query box; pod lookups apply it a second time after the box
     * is carried into zone space.
     */
    private static final double QUERY_EXPAND = 0.36602540380000004;

    private CoasterCartPlacementCollision() {}

    /**
     * Without a partial tick, every pod is tested at its current pose rather than an interpolated
     * render pose.
     */
    public static boolean hasPodObstruction(Level level, Vec3 zoneOriginWorld, Quaterniond orientation) {
        return hasPodObstruction(level, zoneOriginWorld, orientation, null);
    }

    /**
     * Per-component tolerance on origin and quaternion values for reusing the client cache.
     */
    private static final double CLIENT_POSE_EPS = 1e-3;
    /**
     * Game tick of the stored client result; the sentinel marks that nothing has been stored yet.
     */
    private static long clientCacheTick = Long.MIN_VALUE;
    private static double clientCacheOx;
    private static double clientCacheOy;
    private static double clientCacheOz;
    private static double clientCacheQx;
    private static double clientCacheQy;
    private static double clientCacheQz;
    private static double clientCacheQw;
    private static boolean clientCacheObstructed;

    /**
     * Synchronized because every helper below writes the shared static scratch lists and cache
     * fields; the private helpers are only reached through this lock.
     */
    public static synchronized boolean hasPodObstruction(
        Level level,
        Vec3 zoneOriginWorld,
        Quaterniond orientation,
        @Nullable Float partialTickForRender
    ) {
        // Client only: within the same game tick, a pose that matches the stored one within
        // CLIENT_POSE_EPS returns the stored answer. The key is tick and pose only, not the
        // partial tick. The server always recomputes.
        if (level.isClientSide()) {
            long tick = level.getGameTime();
            if (tick == clientCacheTick && sameCachedPose(zoneOriginWorld, orientation)) return clientCacheObstructed;
        }
        PoseCopy zonePose = zonePose(zoneOriginWorld, orientation);
        // The returned list is the shared KIT_BOX_SCRATCH; an empty cart shape means nothing can
        // collide, and that result is cached too.
        List<TiltedBox> kitBoxes = buildProposedKitObbs(level, zonePose);
        if (kitBoxes.isEmpty()) {
            storeClientCache(level, zoneOriginWorld, orientation, false);
            return false;
        }
        // The unit cell carried to world gives the axis-aligned bounds of the rotated cube; for a
        // 45° yaw its horizontal extent grows to about 1.414.
        AABB worldBounds = zonePose.boxToWorld(new AABB(0, 0, 0, 1, 1, 1));
        AABB queryBounds = worldBounds.inflate(QUERY_EXPAND);
        // A snapshot of the scratch list is handed on, so later scratch reuse cannot change the
        // boxes being tested.
        boolean obstructed = intersectsBlocksInQuery(level, queryBounds, List.copyOf(kitBoxes), partialTickForRender);
        storeClientCache(level, zoneOriginWorld, orientation, obstructed);
        return obstructed;
    }

    private static void storeClientCache(Level level, Vec3 origin, Quaterniond orientation, boolean obstructed) {
        if (!level.isClientSide()) return;
        clientCacheTick = level.getGameTime();
        clientCacheOx = origin.x;
        clientCacheOy = origin.y;
        clientCacheOz = origin.z;
        clientCacheQx = orientation.x;
        clientCacheQy = orientation.y;
        clientCacheQz = orientation.z;
        clientCacheQw = orientation.w;
        clientCacheObstructed = obstructed;
    }

    private static boolean sameCachedPose(Vec3 origin, Quaterniond orientation) {
        return Math.abs(origin.x - clientCacheOx) < CLIENT_POSE_EPS
            && Math.abs(origin.y - clientCacheOy) < CLIENT_POSE_EPS
            && Math.abs(origin.z - clientCacheOz) < CLIENT_POSE_EPS
            && Math.abs(orientation.x - clientCacheQx) < CLIENT_POSE_EPS
            && Math.abs(orientation.y - clientCacheQy) < CLIENT_POSE_EPS
            && Math.abs(orientation.z - clientCacheQz) < CLIENT_POSE_EPS
            && Math.abs(orientation.w - clientCacheQw) < CLIENT_POSE_EPS;
    }

    private static PoseCopy zonePose(Vec3 zoneOriginWorld, Quaterniond orientation) {
        PoseCopy pose = new PoseCopy();
        pose.position().set(zoneOriginWorld.x, zoneOriginWorld.y, zoneOriginWorld.z);
        pose.rotation().set(orientation);
        return pose;
    }

    /**
     * An interpolated pose is used only when a partial tick is given and the pod is a ClientPod;
     * otherwise the pod's current pose is copied.
     */
    private static PoseCopy collisionPose(Pod pod, @Nullable Float partialTickForRender) {
        PoseCopy pose = new PoseCopy();
        if (partialTickForRender != null && pod instanceof ClientPod client) {
            client.poseBetween(partialTickForRender, pose);
        }
        else pose.set(pod.pose());
        return pose;
    }

    /**
     * Reused working lists; they are only valid within one synchronized call.
     */
    private static final List<TiltedBox> KIT_BOX_SCRATCH = new ArrayList<>(4);
    private static final List<Pod> INTERSECTING_SUBS_SCRATCH = new ArrayList<>(4);
    private static final List<double[]> CLIPPED_BOX_SCRATCH = new ArrayList<>(8);
    /** Identity rotation reused as the world-block obstacle orientation (never mutated). */
    private static final Quaterniond IDENTITY = new Quaterniond();

    /**
     * One oriented box per collision box of the cart block, with the candidate pose's rotation.
     * Returns the reused scratch; the caller consumes it synchronously.
     */
    private static List<TiltedBox> buildProposedKitObbs(Level level, PoseCopy zonePose) {
        // Always uses the cart block's default state, not whatever state a placed cart has.
        BlockState bearingState = SampCoastersBlocks.COASTER_CART_BLOCK.get().defaultBlockState();
        VoxelShape shape = podCollisionShape(level, bearingState);
        KIT_BOX_SCRATCH.clear();
        if (shape.isEmpty()) return KIT_BOX_SCRATCH;
        Quaterniond zoneOrientation = zonePose.rotation();
        for (double[] slice : clippedBoxes(shape)) {
            KIT_BOX_SCRATCH.add(obbForBodyCellBox(slice, zonePose, zoneOrientation));
        }
        return KIT_BOX_SCRATCH;
    }

    /**
     * slice is [minX, minY, minZ, maxX, maxY, maxZ] in cell coordinates; e.g. [0, 0, 0, 1, 0.5, 1]
     * gives a local center of (0.5, 0.25, 0.5) and a size of (1, 0.5, 1) before the center is
     * moved to world.
     */
    private static TiltedBox obbForBodyCellBox(double[] slice, PoseCopy zonePose, Quaterniondc zoneOrientation) {
        // Local-space slice center (cell-relative), then carried to world by the zone pose.
        Vector3d center = new Vector3d((slice[0] + slice[3]) * 0.5, (slice[1] + slice[4]) * 0.5, (slice[2] + slice[5]) * 0.5);
        zonePose.toWorld(center);
        return new TiltedBox(center, new Vector3d(slice[3] - slice[0], slice[4] - slice[1], slice[5] - slice[2]), zoneOrientation);
    }

    /**
     * Block overlap with the proposed bearing, including blocks embedded in other spaces whenever
     * the query AABB can overlap their marker space.
     */
    private static boolean intersectsBlocksInQuery(Level level, AABB queryBounds, List<TiltedBox> kitBoxes,
                                                   @Nullable Float partialTickForRender) {
        // Copy the overlapping pods into scratch before the nested queries.
        INTERSECTING_SUBS_SCRATCH.clear();
        // Pods are tested first, and the first pod with an overlapping block ends the search;
        // world cells are only scanned when no pod block overlaps.
        for (Pod sub : Pods.overlapping(level, queryBounds)) INTERSECTING_SUBS_SCRATCH.add(sub);
        for (Pod sub : INTERSECTING_SUBS_SCRATCH) {
            if (intersectsZoneBlocksInQuery(level, sub, queryBounds, kitBoxes, partialTickForRender)) return true;
        }
        return intersectsWorldBlocksInQuery(level, queryBounds, kitBoxes);
    }

    private static boolean intersectsZoneBlocksInQuery(Level level, Pod sub, AABB queryBounds,
                                                       List<TiltedBox> kitBoxes, @Nullable Float partialTickForRender) {
        PoseCopy spacePose = collisionPose(sub, partialTickForRender);
        // The world query is expressed in this pod's zone coordinates and widened again by
        // QUERY_EXPAND.
        AABB zoneQuery = spacePose.boxToZone(queryBounds).inflate(QUERY_EXPAND);
        // Min and max are both floored and the loops are inclusive; e.g. a range from 2.3 to 4.0
        // visits cells 2, 3 and 4.
        int minX = Mth.floor(zoneQuery.minX);
        int minY = Mth.floor(zoneQuery.minY);
        int minZ = Mth.floor(zoneQuery.minZ);
        int maxX = Mth.floor(zoneQuery.maxX);
        int maxY = Mth.floor(zoneQuery.maxY);
        int maxZ = Mth.floor(zoneQuery.maxZ);

        // Cells are axis-aligned in the zone; they get the sub's orientation when carried to world.
        Quaterniond spaceOrientation = spacePose.rotation();
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    BlockPos zonePos = new BlockPos(x, y, z);
                    // Zone cells are read from the same level at their zone coordinates.
                    BlockState state = level.getBlockState(zonePos);
                    if (state.isAir()) continue;
                    VoxelShape shape = podCollisionShape(level, state);
                    if (shape.isEmpty()) continue;
                    for (double[] slice : clippedBoxes(shape)) {
                        TiltedBox obstacle = obbForZoneBlockBox(zonePos, slice, spacePose, spaceOrientation);
                        if (intersectsAnyKit(obstacle, kitBoxes)) return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean intersectsWorldBlocksInQuery(Level level, AABB queryBounds, List<TiltedBox> kitBoxes) {
        int minX = Mth.floor(queryBounds.minX);
        int minY = Mth.floor(queryBounds.minY);
        int minZ = Mth.floor(queryBounds.minZ);
        int maxX = Mth.floor(queryBounds.maxX);
        int maxY = Mth.floor(queryBounds.maxY);
        int maxZ = Mth.floor(queryBounds.maxZ);
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                // Same inclusive cell range as the zone scan, with world cells taken directly from
                // the query bounds and no pose transform.
                for (int z = minZ; z <= maxZ; z++) if (intersectsWorldBlockAt(level, new BlockPos(x, y, z), kitBoxes)) return true;
            }
        }
        return false;
    }

    /** A zone block's shape box carried from zone cell coords to world by the given pose. */
    private static TiltedBox obbForZoneBlockBox(BlockPos zonePos, double[] slice, PoseCopy spacePose, Quaterniondc spaceOrientation) {
        Vector3d center = new Vector3d(zonePos.getX() + (slice[0] + slice[3]) * 0.5, zonePos.getY() + (slice[1] + slice[4]) * 0.5, zonePos.getZ() + (slice[2] + slice[5]) * 0.5);
        spacePose.toWorld(center);
        return new TiltedBox(center, new Vector3d(slice[3] - slice[0], slice[4] - slice[1], slice[5] - slice[2]), spaceOrientation);
    }

    private static boolean intersectsWorldBlockAt(Level level, BlockPos pos, List<TiltedBox> kitBoxes) {
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return false;
        VoxelShape shape = podCollisionShape(level, state);
        if (shape.isEmpty()) return false;
        for (double[] slice : clippedBoxes(shape)) {
            Vector3d center = new Vector3d(pos.getX() + (slice[0] + slice[3]) * 0.5, pos.getY() + (slice[1] + slice[4]) * 0.5, pos.getZ() + (slice[2] + slice[5]) * 0.5);
            // World blocks stay axis-aligned, so they use the shared identity rotation and their
            // cell offset alone.
            TiltedBox obstacle = new TiltedBox(center, new Vector3d(slice[3] - slice[0], slice[4] - slice[1], slice[5] - slice[2]), IDENTITY);
            if (intersectsAnyKit(obstacle, kitBoxes)) return true;
        }
        return false;
    }

    /** Any kit body box overlapping this obstacle (only overlaps deeper than {@link #SAT_MIN_OVERLAP_SQ} count). */
    private static boolean intersectsAnyKit(TiltedBox obstacle, List<TiltedBox> kitBoxes) {
        for (TiltedBox kit : kitBoxes) {
            // pushOut gives the vector that separates the two boxes; any kit box above the
            // threshold is enough to report an obstruction.
            if (obstacle.pushOut(kit).lengthSquared() > SAT_MIN_OVERLAP_SQ) return true;
        }
        return false;
    }

    private static VoxelShape podCollisionShape(BlockGetter getter, BlockState state) {
        // A PodBlock's own body shape wins; if it returns null, the block's collision shape at the
        // origin with the pod body context is used instead.
        VoxelShape own = (state.getBlock() instanceof PodBlock extension) ? extension.bodyShape(getter, state) : null;
        return own != null ? own : state.getCollisionShape(getter, BlockPos.ZERO, PodWorld.bodyContext());
    }

    /**
     * Boxes of {@code shape} clipped to {@code [0, 1]^3}; localized space here is single-cell coords,
     * so collisions higher than a block are clipped out. Returns an immutable copy of the scratch.
     */
    private static List<double[]> clippedBoxes(VoxelShape shape) {
        CLIPPED_BOX_SCRATCH.clear();
        // Each box is clamped to the unit cell; e.g. a box reaching to y = 1.5 is cut at 1.0.
        shape.forAllBoxes((minX, minY, minZ, maxX, maxY, maxZ) -> CLIPPED_BOX_SCRATCH.add(new double[]{
            Math.max(minX, 0.0), Math.max(minY, 0.0), Math.max(minZ, 0.0),
            Math.min(maxX, 1.0), Math.min(maxY, 1.0), Math.min(maxZ, 1.0)
        }));
        // The copy lets a caller keep iterating while the next call clears and refills the scratch
        // list.
        return List.copyOf(CLIPPED_BOX_SCRATCH);
    }
}
