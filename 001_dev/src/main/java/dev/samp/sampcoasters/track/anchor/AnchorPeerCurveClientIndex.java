/*
 * Tracks client anchors that have a coaster-material peer curve, together with an epoch counter
 * that rises whenever membership may have changed. Readers can compare epochs to tell when their
 * view of anchors() is stale. refreshMembership re-evaluates an anchor after sync and then lets
 * AnchorPeerCurvePendingRemoval drop hide entries that are now settled.
 */
package dev.samp.sampcoasters.track.anchor;

import dev.samp.sampcoasters.CoasterTrackMaterials;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Client registry of coaster anchor block entities that own at least one {@link CoasterTrackMaterials#COASTER} peer curve.
 */
public final class AnchorPeerCurveClientIndex {

	/**
	 * Membership compares block entities by reference, not by equals.
	 */
	private static final Set<CoasterAnchorpointBlockEntity> ANCHORS = Collections.newSetFromMap(new IdentityHashMap<>());
	private static int epoch;

	private AnchorPeerCurveClientIndex() {
	}

	/**
	 * The anchor is always removed first, so one that lost its last coaster curve leaves the set.
	 * Removed or non-client entities return there without bumping the epoch.
	 */
	public static void refreshMembership(CoasterAnchorpointBlockEntity be) {
		ANCHORS.remove(be);
		if (be.isRemoved() || be.getLevel() == null || !be.getLevel().isClientSide()) {
			return;
		}
		be.getLevel();
		boolean anyPrimaryPeer = be.getAnchorPeerCurvesView().values().stream()
				.filter(c -> c != null)
				.map(c -> c.isPrimary() ? c : c.secondary())
				.anyMatch(p -> p.getMaterial().getId().equals(CoasterTrackMaterials.COASTER.getId()));
		if (anyPrimaryPeer) {
			ANCHORS.add(be);
		}
		epoch++;
		AnchorPeerCurvePendingRemoval.onAnchorSynced(be);
	}

	public static void remove(CoasterAnchorpointBlockEntity be) {
		// The epoch rises if the anchor was a member, or if it belongs to a client level.
		if (ANCHORS.remove(be) || (be.getLevel() != null && be.getLevel().isClientSide())) {
			epoch++;
		}
	}

	public static void clear() {
		ANCHORS.clear();
		epoch++;
	}

	public static int epoch() {
		return epoch;
	}

	public static Iterable<CoasterAnchorpointBlockEntity> anchors() {
		return ANCHORS;
	}
}
