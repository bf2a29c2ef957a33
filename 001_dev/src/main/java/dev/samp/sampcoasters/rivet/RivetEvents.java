package dev.samp.sampcoasters.rivet;

import dev.samp.sampcoasters.SampCoastersBlocks;
import dev.samp.sampcoasters.wiring.events.BlockMoment;
import dev.samp.sampcoasters.wiring.events.ServerTick;
import dev.samp.sampcoasters.wiring.events.WorldMoment;
import dev.samp.sampphysics.api.PodEvents;
import dev.samp.sampphysics.api.Pods;
import dev.samp.sampphysics.api.ServerPod;
import dev.samp.sampphysics.api.ServerPods;
import dev.samp.sampphysics.pod.RemovalKind;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;

public final class RivetEvents {
	/**
	 * Per-level guard so the reconciler is set up once even if Load fires again for the same level.
	 */
	private static final Set<Level> OBSERVER_REGISTERED = ConcurrentHashMap.newKeySet();

	private static final BiConsumer<ServerPod, RemovalKind> RIVET_REMOVAL = (subLevel, reason) -> {
		// Only an outright removal unregisters the rivet from the host index.
		if (reason != RemovalKind.REMOVED) return;
		RivetHostIndex.get(subLevel.getLevel()).unregisterRivet(subLevel.id());
	};

	static {
		PodEvents.onRemoved(RIVET_REMOVAL);
	}

	private RivetEvents() {
	}

	public static void onLevelLoad(WorldMoment.Load event) {
		if (!(event.getLevel() instanceof ServerLevel level)) return;
		var raw = Pods.in(level);
		if (!(raw instanceof ServerPods)) return;
		// Add returns false when the level is already present, so repeated loads skip
		// re-scheduling.
		if (OBSERVER_REGISTERED.add(level)) {
			RivetLoadReconciler.schedule(level);
		}
	}

	public static void onLevelUnload(WorldMoment.Unload event) {
		// Removing the entry on unload lets a reloaded level schedule its reconciler again.
		OBSERVER_REGISTERED.remove(event.getLevel());
		if (event.getLevel() instanceof ServerLevel level) {
			RivetLoadReconciler.clear(level);
		}
	}

	public static void onServerTickPost(ServerTick.Post event) {
		RivetLoadReconciler.serverTick(event.getServer());
	}

	public static void onHostBroken(BlockMoment.Breaking event) {
		// During assembly or disassembly moves, blocks are broken and placed as relocation, not as
		// real edits, so hosted rivets must survive.
		if (RivetAssemblyMoveContext.isActive()) return;
		if (!(event.getLevel() instanceof ServerLevel level)) return;
		// Always break rivets hosted on the broken cell.
		RivetHostIndex.get(level).breakRivetsOnHostCell(level, event.getPos());
	}

	/**
	 * When a block is placed, breaks any rivets hosted on that cell and refreshes the lock of a rivet
	 * sub-level containing it.
	 */
	public static void onBlockPlaced(BlockMoment.Placing event) {
		if (RivetAssemblyMoveContext.isActive()) return;
		if (!(event.getLevel() instanceof ServerLevel level)) return;
		// A placement into a host cell is treated like a break, so a rivet cannot remain attached
		// to a cell whose block has been replaced.
		RivetHostIndex.get(level).breakRivetsOnHostCell(level, event.getPos());
		refreshRivetWorldLock(level, event.getPos());
	}

	/**
	 * If a notified cell is now empty, breaks any rivets still indexed on it.
	 */
	public static void onHostCellEmptied(BlockMoment event) {
		if (RivetAssemblyMoveContext.isActive()) return;
		if (!(event.getLevel() instanceof ServerLevel level)) return;
		// Neighbour notifications fire for many changes; only an emptied cell counts as a lost
		// host.
		if (!level.getBlockState(event.getPos()).isAir()) return;
		RivetHostIndex.get(level).breakRivetsOnHostCell(level, event.getPos());
	}

	/**
	 * Re-applies the lock of a rivet sub-level containing the broken block.
	 * Skips the rivet's own break; {@link RivetBlockEntity#setRemoved} handles teardown.
	 */
	public static void onRivetZoneBlockBroken(BlockMoment.Breaking event) {
		// The rivet's own block is skipped because re-locking a rivet that is being broken would
		// create constraints on a dying body.
		if (event.getState().is(SampCoastersBlocks.RIVET.get())) return;
		refreshRivetWorldLock(event.getLevel(), event.getPos());
	}

	/**
	 * Re-applies the host lock of the rivet whose sub-level contains the changed position.
	 */
	private static void refreshRivetWorldLock(LevelAccessor level, BlockPos changedPos) {
		if (!(level instanceof ServerLevel serverLevel)) return;
		if (!(Pods.at(serverLevel, changedPos)
				instanceof ServerPod ssl)
				|| ssl.isRemoved()) {
			return;
		}
		// Only sub-levels whose plot origin holds a rivet block entity are re-locked; other
		// sub-levels are ignored.
		if (ssl.zone().localBlocks()
				.getBlockEntity(BlockPos.ZERO) instanceof RivetBlockEntity be) {
			be.applyHostLock(ssl);
		}
	}
}
