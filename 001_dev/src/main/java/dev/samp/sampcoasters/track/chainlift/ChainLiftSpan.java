/*
 * Builds chain lift span paths over the coaster path graph, starting at an anchor block.
 * resolveEffective first asks resolveIdealPath for the full path to the stored end reference,
 * which is either another anchor or a point on a curve edge, and trims it to the committed length.
 * If that path cannot be resolved, it walks forward from a given first hop, node by node, until
 * the length is used up or the track forks. rebindCommittedSpan rebuilds a path from stored
 * segments against the current graph, and segmentsFromPath turns a path back into stored segments.
 * The class keeps no state, and every edge lookup scans the graph's edges in either direction.
 */
package dev.samp.sampcoasters.track.chainlift;

import dev.samp.sampcoasters.track.graph.CoasterPathEdge;
import dev.samp.sampcoasters.track.graph.CoasterPathGraph;
import dev.samp.sampcoasters.track.graph.CoasterPathGraphLookup;
import dev.samp.sampcoasters.track.graph.CoasterPathGraphSpans;
import dev.samp.sampcoasters.track.graph.CoasterPathTrackFrame;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Authoritative chain lift span geometry from committed world span data on the anchor.
 */
public final class ChainLiftSpan {

	private ChainLiftSpan() {}

	/**
	 * Resolves the full anchor-to-end graph path (ideal span). Does not truncate by committed
	 * chain length.
	 */
	@Nullable
	public static CoasterPathGraphSpans.SpanPath resolveIdealPath(
		Level level,
		CoasterPathGraph graph,
		BlockPos startAnchor,
		ChainLiftEndRef endRef,
		double partialTickForRender
	) {
		return switch (endRef.kind()) {
			case ANCHOR -> {
				BlockPos end = endRef.endAnchor();
				// BlockPos.ZERO stands for an unset end, and an end equal to the start would give
				// a span with no length, so both cases resolve to no path.
				if (end.equals(BlockPos.ZERO) || end.equals(startAnchor)) {
					yield null;
				}
				yield CoasterPathGraphSpans.spanPathBetweenAnchors(
					level, graph, startAnchor, end, partialTickForRender);
			}
			case CURVE -> {
				CoasterPathEdge edge = findEdge(graph, endRef.edgeFrom(), endRef.edgeTo());
				if (edge == null) {
					yield null;
				}
				// Only the edge and endT come from the end reference; the hit position is left at
				// Vec3.ZERO.
				CoasterPathTrackFrame.GraphHit hit = new CoasterPathTrackFrame.GraphHit(Vec3.ZERO, edge, endRef.endT());
				yield CoasterPathGraphSpans.spanPathFromAnchor(level, graph, startAnchor, hit, partialTickForRender);
			}
		};
	}

	/**
	 * Resolves the committed chain lift span, truncated to {@code committedLength} blocks.
	 */
	@Nullable
	public static CoasterPathGraphSpans.SpanPath resolveEffective(
		Level level,
		BlockPos startAnchor,
		ChainLiftEndRef endRef,
		double committedLength,
		BlockPos firstHop,
		double partialTickForRender
	) {
		// A zero or negative committed length means nothing is committed, so no span is returned,
		// not even an empty one.
		if (committedLength <= 0.0) {
			return null;
		}
		CoasterPathGraph graph = CoasterPathGraphLookup.get(level);
		CoasterPathGraphSpans.SpanPath ideal = resolveIdealPath(level, graph, startAnchor, endRef, partialTickForRender);
		if (ideal != null) {
			return CoasterPathGraphSpans.truncate(ideal, committedLength, level, partialTickForRender);
		}
		// Used only when the ideal path can't be resolved, for example when the end anchor or
		// curve edge is no longer in the graph.
		return reachableForwardSpan(
			level, graph, startAnchor, firstHop, committedLength, partialTickForRender);
	}

	/**
	 * Resolves the first graph hop from the anchor along the given path, falling back to the
	 * edge end the first segment heads towards.
	 */
	public static BlockPos firstHopNode(CoasterPathGraphSpans.SpanPath path, BlockPos startAnchor) {
		if (path.segments().isEmpty()) {
			return BlockPos.ZERO;
		}
		CoasterPathGraphSpans.PathSegment first = path.segments().getFirst();
		CoasterPathEdge edge = first.edge();
		// The first edge may point either way relative to the walk, so whichever endpoint is not
		// the anchor is the hop.
		if (edge.from().equals(startAnchor)) {
			return edge.to();
		}
		if (edge.to().equals(startAnchor)) {
			return edge.from();
		}
		// Neither endpoint is the anchor, which happens when the span starts partway along the
		// edge; the node is then picked from tStart alone.
		return exitNodeAtT(edge, first.tStart());
	}

	public static List<ChainLiftCommittedSegment> segmentsFromPath(CoasterPathGraphSpans.SpanPath path) {
		List<ChainLiftCommittedSegment> out = new ArrayList<>(path.segments().size());
		for (CoasterPathGraphSpans.PathSegment segment : path.segments()) {
			out.add(ChainLiftCommittedSegment.from(segment));
		}
		return List.copyOf(out);
	}

