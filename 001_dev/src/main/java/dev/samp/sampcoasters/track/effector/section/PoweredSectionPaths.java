package dev.samp.sampcoasters.track.effector.section;

import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlockEntity;
import dev.samp.sampcoasters.track.chainlift.ChainLiftEndRef;
import dev.samp.sampcoasters.track.graph.CoasterPathEdge;
import dev.samp.sampcoasters.track.graph.CoasterPathGraph;
import dev.samp.sampcoasters.track.graph.CoasterPathGraphSpans;
import dev.samp.sampcoasters.track.graph.CoasterPathTrackFrame;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Resolves a powered-section span between its two {@link ChainLiftEndRef} endpoints. */
public final class PoweredSectionPaths {

	private PoweredSectionPaths() {}

	/** Shortest graph span between the two endpoints, or null when they don't connect (or both name
	 *  the same anchor). */
	@Nullable
	public static CoasterPathGraphSpans.SpanPath resolve(
		Level level,
		CoasterPathGraph graph,
		ChainLiftEndRef start,
		ChainLiftEndRef end,
		double partialTick
	) {
		// Missing inputs yield no span rather than an exception, so callers only ever have to test
		// for null.
		if (start == null || end == null || graph == null) {
			return null;
		}
		if (start.kind() == ChainLiftEndRef.Kind.ANCHOR && end.kind() == ChainLiftEndRef.Kind.ANCHOR
			&& start.endAnchor().equals(end.endAnchor())
		) {
			// Two anchor ends naming the same block would give a zero-length loop, so they are
			// refused before any graph work.
			return null;
		}
		// An anchor end can map to several junction hits, so every start/end pairing is tried and
		// the shortest non-trivial span wins.
		List<CoasterPathTrackFrame.GraphHit> starts = hits(level, graph, start, partialTick);
		List<CoasterPathTrackFrame.GraphHit> ends = hits(level, graph, end, partialTick);
		CoasterPathGraphSpans.SpanPath best = null;
		for (CoasterPathTrackFrame.GraphHit s : starts) {
			for (CoasterPathTrackFrame.GraphHit e : ends) {
				CoasterPathGraphSpans.SpanPath path = CoasterPathGraphSpans.spanPathBetweenHits(level, graph, s, e, partialTick);
				// Paths of length 1e-6 or less are treated as degenerate: they come from hits that
				// coincide, not from a real section.
				if (path == null || path.totalLength() <= 1.0e-6) {
					continue;
				}
				// Strict less-than keeps the first of equal-length candidates, so the result
				// follows the order the hits were returned in.
				if (best == null || path.totalLength() < best.totalLength()) {
					best = path;
				}
			}
		}
		return best;
	}

	/** The anchor block entity a section hangs off (the anchor end, or for a curve end the nearer
	 *  edge anchor, then the farther one) — null when none is found. */
	@Nullable
	public static CoasterAnchorpointBlockEntity owner(Level level, ChainLiftEndRef start) {
		if (start == null) {
			return null;
		}
		if (start.kind() == ChainLiftEndRef.Kind.ANCHOR) {
			return level.getBlockEntity(start.endAnchor()) instanceof CoasterAnchorpointBlockEntity anchor ? anchor : null;
		}
		// endT of 0.5 or less counts as nearer edgeFrom; at exactly 0.5 the from side is
		// preferred.
		BlockPos near = start.endT() <= 0.5 ? start.edgeFrom() : start.edgeTo();
		BlockPos far = start.endT() <= 0.5 ? start.edgeTo() : start.edgeFrom();
		if (level.getBlockEntity(near) instanceof CoasterAnchorpointBlockEntity nearAnchor) {
			return nearAnchor;
		}
		return level.getBlockEntity(far) instanceof CoasterAnchorpointBlockEntity farAnchor ? farAnchor : null;
	}

	/** A curve-kind endpoint ref for a graph hit, on the hit's edge at the hit's parameter. */
	public static ChainLiftEndRef curveRef(CoasterPathTrackFrame.GraphHit hit) {
		return ChainLiftEndRef.curve(hit.edge().from(), hit.edge().to(), hit.t());
	}

	private static List<CoasterPathTrackFrame.GraphHit> hits(
		Level level,
		CoasterPathGraph graph,
		ChainLiftEndRef ref,
		double partialTick
	) {
		if (ref.kind() == ChainLiftEndRef.Kind.ANCHOR) {
			// A ZERO anchor position marks an unset endpoint, so it yields no hits and the
			// resolver returns null.
			if (ref.endAnchor().equals(BlockPos.ZERO)) {
				return List.of();
			}
			return CoasterPathGraphSpans.anchorJunctionHits(level, graph, ref.endAnchor(), partialTick);
		}
		// Curve-kind refs map onto the matching edge; on a reversed edge the parameter reads `1 − t`.
		List<CoasterPathTrackFrame.GraphHit> out = new ArrayList<>(1);
		for (CoasterPathEdge edge : graph.edges()) {
			if ((edge.from().equals(ref.edgeFrom()) && edge.to().equals(ref.edgeTo()))
				|| (edge.from().equals(ref.edgeTo()) && edge.to().equals(ref.edgeFrom()))) {
				// The parameter is mirrored when the stored edge runs opposite to the ref, e.g.
				// endT 0.3 on a reversed edge becomes 0.7.
				double t = edge.from().equals(ref.edgeFrom()) ? ref.endT() : 1.0 - ref.endT();
				// Only edge and t locate the hit here; the position is left as Vec3.ZERO.
				out.add(new CoasterPathTrackFrame.GraphHit(Vec3.ZERO, edge, t));
				// Only the first matching edge is used, so an edge listed in both directions still
				// gives a single hit.
				break;
			}
		}
		return out;
	}
}
