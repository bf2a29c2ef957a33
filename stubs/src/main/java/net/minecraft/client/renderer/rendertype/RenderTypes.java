// Stand-in for Minecraft's RenderTypes: the render types the code draws with.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

public final class RenderTypes {
    private static final RenderType SOLID_MOVING_BLOCK = new RenderType("solid_moving_block");
    private static final RenderType CUTOUT_MOVING_BLOCK = new RenderType("cutout_moving_block");
    private static final RenderType TRANSLUCENT_MOVING_BLOCK = new RenderType("translucent_moving_block");
    private static final RenderType LINES = new RenderType("lines");
    private static final RenderType LINES_TRANSLUCENT = new RenderType("lines_translucent");

    private RenderTypes() {
    }

    public static RenderType solidMovingBlock() {
        return SOLID_MOVING_BLOCK;
    }

    public static RenderType cutoutMovingBlock() {
        return CUTOUT_MOVING_BLOCK;
    }

    public static RenderType translucentMovingBlock() {
        return TRANSLUCENT_MOVING_BLOCK;
    }

    public static RenderType lines() {
        return LINES;
    }

    public static RenderType linesTranslucent() {
        return LINES_TRANSLUCENT;
    }

    public static RenderType entityCutout(Identifier texture) {
        // Each call makes a new RenderType, unlike Minecraft, which caches one per texture.
        return new RenderType("entity_cutout[" + texture + "]");
    }
}
