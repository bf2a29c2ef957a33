package dev.samp.sampcoasters.client.track;

import com.zurrtum.create.catnip.data.Pair;
import com.zurrtum.create.client.catnip.outliner.Outliner;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Thin wrapper around {@link Outliner} for drawing oriented box wireframes
 * described by a local-axis frame.
 *
 * Caller provides three local axes and half-extents. We compute
 * the 8 corners ourselves.
 */
@Environment(EnvType.CLIENT)
public final class OrientedBoxOutlineRenderer {

    /** 12 edges for a box (4 along X, 4 along Y, 4 along Z). */
    public static final int EDGE_COUNT = 12;

    /** 8 edges for the end caps (4 on the -forward face, 4 on the +forward face). */
    public static final int END_CAP_EDGE_COUNT = 8;

    /** Line thickness in world units. Fraction of a block; thin-but-visible. */
    public static final float LINE_WIDTH = 0.0625f;

    /**
     * Canonical edge list as pairs of corner indices. Corner indexing follows
     * (sx | sy<<1 | sz<<2) where 0 = -extent, 1 = +extent on each axis.
     */
    private static final int[][] EDGES = {
        {0, 1}, {0, 2}, {1, 3}, {2, 3},   // -forward face
        {4, 5}, {4, 6}, {5, 7}, {6, 7},   // +forward face
        {0, 4}, {1, 5}, {2, 6}, {3, 7}    // connecting edges
    };

    private OrientedBoxOutlineRenderer() {}

    /**
     * Shows the edges of the two end faces of an OBB (the -forward and
     * +forward faces), without the 4 connecting edges.
     */
    public static void showEndCaps(Outliner outliner, String keyPrefix, Vec3 center, Vec3 axisRight, Vec3 axisUp, Vec3 axisForward, double halfRight, double halfUp, double halfForward, int color) {
        Vec3[] corners = computeCorners(center, axisRight, axisUp, axisForward, halfRight, halfUp, halfForward);
        if (corners == null) return;
        // key index uses the flat edges list (12 entries); only the end-face edges (first 8) are drawn
        for (int i = 0; i < END_CAP_EDGE_COUNT; i++) {
            int[] e = EDGES[i];
            // Because the end-cap edges are the first 8 entries, their keys match the ones show()
            // uses for those edges, and calling showEndCaps after show() leaves the 4 connecting
            // lines in place.
            outliner.showLine(Pair.of(keyPrefix, i), corners[e[0]], corners[e[1]])
                .colored(color)
                .lineWidth(LINE_WIDTH);
        }
    }

    /** Shows all 12 edges of the OBB wireframe, colored and thin. */
    public static void show(Outliner outliner, String keyPrefix, Vec3 center, Vec3 axisRight, Vec3 axisUp, Vec3 axisForward, double halfRight, double halfUp, double halfForward, int color) {
        Vec3[] corners = computeCorners(center, axisRight, axisUp, axisForward, halfRight, halfUp, halfForward);
        if (corners == null) return;
        for (int i = 0; i < EDGE_COUNT; i++) {
            int[] e = EDGES[i];
            // Keys are (keyPrefix, edge index), so redrawing with the same prefix replaces each
            // edge in place instead of adding new lines.
            outliner.showLine(Pair.of(keyPrefix, i), corners[e[0]], corners[e[1]])
                .colored(color)
                .lineWidth(LINE_WIDTH);
        }
    }

    public static void clear(Outliner outliner, String keyPrefix) {
        // Uses the same (keyPrefix, index) keys as show(); a different prefix leaves those lines
        // in place.
        for (int i = 0; i < EDGE_COUNT; i++) {
            outliner.remove(Pair.of(keyPrefix, i));
        }
    }

    public static void clearEndCaps(Outliner outliner, String keyPrefix) {
        // remove all possible keys
        for (int i = 0; i < EDGE_COUNT; i++) {
            // Removes all 12 keys, so edges 8 to 11 left by an earlier full show() under the same
            // prefix are cleared as well.
            outliner.remove(Pair.of(keyPrefix, i));
        }
    }

    @Nullable
    private static Vec3[] computeCorners(Vec3 center, Vec3 axisRight, Vec3 axisUp, Vec3 axisForward, double halfRight, double halfUp, double halfForward) {
        // A near-zero axis makes degenerate corners, so callers skip drawing entirely when this
        // returns null. Axes are not normalized, so each half-extent is scaled by its axis length.
        if (axisRight.lengthSqr() < 1e-14 || axisUp.lengthSqr() < 1e-14 || axisForward.lengthSqr() < 1e-14) {
            return null;
        }
        Vec3[] corners = new Vec3[8];
        for (int sx = 0; sx < 2; sx++) {
            for (int sy = 0; sy < 2; sy++) {
                for (int sz = 0; sz < 2; sz++) {
                    double fx = sx == 0 ? -1.0 : 1.0;
                    double fy = sy == 0 ? -1.0 : 1.0;
                    double fz = sz == 0 ? -1.0 : 1.0;
                    // Bit 0 is the right sign, bit 1 up and bit 2 forward, e.g. sx=1, sy=0, sz=1
                    // gives index 5. EDGES depends on this layout, so both must change together.
                    int idx = sx | (sy << 1) | (sz << 2);
                    corners[idx] = center
                        .add(axisRight.scale(fx * halfRight))
                        .add(axisUp.scale(fy * halfUp))
                        .add(axisForward.scale(fz * halfForward));
                }
            }
        }
        return corners;
    }
}
