/*
 * Holds the client-only texture identifiers, under the sampcoasters namespace, for a bezier handle
 * arm in its default, hovered and dragging states.
 */
package dev.samp.sampcoasters.client.track;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.resources.Identifier;

@Environment(EnvType.CLIENT)
public final class BezierHandleArmTextures {
	public static final Identifier DEFAULT = rl("textures/ui/handle_arm.png");
	public static final Identifier HOVER = rl("textures/ui/handle_arm_hover.png");
	public static final Identifier DRAGGING = rl("textures/ui/handle_arm_drag.png");

	private BezierHandleArmTextures() {
	}

	private static Identifier rl(String path) {
		return Identifier.fromNamespaceAndPath("sampcoasters", path);
	}
}
