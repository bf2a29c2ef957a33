// Stand-in for Create's catnip PonderRenderTypes: render types Ponder and Create's overlays draw with (never applied here).
package com.zurrtum.create.client.catnip.render;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

public class PonderRenderTypes {
    private static final RenderType ENTITY_BLOCK_CUTOUT = new RenderType("ponder_entity_block_cutout");
    private static final RenderType ENTITY_BLOCK_TRANSLUCENT = new RenderType("ponder_entity_block_translucent");

    public static RenderType getEntityBlockCutout() {
        return ENTITY_BLOCK_CUTOUT;
    }

    public static RenderType getEntityBlockTranslucent() {
        return ENTITY_BLOCK_TRANSLUCENT;
    }

    public static RenderType outlineTranslucent(Identifier texture, boolean cull) {
        return new RenderType("ponder_outline_translucent[" + texture + (cull ? ",cull]" : "]"));
    }
}
