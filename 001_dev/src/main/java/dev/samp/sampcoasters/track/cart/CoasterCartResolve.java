/*
 * Finds which pod a clicked block or an id belongs to, and whether that pod is a coaster cart. A
 * pod counts as a cart when its zone holds a cart bearing block. Click lookups first try the pod
 * registered at the position, then pods overlapping a box around it. For those, the clicked cell's
 * center is mapped into zone coordinates through the pod's pose and the block stored in the zone
 * is read. Server pods get bearing scans through a per-tick cache, while other pods are scanned
 * fresh from their zone. The bearing cell also gives the cart's center in zone and world space.
 */
package dev.samp.sampcoasters.track.cart;

import dev.samp.sampcoasters.SampCoastersBlocks;
import dev.samp.sampphysics.api.BlockMove;
import dev.samp.sampphysics.api.LevelPods;
import dev.samp.sampphysics.api.Pod;
import dev.samp.sampphysics.api.PodZone;
import dev.samp.sampphysics.api.Pods;
import dev.samp.sampphysics.api.ServerPod;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Resolves cart bearing blocks inside {@link Pod}s by block identity (not registered tag).
 */
public final class CoasterCartResolve {
    private CoasterCartResolve() {}

    /**
     * Null and removed pods never count. Otherwise a pod is a cart exactly when a representative
     * bearing cell is found, through the cached scan for server pods or a direct zone scan for the
     * rest.
     */
    public static boolean isCartPod(@Nullable Pod sub) {
        if (sub == null || sub.isRemoved()) return false;
        if (sub instanceof ServerPod serverSub) {
            return serverBearingScan(serverSub).representative() != null;
        }
        return CoasterCartZoneScan.representativeBearingZonePos(
                sub.zone(),
                SampCoastersBlocks.COASTER_CART_BLOCK.get()
        ) != null;
    }

    /** Bearing scan: cached per tick on the server side, fresh scan otherwise. */
    private static CoasterCartZoneScan.BearingScanResult serverBearingScan(ServerPod sub) {
        ServerLevel level = sub.getLevel();
        // The per-tick cache is used only with a present, non-client level. A pod without a level
        // falls back to an uncached zone scan.
        if (level != null && !level.isClientSide()) {
            return CoasterCartBearingTickCache.scan(sub);
        }
        return CoasterCartZoneScan.scanBearingCells(sub.zone(), SampCoastersBlocks.COASTER_CART_BLOCK.get());
    }

    @Nullable
    public static Pod findCartPodAt(Level level, BlockPos clicked) {
        // Fast path: the pod registered at the clicked position is accepted only if it is a cart
        // and the click actually lands on one of its bearing blocks.
        Pod sub = Pods.at(level, clicked);
        if (isCartPod(sub) && isClickOnCartBearingBlock(level, sub, clicked)) {
            return sub;
        }
        // The clicked block grows by a quarter block on each side. For example, a click at
        // (10,64,10) queries 9.75 to 11.25 on every axis, so pods whose posed blocks only reach
        // into this cell from a neighbour are still found.
        AABB query = new AABB(
                clicked.getX() - 0.25,
                clicked.getY() - 0.25,
                clicked.getZ() - 0.25,
                clicked.getX() + 1.25,
                clicked.getY() + 1.25,
                clicked.getZ() + 1.25
        );
        // The first cart in the overlap order whose bearing block covers the click wins. Later
        // matches are never examined.
        for (Pod candidate : Pods.overlapping(level, query)) {
            if (!isCartPod(candidate)) continue;
            if (isClickOnCartBearingBlock(level, candidate, clicked)) return candidate;
        }
        return null;
    }

