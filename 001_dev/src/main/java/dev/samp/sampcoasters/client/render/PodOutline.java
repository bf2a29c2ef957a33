package dev.samp.sampcoasters.client.render;

import net.minecraft.client.renderer.state.level.BlockOutlineRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;

/**
 * Suppresses the vanilla block-outline when the outlined block lies far out (beyond ±1,000,000 on X or Z),
 * where float32 vertex positions lose precision.
 */
public final class PodOutline {
    private PodOutline() {}

    public static void drop(LevelRenderState state) {
        BlockOutlineRenderState outline = state.blockOutlineRenderState;
        // The limit is strictly greater than 1,000,000 on X or Z; Y is never checked. Nulling the
        // field is what stops the outline from being drawn.
        if (outline != null && (Math.abs(outline.pos().getX()) > 1_000_000 || Math.abs(outline.pos().getZ()) > 1_000_000)) {
            state.blockOutlineRenderState = null;
        }
    }
}
