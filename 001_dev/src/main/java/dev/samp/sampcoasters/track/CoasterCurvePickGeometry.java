package dev.samp.sampcoasters.track;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Shared cross-section used when picking coaster curves.
 */
public final class CoasterCurvePickGeometry {
    /**
     * Full block height, extended one pixel past the block on each horizontal side.
     */
    private static final VoxelShape CURVE_PICK_CROSS_SECTION =
            Block.box(-1.0, 0.0, -1.0, 17.0, 16.0, 17.0);

    private CoasterCurvePickGeometry() {}

    public static VoxelShape curvePickCrossSection() {
        return CURVE_PICK_CROSS_SECTION;
    }

    /**
     * Local Y origin of the cross-section: half its height below the curve, so the shape is centered on it.
     */
    public static float curvePickCrossSectionLocalOriginY() {
        // Example: the box is 16 pixels tall, which is 1.0 block, so the origin is at -0.5.
        return (float) (curvePickCrossSection().bounds().getYsize() * -0.5D);
    }
}