	@Nullable
	public static CoasterPathGraphSpans.SpanPath rebindCommittedSpan(
		Level level,
		List<ChainLiftCommittedSegment> stored,
		double committedLength,
		double partialTickForRender
	) {
		if (stored.isEmpty() || committedLength <= 0.0) {
			return null;
		}
		CoasterPathGraph graph = CoasterPathGraphLookup.get(level);
		List<CoasterPathGraphSpans.PathSegment> segments = new ArrayList<>(stored.size());
		for (ChainLiftCommittedSegment storedSegment : stored) {
			CoasterPathEdge edge = findEdge(graph, storedSegment.edgeFrom(), storedSegment.edgeTo());
			// A single stored edge missing from the current graph drops the whole rebind, so the
			// caller never gets a partial span.
			if (edge == null) {
				return null;
			}
			segments.add(new CoasterPathGraphSpans.PathSegment(edge, storedSegment.tStart(), storedSegment.tEnd()));
		}
		// Stored segments hold only edge endpoints and t values, so the total length is measured
		// again on the current curve geometry before truncating.
		double total = 0.0;
		for (CoasterPathGraphSpans.PathSegment segment : segments) {
			total += CoasterPathGraphSpans.arcLengthBetween(
				level, segment.edge(), segment.tStart(), segment.tEnd(), partialTickForRender);
		}
		return CoasterPathGraphSpans.truncate(
			new CoasterPathGraphSpans.SpanPath(List.copyOf(segments), total),
			committedLength,
			level,
			partialTickForRender
		);
	}

	/**
	 * Greedy forward walk from the anchor's first hop, truncating the final segment so total
	 * length is at most {@code maxLength}. Stops at the first fork.
	 */
	@Nullable
	private static CoasterPathGraphSpans.SpanPath reachableForwardSpan(
		Level level,
		CoasterPathGraph graph,
		BlockPos startAnchor,
		BlockPos firstHop,
		double maxLength,
		double partialTickForRender
	) {
		if (firstHop == null || firstHop.equals(BlockPos.ZERO) || firstHop.equals(startAnchor)) {
			return null;
		}
		List<CoasterPathGraphSpans.PathSegment> segments = new ArrayList<>();
		double walked = 0.0;
		BlockPos prev = startAnchor;
		BlockPos current = firstHop;
		int hops = 0;
		// Caps the walk at one more hop than there are edges, and at least 4, so a closed loop of
		// track ends the walk; with 10 edges the cap is 11 hops.
		int maxHops = Math.max(4, graph.edges().size() + 1);
		// The 1e-9 slack stops the walk once the rounded sum of segment lengths has reached
		// maxLength.
		while (current != null && walked < maxLength - 1e-9 && ++hops <= maxHops) {
			CoasterPathEdge edge = findEdge(graph, prev, current);
			if (edge == null) {
				break;
			}
			// t runs from the edge's from node (0) to its to node (1). Walking B to A on an edge
			// stored as A to B gives entryT 1 and exitT 0.
			double entryT = edge.from().equals(prev) ? 0.0 : 1.0;
			double exitT = edge.from().equals(current) ? 0.0 : 1.0;
			double fullSegLen = CoasterPathGraphSpans.arcLengthBetween(
				level, edge, entryT, exitT, partialTickForRender);
			// A zero-length edge ends the walk; the fraction computed below would divide by this
			// length.
			if (fullSegLen < 1e-9) {
				break;
			}
			double remaining = maxLength - walked;
			if (fullSegLen <= remaining + 1e-9) {
				segments.add(new CoasterPathGraphSpans.PathSegment(edge, entryT, exitT));
				walked += fullSegLen;
				BlockPos next = pickNextNode(graph, current, prev);
				// A null next means a dead end or a fork. Matching current or prev would step back
				// or stand still, so the walk stops here as well.
				if (next == null || next.equals(current) || next.equals(prev)) {
					break;
				}
				prev = current;
				current = next;
			} else {
				// Maps the leftover length onto t as a straight fraction. With 3 blocks left on a
				// 12-block edge walked from t 1 to t 0, frac is 0.25 and cutT is 0.75.
				double frac = remaining / fullSegLen;
				double cutT = Mth.lerp(frac, entryT, exitT);
				segments.add(new CoasterPathGraphSpans.PathSegment(edge, entryT, cutT));
				walked = maxLength;
				break;
			}
		}
		if (segments.isEmpty()) {
			return null;
		}
		return new CoasterPathGraphSpans.SpanPath(List.copyOf(segments), walked);
	}

	private static BlockPos exitNodeAtT(CoasterPathEdge edge, double tStart) {
		// Takes a start in the first half of the edge to mean the path heads toward the to node. A
		// tStart of 0.3 gives to, and 0.7 gives from.
		return tStart <= 0.5 ? edge.to() : edge.from();
	}

	@Nullable
	private static BlockPos pickNextNode(CoasterPathGraph graph, BlockPos current, BlockPos prev) {
		BlockPos next = null;
		for (CoasterPathEdge edge : graph.edges()) {
			BlockPos candidate;
			if (edge.from().equals(current)) {
				candidate = edge.to();
			} else if (edge.to().equals(current)) {
				candidate = edge.from();
			} else {
				continue;
			}
			if (candidate.equals(prev)) {
				continue;
			}
			if (next == null) {
				next = candidate;
			} else if (!next.equals(candidate)) {
				return null;
			}
		}
		return next;
	}

	@Nullable
	private static CoasterPathEdge findEdge(CoasterPathGraph graph, BlockPos from, BlockPos to) {
		if (from.equals(BlockPos.ZERO) || to.equals(BlockPos.ZERO)) {
			return null;
		}
		for (CoasterPathEdge edge : graph.edges()) {
			if (edge.from().equals(from) && edge.to().equals(to)) {
				return edge;
			}
			if (edge.from().equals(to) && edge.to().equals(from)) {
				return edge;
			}
		}
		return null;
	}
}
