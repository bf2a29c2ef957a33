/*
 * Drops items and destroy particles for every track curve stored on a broken anchorpoint's block
 * entity, but only on the server and for non-creative players, converting each curve to its
 * primary form first.
 */
package dev.samp.sampcoasters.track.anchor;

import com.zurrtum.create.content.trains.track.BezierConnection;

import dev.samp.sampcoasters.track.CoasterTrackCurveDrops;
import dev.samp.sampcoasters.wiring.events.BlockMoment;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;

public final class CoasterAnchorpointBreakHandler {

	private CoasterAnchorpointBreakHandler() {
	}

	/**
	 * Returns without effect for canceled events, non-server levels, other blocks, a null or
	 * creative player, or an anchor with no attached curves.
	 */
	public static void onAnchorpointBroken(BlockMoment.Breaking event) {
		if (event.isCanceled()) {
			return;
		}

		// Non-creative breaks drop the items and particles of every curve attached to the anchorpoint.
		if (event.getLevel() instanceof ServerLevel sl && event.getState().getBlock() instanceof CoasterAnchorpointBlock) {
			Player player = event.getPlayer();
			if (player != null && !player.isCreative() && sl.getBlockEntity(event.getPos()) instanceof CoasterAnchorpointBlockEntity anchor
				&& !anchor.getAnchorPeerCurvesView().isEmpty()) {
				dropCurves(sl, anchor);
			}
		}
	}

	/** Drops the items and particles of every curve attached to the anchorpoint. */
	public static void dropCurves(ServerLevel sl, CoasterAnchorpointBlockEntity anchor) {
		for (BezierConnection bc : anchor.getAnchorPeerCurvesView().values()) {
			// Null map values are skipped so one missing entry doesn't stop the remaining curves
			// from dropping.
			if (bc == null) {
				continue;
			}
			// Secondary connections are swapped for their primary counterpart, so both drops and
			// particles use the primary side's data.
			BezierConnection primary = bc.isPrimary() ? bc : bc.secondary();
			CoasterTrackCurveDrops.spawnItems(sl, primary);
			primary.spawnDestroyParticles(sl);
		}
	}
}
