package dev.samp.sampphysics.api;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3dc;

/**
 * What a block may ask of the pods.
 */
public interface PodBlock {
	/**
	 * The block's own shape on the pod, or null for the default.
	 *
	 * @param level the pod's level
	 * @param state the block
	 * @return the shape, or null
	 */
	@Nullable
	default VoxelShape bodyShape(final BlockGetter level, final BlockState state) {
		// Null leaves the engine to build the body shape itself. Return a shape only to replace
		// it.
		return null;
	}

	/**
	 * The block's centre of mass, or null for the default.
	 *
	 * @param level the pod's level
	 * @param state the block
	 * @return the centre, or null
	 */
	@Nullable
	default Vector3dc massCentre(final BlockGetter level, final BlockState state) {
		// Null lets the engine choose the centre of mass.
		return null;
	}

	/**
	 * The shape a rider collides with, or null for the default.
	 *
	 * @param entity what stands on it
	 * @param state  the block
	 * @param level  the pod's level
	 * @param pos    the block's position
	 * @return the shape, or null
	 */
	@Nullable
	default VoxelShape riderShape(final Entity entity, final BlockState state, final BlockGetter level, final BlockPos pos) {
		// Null means a rider collides with the default shape.
		return null;
	}

	/**
	 * Whether this block's own model is drawn on the pod by the engine. On by default.
	 *
	 * @param state the block
	 * @return whether the engine draws it
	 */
	default boolean renderedByEngine(final BlockState state) {
		// Returning false means the engine does not draw this block's model on the pod.
		return true;
	}

	/**
	 * Called before the block is moved.
	 */
	default void beforeMove(final ServerLevel fromLevel, final ServerLevel toLevel, final BlockState state, final BlockPos fromPos, final BlockPos toPos) {
	}

	/**
	 * Called after the block is moved.
	 */
	default void afterMove(final ServerLevel fromLevel, final ServerLevel toLevel, final BlockState state, final BlockPos fromPos, final BlockPos toPos) {
	}
}
