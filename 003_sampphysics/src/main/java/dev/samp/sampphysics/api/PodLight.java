package dev.samp.sampphysics.api;

import dev.samp.sampphysics.render.LightRule;

import net.minecraft.core.BlockPos;

/**
 * The light at a pod's cells.
 */
public final class PodLight {
    private PodLight() {
    }

    /**
     * The sky light at a block of the pod.
     *
     * @param pod  the pod
     * @param cell the block, in zone coordinates
     * @return the sky light
     */
    public static int sky(final Pod pod, final BlockPos cell) {
        // Sky light is the high nibble. A packed 0xF3 gives sky light 15.
        return both(pod, cell) >> 4;
    }

    /**
     * The block light at a block of the pod.
     *
     * @param pod  the pod
     * @param cell the block, in zone coordinates
     * @return the block light
     */
    public static int block(final Pod pod, final BlockPos cell) {
        // Block light is the low four bits. The same 0xF3 gives block light 3.
        return both(pod, cell) & 0xF;
    }

    /**
     * The world cell whose light the block takes.
     *
     * @param pod  the pod
     * @param cell the block, in zone coordinates
     * @return the world cell
     */
    public static BlockPos worldCell(final Pod pod, final BlockPos cell) {
        // A new LightRule is made on each call. immutable() makes the returned cell safe to store.
        return new LightRule().cell(pod.pose(), cell).immutable();
    }

    /**
     * The light a cell renders with on the pod.
     *
     * @param pod  the pod
     * @param cell the block, in zone coordinates
     * @return the rendered light
     */
    public static int rendered(final Pod pod, final BlockPos cell) {
        // The cast needs the engine's own pod class, and any other Pod throws ClassCastException.
        // The zone's top Y bounds the light lookup.
        final int top = ((dev.samp.sampphysics.pod.Pod) pod).zone().getBoundingBox().maxY;
        return new LightRule().renderedOnce(pod.getLevel(), pod.pose(), top, cell);
	}

	// Sky light in the high nibble, block light in the low one.
	private static int both(final Pod pod, final BlockPos cell) {
		// This has the same cast and the same top-Y input as rendered(), but it reads the packed
		// sky and block light that sky() and block() split.
		final int top = ((dev.samp.sampphysics.pod.Pod) pod).zone().getBoundingBox().maxY;
		return new LightRule().light(pod.getLevel(), pod.pose(), top, cell);
	}
}
