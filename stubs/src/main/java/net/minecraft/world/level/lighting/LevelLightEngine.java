// Stand-in for Minecraft's LevelLightEngine: the stand-in propagates no light: full sky light everywhere, no block light.
package net.minecraft.world.level.lighting;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;

public class LevelLightEngine {
    public LayerLightEventListener getLayerListener(LightLayer layer) {
        return layer == LightLayer.SKY ? pos -> 15 : pos -> 0;
    }

    public int runLightUpdates() {
        return 0;
    }

    public boolean hasLightWork() {
        return false;
    }

    public void setLightEnabled(ChunkPos pos, boolean enabled) {
    }
}
