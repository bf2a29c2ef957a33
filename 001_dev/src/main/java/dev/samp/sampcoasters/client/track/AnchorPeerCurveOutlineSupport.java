package dev.samp.sampcoasters.client.track;

import com.zurrtum.create.content.trains.track.BezierConnection;

import dev.samp.sampcoasters.CoasterTrackMaterials;
import dev.samp.sampcoasters.track.anchor.AnchorPeerCurvePendingRemoval;
import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlockEntity;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * Maps a hovered bezier connection back to a hosted coaster anchor peer curve
 * for outline drawing, always resolving to the <em>primary</em> peer-curve row
 * on either anchor BE.
 */
@Environment(EnvType.CLIENT)
public final class AnchorPeerCurveOutlineSupport {

	private static final double MAX_OUTLINE_SPAN_BLOCKS = 512.0;

	private AnchorPeerCurveOutlineSupport() {
	}

	/**
	 * Resolves any anchor peer-curve row (primary or secondary) to the primary row,
	 * looking it up on whichever endpoint's anchor BE is available.
	 *
	 * @return {@code null} if {@code bc} is not a hosted coaster connection or is
	 * pending removal.
	 */
	@Nullable
	public static BezierConnection resolveHostedPrimary(final Level level, @Nullable final BezierConnection bc) {
		if (bc == null || level == null) return null;
		// Only connections using the coaster track material count as hosted anchor curves.
		if (!bc.getMaterial().getId().equals(CoasterTrackMaterials.COASTER.getId())) return null;
		if (AnchorPeerCurvePendingRemoval.isPending(bc)) return null;
		final BezierConnection pri = bc.isPrimary() ? bc : bc.secondary();
		final BlockPos a = pri.bePositions.getFirst();
		final BlockPos b = pri.bePositions.getSecond();
		// Tries each endpoint in turn, since either anchor BE may be unloaded or may not be an
		// anchor.
		for (final BlockPos host : new BlockPos[]{a, b}) {
			if (level.getBlockEntity(host) instanceof final CoasterAnchorpointBlockEntity anchor) {
				// The hosted map is keyed by the other endpoint, so the lookup on host uses the
				// opposite end.
				final BlockPos peer = host.equals(a) ? b : a;
				final BezierConnection hosted = anchor.getAnchorPeerCurvesView().get(peer);
				if (hosted != null) {
					final BezierConnection resolved = hosted.isPrimary() ? hosted : hosted.secondary();
					// Pending removal is checked again on the resolved row, because the hosted row
					// may differ from the one passed in.
					if (AnchorPeerCurvePendingRemoval.isPending(resolved)) return null;
					return resolved;
				}
			}
		}
		return null;
	}

	/**
	 * Rejects non-finite, empty or overly long bounds before they are used for
	 * outline building.
	 */
	public static boolean hasSaneOutlineBounds(final BezierConnection bc) {
		final AABB bounds = bc.getBounds();
		final double dx = bounds.getXsize();
		final double dy = bounds.getYsize();
		final double dz = bounds.getZsize();
		if (!Double.isFinite(dx) || !Double.isFinite(dy) || !Double.isFinite(dz)) return false;
		// A zero extent on any axis is rejected, so a perfectly flat or straight-axis curve
		// produces no outline.
		if (dx <= 0.0 || dy <= 0.0 || dz <= 0.0) return false;
		// Any axis longer than 512 blocks is rejected before outline geometry is built.
		return dx <= MAX_OUTLINE_SPAN_BLOCKS && dy <= MAX_OUTLINE_SPAN_BLOCKS && dz <= MAX_OUTLINE_SPAN_BLOCKS;
	}
}
