/*
 * Finds which chain lift span, if any, covers a point on the path graph, and gives the chain's
 * world velocity at that point. The lookup asks ChainLiftEdgeIndex first, then scans every loaded
 * anchor in the level and resolves its path through ChainLiftSpanPathCache. A point lies on a span
 * when it is on the same undirected edge as one of the span's segments and its t is within that
 * segment's range, widened by T_EPS at each end.
 */
package dev.samp.sampcoasters.track.chainlift;

import dev.samp.sampcoasters.track.anchor.ChainLiftClientIndex;
import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlockEntity;
import dev.samp.sampcoasters.track.graph.CoasterPathEdge;
import dev.samp.sampcoasters.track.graph.CoasterPathGraphManager;
import dev.samp.sampcoasters.track.graph.CoasterPathGraphSpans;
import dev.samp.sampcoasters.track.graph.CoasterPathTrackFrame;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Client query for chain lift span geometry at arbitrary graph positions.
 */
public final class ChainLiftSpanQuery {

	public static final double T_EPS = 1.0e-5;

	private ChainLiftSpanQuery() {}

	@Nullable
	public static ChainLiftSpanHit findAtGraphHit(Level level, CoasterPathTrackFrame.GraphHit hit, double partialTickForRender) {
		ChainLiftSpanHit indexed = ChainLiftEdgeIndex.findAtGraphHit(level, hit, partialTickForRender);
		if (indexed != null) {
			return indexed;
		}
		for (CoasterAnchorpointBlockEntity anchor : ChainLiftClientIndex.snapshotAnchors()) {
			if (anchor.isRemoved() || anchor.getLevel() != level) {
				continue;
			}
			// Resolving here also registers the anchor's path in the edge index, so later lookups
			// can be served from the index first.
			CoasterPathGraphSpans.SpanPath path = ChainLiftSpanPathCache.resolve(anchor, partialTickForRender);
			if (path != null && graphHitOnSpan(path, hit)) {
				return new ChainLiftSpanHit(anchor, path);
			}
		}
		return null;
	}

	public static boolean graphHitOnSpan(CoasterPathGraphSpans.SpanPath path, CoasterPathTrackFrame.GraphHit hit) {
		return segmentContaining(path, hit) != null;
	}

	public static Vec3 chainWorldVelocityAtHit(
		Level level,
		CoasterPathGraphSpans.SpanPath path,
		CoasterPathTrackFrame.GraphHit hit,
		double signedChainBlocksPerSecond,
		double partialTickForRender
	) {
		CoasterPathGraphSpans.PathSegment segment = segmentContaining(path, hit);
		if (segment == null) {
			return Vec3.ZERO;
		}
		// The direction is the straight chord from tStart to tEnd of the whole segment, not the
		// tangent at the hit. A negative speed reverses it.
		Vec3 from = CoasterPathGraphManager.sampleEdgePosition(level, segment.edge(), segment.tStart(), partialTickForRender);
		Vec3 to = CoasterPathGraphManager.sampleEdgePosition(level, segment.edge(), segment.tEnd(), partialTickForRender);
		Vec3 delta = to.subtract(from);
		// A segment whose ends sample to the same point has no direction, so the velocity is zero.
		if (delta.lengthSqr() < 1.0e-12) {
			return Vec3.ZERO;
		}
		return delta.normalize().scale(signedChainBlocksPerSecond);
	}

	@Nullable
	private static CoasterPathGraphSpans.PathSegment segmentContaining(CoasterPathGraphSpans.SpanPath path, CoasterPathTrackFrame.GraphHit hit) {
		for (CoasterPathGraphSpans.PathSegment segment : path.segments()) {
			if (sameUndirectedEdge(segment.edge(), hit.edge())) {
				double lo = Math.min(segment.tStart(), segment.tEnd());
				double hi = Math.max(segment.tStart(), segment.tEnd());
				// The range holds either way round. A segment from t 0.8 to 0.2 accepts hits from
				// 0.19999 to 0.80001.
				if (hit.t() >= lo - T_EPS && hit.t() <= hi + T_EPS) {
					return segment;
				}
			}
		}
		return null;
	}

	private static boolean sameUndirectedEdge(CoasterPathEdge a, CoasterPathEdge b) {
		if (a == b) {
			return true;
		}
		return (a.from().equals(b.from()) && a.to().equals(b.to()))
			|| (a.from().equals(b.to()) && a.to().equals(b.from()));
	}

	/**
	 * Pairs the anchor that owns the span with the resolved path the hit was found on.
	 */
	public record ChainLiftSpanHit(CoasterAnchorpointBlockEntity anchor, CoasterPathGraphSpans.SpanPath path) {
	}
}
