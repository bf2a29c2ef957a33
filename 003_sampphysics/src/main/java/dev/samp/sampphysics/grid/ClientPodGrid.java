package dev.samp.sampphysics.grid;

import dev.samp.sampphysics.ClientOptions;
import dev.samp.sampphysics.client.ServerClock;
import dev.samp.sampphysics.geometry.Pose;
import dev.samp.sampphysics.pod.Pod;
import dev.samp.sampphysics.pod.RenderedPod;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * This client's pod grid, with the clock estimating the server's tick.
 */
public class ClientPodGrid extends PodGrid {

	// The local estimate of the server's tick.
	private final ServerClock clock;
	// Set once tickOnce has ticked during this client tick, so endOfTick does not tick again.
	private boolean movedThisTick;

	public ClientPodGrid(Level level, int sideBits, int zoneBits, int cornerX, int cornerZ) {
		super(level, sideBits, zoneBits, cornerX, cornerZ);
		// The method reference lets the clock read the option's current value each time it asks,
		// not a value copied here.
		clock = new ServerClock(ClientOptions.SNAPSHOT_DELAY::getAsDouble);
	}

	@Override
	public List<RenderedPod> allPods() {
		// Relies on every pod in this grid coming from make, which only builds RenderedPod.
		return (List<RenderedPod>) super.allPods();
	}

	public ServerClock clock() {
		return clock;
	}

	// Called at the end of each client tick; ticks unless tickOnce already did.
	public void endOfTick() {
		if (!movedThisTick) tick();
		// Cleared on every end of tick so that tickOnce can tick again during the next client
		// tick.
		movedThisTick = false;
	}

	// The base stores a Level, and a client grid always holds a client level.
	@Override
	public ClientLevel getLevel() {
		return (ClientLevel) super.getLevel();
	}

	// The rendered pod at the cell, or null.
	@Nullable
	public RenderedPod renderedAt(long cell) {
		return cells().podAt(ChunkPos.getX(cell), ChunkPos.getZ(cell)) instanceof RenderedPod pod ? pod : null;
	}

	@Override
	public void tick() {
		// The clock advances at the level's current tick rate before the pods tick.
		clock.tick(getLevel().tickRateManager().tickrate());
		super.tick();
	}

	// Ticks at most once per client tick.
	public void tickOnce() {
		if (!movedThisTick) {
			// The flag is set before ticking, so endOfTick skips its own tick for this client
			// tick.
			movedThisTick = true;
			tick();
		}
	}

	@Override
	protected Pod make(int zoneX, int zoneZ, Pose pose, UUID id) {
		return new RenderedPod(getLevel(), id, zoneX, zoneZ, pose);
	}

}
