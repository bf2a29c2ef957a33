package dev.samp.sampphysics.api;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * One body-to-body link, as an addon sees it.
 */
public interface Link {
	/**
	 * Whether nothing has taken the link down.
	 */
	boolean isAlive();

	/**
	 * Take the link down.
	 */
	void remove();

	/**
	 * Let the two pieces touch, knock against, block each other.
	 */
	void allowContacts(boolean allow);

	/**
	 * The impulses the link pushed its pieces with during the last solver step.
	 */
	void readImpulses(Vector3d linear, Vector3d angular);

	/**
	 * Keep the link through restarts.
	 */
	void keep(boolean keep);

	/**
	 * Whether restarts keep it.
	 */
	boolean isKept();

	/**
	 * Whether the link is waiting for its pieces to show up.
	 */
	boolean isWaiting();

	/**
	 * The link's saved data, for whatever the engine needs to rebuild it.
	 */
	CompoundTag data();

	/**
	 * The link's first piece, or null.
	 */
	@Nullable
	UUID firstPod();

	/**
	 * The link's second piece, or null.
	 */
	@Nullable
	UUID secondPod();
}
