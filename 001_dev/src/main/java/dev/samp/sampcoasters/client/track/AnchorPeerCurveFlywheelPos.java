/*
 * Picks the position to use for crumbling an anchor peer curve: whichever endpoint's anchor block
 * entity stores the curve to the other as its primary row, else the mined position. The record
 * overload just unpacks the target into the positional one.
 */
package dev.samp.sampcoasters.client.track;

import com.zurrtum.create.content.trains.track.BezierConnection;

import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Resolves the anchor BE that holds the primary row of a peer-curve, falling
 * back to the mined anchor.
 */
public final class AnchorPeerCurveFlywheelPos {

	private AnchorPeerCurveFlywheelPos() {
	}

	public static BlockPos crumbleAnchor(final Level level, final AnchorPeerCurveMineTarget target) {
		return crumbleAnchor(level, target.mined(), target.peer());
	}

	public static BlockPos crumbleAnchor(final Level level, final BlockPos mined, final BlockPos peer) {
		final var primaryPos = primaryHolder(level, mined, peer);
		// Falls back to the mined anchor when neither endpoint holds a primary row, e.g. if a
		// block entity is not loaded.
		return primaryPos != null ? primaryPos : mined;
	}

	@Nullable
	private static BlockPos primaryHolder(final Level level, final BlockPos mined, final BlockPos peer) {
		// The mined anchor is checked first, so it wins if both rows report primary.
		if (level.getBlockEntity(mined) instanceof final CoasterAnchorpointBlockEntity am) {
			final BezierConnection bc = am.getAnchorPeerCurvesView().get(peer);
			if (bc != null && bc.isPrimary()) {
				return mined;
			}
		}
		if (level.getBlockEntity(peer) instanceof final CoasterAnchorpointBlockEntity ap) {
			final BezierConnection bc = ap.getAnchorPeerCurvesView().get(mined);
			if (bc != null && bc.isPrimary()) {
				return peer;
			}
		}
		// Null means neither endpoint holds a primary row.
		return null;
	}

}
