/*
 * Supplies render types for bezier-handle world overlays: one shared translucent line type, and
 * one billboard type per handle texture that is built on first request and reused afterwards.
 */
package dev.samp.sampcoasters.client.track;

import com.zurrtum.create.client.catnip.render.PonderRenderTypes;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

/**
 * Cached {@link RenderType}s for bezier-handle world overlays.
 */
@Environment(EnvType.CLIENT)
public final class BezierHandleOverlayRenderTypes {

    /**
     * computeIfAbsent builds each texture's render type once and returns that same instance on
     * later calls, so the map grows by one entry per distinct texture identifier.
     */
    private static final Map<Identifier, RenderType> TANGENT_HANDLE_BILLBOARDS = new HashMap<>();
    public static final RenderType SEE_THROUGH_LINES = RenderTypes.linesTranslucent();

    private BezierHandleOverlayRenderTypes() {
    }

    /** Per-texture billboard for the tangent-drag handle (default / hover / drag PNG). */
    public static RenderType tangentHandleBillboard(Identifier texture) {
        return TANGENT_HANDLE_BILLBOARDS.computeIfAbsent(texture, tex -> PonderRenderTypes.outlineTranslucent(tex, false));
    }
}
