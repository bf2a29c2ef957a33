package dev.samp.sampphysics.anchor;

import java.util.UUID;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3dc;

/**
 * A point that stays with the blocks it is on: on a pod, in the pod's zone coordinates, else in the
 * world; with the world point to fall back to when the pod is gone.
 */
public record Anchor(boolean onPod, @Nullable UUID pod, Vector3dc at, Vec3 fallback) {
}
