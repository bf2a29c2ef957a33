/*
 * A world-space box of doubles that changes in place. The set overloads return this so calls can
 * chain, and include and grow both work through set. It has no empty state and does not check min
 * against max.
 */
package dev.samp.sampphysics.geometry;

import net.minecraft.world.phys.AABB;

import org.joml.Vector3d;

/**
 * A mutable box in world space.
 */
public final class Bounds {
    public double minX, minY, minZ, maxX, maxY, maxZ;

    public Bounds() {
    }

    public Bounds(final double minX, final double minY, final double minZ, final double maxX, final double maxY, final double maxZ) {
        set(minX, minY, minZ, maxX, maxY, maxZ);
    }

    public Bounds set(final double minX, final double minY, final double minZ, final double maxX, final double maxY, final double maxZ) {
        this.minX = minX; this.minY = minY; this.minZ = minZ;
        this.maxX = maxX; this.maxY = maxY; this.maxZ = maxZ;
        return this;
    }

    public Bounds set(final Bounds other) {
        return set(other.minX, other.minY, other.minZ, other.maxX, other.maxY, other.maxZ);
    }

    public Bounds set(final AABB box) {
        return set(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ);
    }

    /** Grows this to cover the other box too. */
    public Bounds include(final Bounds other) {
        // Union of the two boxes; the other box is not checked, so an inverted one still pulls the
        // corners.
        return set(Math.min(minX, other.minX), Math.min(minY, other.minY), Math.min(minZ, other.minZ),
                Math.max(maxX, other.maxX), Math.max(maxY, other.maxY), Math.max(maxZ, other.maxZ));
    }

    /**
     * A negative amount shrinks the box and can turn it inside out.
     */
    public void grow(final double by) {
        set(minX - by, minY - by, minZ - by, maxX + by, maxY + by, maxZ + by);
    }

    public boolean intersects(final Bounds other) {
        // Strict comparisons: boxes that only touch, one's max equal to the other's min, do not
        // intersect.
        return minX < other.maxX && maxX > other.minX && minY < other.maxY && maxY > other.minY && minZ < other.maxZ && maxZ > other.minZ;
    }

    public double volume() {
        // Zero when any axis is flat; negative when one axis is inverted.
        return (maxX - minX) * (maxY - minY) * (maxZ - minZ);
    }

    public Vector3d middle(final Vector3d into) {
        return into.set((minX + maxX) / 2, (minY + maxY) / 2, (minZ + maxZ) / 2);
    }

    public AABB aabb() {
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }
}
