package dev.samp.sampphysics.physics.library;

import dev.samp.sampphysics.bridge.NativeScene;
import dev.samp.sampphysics.physics.Joint;

import org.joml.Quaterniondc;
import org.joml.Vector3dc;

/**
 * A joint held by the native physics library, addressed by its id. Once gone,
 * any change throws.
 */
final class LibraryJoint implements Joint {

    private final NativeScene library;

    private final long id;

    private final int first;

    private final int second;

    /**
     * Set by remove() or endGone() and never cleared; once true, every change through live()
     * throws.
     */
    private boolean gone;

    /**
     * Creates a joint.
     *
     * @param library the native scene holding the joint
     * @param id the joint id
     * @param first body slot of the first end, -1 for the world
     * @param second body slot of the second end, -1 for the world
     */
    LibraryJoint(NativeScene library, long id, int first, int second) {

        this.library = library;

        this.id = id;

        this.first = first;

        this.second = second;

    }

    @Override
    public void contacts(boolean collide) {

        library.jointContacts(this.live(), collide);

    }

    @Override
    public void drive(int axis, double goal, double spring, double damping) {

        library.jointDrive(this.live(), axis, goal, spring, damping);

    }

    @Override
    public void give(double hertz, double damping) {

        library.linkGive(this.live(), hertz, damping);

    }

    @Override
    public boolean isGone() {

        // Reads the flag only. A joint whose end left the scene reads false until the scene's next
        // startTick or step.
        return this.gone;

    }

    @Override
    public void limit(int axis, boolean live, double least, double most) {

        library.linkLimit(this.live(), axis, live, least, most);

    }

    @Override
    public void measure(double[] into) {

        library.readLink(this.live(), into);

    }
    
    @Override
    public void motor(int axis, boolean live, double goal, double speed, double spring, double damping) {

        library.linkMotor(this.live(), axis, live, goal, speed, spring, damping);

    }

    @Override
    public void moveEnd(int side, Vector3dc place, Quaterniondc turn) {

        library.jointEnd(this.live(), side, place, turn);

    }

    @Override
    public void readImpulses(double[] into) {

        library.readJoint(this.live(), into);

    }

    @Override
    public void remove() {

        // Removing twice is allowed; later calls do nothing instead of throwing like the other
        // changes.
        if (!this.gone) {

            library.unjoin(this.id);

            this.gone = true;

        }

    }

    /**
     * Marks the joint gone after one of its ends left the scene.
     */
    void endGone() {

        // Only sets the flag. Unlike remove(), it never calls unjoin.
        this.gone = true;

    }

    /**
     * @param slot body slot to check
     * @return true if either end of this joint is at the given slot
     */
    boolean endsAt(int slot) {

        // The world end is -1, so endsAt(-1) matches world-anchored joints. Slots from newSlot
        // start at 0 and never equal -1.
        return this.first == slot || this.second == slot;

    }

    /**
     * @return the joint id in the native library
     */
    long id() {

        return this.id;

    }

    /**
     * Every change goes through here, so a gone joint throws instead of passing its id to the
     * library.
     */
    private long live() {

        if (this.gone) {
            
            throw new IllegalStateException("this joint is gone, it cannot be changed any more");

        }

        return this.id;
        
    }

}
