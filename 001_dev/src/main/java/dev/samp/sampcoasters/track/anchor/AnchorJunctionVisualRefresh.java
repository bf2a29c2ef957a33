/*
 * Refreshes the client visuals of anchors around changed anchors. scheduleClusterRefresh collects
 * seed positions. clientTickPost drains the seeds each tick and expands them one hop along their
 * peer curves. It then queues a Flywheel visual update for each anchor block entity in that
 * cluster. The same cluster is queued once more on the following tick. All state is static and
 * shared across levels.
 */
package dev.samp.sampcoasters.track.anchor;

import com.zurrtum.create.client.flywheel.lib.visualization.VisualizationHelper;
import com.zurrtum.create.content.trains.track.BezierConnection;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

public final class AnchorJunctionVisualRefresh {

	/**
	 * Insertion-ordered set, so a seed scheduled twice in one tick is processed once.
	 */
	private static final Set<BlockPos> PENDING_SEEDS = new LinkedHashSet<>();
	@Nullable
	private static Set<BlockPos> followUpCluster = null;

	private AnchorJunctionVisualRefresh() {
	}

	/**
	 * Server-side calls are ignored. Null positions and BlockPos.ZERO are skipped as unset.
	 * Positions are copied immutable so later changes to a mutable position cannot alter a stored
	 * seed.
	 */
	public static void scheduleClusterRefresh(Level level, BlockPos... seedAnchors) {
		if (level == null || !level.isClientSide()) {
			return;
		}
		for (BlockPos p : seedAnchors) {
			if (p == null || p.equals(BlockPos.ZERO))
				continue;
			PENDING_SEEDS.add(p.immutable());
		}
	}

	public static void clientTickPost(ClientLevel level) {
		// The previous tick's cluster is flushed before new seeds are handled. For example, seed A
		// with peer B scheduled before tick n gets {A, B} queued on tick n and again on tick n+1.
		if (followUpCluster != null) {
			queueClusterUpdates(level, followUpCluster);
			followUpCluster = null;
		}
		if (PENDING_SEEDS.isEmpty()) {
			return;
		}
		// A copy is taken and the pending set cleared, so seeds scheduled afterwards wait for the
		// next tick.
		Set<BlockPos> seeds = new LinkedHashSet<>(PENDING_SEEDS);
		PENDING_SEEDS.clear();
		Set<BlockPos> cluster = expandOneHop(level, seeds);
		queueClusterUpdates(level, cluster);
		if (!cluster.isEmpty()) {
			followUpCluster = cluster;
		}
	}

	private static void queueClusterUpdates(ClientLevel level, Set<BlockPos> anchorEndpoints) {
		for (BlockPos anchorPos : anchorEndpoints) {
			if (!(level.getBlockEntity(anchorPos) instanceof CoasterAnchorpointBlockEntity anchor)) {
				continue;
			}
			VisualizationHelper.queueUpdate(anchor);
		}
	}

	/**
	 * Returns the seeds themselves plus both endpoints of each peer curve they host. A seed whose
	 * entity is missing stays in the output; queueClusterUpdates skips it there.
	 */
	private static Set<BlockPos> expandOneHop(Level level, Set<BlockPos> seedAnchors) {
		Set<BlockPos> out = new LinkedHashSet<>();
		for (BlockPos seed : seedAnchors) {
			if (seed == null || seed.equals(BlockPos.ZERO)) {
				continue;
			}
			out.add(seed.immutable());
			BlockEntity blockEntity = level.getBlockEntity(seed);
			if (!(blockEntity instanceof CoasterAnchorpointBlockEntity anchor)) {
				continue;
			}
			for (BezierConnection bc : anchor.getAnchorPeerCurvesView().values()) {
				if (bc == null) {
					continue;
				}
				// Reads the endpoints from the primary side of the connection. The seed's own
				// position comes back as an endpoint, and the set removes the duplicate.
				BezierConnection p = bc.isPrimary() ? bc : bc.secondary();
				out.add(p.bePositions.getFirst().immutable());
				out.add(p.bePositions.getSecond().immutable());
			}
		}
		return out;
	}
}
