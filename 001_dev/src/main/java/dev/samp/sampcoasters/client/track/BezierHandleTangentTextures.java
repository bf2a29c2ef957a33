/*
 * Holds the tangent-handle texture identifiers, one each for the idle, hovered and dragged handle
 * states, all resolved under the sampcoasters namespace by the private rl helper.
 */
package dev.samp.sampcoasters.client.track;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.resources.Identifier;

@Environment(EnvType.CLIENT)
public final class BezierHandleTangentTextures {

    public static final Identifier DEFAULT = rl("textures/ui/bezier_handle.png");
    public static final Identifier HOVER = rl("textures/ui/bezier_handle_hover.png");
    public static final Identifier DRAGGING = rl("textures/ui/bezier_handle_drag.png");

    private BezierHandleTangentTextures() {
    }

    private static Identifier rl(String path) {
        return Identifier.fromNamespaceAndPath("sampcoasters", path);
    }
}