    @Nullable
    public static Pod findPodAt(Level level, BlockPos clicked) {
        // Same two-step lookup as findCartPodAt, but it accepts any non-removed pod whose block
        // under the click is not air, cart or not.
        Pod sub = Pods.at(level, clicked);
        if (sub != null && !sub.isRemoved() && isClickOnPodBlock(level, sub, clicked)) {
            return sub;
        }
        AABB query = new AABB(
                clicked.getX() - 0.25,
                clicked.getY() - 0.25,
                clicked.getZ() - 0.25,
                clicked.getX() + 1.25,
                clicked.getY() + 1.25,
                clicked.getZ() + 1.25
        );
        for (Pod candidate : Pods.overlapping(level, query)) {
            if (candidate.isRemoved()) continue;
            if (isClickOnPodBlock(level, candidate, clicked)) return candidate;
        }
        return null;
    }

    /**
     * Zone-local cell for a world position clicked on/through a pod's posed blocks.
     */
    @Nullable
    public static BlockPos zoneLocalCellAt(Level level, Pod sub, BlockPos levelPos) {
        BlockPos center = sub.zone().center();
        // A position registered to this pod is offset from the zone center directly. Any other
        // position has its block center mapped through the pose, and points outside the used
        // bounds give null.
        if (Pods.at(level, levelPos) == sub) return levelPos.subtract(center);
        Vector3d worldCenter = new Vector3d(levelPos.getX() + 0.5, levelPos.getY() + 0.5, levelPos.getZ() + 0.5);
        Vector3d zoneLocal = sub.pose().toZone(worldCenter, new Vector3d());
        if (!zoneLocalPointInBounds(sub, zoneLocal)) return null;
        // containing floors each coordinate, so a zone-local x of -0.5 lands in cell -1, not 0.
        return BlockPos.containing(zoneLocal.x, zoneLocal.y, zoneLocal.z).subtract(center);
    }

    private static boolean isClickOnPodBlock(Level level, Pod sub, BlockPos clicked) {
        // For a block registered to this pod, the level's own block state decides and the pose is
        // not consulted.
        if (Pods.at(level, clicked) == sub) {
            return !level.getBlockState(clicked).isAir();
        }
        Vector3d worldCenter = new Vector3d(clicked.getX() + 0.5, clicked.getY() + 0.5, clicked.getZ() + 0.5);
        Vector3d zoneLocal = sub.pose().toZone(worldCenter, new Vector3d());
        if (!zoneLocalPointInBounds(sub, zoneLocal)) return false;
        BlockPos cell = BlockPos.containing(zoneLocal.x, zoneLocal.y, zoneLocal.z);
        BlockState zoneState = zoneBlockStateAt(sub, cell);
        return zoneState != null && !zoneState.isAir();
    }

    private static boolean isClickOnCartBearingBlock(Level level, Pod cart, BlockPos clicked) {
        Block bearing = SampCoastersBlocks.COASTER_CART_BLOCK.get();
        // Both the block type and pod ownership must match for the direct hit. Otherwise the click
        // is resolved through the pod's pose and zone storage like any posed block.
        if (level.getBlockState(clicked).is(bearing) && Pods.at(level, clicked) == cart) {
            return true;
        }
        Vector3d worldCenter = new Vector3d(clicked.getX() + 0.5, clicked.getY() + 0.5, clicked.getZ() + 0.5);
        Vector3d zoneLocal = cart.pose().toZone(worldCenter, new Vector3d());
        if (!zoneLocalPointInBounds(cart, zoneLocal)) return false;
        BlockPos cell = BlockPos.containing(zoneLocal.x, zoneLocal.y, zoneLocal.z);
        BlockState zoneState = zoneBlockStateAt(cart, cell);
        return zoneState != null && zoneState.is(bearing);
    }

    /**
     * A null usedBlocks box is treated as an empty zone, so nothing is in bounds. The box's max
     * cells are inclusive, so a point counts up to the far side of the last cell.
     */
    private static boolean zoneLocalPointInBounds(Pod sub, Vector3d zoneLocal) {
        BoundingBox bounds = sub.zone().usedBlocks();
        return bounds != null
                && zoneLocal.x >= bounds.minX() && zoneLocal.x < bounds.maxX() + 1
                && zoneLocal.y >= bounds.minY() && zoneLocal.y < bounds.maxY() + 1
                && zoneLocal.z >= bounds.minZ() && zoneLocal.z < bounds.maxZ() + 1;
    }

