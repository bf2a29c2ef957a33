/*
 * Client-side debug drawing of the coaster path graph through Create's Outliner. Each render call
 * finds the anchor block under the crosshair and collects every edge connected to it through
 * shared endpoints. It stores that set's size and the trace endpoint world positions in static
 * fields that the getters return. It then draws a three-axis cross at each endpoint and a short
 * normal line at each node within 96 blocks, highlighting nodes that end a connected edge.
 * clearContinuityTraceState resets the static state between uses.
 */
package dev.samp.sampcoasters.track.graph;

import com.zurrtum.create.catnip.data.Pair;
import com.zurrtum.create.client.catnip.outliner.Outliner;

import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlock;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

@Environment(EnvType.CLIENT)
public class CoasterPathGraphDebugRenderer {
	/** Line colors for path node normals (RGB). */
	private static final int DEFAULT_NODE = 0x39A0ED;
	private static final int HIGHLIGHT_NODE = 0xE6DB74;
	/** World markers at continuity-trace endpoints. */
	private static final int TRACE_ENDPOINT_MARKER = 0xFF32FF;

	/**
	 * Replaced wholesale on each render, never mutated in place.
	 */
	private static List<Vec3> lastContinuityTraceEndpointWorld = List.of();
	private static int lastContinuityHighlightEdgeCount;

	private CoasterPathGraphDebugRenderer() {
	}

	public static void clearContinuityTraceState() {
		lastContinuityTraceEndpointWorld = List.of();
		lastContinuityHighlightEdgeCount = 0;
	}

	public static List<Vec3> getLastContinuityTraceEndpointWorldPositions() {
		return lastContinuityTraceEndpointWorld;
	}

	public static int getLastContinuityHighlightEdgeCount() {
		return lastContinuityHighlightEdgeCount;
	}

	public static void render(Level level, CoasterPathGraph graph) {
		Minecraft mc = Minecraft.getInstance();
		Entity cameraEntity = mc.getCameraEntity();
		// Returning here leaves the previous trace state in place.
		if (cameraEntity == null) {
			return;
		}
		Vec3 camera = cameraEntity.getEyePosition();
		final double drawDist = 96.0;

		// When the crosshair is not on an anchor, the highlight set is empty, the count becomes 0
		// and endpoints are computed for no edges.
		BlockPos lookTrack = crosshairCoasterAnchorPos(mc, level);
		Set<Integer> highlightEdges = lookTrack == null
				? Set.of()
				: edgeIndicesConnectedToBlock(level, graph, lookTrack);
		lastContinuityHighlightEdgeCount = highlightEdges.size();
		lastContinuityTraceEndpointWorld = CoasterPathTraceEndpoints.pathEndpointWorldPositions(level, graph, highlightEdges);
		Set<BlockPos> highlightEndpoints = endpointsOfEdges(graph, highlightEdges);

		for (int ei = 0; ei < lastContinuityTraceEndpointWorld.size(); ei++) {
			Vec3 c = lastContinuityTraceEndpointWorld.get(ei);
			if (c.distanceTo(camera) > drawDist) {
				continue;
			}
			double s = 0.22;
			// Keys include the loop index so each endpoint gets its own outline slots; each
			// segment spans 2 × 0.22 = 0.44 blocks.
			Outliner.getInstance().showLine(Pair.of("coaster_trace_ep_a", ei), c.add(-s, 0, 0), c.add(s, 0, 0))
					.colored(TRACE_ENDPOINT_MARKER)
					.lineWidth(1 / 8f);
			Outliner.getInstance().showLine(Pair.of("coaster_trace_ep_b", ei), c.add(0, -s, 0), c.add(0, s, 0))
					.colored(TRACE_ENDPOINT_MARKER)
					.lineWidth(1 / 8f);
			Outliner.getInstance().showLine(Pair.of("coaster_trace_ep_c", ei), c.add(0, 0, -s), c.add(0, 0, s))
					.colored(TRACE_ENDPOINT_MARKER)
					.lineWidth(1 / 8f);
		}

		for (CoasterPathNode node : graph.nodes()) {
			Vec3 p = CoasterPathGraphManager.sampleNodePosition(level, node);
			if (p.distanceTo(camera) > drawDist) {
				continue;
			}
			boolean hi = highlightEndpoints.contains(node.pos());
			Vec3 n = CoasterPathGraphManager.podWorldDirection(level, node.pos(), node.normal()).normalize();
			Outliner.getInstance().showLine(Pair.of("coaster_node_normal", node.pos()), p, p.add(n.scale(0.45)))
					.colored(hi ? HIGHLIGHT_NODE : DEFAULT_NODE)
					.lineWidth(1 / 16f);
		}
	}

