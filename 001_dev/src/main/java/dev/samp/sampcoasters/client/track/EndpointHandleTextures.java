/*
 * Holds three constant texture identifiers under the sampcoasters namespace, one each for an
 * endpoint handle's default, hovered and dragged looks. Each is built once at class load through
 * rl.
 */
package dev.samp.sampcoasters.client.track;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.resources.Identifier;

/**
 * Texture locations for the endpoint handle states.
 */
@Environment(EnvType.CLIENT)
public final class EndpointHandleTextures {

    public static final Identifier DEFAULT = rl("textures/ui/endpoint_handle.png");
    public static final Identifier HOVER = rl("textures/ui/endpoint_handle_hover.png");
    public static final Identifier DRAGGING = rl("textures/ui/endpoint_handle_drag.png");

    private EndpointHandleTextures() {
    }

    /**
     * Only the asset path varies; the namespace is fixed here for every handle texture.
     */
    private static Identifier rl(String path) {
        return Identifier.fromNamespaceAndPath("sampcoasters", path);
    }
}
