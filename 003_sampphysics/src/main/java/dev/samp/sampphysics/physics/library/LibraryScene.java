/*
 * Runs pod physics for one server level through a NativeScene that exists only between open and
 * close; any call routed through library() before open or after close throws
 * IllegalStateException. Pods are addressed in the library by body slot, and a slot-to-pod map is
 * shared with Thuds so that the hits finish writes into the buffer can be played back against the
 * right pods. Joints whose end pod is removed are queued and only marked gone and dropped at the
 * next startTick or step, just before the library runs again.
 */
package dev.samp.sampphysics.physics.library;

import dev.samp.sampphysics.bridge.NativeScene;
import dev.samp.sampphysics.geometry.Pose;
import dev.samp.sampphysics.geometry.Vectors;
import dev.samp.sampphysics.grid.ServerPodGrid;
import dev.samp.sampphysics.kit.FastBlockAccess;
import dev.samp.sampphysics.physics.Joint;
import dev.samp.sampphysics.physics.Motion;
import dev.samp.sampphysics.physics.PhysicsBody;
import dev.samp.sampphysics.physics.Scene;
import dev.samp.sampphysics.physics.SolverTuning;
import dev.samp.sampphysics.physics.Terrain;
import dev.samp.sampphysics.physics.links.LinkRecipe;
import dev.samp.sampphysics.pod.LivePod;
import dev.samp.sampphysics.pod.weight.Mass;

import it.unimi.dsi.fastutil.ints.Int2ObjectArrayMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3d;
import org.joml.Matrix3dc;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * A {@link Scene} backed by the native physics library.
 */
public final class LibraryScene implements Scene {

    /**
     * Zero inertia spread sent by weightChanged when a pod's centre of mass is unknown, alongside
     * zero kilograms.
     */
    private static final Matrix3dc NO_SPREAD = new Matrix3d().zero();

    /**
     * Shared by every scene in the process and only changed under the class lock in newSlot, so
     * slots stay unique across levels; the first slot handed out is 0.
     */
    private static int lastSlot = -1;

    private final ServerLevel world;

    private final LibraryTerrain terrain;

    private final Thuds thuds;

    /**
     * Keyed by body slot; the same instance is given to Thuds, so it sees each addition and
     * removal made here.
     */
    private final Int2ObjectMap<LivePod> pods = new Int2ObjectArrayMap<>();

    private final List<LibraryJoint> joints = new ArrayList<>();

    /**
     * Joints queued by removePod, held until letGoOfJoints instead of being marked gone at once.
     */
    private final List<LibraryJoint> endGone = new ArrayList<>();

    /**
     * Buffer the library writes the tick's hits into.
     */
    private final double[] hits = new double[1500];

    /**
     * Null until open and again after close.
     */
    private NativeScene library;

    /**
     * Creates a scene for the given level.
     *
     * @param world the server level
     */
    public LibraryScene(ServerLevel world) {

        this.world = world;

        this.terrain = new LibraryTerrain(this, world, new FastBlockAccess(world));

        this.thuds = new Thuds(world, this.terrain, this.pods);

    }

    @Override
    public void addPod(LivePod pod, Pose start) {

        aliveOrThrow(pod);

        this.library().addPod(pod.bodySlot(), start.position(), start.rotation());

        pod.body().followWeight(1.0F);

        Vector3dc centre = pod.weights().centre();
        
        // Only a known centre moves the pivot and sends mass data; otherwise no weigh call is made
        // while adding.
        if (centre != null) {

            pod.pose().pivot().set(centre);

            this.weightChanged(pod);
            
        }

        // Registered last, so a throw from the library call or from weightChanged leaves the pod
        // out of the map.
        this.pods.put(pod.bodySlot(), pod);

    }

    @Override
    public void close() {

        // The field is cleared after the first close, so later calls do nothing.
        if (this.library != null) {

            this.library.close();

            this.library = null;

        }

    }

