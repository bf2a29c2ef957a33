package dev.samp.sampcoasters.track.graph;

import dev.samp.sampcoasters.Config;
import dev.samp.sampcoasters.track.graph.CoasterPathTrackFrame.GraphHit;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class CoasterPathGraphSpans {

	/*
	 *	Arc-length samples taken per unit of edge parameter.
	 */
	private static final int ARC_SAMPLES_PER_UNIT = 16;

	private CoasterPathGraphSpans() {
	}

	/*
	 *	Finds a painted path span from an anchor node to an arbitrary path hit position.
	 */
	@Nullable
	public static SpanPath spanPathFromAnchor(Level level, CoasterPathGraph graph, BlockPos startAnchor, GraphHit end, double partialTickForRender) {
		if (end == null) {
			return null;
		}
		List<CoasterPathEdge> edges = graph.edges();
		int endIdx = indexOfEdge(edges, end.edge());
		if (endIdx < 0) {
			return null;
		}
		SpanPath best = null;
		for (int i = 0; i < edges.size(); i++) {
			CoasterPathEdge startEdge = edges.get(i);
			double startT;
			// Each edge that touches the anchor is a possible first edge. An edge whose from end
			// is the anchor starts at t 0, and one whose to end is the anchor starts at t 1.
			if (startEdge.from().equals(startAnchor)) {
				startT = 0.0;
			} else if (startEdge.to().equals(startAnchor)) {
				startT = 1.0;
			} else {
				continue;
			}
			SpanPath path = resolveSpanPathBetween(level, edges, i, startT, endIdx, end.t(), partialTickForRender);
			if (path != null && (best == null || path.totalLength() < best.totalLength())) {
				best = path;
			}
		}
		return best;
	}

	/*
	 *	Finds the shortest existing painted path between two arbitrary graph hits.
	 */
	@Nullable
	public static SpanPath spanPathBetweenHits(Level level, CoasterPathGraph graph, GraphHit start, GraphHit end, double partialTickForRender) {
		if (start == null || end == null) {
			return null;
		}
		List<CoasterPathEdge> edges = graph.edges();
		int startIdx = indexOfEdge(edges, start.edge());
		int endIdx = indexOfEdge(edges, end.edge());
		if (startIdx < 0 || endIdx < 0) {
			return null;
		}
		SpanPath best = null;
		// Both ends of the start edge are tried because a hit partway along an edge can leave
		// through either end, and the shorter result is kept.
		for (double exitT : new double[]{ 1.0, 0.0 }) {
			SpanPath path = resolveSpanPathBetween(level, edges, startIdx, start.t(), exitT, endIdx, end.t(), partialTickForRender);
			if (path != null && (best == null || path.totalLength() < best.totalLength())) {
				best = path;
			}
		}
		return best;
	}

	/*
	 *	Finds the shortest existing painted path between two graph anchors.
	 */
	@Nullable
	public static SpanPath spanPathBetweenAnchors(Level level, CoasterPathGraph graph, BlockPos startAnchor, BlockPos endAnchor, double partialTickForRender) {
		// A span needs two separate anchors, so equal anchors give null.
		if (startAnchor.equals(endAnchor)) {
			return null;
		}
		SpanPath best = null;
		for (GraphHit endHit : anchorJunctionHits(level, graph, endAnchor, partialTickForRender)) {
			SpanPath path = spanPathFromAnchor(level, graph, startAnchor, endHit, partialTickForRender);
			if (path != null && (best == null || path.totalLength() < best.totalLength())) {
				best = path;
			}
		}
		return best;
	}

	/*
	 *	Returns graph hits at a painted junction node, one per touching edge endpoint.
	 */
	public static List<GraphHit> anchorJunctionHits(Level level, CoasterPathGraph graph, BlockPos anchor, double partialTickForRender) {
		Vec3 center = CoasterPathGraphManager.sampleNodePosition(level, new CoasterPathNode(anchor, Vec3.ZERO), partialTickForRender);
		List<GraphHit> hits = new ArrayList<>();
		for (CoasterPathEdge edge : graph.edges()) {
			double t;
			if (edge.from().equals(anchor)) {
				t = 0.0;
			} else if (edge.to().equals(anchor)) {
				t = 1.0;
			} else {
				continue;
			}
			hits.add(new GraphHit(center, edge, t));
		}
		return hits;
	}

	/*
	 *	Returns the shortest painted path length between an anchor and a graph hit, or null when disconnected.
	 */
	@Nullable
	public static Double pathLengthFromAnchor(Level level, CoasterPathGraph graph, BlockPos startAnchor, GraphHit end, double partialTickForRender) {
		SpanPath path = spanPathFromAnchor(level, graph, startAnchor, end, partialTickForRender);
		return path == null ? null : path.totalLength();
	}

	/*
	 *	Returns whether a path distance is within the configured chain lift span.
	 */
	public static boolean isWithinChainLiftSpan(@Nullable Double pathLengthBlocks) {
		return pathLengthBlocks != null && pathLengthBlocks <= Config.maxChainLiftSpanBlocks();
	}

	/*
	 *	Measures arc length on a single path edge between two parameters.
	 */
	public static double arcLengthBetween(Level level, CoasterPathEdge edge, double t0, double t1, double partialTickForRender) {
		return arcLengthBetweenInternal(level, edge, t0, t1, partialTickForRender);
	}

	/*
	 *	Clips a planned multi-segment span to at most maxLength blocks from its starting anchor.
	 */
	public static SpanPath truncate(SpanPath path, double maxLength, Level level, double partialTickForRender) {
		if (path.segments().isEmpty() || maxLength <= 0.0) {
			return new SpanPath(List.of(), 0.0);
		}
		// The 1e-9 tolerance keeps a path whose length equals maxLength apart from floating-point
		// error from being cut.
		if (path.totalLength() <= maxLength + 1.0e-9) {
			return path;
		}
		List<PathSegment> out = new ArrayList<>();
		double walked = 0.0;
		for (PathSegment segment : path.segments()) {
			double segLen = arcLengthBetweenInternal(level, segment.edge(), segment.tStart(), segment.tEnd(), partialTickForRender);
			if (walked + segLen <= maxLength + 1.0e-9) {
				out.add(segment);
				walked += segLen;
				continue;
			}
			double remaining = maxLength - walked;
			// When nothing is left to walk, no segment of zero length is added. Otherwise the cut
			// t is linear in the edge parameter. For example, 3 blocks remaining on a 4-block
			// segment running from t 0 to 1 gives a cut at t 0.75.
			if (!(remaining <= 1.0e-9)) {
				double frac = segLen < 1.0e-9 ? 0.0 : remaining / segLen;
				double cutT = Mth.lerp(frac, segment.tStart(), segment.tEnd());
				out.add(new PathSegment(segment.edge(), segment.tStart(), cutT));
				walked = maxLength;
			}
			break;
		}
		return new SpanPath(List.copyOf(out), walked);
	}

	/*
	 *	Samples a planned span at a distance along the path from its starting anchor.
	 */
	public static Vec3 samplePositionAtArcLength(Level level, SpanPath path, double arcLength, double partialTickForRender) {
		GraphHit hit = sampleGraphHitAtArcLength(level, path, arcLength, partialTickForRender);
		return hit == null ? Vec3.ZERO : hit.point();
	}

	/*
	 *	Samples a graph hit at a distance along the path from its starting anchor.
	 */
	@Nullable
	public static GraphHit sampleGraphHitAtArcLength(Level level, SpanPath path, double arcLength, double partialTickForRender) {
		if (path.segments().isEmpty()) {
			return null;
		}
		double target = Mth.clamp(arcLength, 0.0, path.totalLength());
		double walked = 0.0;
		for (PathSegment segment : path.segments()) {
			double segLen = arcLengthBetweenInternal(level, segment.edge(), segment.tStart(), segment.tEnd(), partialTickForRender);
			// The first segment whose end reaches the target holds the point. A target past all
			// the segments falls through to the last segment's end.
			if (walked + segLen >= target - 1.0e-9) {
				double local = target - walked;
				double frac = segLen < 1.0e-9 ? 0.0 : local / segLen;
				double t = Mth.lerp(frac, segment.tStart(), segment.tEnd());
				Vec3 point = samplePositionForArcParameter(level, segment.edge(), t, partialTickForRender);
				return new GraphHit(point, segment.edge(), t);
			}
			walked += segLen;
		}
		PathSegment last = path.segments().getLast();
		Vec3 point = samplePositionForArcParameter(level, last.edge(), last.tEnd(), partialTickForRender);
		return new GraphHit(point, last.edge(), last.tEnd());
	}

	/*
	 *	Resolves the shortest connected path between two picked points on existing edges.
	 */
	@Nullable
	private static SpanPath resolveSpanPathBetween(Level level, List<CoasterPathEdge> edges, int startEdgeIdx, double startT, int endEdgeIdx, double endT, double partialTickForRender) {
		// The exit end is the endpoint farther from startT, so a start at t 0.2 leaves through t
		// 1.0 and a start at t 0.5 also leaves through t 1.0.
		return resolveSpanPathBetween(level, edges, startEdgeIdx, startT, startT <= 0.5 ? 1.0 : 0.0, endEdgeIdx, endT, partialTickForRender);
	}

	/*
	 *	Resolves a connected path that must leave the start edge through a specific free end.
	 */
	@Nullable
	private static SpanPath resolveSpanPathBetween(Level level, List<CoasterPathEdge> edges, int startEdgeIdx, double startT, double startExitT, int endEdgeIdx, double endT, double partialTickForRender) {
		CoasterPathEdge startEdge = edges.get(startEdgeIdx);
		CoasterPathEdge endEdge = edges.get(endEdgeIdx);
		// When both points lie on the same edge, the span is simply the portion between them, even
		// if going round through other edges would be shorter.
		if (startEdgeIdx == endEdgeIdx) {
			double len = arcLengthBetweenInternal(level, startEdge, startT, endT, partialTickForRender);
			return new SpanPath(List.of(new PathSegment(startEdge, startT, endT)), len);
		}

		BlockPos startAnchor = nodeAtT(startEdge, 1.0 - startExitT);
		BlockPos startExitNode = nodeAtT(startEdge, startExitT);
		double baseDist = arcLengthBetweenInternal(level, startEdge, startT, startExitT, partialTickForRender);
		PriorityQueue<NodeDist> queue = new PriorityQueue<>(Comparator.comparingDouble(NodeDist::distance));
		Map<BlockPos, Double> bestDist = new HashMap<>();
		Map<BlockPos, Arrival> cameFrom = new HashMap<>();
		// The search is seeded with the start exit node at the length already walked from startT
		// to that end of the start edge.
		queue.add(new NodeDist(startExitNode, baseDist));
		bestDist.put(startExitNode, baseDist);
		EndCandidate bestEnd = null;

		while (!queue.isEmpty()) {
			NodeDist current = queue.poll();
			double dist = current.distance();
			Double recorded = bestDist.get(current.node());
			// Stale queue entries are skipped. A node can sit in the queue several times because
			// entries are never removed when a shorter distance is found, and the 1e-6 slack
			// absorbs sampling noise in the summed lengths.
			if (recorded == null || dist > recorded + 1.0e-6) {
				continue;
			}

			for (int edgeIdx = 0; edgeIdx < edges.size(); edgeIdx++) {
				CoasterPathEdge edge = edges.get(edgeIdx);
				// Edges whose two ends are the same node cannot move the search anywhere and are
				// ignored.
				if (edge.from().equals(edge.to())) {
					continue;
				}

				BlockPos nextNode;
				double entryT;
				double exitT;
				if (edge.from().equals(current.node())) {
					nextNode = edge.to();
					entryT = 0.0;
					exitT = 1.0;
				} else if (edge.to().equals(current.node())) {
					nextNode = edge.from();
					entryT = 1.0;
					exitT = 0.0;
				} else {
					continue;
				}

				// Going back over the start edge to the node the span began from would double back
				// over track already counted in baseDist, so that move is refused.
				if (edgeIdx == startEdgeIdx && nextNode.equals(startAnchor)) {
					continue;
				}

				// The end edge is only ever entered partway, up to endT, so it records an end
				// candidate instead of relaxing the far node; the search keeps running so a
				// cheaper arrival from the other side can still win.
				if (edgeIdx == endEdgeIdx) {
					double candidate = dist + arcLengthBetweenInternal(level, edge, entryT, endT, partialTickForRender);
					if (bestEnd == null || candidate < bestEnd.distance()) {
						bestEnd = new EndCandidate(candidate, current.node(), entryT);
					}
					continue;
				}

				double candidate = dist + arcLengthBetweenInternal(level, edge, entryT, exitT, partialTickForRender);
				Double prev = bestDist.get(nextNode);
				if (prev == null || candidate + 1.0e-6 < prev) {
					bestDist.put(nextNode, candidate);
					cameFrom.put(nextNode, new Arrival(current.node(), edgeIdx, entryT, exitT));
					queue.add(new NodeDist(nextNode, candidate));
				}
			}
		}

		if (bestEnd == null) {
			return null;
		}

		List<PathSegment> segments = new ArrayList<>();
		// The segments are built backwards from the end hit, following each node's predecessor
		// until the start exit node, and then inserted at the front so the final list runs from
		// start to end.
		segments.add(new PathSegment(endEdge, bestEnd.entryT(), endT));
		BlockPos node = bestEnd.entryNode();
		// If a predecessor is missing, the chain cannot reach the start, so no path is returned
		// instead of a broken one.
		while (node != null && !node.equals(startExitNode)) {
			Arrival arrival = cameFrom.get(node);
			if (arrival == null) {
				return null;
			}
			segments.add(0, new PathSegment(edges.get(arrival.edgeIdx()), arrival.entryT(), arrival.exitT()));
			node = arrival.prevNode();
		}
		segments.add(0, new PathSegment(startEdge, startT, startExitT));
		return new SpanPath(List.copyOf(segments), bestEnd.distance());
	}

	/*
	 *	Resolves which endpoint is considered one end of the selected portion of an edge.
	 */
	private static BlockPos nodeAtT(CoasterPathEdge edge, double t) {
		return t <= 0.5 ? edge.from() : edge.to();
	}

	/*
	 *	Estimates arc length by sampling the local spline between two parameters.
	 */
	private static double arcLengthBetweenInternal(Level level, CoasterPathEdge edge, double t0, double t1, @Nullable Double partialTickForRender) {
		// The parameters are sorted, so the length is the same whichever way the edge is walked.
		double lo = Math.min(t0, t1);
		double hi = Math.max(t0, t1);
		if (hi - lo < 1.0e-9) {
			return 0.0;
		}
		// At least 4 chords are always used. A full edge, from t 0 to 1, uses 16 chords, and a
		// span of 0.3 uses ceil(4.8) = 5.
		int steps = Math.max(4, (int) Math.ceil((hi - lo) * ARC_SAMPLES_PER_UNIT));
		Vec3 prev = samplePositionForArcParameter(level, edge, lo, partialTickForRender);
		double sum = 0.0;
		for (int i = 1; i <= steps; i++) {
			double t = Mth.lerp((double) i / steps, lo, hi);
			Vec3 cur = samplePositionForArcParameter(level, edge, t, partialTickForRender);
			sum += cur.distanceTo(prev);
			prev = cur;
		}
		return sum;
	}

	/*
	 *	Samples plot-local positions for sub-level hosted edges on the client when a partial tick is given, edge positions otherwise.
	 */
	private static Vec3 samplePositionForArcParameter(Level level, CoasterPathEdge edge, double t, @Nullable Double partialTickForRender) {
		// A null partial tick, a server-side level, or an edge not hosted on a sub-level always
		// uses the ordinary edge sampler.
		if (partialTickForRender == null || !level.isClientSide() || !CoasterPathGraphManager.edgeHostedOnPod(level, edge)) {
			return CoasterPathGraphManager.sampleEdgePosition(level, edge, t, partialTickForRender);
		}
		return CoasterPathGraphManager.sampleEdgePositionZoneLocal(level, edge, t);
	}

	/*
	 *	Finds an edge by identity in the graph's edge list.
	 */
	private static int indexOfEdge(List<CoasterPathEdge> edges, CoasterPathEdge target) {
		for (int i = 0; i < edges.size(); i++) {
			// Edges are matched by reference, so an equal but different edge object is not found
			// and leads to a null span.
			if (edges.get(i) == target) {
				return i;
			}
		}
		return -1;
	}

	/*
	 *	One selected portion of an existing painted path edge.
	 */
	public record PathSegment(CoasterPathEdge edge, double tStart, double tEnd) {
	}

	/*
	 *	A connected chain of selected path-edge portions.
	 */
	public record SpanPath(List<PathSegment> segments, double totalLength) {
	}

	/*
	 *	Dijkstra queue entry for graph traversal.
	 */
	private record NodeDist(BlockPos node, double distance) {
	}

	/*
	 *	Predecessor data used to reconstruct a shortest path.
	 */
	private record Arrival(BlockPos prevNode, int edgeIdx, double entryT, double exitT) {
	}

	/*
	 *	Best painted path arrival at the end graph hit.
	 */
	private record EndCandidate(double distance, BlockPos entryNode, double entryT) {
	}

	/*
	 *	Cached arc-length baseline for one span path, used to map arc lengths to points.
	 */
	public static final class SpanArcSampler {

		private final SpanPath path;
		private final double[] cumulativeEnds;

		private SpanArcSampler(SpanPath path, double[] cumulativeEnds) {
			this.path = path;
			this.cumulativeEnds = cumulativeEnds;
		}

		/*
		 *	Caches per-segment arc lengths once so points can be sampled repeatedly.
		 */
		public static SpanArcSampler of(Level level, SpanPath path, double partialTickForRender) {
			return of(level, path, Double.valueOf(partialTickForRender));
		}

		/*
		 *	Accepts a null partial tick, which always samples through the edge position sampler.
		 */
		public static SpanArcSampler of(Level level, SpanPath path, @Nullable Double partialTickForRender) {
			List<PathSegment> segments = path.segments();
			// cumulative[i] is the arc length at the start of segment i, and the last slot is the
			// total length. For example, segments of 2 and 3 blocks give [0, 2, 5].
			double[] cumulative = new double[segments.size() + 1];
			for (int i = 0; i < segments.size(); i++) {
				PathSegment segment = segments.get(i);
				cumulative[i + 1] = cumulative[i] + arcLengthBetweenInternal(level, segment.edge(), segment.tStart(), segment.tEnd(), partialTickForRender);
			}
			return new SpanArcSampler(path, cumulative);
		}

		public SpanPath path() {
			return path;
		}

		public double totalLength() {
			return cumulativeEnds.length == 0 ? 0.0 : cumulativeEnds[cumulativeEnds.length - 1];
		}

		@Nullable
		public GraphHit sampleGraphHit(Level level, double arcLength, double partialTickForRender) {
			return sampleGraphHit(level, arcLength, Double.valueOf(partialTickForRender));
		}

		@Nullable
		public GraphHit sampleGraphHit(Level level, double arcLength, @Nullable Double partialTickForRender) {
			if (path.segments().isEmpty()) {
				return null;
			}
			double target = Mth.clamp(arcLength, 0.0, totalLength());
			int segIdx = segmentIndexAt(target);
			PathSegment segment = path.segments().get(segIdx);
			double segStart = cumulativeEnds[segIdx];
			double segLen = cumulativeEnds[segIdx + 1] - segStart;
			double frac = segLen < 1.0e-9 ? 0.0 : (target - segStart) / segLen;
			double t = Mth.lerp(frac, segment.tStart(), segment.tEnd());
			Vec3 point = samplePositionForArcParameter(level, segment.edge(), t, partialTickForRender);
			return new GraphHit(point, segment.edge(), t);
		}

		/**
		 * Binary search for the last segment whose start is at or before the arc length. The bound
		 * is segments.size() - 1, so the index always names an existing segment.
		 */
		private int segmentIndexAt(double arcLength) {
			int lo = 0;
			int hi = path.segments().size() - 1;
			while (lo < hi) {
				// The midpoint is rounded up so that setting lo = mid always makes progress and
				// the loop cannot stall.
				int mid = (lo + hi + 1) >>> 1;
				if (cumulativeEnds[mid] <= arcLength + 1.0e-9) {
					lo = mid;
				} else {
					hi = mid - 1;
				}
			}
			return lo;
		}
	}

}
