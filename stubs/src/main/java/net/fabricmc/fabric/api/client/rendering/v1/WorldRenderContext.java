// Stand-in for Fabric API's WorldRenderContext: what a world-render event listener draws with.
package net.fabricmc.fabric.api.client.rendering.v1;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;

public record WorldRenderContext(LevelRenderer worldRenderer, Camera camera, PoseStack matrices, MultiBufferSource consumers,
        DeltaTracker tickCounter) {
}
