package dev.samp.sampcoasters.client.track;

import com.zurrtum.create.content.trains.track.BezierConnection;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

/**
 * Client-only filter for crumbling/damage overlays during anchor peer-curve mining:
 * while active, only the endpoint pair being mined is matched.
 */
public final class AnchorCurveMiningFilter {

	private static boolean active;

	private static long endpointPairMin;

	private static long endpointPairMax;

	private static @Nullable BlockPos endpointA;

	private static @Nullable BlockPos endpointB;

	private AnchorCurveMiningFilter() {
	}

	/** Starts filtering for the curve between {@code mined} and {@code peer}. */
	public static void beginMining(final BlockPos mined, final BlockPos peer) {
		endpointA = mined.immutable();
		endpointB = peer.immutable();
		final long la = endpointA.asLong();
		final long lb = endpointB.asLong();
		// The pair is stored with its order ignored, as min/max of the packed positions, so (a, b)
		// and (b, a) match alike.
		endpointPairMin = Math.min(la, lb);
		endpointPairMax = Math.max(la, lb);
		active = true;
	}

	public static void clear() {
		active = false;
		endpointA = null;
		endpointB = null;
		endpointPairMin = 0L;
		endpointPairMax = 0L;
	}

	public static boolean suppressAnchorBlockBreakTexture(final BlockPos pos) {
		// Hides the block-break texture only on the two endpoints while mining is active.
		if (!active || endpointA == null || endpointB == null) return false;
		return pos.equals(endpointA) || pos.equals(endpointB);
	}

	/** Match crumbling to the pair currently being mined (not all anchor tracks). */
	public static boolean crumblingMatches(final BezierConnection bc) {
		// While inactive, every crumbling overlay matches, so normal behaviour is unchanged.
		if (!active || endpointA == null || endpointB == null) return true;
		// Primary and secondary rows are compared through the primary's endpoint pair.
		final BezierConnection p = bc.isPrimary() ? bc : bc.secondary();
		final long la = p.bePositions.getFirst().asLong();
		final long lb = p.bePositions.getSecond().asLong();
		final long mn = Math.min(la, lb);
		final long mx = Math.max(la, lb);
		return mn == endpointPairMin && mx == endpointPairMax;
	}
}
