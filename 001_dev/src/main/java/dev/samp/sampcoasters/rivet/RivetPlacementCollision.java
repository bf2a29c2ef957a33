/*
 * Decides whether placing a block state at the clicked cell would overlap solid geometry, allowing
 * for pods whose blocks are tilted in the world. hasShapeObstruction turns the placed shape into
 * tilted boxes posed like the pod holding the clicked cell, or left unposed outside a pod. It then
 * scans the blocks of every other pod overlapping an inflated query box, and finally the plain
 * world cells in that box. Each obstacle block's clipped boxes become tilted boxes tested with
 * pushOut. All calls share the static scratch lists, so the entry point is synchronized on the
 * class.
 */
package dev.samp.sampcoasters.rivet;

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
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;

/**
 * Collision checks for rivet placement: the placed block's (possibly tilted) boxes are tested
 * against world blocks and against blocks of overlapping pods.
 */
public final class RivetPlacementCollision {
    /** Minimum squared push-out length that counts as an overlap. */
    private static final double SAT_MIN_OVERLAP_SQ = 0.05;

    /** Margin around the query cell so rotated boxes reaching into neighbours are caught. */
    private static final double QUERY_EXPAND = 0.36602540380000004;

    /**
     * Scratch lists are reused by every call and cleared at the start of each use; the list
     * returned by buildPlacedObbs is overwritten by the next call.
     */
    private static final List<TiltedBox> PLACED_BOX_SCRATCH = new ArrayList<>(8);
    private static final List<Pod> INTERSECTING_SUBS_SCRATCH = new ArrayList<>(8);
    private static final List<double[]> CLIPPED_BOX_SCRATCH = new ArrayList<>(8);
    /**
     * Orientation for plain world blocks, which stay axis-aligned; one instance is shared by every
     * world obstacle.
     */
    private static final Quaterniond IDENTITY = new Quaterniond();

    private RivetPlacementCollision() {}

    /**
     * Returns true at the first overlap found, checking other pods before world blocks; an empty
     * placing shape or no boxes returns false.
     */
    public static synchronized boolean hasShapeObstruction(BlockPlaceContext context, BlockState placing) {
        Level level = context.getLevel();
        BlockPos clicked = context.getClickedPos();
        VoxelShape placingShape = podCollisionShape(level, placing);
        if (placingShape.isEmpty()) return false;

        // Null when the clicked cell is a plain world cell; placementPose then returns a fresh
        // PoseCopy that has not been set from any pod.
        Pod placementSub = Pods.at(level, clicked);
        PoseCopy placementPose = placementPose(placementSub);
        List<TiltedBox> placedBoxes = buildPlacedObbs(clicked, placingShape, placementPose);
        if (placedBoxes.isEmpty()) return false;

        // Inside a pod the clicked cell is mapped through the pod pose, so the query box encloses
        // the tilted cell in world space.
        AABB worldCell = new AABB(clicked);
        if (placementSub != null) worldCell = placementSub.pose().boxToWorld(worldCell);
        AABB queryBounds = worldCell.inflate(QUERY_EXPAND);
        // Snapshot so the placed boxes are not tied to PLACED_BOX_SCRATCH while the scans below
        // run.
        List<TiltedBox> placedSnapshot = List.copyOf(placedBoxes);

        // Pods are gathered into a list first, and the tests then run over that list.
        INTERSECTING_SUBS_SCRATCH.clear();
        for (Pod sub : Pods.overlapping(level, queryBounds)) INTERSECTING_SUBS_SCRATCH.add(sub);
        for (Pod sub : INTERSECTING_SUBS_SCRATCH) {
            // The pod receiving the block is skipped, so its own blocks are never tested here.
            if (sub == placementSub) continue;
            if (intersectsZoneBlocks(level, context, sub, queryBounds, placedSnapshot)) return true;
        }
        return intersectsWorldBlocks(level, context, clicked, queryBounds, placedSnapshot);
    }

    /**
     * Copies the pod pose into a separate PoseCopy instead of holding the pod's own pose.
     */
    private static PoseCopy placementPose(Pod placementSub) {
        PoseCopy pose = new PoseCopy();
        if (placementSub != null) pose.set(placementSub.pose());
        return pose;
    }

    private static List<TiltedBox> buildPlacedObbs(BlockPos clicked, VoxelShape shape, PoseCopy placementPose) {
        PLACED_BOX_SCRATCH.clear();
        Quaterniond orientation = placementPose.rotation();
        for (double[] slice : clippedBoxes(shape)) {
            PLACED_BOX_SCRATCH.add(obbForZoneBlockBox(clicked, slice, placementPose, orientation));
        }
        return PLACED_BOX_SCRATCH;
    }

