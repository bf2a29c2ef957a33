/*
 * Keeps the per-dimension coaster path graph in step with the anchor block entities. A change
 * enters through touch or afterPodBulkMove, which pick out anchor positions and widen them into a
 * region; updateRegionWithFixedRegion then clears that region from the saved graph and rebuilds
 * its curve edges from each anchor's peer curves. Inside runBatchUpdate, seeds, fake-track changes
 * and block syncs are held in static sets shared by every caller. They are applied once, when the
 * outermost batch closes, against that call's level.
 */
package dev.samp.sampcoasters.track.graph;

import com.zurrtum.create.content.trains.track.BezierConnection;

import dev.samp.sampcoasters.track.anchor.AnchorPeerFakeTracks;
import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlock;
import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlockEntity;
import dev.samp.sampcoasters.track.chainlift.ChainLiftSpanPathCache;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Coaster centralized track propagation facade.
 *
 * <p>Updates the path graph from anchor block entities when anchors are touched.</p>
 */
public final class CoasterTrackPropagator {
	/**
	 * Upper bound on positions gathered by unionComponents, 16 * 1024 = 16384, so one connected
	 * track cannot grow the region without limit.
	 */
	private static final int MAX_COMPONENT = 16 * 1024;

	/**
	 * Nesting counter for runBatchUpdate; work is deferred while it is above zero and flushed when
	 * it drops back to zero.
	 */
	private static int batchDepth;
	/**
	 * Anchor seeds from touch calls made during a batch; the linked set drops duplicates and keeps
	 * first-touch order.
	 */
	private static final Set<BlockPos> batchSeeds = new LinkedHashSet<>();
	/**
	 * Positions whose anchor notifyUpdate is postponed until the batch ends.
	 */
	private static final Set<BlockPos> batchBlockSync = new LinkedHashSet<>();
	/** Positions needing {@link CoasterAnchorpointBlockEntity#syncAnchorVisualBlockStateDeferred()} after batch. */
	private static final Set<BlockPos> batchVisualStateSync = new LinkedHashSet<>();
	/** Fake-track mutations deferred until batch end. */
	private static final List<BezierConnection> batchFakeTrackRemoves = new ArrayList<>();
	private static final List<BezierConnection> batchFakeTrackAdds = new ArrayList<>();

	private CoasterTrackPropagator() {}

	public static boolean isBatching() {
		return batchDepth > 0;
	}

	/**
	 * When in a {@link #runBatchUpdate} scope, defer the anchor block entity's {@code notifyUpdate}
	 * until the scope closes.
	 */
	public static boolean scheduleBlockSyncIfBatching(BlockPos pos) {
		// Returning false tells the caller no batch is open, so it must sync at once.
		if (batchDepth <= 0 || pos == null) {
			return false;
		}
		// An immutable copy is stored because a mutable position could change after it is queued.
		batchBlockSync.add(pos.immutable());
		return true;
	}

	/** Defer {@code syncAnchorVisualBlockStateDeferred} while batching. */
	public static boolean scheduleVisualBlockStateSync(BlockPos pos) {
		if (batchDepth <= 0 || pos == null) {
			return false;
		}
		batchVisualStateSync.add(pos.immutable());
		return true;
	}

	/**
	 * Only the primary half of a connection is acted on, so the fake tracks along one curve are
	 * handled once, not once per end.
	 */
	public static void manageFakeTracks(ServerLevel level, BezierConnection bc, boolean remove) {
		if (!bc.isPrimary()) {
			return;
		}
		if (batchDepth > 0) {
			if (remove) {
				// A pending add for the same curve is dropped, so a later remove wins.
				batchFakeTrackAdds.removeIf(a -> a.bePositions.getFirst().equals(bc.bePositions.getFirst())
					&& a.bePositions.getSecond().equals(bc.bePositions.getSecond()));
				// Removes are queued apart from adds because the flush applies every remove before
				// any add.
				batchFakeTrackRemoves.add(bc);
			} else {
				batchFakeTrackAdds.add(bc);
			}
		} else {
			// Outside a batch the fake tracks are changed immediately.
			AnchorPeerFakeTracks.manageFakeTracksAlong(level, bc, remove);
		}
	}

