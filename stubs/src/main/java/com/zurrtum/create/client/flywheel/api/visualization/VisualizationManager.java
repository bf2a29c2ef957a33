// Stand-in for Flywheel's VisualizationManager: whether a level is drawn through instancing.
package com.zurrtum.create.client.flywheel.api.visualization;

import net.minecraft.world.level.LevelAccessor;

public interface VisualizationManager {
    /** The stand-in has no GPU instancing backend, so no level is visualized. */
    static boolean supportsVisualization(LevelAccessor level) {
        return false;
    }
}
