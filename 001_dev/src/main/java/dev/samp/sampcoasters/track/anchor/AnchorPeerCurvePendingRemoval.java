/*
 * Stores each hidden edge under its string key from CoasterPeerCurveHandleLengths, with a deadline
 * 3 seconds after mark. isPending both answers lookups and removes an entry once its deadline has
 * passed. onAnchorSynced ends the hide early for edges that no anchor listed in
 * AnchorPeerCurveClientIndex still hosts in that level.
 */
package dev.samp.sampcoasters.track.anchor;

import com.zurrtum.create.content.trains.track.BezierConnection;

import dev.samp.sampcoasters.track.CoasterPeerCurveHandleLengths;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/** Client-side hide window for anchor peer curves between local break prediction and server sync. */
public final class AnchorPeerCurvePendingRemoval {

	/**
	 * 3 seconds expressed in nanoseconds.
	 */
	private static final long PENDING_NANOS = 3_000_000_000L;
	private static final Map<String, Long> PENDING = new HashMap<>();

	private AnchorPeerCurvePendingRemoval() {
	}

	public static void mark(BlockPos mined, BlockPos peer) {
		PENDING.put(CoasterPeerCurveHandleLengths.edgeKeyFromEndpoints(mined, peer), System.nanoTime() + PENDING_NANOS);
	}

	public static boolean isPending(BezierConnection bc) {
		if (bc == null || PENDING.isEmpty()) {
			return false;
		}
		BezierConnection pri = bc.isPrimary() ? bc : bc.secondary();
		String key = CoasterPeerCurveHandleLengths.edgeKey(pri);
		Long until = PENDING.get(key);
		if (until == null) {
			return false;
		}
		// Compares by subtraction so nanoTime wraparound does not matter. For example, with until
		// = now + 3e9 ns, checking 3.1 s later gives 1e8 > 0, so the entry is removed and the
		// curve shows again.
		if (System.nanoTime() - until > 0) {
			PENDING.remove(key);
			return false;
		}
		return true;
	}

	public static void onAnchorSynced(CoasterAnchorpointBlockEntity anchor) {
		if (PENDING.isEmpty() || anchor.getLevel() == null) {
			return;
		}
		// An edge that the synced level no longer hosts is treated as removed by the server, so
		// its hide entry is dropped before the timeout.
		PENDING.keySet().removeIf(key -> !isEdgeHostedAnywhere(anchor.getLevel(), key));
	}

	public static void clear() {
		PENDING.clear();
	}

	/**
	 * Scans every peer of every indexed anchor, so only anchors with a coaster peer curve can keep
	 * an edge hidden.
	 */
	private static boolean isEdgeHostedAnywhere(Level level, String edgeKey) {
		for (CoasterAnchorpointBlockEntity anchor : AnchorPeerCurveClientIndex.anchors()) {
			if (anchor.isRemoved() || anchor.getLevel() != level) {
				continue;
			}
			BlockPos self = anchor.getBlockPos();
			for (BlockPos peer : anchor.getAnchorPeerCurvesView().keySet()) {
				if (CoasterPeerCurveHandleLengths.edgeKeyFromEndpoints(self, peer).equals(edgeKey)) {
					return true;
				}
			}
		}
		return false;
	}
}
