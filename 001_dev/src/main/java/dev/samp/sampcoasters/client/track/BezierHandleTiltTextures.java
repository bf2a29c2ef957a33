/*
 * Holds the tilt-handle texture identifiers, one each for the idle, hovered and dragged handle
 * states, all resolved under the sampcoasters namespace by the private rl helper.
 */
package dev.samp.sampcoasters.client.track;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.resources.Identifier;

@Environment(EnvType.CLIENT)
public final class BezierHandleTiltTextures {

    public static final Identifier DEFAULT = rl("textures/ui/tilt_handle.png");
    public static final Identifier HOVER = rl("textures/ui/tilt_handle_hover.png");
    public static final Identifier DRAGGING = rl("textures/ui/tilt_handle_drag.png");

    private BezierHandleTiltTextures() {
    }

    private static Identifier rl(String path) {
        return Identifier.fromNamespaceAndPath("sampcoasters", path);
    }
}
