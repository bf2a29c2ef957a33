package dev.samp.sampcoasters.rivet;

import dev.samp.sampcoasters.SampCoastersBlocks;
import dev.samp.sampphysics.api.Pod;
import dev.samp.sampphysics.api.Pods;
import dev.samp.sampphysics.api.ServerPod;
import dev.samp.sampphysics.api.ServerPods;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;

@EventBusSubscriber(modid = "sampcoasters")
public final class RivetEvents {
	/**
	 * Per-level guard so the observer and reconciler are set up once even if Load fires again for
	 * the same level.
	 */
	private static final Set<Level> OBSERVER_REGISTERED = ConcurrentHashMap.newKeySet();

	private static final SubLevelObserver RIVET_REMOVAL = new SubLevelObserver() {
		@Override
		public void onSubLevelRemoved(Pod subLevel, SubLevelRemovalReason reason) {
			// Only an outright removal unregisters the rivet from the host index.
			if (reason != SubLevelRemovalReason.REMOVED) return;
			// Only server-side levels keep a host index.
			if (!(subLevel.getLevel() instanceof ServerLevel level)) return;
			RivetHostIndex.get(level).unregisterRivet(subLevel.id());
		}
	};

	private RivetEvents() {
	}

	@SubscribeEvent
	public static void onLevelLoad(LevelEvent.Load event) {
		if (!(event.getLevel() instanceof ServerLevel level)) return;
		var raw = Pods.in(level);
		if (!(raw instanceof ServerPods container)) return;
		// Add returns false when the level is already present, so repeated loads skip
		// re-registration.
		if (OBSERVER_REGISTERED.add(level)) {
			container.addObserver(RIVET_REMOVAL);
			RivetLoadReconciler.schedule(level);
		}
	}

	@SubscribeEvent
	public static void onLevelUnload(LevelEvent.Unload event) {
		// Removing the entry on unload lets a reloaded level register its observer again.
		OBSERVER_REGISTERED.remove(event.getLevel());
		if (event.getLevel() instanceof ServerLevel level) {
			RivetLoadReconciler.clear(level);
		}
	}

	@SubscribeEvent
	public static void onServerTickPost(ServerTickEvent.Post event) {
		RivetLoadReconciler.serverTick(event.getServer());
	}

	@SubscribeEvent
	public static void onHostBroken(BlockEvent.BreakEvent event) {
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
	@SubscribeEvent
	public static void onBlockPlaced(BlockEvent.EntityPlaceEvent event) {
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
	@SubscribeEvent
	public static void onHostCellEmptied(BlockEvent.NeighborNotifyEvent event) {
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
	@SubscribeEvent
	public static void onRivetPlotBlockBroken(BlockEvent.BreakEvent event) {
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