    @Nullable
    private static BlockState zoneBlockStateAt(Pod sub, BlockPos zoneLocalCell) {
        BoundingBox bounds = sub.zone().usedBlocks();
        if (bounds == null) return null;
        // Cells outside the inclusive used box return null before any chunk is looked up.
        if (zoneLocalCell.getX() < bounds.minX() || zoneLocalCell.getX() > bounds.maxX()
                || zoneLocalCell.getY() < bounds.minY() || zoneLocalCell.getY() > bounds.maxY()
                || zoneLocalCell.getZ() < bounds.minZ() || zoneLocalCell.getZ() > bounds.maxZ()) {
            return null;
        }
        PodZone zone = sub.zone();
        // The cell is already the stored position (toZone gives absolute zone coordinates). The
        // shift by 4 floors to chunk coordinates: x=37 gives chunk 2, x=-1 gives chunk -1.
        BlockPos world = zoneLocalCell;
        ChunkPos globalChunk = new ChunkPos(world.getX() >> 4, world.getZ() >> 4);
        LevelChunk chunk = zone.chunkAt(globalChunk);
        // A chunk missing from the zone yields null, which callers treat as no block.
        return chunk == null ? null : chunk.getBlockState(world);
    }

    @Nullable
    public static Pod findCartById(Level level, UUID cartId) {
        // On the server, the id index answers, and a hit is still rechecked for removal and cart
        // status. Elsewhere, every pod in the level is scanned linearly.
        if (level instanceof ServerLevel serverLevel && !level.isClientSide()) {
            ServerPod cart = CoasterCartIdIndex.find(serverLevel, cartId);
            if (cart == null || cart.isRemoved() || !isCartPod(cart)) return null;
            return cart;
        }
        LevelPods raw = Pods.in(level);
        if (raw == null) return null;
        for (Pod sub : raw.all()) {
            if (sub.isRemoved()) continue;
            if (sub.id().equals(cartId) && isCartPod(sub)) return sub;
        }
        return null;
    }

    @Nullable
    public static ServerPod findCartById(ServerLevel level, UUID cartId) {
        // Delegates to the general lookup. A result that is not a server pod becomes null.
        Pod cart = findCartById((Level) level, cartId);
        return cart instanceof ServerPod serverPod ? serverPod : null;
    }

    @Nullable
    public static Vector3d bearingZoneCenter(Pod cart) {
        BlockPos bearing;
        if (cart instanceof ServerPod serverCart) {
            bearing = serverBearingScan(serverCart).representative();
        } else {
            bearing = CoasterCartZoneScan.representativeBearingZonePos(
                    cart.zone(),
                    SampCoastersBlocks.COASTER_CART_BLOCK.get()
            );
        }
        // Adding 0.5 moves to the cell's center. For example, bearing cell (3,1,-2) gives
        // (3.5,1.5,-1.5).
        return bearing == null ? null : new Vector3d(bearing.getX() + 0.5, bearing.getY() + 0.5, bearing.getZ() + 0.5);
    }

    @Nullable
    public static Vector3d cartCenterWorld(Pod cart) {
        Vector3d local = bearingZoneCenter(cart);
        // The pose maps the zone-local bearing center to world space. A cart without a bearing
        // yields null.
        return local == null ? null : cart.pose().toWorld(local, new Vector3d());
    }

    public static void breakCartBlocksAfterAssemblyMove(
            ServerLevel level,
            BlockMove transform,
            Iterable<BlockPos> movedSources
    ) {
        // First removes cart blocks left on the world grid by the move, then invalidates this
        // dimension's cart id index, which findCartById consults on the server.
        CoasterCartDuplicateEnforcer.breakCartBlocksOnWorldGridAfterMove(level, transform, movedSources);
        CoasterCartIdIndex.invalidateDimension(level);
    }
}
