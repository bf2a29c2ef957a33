// Stand-in for Flywheel's VisualizationHelper: asks for a block entity's visual to be updated.
package com.zurrtum.create.client.flywheel.lib.visualization;

import net.minecraft.world.level.block.entity.BlockEntity;

public final class VisualizationHelper {
    /** Without an instancing backend no visuals exist, so there is nothing to update. */
    public static void queueUpdate(BlockEntity blockEntity) {
    }
}