	/**
	 * Nested calls only raise the depth; graph rebuild and deferred work run once, when the
	 * outermost call returns.
	 */
	public static void runBatchUpdate(ServerLevel level, Runnable work) {
		batchDepth++;
		try {
			work.run();
		} finally {
			// The decrement sits in finally so an exception from work cannot leave the class stuck
			// in batching mode.
			batchDepth--;
			if (batchDepth == 0) {
				try {
					if (!batchSeeds.isEmpty()) {
						// The seeds are copied and the shared set emptied before the rebuild, so
						// it is empty again whatever the rebuild does.
						Set<BlockPos> seeds = new LinkedHashSet<>(batchSeeds);
						batchSeeds.clear();
						updateRegion(level, seeds);
					}
				} finally {
					// The deferred flush is in its own finally, so queued fake-track and sync work
					// is applied and cleared even if the rebuild throws.
					flushBatchDeferredWork(level);
				}
			}
		}
	}

	/** After {@link #updateRegion}: coalesced fake-track mutations and block/client syncs. */
	private static void flushBatchDeferredWork(ServerLevel level) {
		// Order is fake-track removes, then adds, then visual block states, then notifyUpdate;
		// positions whose block entity is no longer an anchor are skipped.
		for (BezierConnection bc : batchFakeTrackRemoves) {
			AnchorPeerFakeTracks.manageFakeTracksAlong(level, bc, true);
		}
		batchFakeTrackRemoves.clear();
		for (BezierConnection bc : batchFakeTrackAdds) {
			AnchorPeerFakeTracks.manageFakeTracksAlong(level, bc, false);
		}
		batchFakeTrackAdds.clear();
		for (BlockPos p : batchVisualStateSync) {
			if (level.getBlockEntity(p) instanceof CoasterAnchorpointBlockEntity be) {
				be.syncAnchorVisualBlockStateDeferred();
			}
		}
		batchVisualStateSync.clear();
		for (BlockPos p : batchBlockSync) {
			if (level.getBlockEntity(p) instanceof CoasterAnchorpointBlockEntity be) {
				be.notifyUpdate();
			}
		}
		batchBlockSync.clear();
	}

	/**
	 * Non-anchor positions are dropped; if none remain, nothing happens, and during a batch the
	 * seeds wait for the batch end.
	 */
	public static void touch(ServerLevel level, Collection<BlockPos> positions) {
		Set<BlockPos> seeds = collectAnchorSeeds(level, positions);
		if (seeds.isEmpty()) {
			return;
		}
		if (batchDepth > 0) {
			batchSeeds.addAll(seeds);
		} else {
			updateRegion(level, seeds);
		}
	}

