package dev.samp.sampcoasters.balloon;

import dev.samp.sampcoasters.track.cart.CoasterCartResolve;
import dev.samp.sampphysics.api.Pod;
import dev.samp.sampphysics.api.PodBlock;
import dev.samp.sampphysics.api.PodWorld;
import dev.samp.sampphysics.api.Pods;
import dev.samp.sampphysics.api.ServerPod;
import dev.samp.sampphysics.api.ServerPods;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

public final class BalloonPlacement {

    /** Height of the string tie above the balloon cell's floor, in blocks. */
    public static final double STRING_TIE_Y_BLOCKS = 0.0625;

    /** Height of the hover point above the balloon cell's floor (15/16 block). */
    public static final double HOVER_POINT_Y_BLOCKS = 15.0 / 16.0;

    /**
     * The string tie is placed this far above the host anchor, in world +Y.
     */
    public static final double INITIAL_SPAWN_HEIGHT_BLOCKS = 2.5;

    private BalloonPlacement() {}

    /** The world-ZONE lattice cell of a zone-local cell on a pod: {@code center + zoneLocalCell}. */
    public static BlockPos zoneLatticeCell(Pod sub, BlockPos zoneLocalCell) {
        // For example, centre (1000,64,1000) plus local (0,1,0) gives lattice cell (1000,65,1000).
        return sub.zone().center().offset(zoneLocalCell);
    }

    /**
     * World-ZONE position of the host block's top surface, centred on the block's shape.
     *
     * <p>Uses the {@link PodBlock} body shape if present, else the collision shape, else the outline shape; an empty
     * shape falls back to the top centre of the full cell.
     */
    public static Vector3d hostAnchorZone(Pod hostSub, BlockPos hostZoneLocal) {
        BlockPos lattice = zoneLatticeCell(hostSub, hostZoneLocal);
        VoxelShape shape = hostAttachShape(hostSub, hostZoneLocal, lattice);
        if (shape.isEmpty()) {
            return new Vector3d(lattice.getX() + 0.5, lattice.getY() + 1.0, lattice.getZ() + 0.5);
        }
        AABB bounds = shape.bounds();
        // Centred on the shape's bounding box. A bottom slab (y from 0 to 0.5) gives an anchor at
        // (x+0.5, y+0.5, z+0.5).
        double cx = (bounds.minX + bounds.maxX) * 0.5;
        double cz = (bounds.minZ + bounds.maxZ) * 0.5;
        // Uses the top of the bounding box, not the surface height at the centre.
        double topY = bounds.maxY;
        return new Vector3d(lattice.getX() + cx, lattice.getY() + topY, lattice.getZ() + cz);
    }

    private static VoxelShape hostAttachShape(Pod hostSub, BlockPos hostZoneLocal, BlockPos lattice) {
        Level level = hostSub.getLevel();
        BlockState state = level.getBlockState(lattice);
        // When the level shows air at the lattice cell, the block is read from the pod's own local
        // blocks instead.
        if (state.isAir()) {
            state = hostSub.zone().localBlocks().getBlockState(hostZoneLocal);
        }
        if (state.getBlock() instanceof PodBlock extension) {
            VoxelShape subShape = extension.bodyShape(level, state);
            // An empty body shape falls through to the collision shape.
            if (!subShape.isEmpty()) {
                return subShape;
            }
        }
        VoxelShape collision = state.getCollisionShape(level, lattice, PodWorld.bodyContext());
        // When the collision shape is empty, the outline shape is used. If that is also empty, the
        // caller falls back to the full cell.
        return !collision.isEmpty() ? collision : state.getShape(level, lattice);
    }

    /** World-ZONE position of the balloon's string tie: cell centre, {@link #STRING_TIE_Y_BLOCKS} above the floor. */
    public static Vector3d stringTieZone(Pod balloonSub, BlockPos balloonZoneLocal) {
        BlockPos lattice = zoneLatticeCell(balloonSub, balloonZoneLocal);
        // For example, lattice (10,65,10) gives a tie at (10.5, 65.0625, 10.5).
        return new Vector3d(lattice.getX() + 0.5, lattice.getY() + STRING_TIE_Y_BLOCKS, lattice.getZ() + 0.5);
    }

