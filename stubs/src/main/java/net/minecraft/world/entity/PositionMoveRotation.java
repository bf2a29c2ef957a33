// Stand-in for Minecraft's PositionMoveRotation: a teleport's target position, motion and rotation.
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

public record PositionMoveRotation(Vec3 position, Vec3 deltaMovement, float yRot, float xRot) {
}