    /**
     * The world query box is mapped into the pod's zone coordinates and inflated a second time, so
     * the scan also reaches zone cells that rotation pushes outward.
     */
    private static boolean intersectsZoneBlocks(Level level,
                                                BlockPlaceContext context,
                                                Pod sub,
                                                AABB queryBounds,
                                                List<TiltedBox> placedBoxes) {
        PoseCopy spacePose = new PoseCopy();
        spacePose.set(sub.pose());
        AABB zoneQuery = spacePose.boxToZone(queryBounds).inflate(QUERY_EXPAND);
        // Floor on both ends with inclusive loops: a zoneQuery spanning x 3.2 to 5.0 scans x = 3,
        // 4 and 5.
        int minX = Mth.floor(zoneQuery.minX), minY = Mth.floor(zoneQuery.minY), minZ = Mth.floor(zoneQuery.minZ);
        int maxX = Mth.floor(zoneQuery.maxX), maxY = Mth.floor(zoneQuery.maxY), maxZ = Mth.floor(zoneQuery.maxZ);
        Quaterniond spaceOrientation = spacePose.rotation();

        for (int x = minX; x <= maxX; x++)
        for (int y = minY; y <= maxY; y++)
        for (int z = minZ; z <= maxZ; z++) {
            BlockPos zonePos = new BlockPos(x, y, z);
            // Air and cells the placement could replace are not obstacles.
            if (obstacleIgnored(level, context, zonePos)) continue;
            VoxelShape shape = podCollisionShape(level, level.getBlockState(zonePos));
            if (shape.isEmpty()) continue;
            for (double[] slice : clippedBoxes(shape)) {
                TiltedBox obstacle = obbForZoneBlockBox(zonePos, slice, spacePose, spaceOrientation);
                if (intersectsAny(obstacle, placedBoxes)) return true;
            }
        }
        return false;
    }

    private static boolean intersectsWorldBlocks(Level level,
                                                 BlockPlaceContext context,
                                                 BlockPos clicked,
                                                 AABB queryBounds,
                                                 List<TiltedBox> placedBoxes) {
        int minX = Mth.floor(queryBounds.minX), minY = Mth.floor(queryBounds.minY), minZ = Mth.floor(queryBounds.minZ);
        int maxX = Mth.floor(queryBounds.maxX), maxY = Mth.floor(queryBounds.maxY), maxZ = Mth.floor(queryBounds.maxZ);
        for (int x = minX; x <= maxX; x++)
        for (int y = minY; y <= maxY; y++)
        for (int z = minZ; z <= maxZ; z++) {
            BlockPos pos = new BlockPos(x, y, z);
            // The clicked cell and any cell belonging to a pod are skipped; pod cells were already
            // tested in pod space.
            if (pos.equals(clicked) || obstacleIgnored(level, context, pos) || Pods.at(level, pos) != null) continue;
            VoxelShape shape = podCollisionShape(level, level.getBlockState(pos));
            if (shape.isEmpty()) continue;
            for (double[] slice : clippedBoxes(shape)) {
                // The box centre is the cell origin plus the slice midpoint, and its size is the
                // slice extent. Slice (0,0,0)-(1,0.5,1) at (10,64,3) gives centre (10.5,64.25,3.5)
                // and size (1,0.5,1).
                Vector3d center = new Vector3d(
                        pos.getX() + (slice[0] + slice[3]) * 0.5,
                        pos.getY() + (slice[1] + slice[4]) * 0.5,
                        pos.getZ() + (slice[2] + slice[5]) * 0.5);
                TiltedBox obstacle = new TiltedBox(center,
                        new Vector3d(slice[3] - slice[0], slice[4] - slice[1], slice[5] - slice[2]),
                        IDENTITY);
                if (intersectsAny(obstacle, placedBoxes)) return true;
            }
        }
        return false;
    }

    private static boolean obstacleIgnored(Level level, BlockPlaceContext context, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return state.isAir() || state.canBeReplaced(context);
    }

    /**
     * Same centre and size as the world-block case, but the centre is converted to world
     * coordinates in place by the pose, and the box takes the pose rotation.
     */
    private static TiltedBox obbForZoneBlockBox(BlockPos zonePos, double[] slice,
                                                PoseCopy spacePose, Quaterniondc spaceOrientation) {
        Vector3d center = new Vector3d(
                zonePos.getX() + (slice[0] + slice[3]) * 0.5,
                zonePos.getY() + (slice[1] + slice[4]) * 0.5,
                zonePos.getZ() + (slice[2] + slice[5]) * 0.5);
        spacePose.toWorld(center);
        return new TiltedBox(center,
                new Vector3d(slice[3] - slice[0], slice[4] - slice[1], slice[5] - slice[2]),
                spaceOrientation);
    }

    /**
     * Only a push-out longer than about 0.224 blocks (squared length above 0.05) counts, so
     * touching faces and shallow contacts pass.
     */
    private static boolean intersectsAny(TiltedBox obstacle, List<TiltedBox> placedBoxes) {
        for (TiltedBox placed : placedBoxes) {
            if (obstacle.pushOut(placed).lengthSquared() > SAT_MIN_OVERLAP_SQ) return true;
        }
        return false;
    }

    /**
     * A PodBlock's own body shape wins; when it is absent or null, the collision shape is taken at
     * BlockPos.ZERO under the pod body context, not at the block's real position.
     */
    private static VoxelShape podCollisionShape(BlockGetter getter, BlockState state) {
        VoxelShape own = state.getBlock() instanceof PodBlock extension
                ? extension.bodyShape(getter, state) : null;
        return own != null ? own : state.getCollisionShape(getter, BlockPos.ZERO, PodWorld.bodyContext());
    }

    /**
     * Each box is clamped to the unit cell, so a shape reaching 1.5 high is cut to 1.0. A copy is
     * returned because the scratch list is cleared on the next call.
     */
    private static List<double[]> clippedBoxes(VoxelShape shape) {
        CLIPPED_BOX_SCRATCH.clear();
        shape.forAllBoxes((minX, minY, minZ, maxX, maxY, maxZ) ->
                CLIPPED_BOX_SCRATCH.add(new double[] {
                        Math.max(minX, 0.0), Math.max(minY, 0.0), Math.max(minZ, 0.0),
                        Math.min(maxX, 1.0), Math.min(maxY, 1.0), Math.min(maxZ, 1.0)
                }));
        return List.copyOf(CLIPPED_BOX_SCRATCH);
    }
}
