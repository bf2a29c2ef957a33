package dev.samp.sampphysics.physics;

import dev.samp.sampphysics.geometry.Pose;
import dev.samp.sampphysics.physics.links.LinkRecipe;
import dev.samp.sampphysics.pod.LivePod;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3dc;

/**
 * One physics scene, holding pod bodies, the terrain and joints.
 */
public interface Scene {

    /**
     * Adds a pod body to the scene.
     *
     * @param body the body to add
     * @param start the starting pose of the body
     */
    void addPod(LivePod body, Pose start);

    /**
     * Closes the scene.
     */
    void close();

    /**
     * Finishes a tick.
     */
    void finishTick();

    /**
     * Creates a joint between two bodies; either may be the world.
     *
     * @param first body for one end
     * @param second body for the other end
     * @param recipe the kind of link and its settings
     * @return the new joint
     */
    @Nullable Joint join(@Nullable PhysicsBody first, @Nullable PhysicsBody second, LinkRecipe recipe);

    /**
     * @param body the body to move
     * @return a handle to change the motion of the body
     */
    Motion motionOf(PhysicsBody body);

    /**
     * @return a new body slot
     */
    int newSlot();

    /**
     * Opens the scene.
     *
     * @param pull the pull of gravity
     * @param airDrag the air drag
     * @param tuning the solver settings
     */
    void open(Vector3dc pull, double airDrag, SolverTuning tuning);

    /**
     * Reads the current pose of a pod.
     *
     * @param body the body to read
     * @param into the pose to write into
     * @return {@code into}
     */
    Pose readPose(LivePod body, Pose into);

    /**
     * Removes a pod body from the scene.
     *
     * @param body the body to take out
     */
    void removePod(LivePod body);

    /**
     * Starts a tick.
     */
    void startTick();

    /**
     * Moves the scene forward.
     *
     * @param seconds the time to advance by
     */
    void step(double seconds);

    /**
     * @return the scene's terrain
     */
    Terrain terrain();

    /**
     * Tells the scene that a pod's mass has changed.
     *
     * @param body the pod whose mass changed
     */
    void weightChanged(LivePod body);

}