    @Override
    public void finishTick() {

        // finish fills the shared hits buffer, and its return value is passed with that buffer to
        // Thuds.play.
        this.thuds.play(this.hits, this.library().finish(this.hits));

    }

    @Override
    public @Nullable Joint join(@Nullable PhysicsBody first, @Nullable PhysicsBody second, LinkRecipe recipe) {
        
        LinkRecipe.refuseSelfOrWorld(first, second);
        
        // Any exception from the recipe's check, checked or not, is rethrown as
        // IllegalArgumentException with the original as its cause.
        try {
            
            recipe.check(ServerPodGrid.forLevel(this.world), first, second);

        } catch (Exception refused) {
            
            throw new IllegalArgumentException("the joint did not pass its checks", refused);

        }

        // A null end means the world and is sent as slot -1, as LibraryJoint expects.
        int a = first == null ? -1 : first.bodySlot();

        int b = second == null ? -1 : second.bodySlot();

        // The id is taken from the library before the joint is built there, so a failed build can
        // still be unjoined by that id.
        LibraryJoint joint = new LibraryJoint(this.library(), this.library().newJointId(), a, b);
        
        Vector3dc firstAt = recipe.point(0);

        Vector3dc secondAt = recipe.point(1);
        
        try {

            switch (recipe.shape()) {
            
                case ROPE -> this.library().rope(joint.id(), a, b, firstAt, secondAt, recipe.length());
            
                case HINGE -> {
            
                    this.library().hinge(joint.id(), a, b, firstAt, secondAt, recipe.axis(0), recipe.axis(1));
            
                    // A twisted hinge then moves its second end to the recipe's second frame,
                    // which the hinge call itself does not take.
                    if (recipe.isTwisted()) {
            
                        this.library().jointEnd(joint.id(), 1, secondAt, recipe.frame(1));

                    }
            
                }
            
                // Every other shape uses the general join, with the weld flag and the held-axis
                // bits.
                default -> this.library().join(joint.id(), recipe.isWeld(), a, b, recipe.heldBits(), firstAt, secondAt, recipe.frame(0), recipe.frame(1));
            
            }

        } catch (RuntimeException failed) {

            // Unjoins the half-built id and marks the joint gone before rethrowing; it was never
            // added to the joints list.
            joint.remove();

            throw failed;

        }
        
        this.joints.add(joint);

        return joint;

    }

    @Override
    public Motion motionOf(PhysicsBody body) {

        return new BodyMotion(body);

    }

    @Override
    public int newSlot() {

        synchronized (LibraryScene.class) {

            return ++lastSlot;

        }

    }

    @Override
    public void open(Vector3dc pull, double airDrag, SolverTuning tuning) {

        this.library = NativeScene.open(pull, airDrag, tuning.contactHertz(), tuning.contactDamping(), tuning.passes(), tuning.innerPasses(), tuning.settlePasses());

    }

    @Override
    public Pose readPose(LivePod pod, Pose into) {

        aliveOrThrow(pod);

        this.library().position(pod.bodySlot(), into.position());

        this.library().turn(pod.bodySlot(), into.rotation());

        return into;

    }

    @Override
    public void removePod(LivePod pod) {

        this.library().removePod(pod.bodySlot());

        this.pods.remove(pod.bodySlot());

        // Joints ending on this body are marked gone before the next step.
        for (LibraryJoint joint : this.joints) {

            // Every joint touching the slot is queued, including ones already gone; marking them
            // gone again changes nothing.
            if (joint.endsAt(pod.bodySlot())) {

                this.endGone.add(joint);

            }

        }

    }

    @Override
    public void startTick() {

        this.library().tick();

        // Run here and again in step, so a pod removed between steps has its joints settled before
        // the library advances.
        this.letGoOfJoints();

    }

    @Override
    public void step(double seconds) {

        this.letGoOfJoints();

        this.library().advance(seconds);

    }

