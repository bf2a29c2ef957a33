// Stand-in for Minecraft's EntityRenderDispatcher: draws entities (none are drawn here).
package net.minecraft.client.renderer.entity;

public class EntityRenderDispatcher {
}
