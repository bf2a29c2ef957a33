/*
 * Shows and clears an outline around a cart's rotated unit cell. It turns the cube's centre and
 * its three axes by the cart orientation, then passes them to OrientedBoxOutlineRenderer under a
 * caller-chosen key.
 */
package dev.samp.sampcoasters.client.cart;

import com.zurrtum.create.client.catnip.outliner.Outliner;

import dev.samp.sampcoasters.client.track.OrientedBoxOutlineRenderer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniondc;
import org.joml.Vector3d;

/** Outlines a cart's block cell, turned with the cart. */
@Environment(EnvType.CLIENT)
public final class CoasterCartOutlineRenderer {

    private CoasterCartOutlineRenderer() {
    }

    /** The cube spans {@code zoneOrigin + orientation * [0, 1]^3}. */
    public static void showRotatedUnitCubeOutline(Outliner outliner, String key, Vec3 zoneOrigin, Quaterniondc orientation, int color) {
        // The centre is the origin plus the turned (0.5, 0.5, 0.5), with half-extents of 0.5 along
        // each turned unit axis. With no rotation, the box spans from the origin to the origin
        // plus 1 on each axis.
        OrientedBoxOutlineRenderer.show(outliner, key, zoneOrigin.add(turned(orientation, 0.5, 0.5, 0.5)),
            turned(orientation, 1, 0, 0), turned(orientation, 0, 1, 0), turned(orientation, 0, 0, 1), 0.5, 0.5, 0.5, color);
    }

    public static void clear(Outliner outliner, String key) {
        OrientedBoxOutlineRenderer.clear(outliner, key);
    }

    /**
     * Rotates a local offset into world space and returns it as a new Vec3.
     */
    private static Vec3 turned(Quaterniondc orientation, double x, double y, double z) {
        Vector3d v = orientation.transform(new Vector3d(x, y, z));
        return new Vec3(v.x, v.y, v.z);
    }
}
