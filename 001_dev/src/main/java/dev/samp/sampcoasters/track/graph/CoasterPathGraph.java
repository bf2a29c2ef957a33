/*
 * Keeps a coaster track graph as nodes keyed by anchor position plus an ordered edge list, with a
 * per-chunk index of node positions kept in step with the node map so chunk cleanup can find nodes
 * without scanning all of them. Every edge change goes through invalidateEdgeSpatialCache, which
 * drops the cached per-edge bounds and bumps the revision. ensureEdgeCenterlineBounds then
 * rebuilds those bounds lazily from positions sampled through CoasterPathGraphManager. write and
 * read round-trip the graph through NBT. read and replaceFrom fill the maps directly and then
 * rebuild the chunk index. Edge indices are list positions, so a removal shifts every later index.
 */
package dev.samp.sampcoasters.track.graph;

import com.zurrtum.create.catnip.math.VecHelper;
import com.zurrtum.create.content.trains.track.BezierConnection;

import dev.samp.sampcoasters.compat.NbtCompat;
import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlockEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class CoasterPathGraph {
	/**
	 * Keyed by node position; upsertNode replaces any node already stored at the same position.
	 */
	private final Map<BlockPos, CoasterPathNode> nodes = new HashMap<>();
	private final List<CoasterPathEdge> edges = new ArrayList<>();
	/** Chunk → node positions in that chunk. */
	private final Map<Long, Set<BlockPos>> nodesByChunk = new HashMap<>();
	/**
	 * Bounds cache used while no edge is anchored on a sub-level; null means it must be rebuilt.
	 */
	@Nullable
	private List<double[]> edgeCenterlineBounds;
	/**
	 * Game time at which the pose-dependent list was built; invalidateEdgeSpatialCache resets it
	 * together with the list.
	 */
	private long edgeCenterlineBoundsPoseDependentTick = Long.MIN_VALUE;
	@Nullable
	private List<double[]> edgeCenterlineBoundsPoseDependent;
	/**
	 * Bumped only through invalidateEdgeSpatialCache, so node upserts and node-only removals leave
	 * it unchanged.
	 */
	private int revision;

	/** Incremented when the edges change or the graph is cleared. */
	public int revision() {
		return revision;
	}

	/**
	 * Invalidates the cache and bumps the revision even when the graph was already empty.
	 */
	public void clear() {
		nodes.clear();
		edges.clear();
		nodesByChunk.clear();
		invalidateEdgeSpatialCache();
	}

	/**
	 * Only a new position is indexed, because replacing a node keeps the same chunk entry; the
	 * bounds cache and revision are not touched.
	 */
	public void upsertNode(CoasterPathNode node) {
		BlockPos pos = node.pos();
		CoasterPathNode previous = nodes.put(pos, node);
		if (previous == null) {
			indexNode(pos);
		}
	}

	/**
	 * Shifting right by 4 floors the coordinate to its chunk: x = -1 gives chunk -1 and x = 17
	 * gives chunk 1.
	 */
	private static long chunkKey(BlockPos pos) {
		return ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4);
	}

	private void indexNode(BlockPos pos) {
		// Stores an immutable copy so the set entry's hash cannot change if the caller's BlockPos
		// is mutable.
		nodesByChunk.computeIfAbsent(chunkKey(pos), k -> new HashSet<>()).add(pos.immutable());
	}

	private void unindexNode(BlockPos pos) {
		long key = chunkKey(pos);
		Set<BlockPos> set = nodesByChunk.get(key);
		if (set != null) {
			set.remove(pos);
			// Empty sets are dropped so that lookups for chunks without nodes return null and exit
			// early.
			if (set.isEmpty()) {
				nodesByChunk.remove(key);
			}
		}
	}

	/**
	 * Needed after code fills the nodes map without going through indexNode.
	 */
	private void rebuildChunkIndex() {
		nodesByChunk.clear();
		for (BlockPos pos : this.nodes.keySet()) {
			indexNode(pos);
		}
	}

	/**
	 * Removes graph nodes (and any edges touching them) for block positions in {@code chunk} that are no longer
	 * anchor block entities.
	 *
	 * @return {@code true} if the graph was modified.
	 */
	public boolean removeGhostNodesMissingAnchors(LevelChunk chunk) {
		// The packed chunk key here must equal chunkKey's packing for the same chunk, or nodes
		// would not be found.
		Set<BlockPos> inChunk = this.nodesByChunk.get(chunk.getPos().pack());
		if (inChunk == null || inChunk.isEmpty()) {
			return false;
		}
		// Ghosts are collected first because removeNodesIn modifies inChunk through unindexNode,
		// which would break this iteration.
		Set<BlockPos> ghosts = null;
		for (BlockPos pos : inChunk) {
			if (!(chunk.getBlockEntity(pos) instanceof CoasterAnchorpointBlockEntity)) {
				if (ghosts == null) {
					ghosts = new HashSet<>();
				}
				ghosts.add(pos);
			}
		}
		if (ghosts == null || ghosts.isEmpty()) {
			return false;
		}
		// Edges go first so that pruneOrphanNodes can also remove live nodes, even in other
		// chunks, whose only edges led to a ghost.
		this.removeEdgesTouching(ghosts);
		this.removeNodesIn(ghosts);
		this.pruneOrphanNodes();
		return true;
	}

	/**
	 * Does not check for duplicates or create endpoint nodes.
	 */
	public void addEdge(CoasterPathEdge edge) {
		edges.add(edge);
		invalidateEdgeSpatialCache();
	}

	private void invalidateEdgeSpatialCache() {
		edgeCenterlineBounds = null;
		edgeCenterlineBoundsPoseDependent = null;
		edgeCenterlineBoundsPoseDependentTick = Long.MIN_VALUE;
		revision++;
	}

	/**
	 * Checks both endpoints of every edge and runs on each ensureEdgeCenterlineBounds call.
	 */
	private boolean graphIncludesSubLevelAnchoredEdges(Level level) {
		for (CoasterPathEdge e : edges) {
			if (CoasterPathGraphManager.anchorBlockIsOnPod(level, e.from())
					|| CoasterPathGraphManager.anchorBlockIsOnPod(level, e.to())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Both accessors expose live internal collections; changes made through them skip
	 * invalidateEdgeSpatialCache, so the cache and revision would not follow.
	 */
	public Collection<CoasterPathNode> nodes() {
		return nodes.values();
	}

	public List<CoasterPathEdge> edges() {
		return edges;
	}

	/**
	 * Index of the edge in {@link #edges()}, or {@code -1} if not found. Tries referential equality first, then
	 * matches a stored edge with the same from and to positions.
	 */
	public int indexOfEdge(CoasterPathEdge edge) {
		for (int i = 0; i < this.edges.size(); i++) {
			CoasterPathEdge candidate = this.edges.get(i);
			if (candidate == edge) {
				return i;
			}
		}
		// Direction matters: a stored edge A→B does not match a query B→A.
		for (int i = 0; i < this.edges.size(); i++) {
			CoasterPathEdge candidate = this.edges.get(i);
			if (candidate.from().equals(edge.from()) && candidate.to().equals(edge.to())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Whether the two edge indices are the same edge, or share an anchor endpoint (from/to matches).
	 */
	public boolean edgesAreSameOrDirectNeighbors(int idxA, int idxB) {
		// Negative indices fail first; two equal non-negative indices return true before the range
		// check.
		if (idxA < 0 || idxB < 0) {
			return false;
		}
		if (idxA == idxB) {
			return true;
		}
		if (idxA >= this.edges.size() || idxB >= this.edges.size()) {
			return false;
		}
		return edgesShareAnchorEndpoint(this.edges.get(idxA), this.edges.get(idxB));
	}

	private static boolean edgesShareAnchorEndpoint(CoasterPathEdge a, CoasterPathEdge b) {
		BlockPos af = a.from();
		BlockPos at = a.to();
		BlockPos bf = b.from();
		BlockPos bt = b.to();
		// Checks all four pairings, so edge direction does not matter.
		return af.equals(bf) || af.equals(bt) || at.equals(bf) || at.equals(bt);
	}

	/**
	 * World-space axis-aligned bounds for each edge in {@code [minX,minY,minZ,maxX,maxY,maxZ]}, same order as {@link #edges()}.
	 * Cached until the graph changes; when any edge is anchored on a sub-level, recomputed once per game tick.
	 */
	public List<double[]> ensureEdgeCenterlineBounds(Level level) {
		boolean poseDependent = this.graphIncludesSubLevelAnchoredEdges(level);
		// The size comparison also ensures there is exactly one box per current edge.
		if (!poseDependent && this.edgeCenterlineBounds != null && this.edgeCenterlineBounds.size() == this.edges.size()) {
			return this.edgeCenterlineBounds;
		}
		// Pose-dependent bounds are rebuilt at most once per game tick while the edge count stays
		// the same.
		if (poseDependent) {
			long tick = level.getGameTime();
			if (this.edgeCenterlineBoundsPoseDependent != null
					&& tick == this.edgeCenterlineBoundsPoseDependentTick
					&& this.edgeCenterlineBoundsPoseDependent.size() == this.edges.size()) {
				return this.edgeCenterlineBoundsPoseDependent;
			}
		}
		List<double[]> list = new ArrayList<>(this.edges.size());
		for (CoasterPathEdge edge : this.edges) {
			list.add(computeCenterlineAabb(level, edge));
		}
		// The two caches are kept separately, so pose-dependent rebuilds leave the static list
		// untouched.
		if (!poseDependent) {
			this.edgeCenterlineBounds = list;
		} else {
			this.edgeCenterlineBoundsPoseDependentTick = level.getGameTime();
			this.edgeCenterlineBoundsPoseDependent = list;
		}
		return list;
	}

	private static double[] computeCenterlineAabb(Level level, CoasterPathEdge edge) {
		// Starting at ±infinity makes the first expand set both min and max to that point; every
		// branch below samples at least two points.
		double[] b = {
				Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY,
				Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY
		};
		if (edge.bezier() != null) {
			// Nine evenly spaced samples across the manager's t range: for a range of [0.2, 0.6]
			// they are t = 0.2, 0.25, …, 0.6.
			if (CoasterPathGraphManager.isCoasterGraphBezier(edge.bezier())) {
				double[] tRange = CoasterPathGraphManager.coasterBezierSampleTRange(level, edge);
				for (int s = 0; s <= 8; s++) {
					double t = Mth.lerp(s / 8.0, tRange[0], tRange[1]);
					expand(b, CoasterPathGraphManager.sampleEdgePosition(level, edge, t));
				}
			} else {
				for (int s = 0; s <= 8; s++) {
					expand(b, CoasterPathGraphManager.sampleEdgePosition(level, edge, s / 8.0));
				}
			}
		} else if (edge.straightFromWorld() != null && edge.straightToWorld() != null) {
			expand(b, CoasterPathGraphManager.sampleEdgePosition(level, edge, 0.0));
			expand(b, CoasterPathGraphManager.sampleEdgePosition(level, edge, 1.0));
		} else {
			expand(b, CoasterPathGraphManager.sampleEdgePosition(level, edge, 0.0));
			expand(b, CoasterPathGraphManager.sampleEdgePosition(level, edge, 1.0));
		}
		return b;
	}

	/**
	 * Layout of b is {minX, minY, minZ, maxX, maxY, maxZ}.
	 */
	private static void expand(double[] b, Vec3 p) {
		b[0] = Math.min(b[0], p.x);
		b[1] = Math.min(b[1], p.y);
		b[2] = Math.min(b[2], p.z);
		b[3] = Math.max(b[3], p.x);
		b[4] = Math.max(b[4], p.y);
		b[5] = Math.max(b[5], p.z);
	}

	/**
	 * Removes nodes only; edges touching them stay unless removeEdgesTouching is also called.
	 */
	public void removeNodesIn(Set<BlockPos> region) {
		for (BlockPos p : region) {
			if (nodes.remove(p) != null) {
				this.unindexNode(p);
			}
		}
	}

	public void removeEdgesTouching(Set<BlockPos> region) {
		boolean removed = edges.removeIf(e -> region.contains(e.from()) || region.contains(e.to()));
		if (removed) {
			invalidateEdgeSpatialCache();
		}
	}

	/**
	 * Prunes orphans even when no edge was removed.
	 */
	public void removeEdgesTouchingEndpointsIn(BoundingBox bbox) {
		boolean removed = edges.removeIf(e -> bbox.isInside(e.from()) || bbox.isInside(e.to()));
		if (removed) {
			invalidateEdgeSpatialCache();
		}
		pruneOrphanNodes();
	}

	/**
	 * Any node no edge references is removed, including a node upserted before its edges were
	 * added.
	 */
	public void pruneOrphanNodes() {
		Set<BlockPos> used = new HashSet<>();
		for (CoasterPathEdge e : edges) {
			used.add(e.from());
			used.add(e.to());
		}
		nodes.keySet().removeIf(p -> {
			if (used.contains(p)) {
				return false;
			}
			// Unindexes before removeIf drops the entry from the backing nodes map.
			this.unindexNode(p);
			return true;
		});
	}

	/**
	 * Edges are written in list order, so their indices survive a round trip; node order follows
	 * HashMap iteration.
	 */
	public CompoundTag write(HolderLookup.Provider registries) {
		ListTag nodeList = new ListTag();
		for (CoasterPathNode n : nodes.values()) {
			CompoundTag t = new CompoundTag();
			t.put("Pos", NbtCompat.writeBlockPos(n.pos()));
			t.put("Normal", VecHelper.writeNBT(n.normal()));
			nodeList.add(t);
		}

		ListTag edgeList = new ListTag();
		for (CoasterPathEdge e : edges) {
			CompoundTag t = new CompoundTag();
			t.put("From", NbtCompat.writeBlockPos(e.from()));
			t.put("To", NbtCompat.writeBlockPos(e.to()));
			t.putDouble("Roll0", e.rollStart());
			t.putDouble("Roll1", e.rollEnd());
			t.putInt("TangentSign", e.tangentSign());
			if (e.bezier() != null) {
				t.putBoolean("Curve", true);
				t.put("Bezier", BezierConnection.CODEC.encodeStart(NbtOps.INSTANCE, e.bezier()).getOrThrow());
			} else {
				t.putBoolean("Curve", false);
				// Straight world points are written only when both are present; read falls back to
				// a plain edge otherwise.
				if (e.straightFromWorld() != null && e.straightToWorld() != null) {
					t.put("StraightA", VecHelper.writeNBT(e.straightFromWorld()));
					t.put("StraightB", VecHelper.writeNBT(e.straightToWorld()));
				}
			}
			edgeList.add(t);
		}

		CompoundTag out = new CompoundTag();
		out.put("Nodes", nodeList);
		out.put("Edges", edgeList);
		return out;
	}

	public static CoasterPathGraph read(CompoundTag tag, HolderLookup.Provider registries) {
		CoasterPathGraph g = new CoasterPathGraph();
		ListTag nodeList = tag.getListOrEmpty("Nodes");
		for (int i = 0; i < nodeList.size(); i++) {
			CompoundTag nt = nodeList.getCompoundOrEmpty(i);
			// A missing position throws here, as does a Bezier that fails to parse.
			BlockPos pos = NbtCompat.readBlockPos(nt, "Pos").orElseThrow();
			Vec3 normal = VecHelper.readNBT(nt.getListOrEmpty("Normal"));
			// A direct put skips indexNode, which rebuildChunkIndex covers at the end; a duplicate
			// position keeps the later entry.
			g.nodes.put(pos, new CoasterPathNode(pos, normal));
		}

		ListTag edgeList = tag.getListOrEmpty("Edges");
		for (int i = 0; i < edgeList.size(); i++) {
			CompoundTag et = edgeList.getCompoundOrEmpty(i);
			BlockPos from = NbtCompat.readBlockPos(et, "From").orElseThrow();
			BlockPos to = NbtCompat.readBlockPos(et, "To").orElseThrow();
			double r0 = et.getDoubleOr("Roll0", 0.0);
			double r1 = et.getDoubleOr("Roll1", 0.0);
			// A missing TangentSign reads as 1, while a stored one keeps its value.
			int tangentSign = et.contains("TangentSign") ? et.getIntOr("TangentSign", 0) : 1;
			if (et.getBooleanOr("Curve", false)) {
				BezierConnection bc = BezierConnection.CODEC.parse(
						NbtOps.INSTANCE,
						et.getCompoundOrEmpty("Bezier")
				).getOrThrow();
				g.edges.add(new CoasterPathEdge(from, to, null, null, bc, r0, r1, tangentSign));
			} else {
				if (et.contains("StraightA") && et.contains("StraightB")) {
					Vec3 a = VecHelper.readNBT(et.getListOrEmpty("StraightA"));
					Vec3 b = VecHelper.readNBT(et.getListOrEmpty("StraightB"));
					// Edges with stored straight points always load with rolls of 0, whatever
					// Roll0 and Roll1 hold.
					g.edges.add(new CoasterPathEdge(from, to, a, b, null, 0.0, 0.0, tangentSign));
				} else {
					g.edges.add(new CoasterPathEdge(from, to, null, null, null, r0, r1, tangentSign));
				}
			}
		}
		// Edge endpoints are not checked against the loaded nodes.
		g.rebuildChunkIndex();

		return g;
	}

	/**
	 * Replaces all nodes and edges with those of {@code other} (node and edge objects are shared, not deep-copied).
	 */
	public void replaceFrom(CoasterPathGraph other) {
		// clear drops the caches and bumps the revision before the copy, so the new edges are
		// never served stale bounds.
		this.clear();
		for (CoasterPathNode n : other.nodes.values()) {
			this.nodes.put(n.pos(), n);
		}
		this.edges.addAll(other.edges);
		this.rebuildChunkIndex();
	}
}
