/*
 * A physics scene that simulates nothing: its lifecycle, tick and pod-registration calls do
 * nothing, so pods stay wherever their own poses put them. motionOf wraps each body in a Standing
 * motion that reads as motionless and ignores forces, but whose moveTo writes straight into a
 * LivePod's pose. join still checks the pair through LinkRecipe.refuseSelfOrWorld, then returns
 * null, so callers must cope with getting no joint. readPose copies the pod's own pose into the
 * caller's object.
 */
package dev.samp.sampphysics.physics.still;

import dev.samp.sampphysics.geometry.Pose;
import dev.samp.sampphysics.physics.Joint;
import dev.samp.sampphysics.physics.Motion;
import dev.samp.sampphysics.physics.PhysicsBody;
import dev.samp.sampphysics.physics.Scene;
import dev.samp.sampphysics.physics.SolverTuning;
import dev.samp.sampphysics.physics.Terrain;
import dev.samp.sampphysics.physics.links.LinkRecipe;
import dev.samp.sampphysics.pod.LivePod;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/** A scene without a solver: it holds pods but never moves them. */
public final class StillScene implements Scene {

    @Override public void open(Vector3dc gravity, double kineticDamping, SolverTuning tuning) {}
    @Override public void close() {}

    @Override public void startTick() {}
    @Override public void step(double seconds) {}
    @Override public void finishTick() {}

    @Override public void addPod(LivePod pod, Pose start) {}
    @Override public void removePod(LivePod pod) {}
    @Override public void weightChanged(LivePod pod) {}

    /**
     * Every caller gets slot 0, so slots from this scene never tell bodies apart.
     */
    @Override public int newSlot() { return 0; }

    /**
     * A fresh Standing is built on each call; it holds only the body, so any two for the same body
     * behave the same.
     */
    @Override public Motion motionOf(final PhysicsBody body) { return new Standing(body); }

    @Override public @Nullable Joint join(final @Nullable PhysicsBody a, final @Nullable PhysicsBody b, final LinkRecipe recipe) {
        LinkRecipe.refuseSelfOrWorld(a, b); // still rejects invalid pairs
        return null;                        // there is no solver here to make a joint
    }

    /**
     * The scene keeps no poses of its own, so the pod's current pose is copied into the caller's
     * object.
     */
    @Override public Pose readPose(final LivePod pod, final Pose into) { return into.set(pod.pose()); }

    /**
     * With no solver there is no collision terrain, so the shared NONE value is reported.
     */
    @Override public Terrain terrain() { return Terrain.NONE; }

    /** Motion of a body that never moves on its own: velocity and spin read as zero, only moveTo places it. */
    private record Standing(PhysicsBody body) implements Motion {
        /**
         * JOML's zero() clears the caller's vector and returns it, so no vector is allocated here.
         */
        @Override public Vector3d velocity(Vector3d into) { return into.zero(); }
        @Override public Vector3d spin(Vector3d into)     { return into.zero(); }
        /**
         * Velocity, impulses, pushes and waking are all dropped, which keeps the body standing
         * whatever callers apply.
         */
        @Override public void addVelocity(Vector3dc speed, Vector3dc spin) {}
        @Override public void impulseAt(Vector3dc zonePoint, Vector3dc impulse) {}
        @Override public void push(Vector3dc push, Vector3dc twist, boolean wake) {}
        @Override public void wake() {}

        @Override public void moveTo(Vector3dc position, Quaterniondc rotation) {
            // Bodies that are not a LivePod have no pose to write, so moveTo leaves them alone.
            if (body instanceof LivePod pod) {
                // Position and rotation are written into the pod's existing pose objects in place,
                // not swapped for new ones.
                pod.pose().position().set(position);
                pod.pose().rotation().set(rotation);
            }
        }
    }
}
