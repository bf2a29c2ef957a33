package dev.samp.sampphysics.api;

import net.minecraft.client.multiplayer.ClientLevel;

/**
 * A pod in a player's client — the rendering side of one.
 */
public interface ClientPod extends Pod {
	/**
	 * The client level the pod is in.
	 */
	@Override
	ClientLevel getLevel();

	/**
	 * Where the pod is drawn right now.
	 */
	PodPose renderedPose();

	/**
	 * Where the pod is drawn during the frame at the given fraction of a tick between the last two ticks — ask with
	 * the same fraction the frame was given, so the pod lines up with the rest of what is on screen.
	 */
	PodPose renderedPose(float partialTick);

	/**
	 * @deprecated use {@link #renderedPose()}.
	 */
	@Deprecated
	default PodPose drawnPose() {
		// Kept only as a forwarder, so older callers get exactly the pose that renderedPose()
		// gives.
		return renderedPose();
	}

	/**
	 * @deprecated use {@link #renderedPose(float)}.
	 */
	@Deprecated
	default PodPose drawnPose(final float partialTick) {
		// Passes the fraction through unchanged, so old and new callers line up on the same frame.
		return renderedPose(partialTick);
	}
}
