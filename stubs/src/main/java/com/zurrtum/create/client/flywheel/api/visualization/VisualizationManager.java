// Stand-in for Flywheel's VisualizationManager: whether a level is drawn through instancing, and its manager.
package com.zurrtum.create.client.flywheel.api.visualization;

import com.zurrtum.create.client.flywheel.impl.visualization.VisualizationManagerImpl;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.LevelAccessor;

public interface VisualizationManager {
    /**
     * Client levels are visualized unless Flywheel's backend is switched off (stand-in: {@code -Dflywheel.backend=off});
     * other levels (Ponder's, the server's) are not.
     */
    static boolean supportsVisualization(LevelAccessor level) {
        return level instanceof ClientLevel && !"off".equals(System.getProperty("flywheel.backend"));
    }

    /** The level's manager, or null where it is not visualized. */
    static VisualizationManager get(LevelAccessor level) {
        return VisualizationManagerImpl.get(level);
    }
}