    /** World-ZONE lattice-cell-centre position of the balloon's hover point (y = 15/16). */
    public static Vector3d hoverPointZone(Pod balloonSub, BlockPos balloonZoneLocal) {
        BlockPos lattice = zoneLatticeCell(balloonSub, balloonZoneLocal);
        return new Vector3d(lattice.getX() + 0.5, lattice.getY() + HOVER_POINT_Y_BLOCKS, lattice.getZ() + 0.5);
    }

    /** Side-effect-free host check for callers that only need the boolean. */
    public static boolean isValidHost(Level level, BlockPos clicked) {
        return resolveHostPod(level, clicked) != null;
    }

    /**
     * The server pod hosting the clicked cell, or null. Removed pods, balloon pods and cells that are air in the
     * pod's zone are rejected.
     */
    @Nullable
    public static ServerPod resolveHostPod(Level level, BlockPos clicked) {
        Pod sub = CoasterCartResolve.findPodAt(level, clicked);
        // Removed pods and balloon pods are rejected before the ServerPod check, so a balloon can
        // never host another balloon.
        if (sub == null || sub.isRemoved() || BalloonResolve.isBalloonPod(sub) || !(sub instanceof ServerPod hostSub)) {
            return null;
        }
        BlockPos zoneLocal = CoasterCartResolve.zoneLocalCellAt(level, sub, clicked);
        if (zoneLocal == null) {
            return null;
        }
        // A clicked cell that is air in the pod's own zone does not count as a host.
        return hostSub.zone().localBlocks().getBlockState(zoneLocal).isAir() ? null : hostSub;
    }

    @Nullable
    public static Vector3d hostAnchorWorld(ServerPod hostSub, BlockPos hostZoneLocal) {
        if (hostSub.isRemoved()) {
            return null;
        }
        // Converts the zone-space anchor to world space through the host pod's current pose.
        return hostSub.pose().toWorld(hostAnchorZone(hostSub, hostZoneLocal), new Vector3d());
    }

    /** World position {@link #INITIAL_SPAWN_HEIGHT_BLOCKS} above the host anchor, where the string tie goes. */
    @Nullable
    public static Vector3d desiredStringWorld(ServerPod hostSub, BlockPos hostZoneLocal) {
        Vector3d hostAnchor = hostAnchorWorld(hostSub, hostZoneLocal);
        if (hostAnchor == null) {
            return null;
        }
        // The offset is along world +Y, so a tilted host still gets its balloon straight above the
        // anchor.
        return new Vector3d(hostAnchor).add(0, INITIAL_SPAWN_HEIGHT_BLOCKS, 0);
    }

    @Nullable
    public static Vector3d desiredStringWorld(Level level, BlockPos clicked) {
        ServerPod hostSub = resolveHostPod(level, clicked);
        if (hostSub == null) {
            return null;
        }
        // The zone-local cell is worked out again against the resolved host pod.
        BlockPos zoneLocal = CoasterCartResolve.zoneLocalCellAt(level, hostSub, clicked);
        return zoneLocal == null ? null : desiredStringWorld(hostSub, zoneLocal);
    }

    @Nullable
    public static ServerPod resolveHostSub(Level level, UUID hostPodId) {
        if (!(level instanceof ServerLevel server)) {
            return null;
        }
        ServerPods pods = Pods.in(server);
        // The declared type is already ServerPods, so only a null result fails this check.
        if (!(pods instanceof ServerPods)) {
            return null;
        }
        // Removed pods are treated the same as missing ones.
        return pods.byId(hostPodId) instanceof ServerPod sub && !sub.isRemoved() ? sub : null;
    }

}
