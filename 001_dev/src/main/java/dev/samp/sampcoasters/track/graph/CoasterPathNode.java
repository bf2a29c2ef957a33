/*
 * Holds one path-graph node as a block position plus a normal vector.
 */
package dev.samp.sampcoasters.track.graph;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * Record equality compares both fields, so equal positions with different normals differ.
 */
public record CoasterPathNode(BlockPos pos, Vec3 normal) {
}
