/*
 * Holds an integer box of block cells with both corners inside it, grown one cell at a time by
 * include and turned into a Minecraft BoundingBox or a world-space AABB. The box is empty whenever
 * any min lies past its max; include and toBoundingBox check that first.
 */
package dev.samp.sampphysics.geometry;

import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * A box of block cells, both corners inclusive; empty while min is past max.
 */
public final class BlockBounds {
    public int minX, minY, minZ, maxX, maxY, maxZ;

    /** An empty box. */
    public BlockBounds() {
        // Runs 0 to -1 on every axis, so the box starts empty.
        this(0, 0, 0, -1, -1, -1);
    }

    public BlockBounds(final BlockBounds other) {
        this(other.minX, other.minY, other.minZ, other.maxX, other.maxY, other.maxZ);
    }

    public BlockBounds(final int minX, final int minY, final int minZ, final int maxX, final int maxY, final int maxZ) {
        this.minX = minX; this.minY = minY; this.minZ = minZ;
        this.maxX = maxX; this.maxY = maxY; this.maxZ = maxZ;
    }

    public static BlockBounds of(final BoundingBox box) {
        return new BlockBounds(box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ());
    }

    public boolean isEmpty() {
        return minX > maxX || minY > maxY || minZ > maxZ;
    }

    public boolean contains(final int x, final int y, final int z) {
        return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
    }

    /** Grows the box to hold the cell. */
    public void include(final int x, final int y, final int z) {
        // An empty box's corners hold no cells, so the first cell sets both corners; taking min
        // and max against them instead would give include(5,5,5) a box from 0 to 5.
        if (isEmpty()) {
            minX = maxX = x; minY = maxY = y; minZ = maxZ = z;
            return;
        }
        minX = Math.min(minX, x); minY = Math.min(minY, y); minZ = Math.min(minZ, z);
        maxX = Math.max(maxX, x); maxY = Math.max(maxY, y); maxZ = Math.max(maxZ, z);
    }

    @Nullable
    public BoundingBox toBoundingBox() {
        // Null for an empty box, so callers never get corners out of order.
        return isEmpty() ? null : new BoundingBox(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /** The cells as a box of space, from the low corner to past the high one. */
    public AABB aabb() {
        // Max gets one added because cells are inclusive: cells 3 to 3 cover the space from 3.0 to
        // 4.0.
        return new AABB(minX, minY, minZ, maxX + 1, maxY + 1, maxZ + 1);
    }

    @Override
    public boolean equals(final Object other) {
        // Compares corners only, so two empty boxes with different corners are unequal.
        return other instanceof BlockBounds b && b.minX == minX && b.minY == minY && b.minZ == minZ
                && b.maxX == maxX && b.maxY == maxY && b.maxZ == maxZ;
    }

    @Override
    public int hashCode() {
        return ((((minX * 31 + minY) * 31 + minZ) * 31 + maxX) * 31 + maxY) * 31 + maxZ;
    }

    @Override
    public String toString() {
        return "[" + minX + " " + minY + " " + minZ + " to " + maxX + " " + maxY + " " + maxZ + "]";
    }
}
