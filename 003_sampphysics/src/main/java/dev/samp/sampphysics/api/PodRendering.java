package dev.samp.sampphysics.api;

import dev.samp.sampphysics.pod.RenderedPod;
import dev.samp.sampphysics.render.PodLook;
import dev.samp.sampphysics.render.RenderRules;

import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ColorResolver;

/**
 * What you can do to a pod while it draws itself.
 */
public final class PodRendering {
	private PodRendering() {
	}

	/**
	 * Claim pods for drawing: a pod the test is true for is claimed.
	 */
	public static void claim(final Predicate<ClientPod> claims) {
		// Claims are kept in the shared render rules, so they apply to every client pod and not
		// just one.
		RenderRules.claim(claims);
	}

	/**
	 * Add a drawing of your own on every pod.
	 */
	public static void addLayer(final PodLayer layer) {
		RenderRules.addLayer(layer);
	}

	/**
	 * Set whether the pod is rendered.
	 */
	public static void setRendered(final ClientPod pod, final boolean yours) {
		((RenderedPod) pod).renderData().setRendered(yours);
	}

	/**
	 * Whether the pod is drawn by the engine, as the rules judge it.
	 */
	public static boolean renderedByEngine(final ClientPod pod) {
		// This is judged by the rules and not only by the pod's own flag. The pod must be a
		// RenderedPod, or the cast throws.
		return RenderRules.renderedByEngine((RenderedPod) pod);
	}

	/**
	 * The blocks left out of the engine's drawing, as an unmodifiable view of the pod's own list.
	 */
	public static List<BlockPos> leftOut(final ClientPod pod) {
		// This is a view and not a copy. It changes as the pod's list changes, and writing through
		// it throws UnsupportedOperationException.
		return Collections.unmodifiableList(((RenderedPod) pod).renderData().leftOut());
	}

	/**
	 * The packed light at a block's cell.
	 */
	public static int light(final ClientPod pod, final BlockPos cell) {
		// Light is read from the same look that view() returns, so both give the same value.
		return look(pod).packedLight(cell);
	}

	/**
	 * The colour a block tints by.
	 */
	public static int tint(final ClientPod pod, final BlockPos cell, final ColorResolver resolver) {
		return look(pod).getBlockTint(cell, resolver);
	}

	/**
	 * The view the light and the colours are read from.
	 */
	public static BlockAndTintGetter view(final ClientPod pod) {
		// This hands out the pod's own look, so light and tint read from it match what the engine
		// draws.
		return look(pod);
	}

	/**
	 * Every ClientPod given to this class must be a RenderedPod, or this cast throws
	 * ClassCastException.
	 */
	private static PodLook look(final ClientPod pod) {
		return ((RenderedPod) pod).renderData().look();
	}
}
