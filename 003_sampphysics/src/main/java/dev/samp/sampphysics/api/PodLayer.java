package dev.samp.sampphysics.api;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;

/**
 * A drawing of your own on every pod.
 */
@FunctionalInterface
public interface PodLayer {
	/**
	 * Called with the frame's own partial tick. Pass it to renderedPose(float) so the layer lines
	 * up with the pod.
	 */
	void render(ClientPod pod, PoseStack poseStack, SubmitNodeCollector collector, float partialTick);
}
