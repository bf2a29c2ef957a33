package dev.samp.sampphysics.api;

import java.util.Collection;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * The live physics engine.
 */
public interface Solver {

    /**
     * Every pod passed here is a ServerPod. The link builders accept null for either pod, which
     * fix() calls the world, and may return null.
     */
    ServerLevel level();

    /**
     * Whether the solver has settled.
     */
    boolean isStill();

    /**
     * The velocity of a pod.
     */
    Vector3d velocity(ServerPod pod, Vector3d pointInWorld);

    /**
     * The pod's turning.
     */
    Vector3d spin(ServerPod pod, Vector3d dest);

    /**
     * Add linear and angular velocity to a pod.
     */
    void addVelocity(ServerPod pod, Vector3dc linear, Vector3dc angular);

    /**
     * Push a pod with a force.
     */
    void push(ServerPod pod, Vector3dc force);

    /**
     * Wake a pod.
     */
    void wake(ServerPod pod);

    /**
     * Set the position and orientation of a pod.
     */
    void moveTo(ServerPod pod, Vector3dc position, Quaterniondc orientation);

    /**
     * Tell the solver a pod's mass changed.
     */
    void weightChanged(ServerPod pod);

    /**
     * Read the last known position of the pod.
     */
    void readPose(ServerPod pod);

    /**
     * Read the current pose into the given copy.
     */
    PoseCopy poseNow(ServerPod pod, PoseCopy dest);

    /**
     * Fix the two pods at the two anchors rigidly together. A null pod means the world.
     */
    @Nullable
    Link fix(@Nullable ServerPod pod1, @Nullable ServerPod pod2, Vector3dc localAnchor1, Vector3dc localAnchor2, Quaterniondc frame);

    /**
     * Build a slider between the two pods.
     *
     * @param freeAxes which axes may move
     */
    @Nullable
    SlideLink slide(
            @Nullable ServerPod pod1, @Nullable ServerPod pod2, Vector3dc localAnchor1, Vector3dc localAnchor2, Quaterniondc frame1, Quaterniondc frame2,
            Set<Axis> freeAxes);

    /**
     * String two pods together with a rope of the given length.
     */
    @Nullable
    RopeLink rope(@Nullable ServerPod pod1, @Nullable ServerPod pod2, Vector3dc localAnchor1, Vector3dc localAnchor2, double length);

    /**
     * Hinge two pods round the axis through the two anchors.
     */
    @Nullable
    HingeLink hinge(@Nullable ServerPod pod1, @Nullable ServerPod pod2, Vector3dc localAnchor1, Vector3dc localAnchor2, Vector3dc axis1, Vector3dc axis2);

    /**
     * The links being kept through restarts.
     */
    Collection<? extends Link> keptLinks();
}