    @Override
    public Terrain terrain() {

        return this.terrain;

    }

    @Override
    public void weightChanged(LivePod pod) {

        aliveOrThrow(pod);

        Mass mass = pod.weights();

        Vector3dc centre = mass.centre();

        boolean known = centre != null;

        // With an unknown centre the body is weighed as zero kilograms at the origin with no
        // spread; the zone's bounding box is sent either way.
        this.library().weigh(
            pod.bodySlot(), known,
            known ? mass.kilograms() : 0.0D, known ? centre : Vectors.ZERO,
            known ? mass.spread() : NO_SPREAD, pod.zone().getBoundingBox()
        );

    }

    NativeScene library() {

        if (this.library == null) {

            throw new IllegalStateException("the physics scene is not open");

        }

        return this.library;

    }

    private static void aliveOrThrow(PhysicsBody body) {

        if (body.isGone()) {

            throw new IllegalStateException("that body has left the physics scene");

        }

    }

    /**
     * Marks joints whose end left the scene as gone and drops every gone joint
     * from the list.
     */
    private void letGoOfJoints() {

        for (LibraryJoint joint : this.endGone) {

            joint.endGone();

        }
        
        // Also drops joints removed directly through remove, which sets gone without touching this
        // list.
        this.joints.removeIf(LibraryJoint::isGone);

        // Cleared so the same joints are not marked again next time.
        this.endGone.clear();

    }

    /**
     * Motion handle for one body; every call throws if the body has left the scene.
     */
    private final class BodyMotion implements Motion {

        private final PhysicsBody body;

        /**
         * Reused by impulseAt for the offset from the centre of mass and overwritten on each call.
         */
        private final Vector3d fromCentre = new Vector3d();

        BodyMotion(PhysicsBody body) {

            this.body = body;

        }

        @Override
        public void addVelocity(Vector3dc speed, Vector3dc spin) {

            aliveOrThrow(this.body);

            LibraryScene.this.library().speed(this.body.bodySlot(), speed, spin);

        }

        @Override
        public void impulseAt(Vector3dc zonePoint, Vector3dc impulse) {

            aliveOrThrow(this.body);

            // Non-finite input is ignored.
            if (!zonePoint.isFinite() || !impulse.isFinite()) {
                
                return;

            }

            // Example: a point (2, 1, 0) with centre (0.5, 0.5, 0.5) is sent as the offset (1.5,
            // 0.5, -0.5).
            Vector3dc centre = this.body.weights().centre();

            // An unknown centre was sent to the library as zero, so zero is used here as well.
            LibraryScene.this.library().pushAt(this.body.bodySlot(), zonePoint.sub(centre != null ? centre : Vectors.ZERO, this.fromCentre), impulse);

        }

        @Override
        public void moveTo(Vector3dc position, Quaterniondc rotation) {

            aliveOrThrow(this.body);

            LibraryScene.this.library().move(this.body.bodySlot(), position, rotation);

            // Only pods carry a pose, so the new position and rotation are copied into it, and the
            // pose reflects the move without waiting for readPose.
            if (this.body instanceof LivePod pod) {

                pod.pose().position().set(position);

                pod.pose().rotation().set(rotation);

            }

        }

        @Override
        public void push(Vector3dc push, Vector3dc twist, boolean wake) {

            aliveOrThrow(this.body);

            LibraryScene.this.library().push(this.body.bodySlot(), push, twist, wake);

        }

        @Override
        public Vector3d spin(Vector3d into) {

            aliveOrThrow(this.body);

            return LibraryScene.this.library().spin(this.body.bodySlot(), into);

        }

        @Override
        public Vector3d velocity(Vector3d into) {

            aliveOrThrow(this.body);

            return LibraryScene.this.library().velocity(this.body.bodySlot(), into);

        }

        @Override
        public void wake() {

            aliveOrThrow(this.body);

            LibraryScene.this.library().wake(this.body.bodySlot());

        }

    }

}