	/**
	 * After anchors are moved in bulk: immediately rebuild graph nodes and edges from the
	 * {@link CoasterAnchorpointBlockEntity} peer curves of the affected components.
	 *
	 * @param vacatedWorldCells world positions each podded BE was removed from
	 * @param placedCells        world positions of the new pods (after move)
	 */
	public static void afterPodBulkMove(ServerLevel level, Set<BlockPos> vacatedWorldCells, Set<BlockPos> placedCells) {
		// The region is built in two parts. The first is the full connected components of the
		// anchors now at the placed cells or next to a vacated cell. The second is the vacated
		// cells themselves.
		if (vacatedWorldCells.isEmpty() && placedCells.isEmpty()) {
			return;
		}
		Set<BlockPos> seeds = new HashSet<>();
		for (BlockPos p : placedCells) {
			if (p != null && level.getBlockState(p).getBlock() instanceof CoasterAnchorpointBlock) {
				seeds.add(p.immutable());
			}
		}
		// Anchors directly around each vacated cell are seeds as well.
		for (BlockPos old : vacatedWorldCells) {
			if (old == null) {
				continue;
			}
			BlockPos immutableOld = old.immutable();
			// The 3x3x3 cube around a vacated cell gives its 26 neighbours, since the centre is
			// skipped.
			BlockPos.betweenClosedStream(immutableOld.offset(-1, -1, -1), immutableOld.offset(1, 1, 1))
				.forEach(n -> {
					if (!n.equals(immutableOld) && level.getBlockState(n).getBlock() instanceof CoasterAnchorpointBlock) {
						seeds.add(n.immutable());
					}
				});
		}
		Set<BlockPos> region = new HashSet<>();
		// Vacated cells go into the region even though no anchor remains there, so graph nodes and
		// edges left at the old positions are removed.
		for (BlockPos v : vacatedWorldCells) {
			if (v != null) {
				region.add(v.immutable());
			}
		}
		region.addAll(unionComponents(level, seeds));
		if (region.isEmpty()) {
			return;
		}
		updateRegionWithFixedRegion(level, region);
	}

	private static void updateRegionWithFixedRegion(ServerLevel level, Set<BlockPos> region) {
		CoasterPathSavedData data = CoasterPathSavedData.get(level.getServer());
		CoasterPathGraph graph = data.graphFor(level.dimension());
		// Edges touching the region are removed before its nodes, then the region is rebuilt and
		// orphan nodes pruned. After that the data is marked dirty, the chain-lift path cache is
		// cleared and a broadcast for the dimension is scheduled.
		graph.removeEdgesTouching(region);
		graph.removeNodesIn(region);
		rebuildGraphInRegion(level, graph, region);
		graph.pruneOrphanNodes();
		data.setDirty();
		ChainLiftSpanPathCache.invalidateAll();
		CoasterPathSync.scheduleBroadcastDimension(level.getServer(), level.dimension());
	}

	private static void updateRegion(ServerLevel level, Collection<BlockPos> seeds) {
		Set<BlockPos> region = regionFromSeeds(level, seeds);
		if (region.isEmpty()) {
			return;
		}
		updateRegionWithFixedRegion(level, region);
	}

	/**
	 * Unlike afterPodBulkMove, this widens the seeds by one hop only: each anchor plus the
	 * positions of its direct peer curves.
	 */
	private static Set<BlockPos> regionFromSeeds(ServerLevel level, Collection<BlockPos> seeds) {
		Set<BlockPos> region = collectAnchorSeeds(level, seeds);
		if (region.isEmpty()) {
			return region;
		}
		Set<BlockPos> expanded = new LinkedHashSet<>(region);
		for (BlockPos p : region) {
			BlockEntity blockEntity = level.getBlockEntity(p);
			if (!(blockEntity instanceof CoasterAnchorpointBlockEntity abe)) {
				continue;
			}
			for (BlockPos peer : abe.getAnchorPeerCurvesView().keySet()) {
				expanded.add(peer.immutable());
			}
		}
		return expanded;
	}

	/**
	 * Keeps only positions whose block is an anchorpoint, as immutable copies; null entries are
	 * skipped.
	 */
	private static Set<BlockPos> collectAnchorSeeds(ServerLevel level, Collection<BlockPos> positions) {
		Set<BlockPos> seeds = new LinkedHashSet<>();
		for (BlockPos p : positions) {
			if (p != null && level.getBlockState(p).getBlock() instanceof CoasterAnchorpointBlock) {
				seeds.add(p.immutable());
			}
		}
		return seeds;
	}

