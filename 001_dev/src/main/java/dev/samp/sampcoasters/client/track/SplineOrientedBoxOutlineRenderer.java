/*
 * Builds the eight corners of a box centred on a point and spanned by a track basis's right, up
 * and forward vectors, then sends its twelve edges to the outliner as lines. Each line is keyed by
 * the pair (prefix, edge index). show and clear use the same keys, so clear removes exactly the
 * lines that a show call with that prefix created.
 */
package dev.samp.sampcoasters.client.track;

import com.zurrtum.create.catnip.data.Pair;
import com.zurrtum.create.client.catnip.outliner.Outliner;

import dev.samp.sampcoasters.track.graph.CoasterPathTrackFrame;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.world.phys.Vec3;

/**
 * Draws a small box oriented along a track basis as twelve outliner lines, keyed by a prefix and
 * the edge index.
 */
@Environment(EnvType.CLIENT)
public final class SplineOrientedBoxOutlineRenderer {
    public static final int EDGE_COUNT = 12;
    public static final float LINE_WIDTH = 1.0f / 16.0f;

    /**
     * The half extents multiply the basis vectors, so a unit basis gives a box 0.75 long, 0.44
     * wide and 0.25 high.
     */
    private static final double HALF_LENGTH = 0.375;
    private static final double HALF_WIDTH = 0.22;
    private static final double HALF_HEIGHT = 0.125;

    /**
     * Each pair joins two corners whose indices differ in one bit. The first four edges form the
     * back face (bit 2 clear), the next four form the front face, and the last four run forward
     * between the two faces.
     */
    private static final int[][] EDGES = {
        {0, 1}, {0, 2}, {1, 3}, {2, 3},
        {4, 5}, {4, 6}, {5, 7}, {6, 7},
        {0, 4}, {1, 5}, {2, 6}, {3, 7}
    };

    private SplineOrientedBoxOutlineRenderer() {
    }

    public static void show(Outliner outliner, String keyPrefix, Vec3 center, CoasterPathTrackFrame.TrackBasis basis, int color) {
        Vec3 right = basis.right();
        Vec3 up = basis.up();
        Vec3 forward = basis.forward();
        // If any axis is near zero length, the box would collapse, so nothing is drawn and any
        // lines already shown under this prefix are left as they are.
        if (right.lengthSqr() < 1e-14 || up.lengthSqr() < 1e-14 || forward.lengthSqr() < 1e-14) {
            return;
        }

        Vec3[] corners = new Vec3[8];
        for (int sx = 0; sx < 2; sx++) {
            for (int sy = 0; sy < 2; sy++) {
                for (int sz = 0; sz < 2; sz++) {
                    double fx = sx == 0 ? -1.0 : 1.0;
                    double fy = sy == 0 ? -1.0 : 1.0;
                    double fz = sz == 0 ? -1.0 : 1.0;
                    // Bit 0 holds the right sign, bit 1 the up sign and bit 2 the forward sign.
                    // For example, sx=1, sy=0, sz=1 gives index 5, the corner at +right, -up,
                    // +forward.
                    int idx = sx | (sy << 1) | (sz << 2);
                    corners[idx] = center.add(right.scale(fx * HALF_WIDTH))
                        .add(up.scale(fy * HALF_HEIGHT))
                        .add(forward.scale(fz * HALF_LENGTH));
                }
            }
        }

        for (int i = 0; i < EDGE_COUNT; i++) {
            int[] e = EDGES[i];
            // Because keys depend only on the prefix and edge index, showing again with the same
            // prefix updates the same twelve lines instead of adding new ones.
            outliner.showLine(Pair.of(keyPrefix, i), corners[e[0]], corners[e[1]])
                .colored(color)
                .lineWidth(LINE_WIDTH);
        }
    }

    public static void clear(Outliner outliner, String keyPrefix) {
        for (int i = 0; i < EDGE_COUNT; i++) {
            outliner.remove(Pair.of(keyPrefix, i));
        }
    }
}
