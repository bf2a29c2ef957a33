// Stand-in for Flywheel's VisualizationHelper: asks for a block entity's visual to be updated.
package com.zurrtum.create.client.flywheel.lib.visualization;

import net.minecraft.world.level.block.entity.BlockEntity;

public final class VisualizationHelper {
    /**
     * A queued update reaches a visual's own update step; the project's visuals have none (they follow their block
     * entity in beginFrame each frame), so there is nothing to do.
     */
    public static void queueUpdate(BlockEntity blockEntity) {
    }
}
