package dev.samp.sampphysics.physics;

import org.joml.Quaterniondc;
import org.joml.Vector3dc;

/**
 * One joint in a physics scene, linking two bodies. Either end may be the world.
 */
public interface Joint {

    /**
     * Turns collisions between the two ends on or off.
     *
     * @param collide whether the ends may touch
     */
    void contacts(boolean collide);

    /**
     * Sets a drive on one axis.
     *
     * @param axis the axis to drive
     * @param goal the target value
     * @param spring the spring strength towards the goal
     * @param damping the damping
     */
    void drive(int axis, double goal, double spring, double damping);

    /**
     * Sets how softly the joint holds.
     *
     * @param hertz the spring frequency
     * @param damping the damping
     */
    void give(double hertz, double damping);

    /**
     * @return whether this joint has been removed or lost an end
     */
    boolean isGone();

    /**
     * Sets a limit on one axis.
     *
     * @param axis the axis that the limit touches
     * @param live whether the limit is on
     * @param least the smallest allowed value
     * @param most the biggest allowed value
     */
    void limit(int axis, boolean live, double least, double most);

    /**
     * Reads the joint's current measurements.
     *
     * @param into array to receive the values
     */
    void measure(double[] into);

    /**
     * Sets a motor on one axis.
     *
     * @param axis the axis of the motor
     * @param live whether the motor is on
     * @param goal the target value
     * @param speed the target speed
     * @param spring the spring strength towards the goal
     * @param damping the damping
     */
    void motor(int axis, boolean live, double goal, double speed, double spring, double damping);

    /**
     * Moves one end of the joint.
     *
     * @param side 0 for the first body, 1 for the second
     * @param place the new point of that end
     * @param turn the new frame of that end
     */
    void moveEnd(int side, Vector3dc place, Quaterniondc turn);

    /**
     * Reads the joint's impulses.
     *
     * @param into array to receive the values
     */
    void readImpulses(double[] into);

    /**
     * Removes this joint from the scene.
     */
    void remove();

}
