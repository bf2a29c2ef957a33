package dev.samp.sampphysics.api;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3dc;
import org.joml.Vector3dc;

/**
 * A pod as the server holds it.
 */
public interface ServerPod extends Pod {
    @Override
    ServerLevel getLevel();

    /** Removes the pod and its blocks for good. */
    void remove();

    /** The centre of mass in zone coordinates, or null while the pod weighs nothing. */
    @Nullable
    Vector3dc centreOfMass();

    /** The weight counted, in kilograms (0 while it weighs nothing). */
    double mass();

    /** The inertia about the centre of mass, in zone axes, and its inverse (zero while weightless). */
    Matrix3dc inertia();

    Matrix3dc inverseInertia();

    /** Tells the solver the weight now counted, at this fraction of the step. */
    void reweigh(float substep);

    /** Puts the pod at the pose, pivot included. */
    void setPose(PoseCopy pose);

    /** Makes the last pose the present one, so nothing blends or sweeps from an older place. */
    void snapLastPose();

    /** Works out the pod's world box again. */
    void refreshBox();

    /** The velocity measured over the last tick, in blocks a second. */
    Vector3dc measuredVelocity();

    /** Data an addon keeps on the pod, saved with it; null for none. */
    @Nullable
    CompoundTag modData();

    void setModData(@Nullable CompoundTag data);
}
