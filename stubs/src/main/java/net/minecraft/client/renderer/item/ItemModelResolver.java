// Stand-in for Minecraft's ItemModelResolver: resolves item models for drawing (none are drawn here).
package net.minecraft.client.renderer.item;

public class ItemModelResolver {
}
