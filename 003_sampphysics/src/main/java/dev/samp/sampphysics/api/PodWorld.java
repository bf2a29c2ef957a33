package dev.samp.sampphysics.api;

import dev.samp.sampphysics.anchor.LoginPoints;
import dev.samp.sampphysics.fabric.FabricEntry;
import dev.samp.sampphysics.grid.ClientPodGrid;
import dev.samp.sampphysics.grid.PodGrid;
import dev.samp.sampphysics.parked.ChunkKeeper;
import dev.samp.sampphysics.physics.Scenes;
import dev.samp.sampphysics.physics.air.Air;
import dev.samp.sampphysics.physics.blocks.ShapeContexts;
import dev.samp.sampphysics.riders.Punches;
import dev.samp.sampphysics.riders.Rider;
import dev.samp.sampphysics.save.WorldMarker;
import dev.samp.sampphysics.world.ClipRules;
import dev.samp.sampphysics.world.Seen;

import java.nio.file.Path;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Position;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * The mod's running as a whole, and the small things about it an addon reaches for.
 */
public final class PodWorld {
	private PodWorld() {
	}

	/**
	 * Turn the engine on.
	 */
	public static void start() {
		// This only makes sure the engine is started, so a call made after that is expected to do
		// nothing.
		FabricEntry.ensureStarted();
	}

	/**
	 * Add a check for whether a world was played before this mod.
	 */
	public static void addOlderWorldCheck(final Predicate<Path> passesTheCheck) {
		WorldMarker.addCheck(passesTheCheck);
	}

	/**
	 * Whether the world counts as older.
	 */
	public static boolean worldIsOlder() {
		return WorldMarker.isOlder();
	}

	/**
	 * The name of the physics solver in use.
	 */
	public static String solverName() {
		return Scenes.nameInUse();
	}

	/**
	 * Where a point stands in the world, from inside a pod or not.
	 */
	public static Vec3 toWorld(final Level level, final Position point) {
		return Seen.inWorld(level, point);
	}

	/**
	 * Where a point stands in the world, written back into the given vector.
	 */
	public static Vector3d toWorld(final Level level, final Vector3d point) {
		// The result is written into point itself, which is also returned, so the caller's vector
		// is changed.
		return Seen.inWorld(level, point, point);
	}

	/**
	 * The velocity at a point.
	 */
	public static Vec3 velocityAt(final Level level, final Position point) {
		return Seen.motionAt(level, point);
	}

	/**
	 * The squared distance between two points, as they stand in the world.
	 */
	public static double distanceSquared(final Level level, final Position from, final Position to) {
		return Seen.apartSquared(level, from, to);
	}

	/**
	 * The rider's eye position, smoothed for the frame.
	 */
	public static Vec3 smoothEye(final Entity rider, final float partialTicks) {
		return Rider.of(rider).smoothEye(partialTicks);
	}

	/**
	 * The pull of gravity on a pod.
	 */
	public static Vector3dc fallPull() {
		// This is the same shared vector on every call. It is handed out as read-only Vector3dc,
		// so do not cast and change it.
		return Air.PULL;
	}

	/**
	 * The air drag on a moving pod.
	 */
	public static double airDrag() {
		// This is the float 0.09 widened to double, which is why it has the long tail of digits.
		return 0.09000000357627869;
	}

	/**
	 * Let a clip pass through a pod.
	 */
	public static void skipInClip(final ClipContext clip, @Nullable final Pod pod) {
		// Reads the clip's current rules, derives rules that also skip this pod, and stores them
		// back on the clip. A null pod is passed straight through.
		ClipRules.set(clip, ClipRules.of(clip).skipping((dev.samp.sampphysics.pod.Pod) pod));
	}

	/**
	 * The collision context for a pod body's shapes.
	 */
	public static CollisionContext bodyContext() {
		return ShapeContexts.LONE;
	}

	/**
	 * The collision context for a rider.
	 */
	public static CollisionContext riderContext(final Entity rider) {
		return ShapeContexts.rider(rider);
	}

	/**
	 * Step the client pods of a level; does nothing for a level without a client grid.
	 */
	public static void tickClientPods(final Level level) {
		// Only a client grid is stepped. A server level, or a level with no grid, is left alone.
		if (PodGrid.forLevel(level) instanceof final ClientPodGrid client) {
			client.tickOnce();
		}
	}

	/**
	 * Whether a world chunk is ready to run physics on.
	 */
	public static boolean isChunkReady(final ServerLevel level, final int chunkX, final int chunkZ) {
		return ChunkKeeper.isChunkReady(level, chunkX, chunkZ);
	}

	/**
	 * A player's punch landing on a block.
	 */
	public static void punch(final ServerPlayer player, final BlockPos block, final Vec3 point, final Vec3 look) {
		// The Minecraft Vec3 values are copied into JOML vectors because Punches works in
		// Vector3d.
		final Vector3d hit = new Vector3d(point.x, point.y, point.z);
		final Vector3d heading = new Vector3d(look.x, look.y, look.z);
		// aim resolves the punch against the player's own level, and receive then applies the
		// result for that player.
		Punches.receive(player, Punches.aim(player.level(), player, block, hit, heading));
	}

	/**
	 * Where a player is put when she arrives, from her saved data and saved position.
	 */
	public static Vec3 arrival(final ServerPlayer player, final CompoundTag holding, final Vec3 worldPosition) {
		// ProblemReporter.DISCARDING drops any problems found while reading the saved tag instead
		// of reporting them.
		return LoginPoints.placeOnArrival(
				player, Optional.of(TagValueInput.create(ProblemReporter.DISCARDING, player.level().registryAccess(), holding)), worldPosition);
	}
}