	/** Position of the coaster anchor block under the crosshair, or {@code null}. */
	@Nullable
	private static BlockPos crosshairCoasterAnchorPos(Minecraft mc, Level level) {
		if (mc.hitResult instanceof BlockHitResult bhr && bhr.getType() == HitResult.Type.BLOCK) {
			BlockPos pos = bhr.getBlockPos();
			if (level.getBlockState(pos).getBlock() instanceof CoasterAnchorpointBlock) {
				return pos;
			}
		}
		return null;
	}

	/**
	 * Edge indices BFS-connected (through shared endpoint nodes) starting from edges that touch {@code block}.
	 */
	private static Set<Integer> edgeIndicesConnectedToBlock(Level level, CoasterPathGraph graph, BlockPos block) {
		List<CoasterPathEdge> edges = graph.edges();
		if (edges.isEmpty()) {
			return Set.of();
		}
		Map<BlockPos, List<Integer>> posToEdgeIndices = new HashMap<>();
		for (int i = 0; i < edges.size(); i++) {
			CoasterPathEdge e = edges.get(i);
			posToEdgeIndices.computeIfAbsent(e.from(), k -> new ArrayList<>()).add(i);
			// A self-loop edge is listed once under its single position.
			if (!e.from().equals(e.to())) {
				posToEdgeIndices.computeIfAbsent(e.to(), k -> new ArrayList<>()).add(i);
			}
		}
		ArrayDeque<Integer> q = new ArrayDeque<>();
		boolean[] seen = new boolean[edges.size()];
		for (int i = 0; i < edges.size(); i++) {
			// Seeds include edges whose sampled curve passes through the block, not only edges
			// ending there.
			if (edgeTouchesBlock(level, edges.get(i), block)) {
				if (!seen[i]) {
					seen[i] = true;
					q.addLast(i);
				}
			}
		}
		if (q.isEmpty()) {
			return Set.of();
		}
		// Expands through both endpoints until no new edge appears, giving the whole connected
		// component: with edges A–B, B–C and D–E, looking at A yields indices {0, 1}.
		while (!q.isEmpty()) {
			int cur = q.removeFirst();
			CoasterPathEdge e = edges.get(cur);
			for (BlockPos end : List.of(e.from(), e.to())) {
				List<Integer> neigh = posToEdgeIndices.get(end);
				if (neigh == null) {
					continue;
				}
				for (int j : neigh) {
					if (!seen[j]) {
						seen[j] = true;
						q.addLast(j);
					}
				}
			}
		}
		Set<Integer> out = new HashSet<>();
		for (int i = 0; i < seen.length; i++) {
			if (seen[i]) {
				out.add(i);
			}
		}
		return out;
	}

	private static Set<BlockPos> endpointsOfEdges(CoasterPathGraph graph, Set<Integer> edgeIndices) {
		Set<BlockPos> out = new HashSet<>();
		List<CoasterPathEdge> edges = graph.edges();
		for (int i : edgeIndices) {
			// Out-of-range indices are skipped rather than thrown on.
			if (i < 0 || i >= edges.size()) {
				continue;
			}
			CoasterPathEdge e = edges.get(i);
			out.add(e.from());
			out.add(e.to());
		}
		return out;
	}

	private static boolean edgeTouchesBlock(Level level, CoasterPathEdge edge, BlockPos pos) {
		if (edge.from().equals(pos) || edge.to().equals(pos)) {
			return true;
		}
		// Samples 25 points (t = k/24) for Bezier edges and 9 otherwise, testing the block that
		// contains each; a block crossed between samples can be missed.
		if (edge.bezier() != null) {
			for (int s = 0; s <= 24; s++) {
				Vec3 v = CoasterPathGraphManager.sampleEdgePosition(level, edge, s / 24.0);
				if (BlockPos.containing(v).equals(pos)) {
					return true;
				}
			}
		} else {
			for (int k = 0; k <= 8; k++) {
				Vec3 v = CoasterPathGraphManager.sampleEdgePosition(level, edge, k / 8.0);
				if (BlockPos.containing(v).equals(pos)) {
					return true;
				}
			}
		}
		return false;
	}

}
