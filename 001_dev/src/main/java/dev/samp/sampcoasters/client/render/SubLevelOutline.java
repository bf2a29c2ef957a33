package dev.samp.sampcoasters.client.render;

import net.minecraft.client.renderer.state.level.BlockOutlineRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;

/**
 * Drops the block outline when its position lies more than 1,000,000 blocks out on X or Z.
 */
public final class SubLevelOutline {

    private SubLevelOutline() {
    }

    public static void drop(LevelRenderState state) {
        BlockOutlineRenderState outline = state.blockOutlineRenderState;
        if (outline == null) {
            return;
        }
        // Cutoff is 1,000,000 on X or Z; Y is never checked.
        if (Math.abs(outline.pos().getX()) > 1_000_000 || Math.abs(outline.pos().getZ()) > 1_000_000) {
            state.blockOutlineRenderState = null;
        }
    }
}
