/*
 * Before each physics step, scans every live rivet sub-level in the solver's level and applies a
 * partial air-drag counter-force to those whose rivet block entity reports that the host was on a
 * cart sub-level when its lock was last applied. The strength comes from the configured fraction.
 */
package dev.samp.sampcoasters.rivet;

import dev.samp.sampcoasters.Config;
import dev.samp.sampcoasters.physics.AirDragCompensation;
import dev.samp.sampphysics.api.Pods;
import dev.samp.sampphysics.api.ServerPod;
import dev.samp.sampphysics.api.ServerPods;
import dev.samp.sampphysics.api.Solver;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Counters part of the air drag on rivets whose host was on a cart sub-level when the rivet
 * lock was last applied.
 */
public final class RivetCartDragCompensation {
	private RivetCartDragCompensation() {
	}

	public static void onPrePhysicsTick(Solver physics, double dt) {
		double fraction = Config.universalDragCompensationFraction();
		// A zero or negative fraction turns the feature off before any sub-levels are scanned.
		if (fraction <= 0.0) return;

		var level = physics.level();
		var raw = Pods.in(level);
		if (!(raw instanceof ServerPods container)) return;

		for (ServerPod sub : container.all()) {
			if (sub.isRemoved() || !RivetHostKey.isRivetPod(sub)) continue;
			RivetBlockEntity be = rivetBlockEntity(sub);
			// The cart flag only changes when the host lock is re-applied, so a host that has
			// since moved onto or off a cart keeps its old flag until then.
			if (be == null || !be.compensatesCartHostUniversalDrag()) continue;
			AirDragCompensation.applyPartial(level, physics, sub, dt, fraction);
		}
	}

	@Nullable
	private static RivetBlockEntity rivetBlockEntity(ServerPod rivetSub) {
		// The rivet's block entity sits at the local origin of its own sub-level's blocks;
		// anything else found there yields null and is skipped.
		LevelAccessor embedded = rivetSub.zone().localBlocks();
		BlockEntity blockEntity = embedded.getBlockEntity(BlockPos.ZERO);
		return blockEntity instanceof RivetBlockEntity be ? be : null;
	}
}
