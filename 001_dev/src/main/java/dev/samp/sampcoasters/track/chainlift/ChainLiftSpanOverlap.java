/*
 * Reports whether a candidate chain lift span shares a stretch of track with the span of any other
 * chain lift anchor in the same level. The spans of the other anchors come from
 * ChainLiftSpanPathCache. Two segments overlap only if they lie on the same undirected edge and
 * their t ranges share more than T_EPS, so spans that merely meet at a point do not conflict.
 */
package dev.samp.sampcoasters.track.chainlift;

import dev.samp.sampcoasters.track.anchor.ChainLiftClientIndex;
import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlockEntity;
import dev.samp.sampcoasters.track.graph.CoasterPathEdge;
import dev.samp.sampcoasters.track.graph.CoasterPathGraphSpans;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Detects when a candidate chain lift span overlaps an existing span beyond edge endpoints.
 */
public final class ChainLiftSpanOverlap {

	private static final double T_EPS = 1.0e-5;

	private ChainLiftSpanOverlap() {}

	public static boolean overlapsAnyExisting(
		Level level,
		CoasterPathGraphSpans.SpanPath candidate,
		BlockPos newStartAnchor,
		double partialTickForRender
	) {
		for (CoasterAnchorpointBlockEntity existing : chainLiftAnchors(level)) {
			// Skips the candidate's own anchor, so an anchor re-committing its span is not blocked
			// by its own old path.
			if (existing.getBlockPos().equals(newStartAnchor)) {
				continue;
			}
			CoasterPathGraphSpans.SpanPath existingPath = resolveExistingPath(existing, partialTickForRender);
			if (existingPath != null && spansOverlap(candidate, existingPath)) {
				return true;
			}
		}
		return false;
	}

	public static boolean spansOverlap(CoasterPathGraphSpans.SpanPath a, CoasterPathGraphSpans.SpanPath b) {
		for (CoasterPathGraphSpans.PathSegment segA : a.segments()) {
			for (CoasterPathGraphSpans.PathSegment segB : b.segments()) {
				if (segmentsOverlapOnEdge(segA, segB)) {
					return true;
				}
			}
		}
		return false;
	}

	private static boolean segmentsOverlapOnEdge(CoasterPathGraphSpans.PathSegment a, CoasterPathGraphSpans.PathSegment b) {
		if (!sameUndirectedEdge(a.edge(), b.edge())) {
			return false;
		}
		double loA = Math.min(a.tStart(), a.tEnd());
		double hiA = Math.max(a.tStart(), a.tEnd());
		double loB = Math.min(b.tStart(), b.tEnd());
		double hiB = Math.max(b.tStart(), b.tEnd());
		// Ranges [0, 0.5] and [0.5, 1] give 0.50001 < 0.5, which is false (they only touch).
		// Ranges [0, 0.6] and [0.5, 1] give 0.50001 < 0.6, which is true.
		return Math.max(loA, loB) + T_EPS < Math.min(hiA, hiB);
	}

	private static boolean sameUndirectedEdge(CoasterPathEdge a, CoasterPathEdge b) {
		// A fast path on object identity, then a check of the endpoints in both orientations.
		if (a == b) {
			return true;
		}
		return (a.from().equals(b.from()) && a.to().equals(b.to()))
			|| (a.from().equals(b.to()) && a.to().equals(b.from()));
	}

	static List<CoasterAnchorpointBlockEntity> chainLiftAnchors(Level level) {
		List<CoasterAnchorpointBlockEntity> out = new ArrayList<>();
		for (CoasterAnchorpointBlockEntity be : ChainLiftClientIndex.snapshotAnchors()) {
			// Keeps only anchors that are still loaded and in the same level object, compared by
			// reference.
			if (!be.isRemoved() && be.getLevel() == level) {
				out.add(be);
			}
		}
		return out;
	}

	@Nullable
	private static CoasterPathGraphSpans.SpanPath resolveExistingPath(
		CoasterAnchorpointBlockEntity existing,
		double partialTickForRender
	) {
		return ChainLiftSpanPathCache.resolve(existing, partialTickForRender);
	}
}
