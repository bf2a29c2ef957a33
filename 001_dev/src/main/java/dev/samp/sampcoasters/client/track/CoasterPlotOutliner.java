/*
 * Shows and clears two thin wireframe boxes that cap the ends of a shaft in an Outliner. The caps
 * sit at center plus and minus the half length along the normalized axis. Each cap is a box
 * 2*halfCross wide across the axis and 1/128 deep along it, aligned to the world axis nearest the
 * given one. The caps are keyed (keyPrefix, 0) and (keyPrefix, 1), so clearShaftEndCaps with the
 * same prefix removes both.
 */
package dev.samp.sampcoasters.client.track;

import com.zurrtum.create.catnip.data.Pair;
import com.zurrtum.create.client.catnip.outliner.Outliner;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Thin outliner-only caps for sub-level shaft endpoints.
 */
@Environment(EnvType.CLIENT)
public final class CoasterPlotOutliner {

    public static final float LINE_WIDTH = 1f / 16f;

    private static final double SHAFT_CAP_AXIS_HALF_DEPTH =  1.0 / 256.0;

    private CoasterPlotOutliner() {}

    public static void showShaftEndCaps(Outliner outliner, String keyPrefix, Vec3 plotCenter,
                                        Vec3 plotAxis, double halfLengthAlongAxis,
                                        double halfCross, int color) {
        // Normalizing makes halfLengthAlongAxis a true distance from the center; for example, axis
        // (0,3,0) with half length 2 puts the caps at center y+2 and y-2.
        Vec3 axis = plotAxis.normalize();
        Vec3 plus = plotCenter.add(axis.scale(halfLengthAlongAxis));
        Vec3 minus = plotCenter.subtract(axis.scale(halfLengthAlongAxis));
        outliner.showAABB(Pair.of(keyPrefix, 0), endCapAabb(plus, axis, halfCross, SHAFT_CAP_AXIS_HALF_DEPTH))
                .colored(color)
                .lineWidth(LINE_WIDTH);
        outliner.showAABB(Pair.of(keyPrefix, 1), endCapAabb(minus, axis, halfCross, SHAFT_CAP_AXIS_HALF_DEPTH))
                .colored(color)
                .lineWidth(LINE_WIDTH);
    }

    public static void clearShaftEndCaps(Outliner outliner, String keyPrefix) {
        outliner.remove(Pair.of(keyPrefix, 0));
        outliner.remove(Pair.of(keyPrefix, 1));
    }

    /**
     * Picks the largest absolute component of axis, with ties going to x, then y. For example,
     * axis (0.6,0,0.8) selects z and gives a box halfCross wide in x and y and halfDepthAlongAxis
     * deep in z.
     */
    private static AABB endCapAabb(Vec3 center, Vec3 axis, double halfCross, double halfDepthAlongAxis) {
        double ax = Math.abs(axis.x);
        double ay = Math.abs(axis.y);
        double az = Math.abs(axis.z);
        if (ax >= ay && ax >= az) {
            return new AABB(center.x - halfDepthAlongAxis, center.y - halfCross, center.z - halfCross,
                    center.x + halfDepthAlongAxis, center.y + halfCross, center.z + halfCross);
        }
        if (ay >= az) {
            return new AABB(center.x - halfCross, center.y - halfDepthAlongAxis, center.z - halfCross,
                    center.x + halfCross, center.y + halfDepthAlongAxis, center.z + halfCross);
        }
        return new AABB(center.x - halfCross, center.y - halfCross, center.z - halfDepthAlongAxis,
                center.x + halfCross, center.y + halfCross, center.z + halfDepthAlongAxis);
    }
}