	private static Set<BlockPos> unionComponents(ServerLevel level, Collection<BlockPos> seeds) {
		Set<BlockPos> out = new HashSet<>();
		ArrayDeque<BlockPos> q = new ArrayDeque<>();
		for (BlockPos s : seeds) {
			if (s != null && level.getBlockState(s).getBlock() instanceof CoasterAnchorpointBlock) {
				q.add(s);
			}
		}
		// Breadth-first walk over peer-curve links; the size check comes before each pop, so the
		// result stops at MAX_COMPONENT entries.
		while (!q.isEmpty() && out.size() < MAX_COMPONENT) {
			BlockPos p = q.removeFirst();
			// A position already reached is skipped, which stops cycles in the peer links from
			// looping forever.
			if (!out.add(p)) {
				continue;
			}
			BlockEntity blockEntity = level.getBlockEntity(p);
			if (!(blockEntity instanceof CoasterAnchorpointBlockEntity abe)) {
				continue;
			}
			// Peers are queued without checking their block, so a peer that is not an anchor still
			// lands in the result but is not expanded further.
			for (BlockPos peer : abe.getAnchorPeerCurvesView().keySet()) {
				q.addLast(peer);
			}
		}
		return out;
	}

	/**
	 * Rebuild curve edges from the anchor peer curves inside {@code region}; each edge is added once,
	 * and only when both endpoints are anchors and at least one lies in the region.
	 */
	private static void rebuildGraphInRegion(ServerLevel level, CoasterPathGraph graph, Set<BlockPos> region) {
		// Both anchors of a curve hold it as a peer curve, so this set of keys makes the second
		// sighting a no-op.
		Set<String> seen = new HashSet<>();
		for (BlockPos p : region) {
			BlockEntity blockEntity = level.getBlockEntity(p);
			if (!(blockEntity instanceof CoasterAnchorpointBlockEntity abe)) {
				continue;
			}
			for (BezierConnection bc : abe.getAnchorPeerCurvesView().values()) {
				if (bc == null) {
					continue;
				}
				// Taking the primary half gives one fixed from/to order and one pair of normals,
				// whichever end the curve was read from.
				BezierConnection primary = bc.isPrimary() ? bc : bc.secondary();
				BlockPos from = primary.bePositions.getFirst();
				BlockPos to = primary.bePositions.getSecond();
				if (!isCurveEndpoint(level, from) || !isCurveEndpoint(level, to)) {
					continue;
				}
				// A curve with both ends outside the region is left alone; its edge was not
				// removed.
				if (!region.contains(from) && !region.contains(to)) {
					continue;
				}
				String k = edgeKey(from, to);
				if (!seen.add(k)) {
					continue;
				}
				graph.upsertNode(new CoasterPathNode(from, primary.normals.getFirst()));
				graph.upsertNode(new CoasterPathNode(to, primary.normals.getSecond()));
				graph.addEdge(CoasterPathEdge.curve(
					from,
					to,
					primary,
					endpointRollDeg(level, from),
					endpointRollDeg(level, to)
				));
			}
		}
		// After all edges are in, tangent orientation is aligned for the components that touch the
		// region.
		CoasterPathTangentOrientation.alignComponentsTouchingRegion(level, graph, region);
	}

	private static boolean isCurveEndpoint(Level level, BlockPos pos) {
		BlockState st = level.getBlockState(pos);
		return st.getBlock() instanceof CoasterAnchorpointBlock;
	}

	/**
	 * The anchor's joint bank angle in radians becomes degrees; a missing anchor gives 0.
	 */
	private static double endpointRollDeg(ServerLevel level, BlockPos anchorPos) {
		return level.getBlockEntity(anchorPos) instanceof CoasterAnchorpointBlockEntity abe
			? java.lang.Math.toDegrees(abe.getJointBankRadians()) : 0.0;
	}

	/**
	 * Orders the two packed positions so either direction gives the same key, e.g. longs 5 and 3
	 * both give "3|5".
	 */
	private static String edgeKey(BlockPos a, BlockPos b) {
		long al = a.asLong();
		long bl = b.asLong();
		return al <= bl ? (al + "|" + bl) : (bl + "|" + al);
	}
}
