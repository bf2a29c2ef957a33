package dev.samp.sampcoasters.client.track;

import com.zurrtum.create.content.trains.track.BezierConnection;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Current ray hit state for anchor peer-curve editing: the hit curve, hit
 * vector, angles, direction, focused anchor and an optional raster block
 * position.
 */
public final class AnchorPeerCurveHit {

	private static boolean active;
	private static BezierConnection curve;
	private static Vec3 vec;
	private static Vec3 angles;
	private static Vec3 direction;
	private static BlockPos focusAnchor;
	@Nullable
	private static BlockPos rasterBlockPos;

	private AnchorPeerCurveHit() {
	}

	/**
	 * Resets every field to null, so the getters return null until the next set().
	 */
	public static void clear() {
		active = false;
		curve = null;
		vec = null;
		angles = null;
		direction = null;
		focusAnchor = null;
		rasterBlockPos = null;
	}

	/**
	 * Replaces every field at once; the hit vectors and curve are stored as given.
	 */
	public static void set(
			final BezierConnection bc,
			final Vec3 vecIn,
			final Vec3 anglesIn,
			final Vec3 directionIn,
			final BlockPos focusAnchorIn,
			@Nullable final BlockPos rasterBlockPosIn) {
		active = true;
		curve = bc;
		vec = vecIn;
		angles = anglesIn;
		direction = directionIn;
		// Positions are stored immutable, so later changes to a mutable argument cannot move the
		// stored hit.
		focusAnchor = focusAnchorIn.immutable();
		rasterBlockPos = rasterBlockPosIn == null ? null : rasterBlockPosIn.immutable();
	}

	/**
	 * The other getters are meaningful only while this returns true.
	 */
	public static boolean isActive() {
		return active;
	}

	public static Vec3 vec() {
		return vec;
	}

	public static Vec3 angles() {
		return angles;
	}

	public static Vec3 direction() {
		return direction;
	}

	public static BezierConnection curve() {
		return curve;
	}

	public static BlockPos focusAnchor() {
		return focusAnchor;
	}

	/** Raster block position of the hit, or null if none was given. */
	@Nullable
	public static BlockPos rasterBlockPos() {
		return rasterBlockPos;
	}
}
