package dev.samp.sampphysics.api;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4d;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Where a pod stands: a zone point p is at position + rotation·(p − pivot) in the world. Zone
 * points are absolute coordinates of the pod's zone.
 */
public interface PodPose {
    /** Where the pivot stands in the world. */
    Vector3dc position();

    Quaterniondc rotation();

    /** The zone point the pod turns about. */
    Vector3dc pivot();

    /** A zone point carried into the world, written back into the point. */
    default Vector3d toWorld(final Vector3d point) {
        return rotation().transform(point.sub(pivot())).add(position());
    }

    default Vector3d toWorld(final Vector3dc point, final Vector3d dest) {
        return toWorld(dest.set(point));
    }

    default Vec3 toWorld(final Vec3 point) {
        final Vector3d at = toWorld(new Vector3d(point.x, point.y, point.z));
        return new Vec3(at.x, at.y, at.z);
    }

    /** A world point carried into the zone, written back into the point. */
    default Vector3d toZone(final Vector3d point) {
        return rotation().transformInverse(point.sub(position())).add(pivot());
    }

    default Vector3d toZone(final Vector3dc point, final Vector3d dest) {
        return toZone(dest.set(point));
    }

    default Vec3 toZone(final Vec3 point) {
        final Vector3d at = toZone(new Vector3d(point.x, point.y, point.z));
        return new Vec3(at.x, at.y, at.z);
    }

    /** The world box holding a zone box. */
    default AABB boxToWorld(final AABB box) {
        return turnedBox(box, true);
    }

    /** The zone box holding a world box. */
    default AABB boxToZone(final AABB box) {
        return turnedBox(box, false);
    }

    /** The zone-to-world transform. */
    default Matrix4d matrix(final Matrix4d dest) {
        return dest.translation(position()).rotate(rotation()).translate(-pivot().x(), -pivot().y(), -pivot().z());
    }

    private AABB turnedBox(final AABB box, final boolean intoWorld) {
        final Vector3d corner = new Vector3d();
        double minX = Double.POSITIVE_INFINITY, minY = minX, minZ = minX;
        double maxX = Double.NEGATIVE_INFINITY, maxY = maxX, maxZ = maxX;
        for (int i = 0; i < 8; i++) {
            corner.set((i & 1) == 0 ? box.minX : box.maxX, (i & 2) == 0 ? box.minY : box.maxY, (i & 4) == 0 ? box.minZ : box.maxZ);
            if (intoWorld) toWorld(corner);
            else toZone(corner);
            minX = Math.min(minX, corner.x); minY = Math.min(minY, corner.y); minZ = Math.min(minZ, corner.z);
            maxX = Math.max(maxX, corner.x); maxY = Math.max(maxY, corner.y); maxZ = Math.max(maxZ, corner.z);
        }
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }
}
