package dev.samp.sampphysics.physics.links;

import dev.samp.sampphysics.api.Axis;
import dev.samp.sampphysics.api.BlockMove;
import dev.samp.sampphysics.grid.ServerPodGrid;
import dev.samp.sampphysics.physics.PhysicsBody;
import dev.samp.sampphysics.pod.LivePod;
import dev.samp.sampphysics.save.PodTag;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * One joint written out as data: its shape, the pod at each end, each end's point, frame and axle, and the
 * limits, motors, drives and extra data that go with it, saved to and read from a tag.
 */
public final class LinkRecipe {

    public static final int FIRST = 0;
    public static final int SECOND = 1;

    static final int ROPE_AXIS = 0;
    static final int HINGE_AXIS = 3;

    /** The unit X axis that hinge axles are turned from. */
    private static final Vector3dc X = new Vector3d(1, 0, 0);

    /** The turn below which two hinge frames count as already lined up. */
    private static final double LINED_UP = 1e-9;

    private static final double SHORTEST = 1e-9;

    /**
     * A joint kind and the word it is saved under.
     */
    public enum Shape {

        /**
         * Slides and ropes let their bodies collide by default; welds and hinges do not.
         */
        WELD("weld", false), SLIDE("slide", true), ROPE("rope", true), HINGE("hinge", false);

        /** The word it is saved under. */
        final String saved;
        /** Whether the joined bodies collide with each other unless set otherwise. */
        final boolean touching;

        Shape(String saved, boolean touching) {
            this.saved = saved;
            this.touching = touching;
        }

        /** The shape a word names, or null for a word this build does not know. */
        @Nullable
        static Shape named(String saved) {
            for (var shape : values()) {
                if (shape.saved.equals(saved)) {
                    return shape;
                }
            }
            return null;
        }

    }

    final Shape shape;
    /** The pod each end is on, null for the world. */
    final UUID[] pods = new UUID[2];

    /** Each end's point, a block position for a pod's side, a world position for the world's. */
    final Vector3d[] points = { new Vector3d(), new Vector3d() };

    /** Each end's frame. */
    final Quaterniond[] frames = { new Quaterniond(), new Quaterniond() };

    /** The two ends' axles, used by the hinge. */
    final Vector3d[] axes = { new Vector3d(), new Vector3d() };

    /** The locked axes, a mask over Axis' ordinals. */
    int held;

    /** The rope's length. */
    double length;

    /** The rope's spring: frequency and damping, no give while the frequency is zero. */
    double giveHertz, giveDamping;

    /** Whether the joint has a limit band, from low to high. */
    boolean limited;
    double low, high;

    /** Whether the motor is on, and its four saved numbers. */
    boolean motorOn;
    final double[] motor = new double[4];

    /** The axes the program gives goals to, a mask over Axis' ordinals, and every one's goal, spring and damping. */
    int driven;
    /**
     * Three numbers per Axis constant, laid out as drive fills them.
     */
    final double[] drives = new double[3 * Axis.values().length];

    /** Whether the two joined bodies collide with each other. */
    boolean contacts;

    /** Whether lineUp turned the second end's frame, which is then saved on its own. */
    boolean twisted;

    /** Extra data the program stored on the joint, or null for none. */
    @Nullable
    CompoundTag data;

    private LinkRecipe(Shape shape) {
        this.shape = shape;
        // Contacts starts at the shape's default, which read and write both rely on.
        this.contacts = shape.touching;
    }

    /**
     * The signed turn between two orientations about the X axis, taken from their relative rotation.
     */
    public static double angleBetween(Quaterniondc a, Quaterniondc b) {
        // For unit inputs the conjugate is the inverse, so between is the turn from a to b.
        var between = new Quaterniond(a).conjugate().mul(b);
        // For a turn of angle t about X, the x part is sin(t/2), so twice its arcsine gives t
        // back. The clamp keeps rounding just past 1 from turning asin into NaN.
        double half = Math.asin(Math.clamp(between.x, -1.0, 1.0)) * 2.0;
        // For unit inputs, a.dot(b) is between's w. A negative w means between is the negated form
        // of the same turn, whose x has the opposite sign, so the sign is flipped back.
        return a.dot(b) < 0.0 ? -half : half;
    }

    /**
     * The shortest turn that points a along b: the identity where the two already agree and a half turn about
     * an axis perpendicular to a where they point opposite ways.
     */
    public static Quaterniond arc(Vector3dc a, Vector3dc b) {
        double dot = a.dot(b);
        // Inputs are taken as unit vectors. Within two ulps of 1 they already agree, and the cross
        // product would be too short to give a usable axis.
        if (dot > 1.0 - 2.0 * Math.ulp(1.0)) {
            return new Quaterniond();
        }
        // For opposite vectors the cross product vanishes, so an axis perpendicular to a is built
        // instead. The sign taken from a.z keeps sign + a.z at 1 or more, so d stays finite even
        // when a.z is 0. The axis is perpendicular to a only when a has unit length.
        if (dot < -(1.0 - 2.0 * Math.ulp(1.0))) {
            double sign = Math.copySign(1.0, a.z());
            double d = -1.0 / (sign + a.z());
            double e = a.x() * a.y() * d;
            return new Quaterniond().fromAxisAngleRad(e, sign + a.y() * a.y() * d, -a.y(), Math.PI);
        }
        var cross = a.cross(b, new Vector3d());
        // Cross product as the vector part and 1 + dot as w is twice the half-angle turn;
        // normalizing fixes the scale. Example: a = (1,0,0), b = (0,1,0) gives (0,0,1, 1), which
        // normalizes to (0,0,0.707,0.707), a quarter turn about Z.
        return new Quaterniond(cross.x, cross.y, cross.z, 1.0 + dot).normalize();
    }

    /** One end's axle. */
    public Vector3dc axis(int side) {
        return axes[side];
    }

    /** Refuse a joint whose points are not in the coordinates their sides call for. */
    public void check(ServerPodGrid grid, @Nullable PhysicsBody first, @Nullable PhysicsBody second) {
        checkPoint(grid, first, points[FIRST], "first");
        checkPoint(grid, second, points[SECOND], "second");
    }

    /** One end's frame. */
    public Quaterniondc frame(int side) {
        return frames[side];
    }

    /** The locked axes, one bit per Axis ordinal. */
    public int heldBits() {
        return held;
    }

    /**
     * A hinge between two ends, each with its point and axle.
     */
    public static LinkRecipe hinge(@Nullable UUID first, @Nullable UUID second,
            Vector3dc pointFirst, Vector3dc pointSecond, Vector3dc axleFirst, Vector3dc axleSecond) {
        var recipe = between(Shape.HINGE, first, second, pointFirst, pointSecond);
        recipe.axes[FIRST].set(axleFirst);
        recipe.axes[SECOND].set(axleSecond);
        return recipe;
    }

    /**
     * Whether lineUp turned the second end's frame.
     */
    public boolean isTwisted() {
        return twisted;
    }

    public boolean isWeld() {
        return shape == Shape.WELD;
    }

    /**
     * The rope's length.
     */
    public double length() {
        return length;
    }

    /**
     * Turn the second end's frame so both hinge axles line up in the world, given each body's current turn;
     * nothing changes when they already do.
     */
    public void lineUp(Quaterniondc first, Quaterniondc second) {
        // The axles are normalized first because arc expects unit vectors. A saved axle only has
        // to pass someLength.
        var a = new Vector3d(axes[FIRST]).normalize();
        var b = new Vector3d(axes[SECOND]).normalize();
        var forA = new Quaterniond(first).mul(arc(X, a));
        var forB = new Quaterniond(second).mul(arc(X, b));
        // Each of forA and forB takes X onto its end's axle in the world. When the world axles
        // agree and the turn about X between them is at or under LINED_UP, the frame and twisted
        // are left untouched.
        var wa = first.transform(new Vector3d(a));
        var wb = second.transform(new Vector3d(b));
        if (Math.abs(angleBetween(forA, forB)) <= LINED_UP
                && Math.atan2(wa.cross(wb, new Vector3d()).length(), wa.dot(wb)) <= LINED_UP) {
            return;
        }
        // carry takes the first axle, as seen in the world, onto the second.
        var carry = arc(wa, wb);
        // the second frame is kept relative to the second body's own turn
        frames[SECOND].set(new Quaterniond(second).conjugate().mul(carry).mul(forA));
        twisted = true;
    }

    /** One end's point, a block position for a pod's side, a world position for the world's. */
    public Vector3dc point(int side) {
        return points[side];
    }

    /** Refuse a joint with no body on either side or a body joined to itself. */
    public static void refuseSelfOrWorld(@Nullable PhysicsBody first, @Nullable PhysicsBody second) {
        if (first == null && second == null) {
            throw new IllegalArgumentException("a joint needs a body on at least one side, both sides are the world");
        }
        // Both null was refused above, so this catches one body given for both sides.
        if (first == second) {
            throw new IllegalArgumentException("a body cannot be joined to itself");
        }
    }

    /**
     * A rope between two ends with the given length.
     */
    public static LinkRecipe rope(@Nullable UUID first, @Nullable UUID second,
            Vector3dc pointFirst, Vector3dc pointSecond, double length) {
        var recipe = between(Shape.ROPE, first, second, pointFirst, pointSecond);
        recipe.length = length;
        return recipe;
    }

    /** The shape this is. */
    public Shape shape() {
        return shape;
    }

    /**
     * A slide between two ends, with their frames and the locked axes.
     */
    public static LinkRecipe slide(@Nullable UUID first, @Nullable UUID second,
            Vector3dc pointFirst, Vector3dc pointSecond, Quaterniondc frameFirst, Quaterniondc frameSecond,
            Set<Axis> held) {
        var recipe = between(Shape.SLIDE, first, second, pointFirst, pointSecond);
        recipe.frames[FIRST].set(frameFirst);
        recipe.frames[SECOND].set(frameSecond);
        for (var axis : held) {
            // One bit per ordinal, so ordinals must stay below 32.
            recipe.held |= 1 << axis.ordinal();
        }
        return recipe;
    }

    /**
     * A weld between two ends, both held at the same frame.
     */
    public static LinkRecipe weld(@Nullable UUID first, @Nullable UUID second,
            Vector3dc pointFirst, Vector3dc pointSecond, Quaterniondc frame) {
        var recipe = between(Shape.WELD, first, second, pointFirst, pointSecond);
        recipe.frames[FIRST].set(frame);
        recipe.frames[SECOND].set(frame);
        return recipe;
    }

    /** Give an axis a goal. */
    void drive(int axis, double goal, double spring, double damping) {
        // Each axis owns three slots, goal, spring and damping, starting at axis × 3. Axis 2 uses
        // slots 6 to 8. Driving the same axis again overwrites them.
        driven |= 1 << axis;
        drives[axis * 3] = goal;
        drives[axis * 3 + 1] = spring;
        drives[axis * 3 + 2] = damping;
    }

    /**
     * Whether the end on the given side, on pod from, goes with a block move: every block touching its point
     * was either moved or is air in what was left, and at least one was moved.
     */
    boolean endMoves(int side, @Nullable UUID from, LongSet moved, BlockGetter left) {
        // Objects.equals lets a world end, with a null pod, match a null from.
        if (!Objects.equals(pods[side], from)) {
            return false;
        }
        var point = points[side];
        int px = (int) Math.floor(point.x), py = (int) Math.floor(point.y), pz = (int) Math.floor(point.z);
        // A coordinate exactly on a block boundary touches the blocks on both sides of it, so the
        // low bound steps back one. For x = 3.0 blocks 2 and 3 are checked, for x = 3.5 only block
        // 3. At most 2×2×2 blocks are checked.
        int lx = point.x == px ? px - 1 : px, ly = point.y == py ? py - 1 : py, lz = point.z == pz ? pz - 1 : pz;
        var scratch = new BlockPos.MutableBlockPos();
        boolean went = false;
        for (int x = lx; x <= px; x++) {
            for (int y = ly; y <= py; y++) {
                for (int z = lz; z <= pz; z++) {
                    if (moved.contains(BlockPos.asLong(x, y, z))) {
                        went = true;
                    } else if (!left.getBlockState(scratch.set(x, y, z)).isAir()) {
                        // A block that stayed behind and is not air keeps the end where it is.
                        return false;
                    }
                }
            }
        }
        // An end surrounded only by air, with nothing moved, does not go with the move.
        return went;
    }

    /**
     * Whether the tag names a shape this build does not know.
     */
    static boolean isNewerShape(CompoundTag tag) {
        var saved = tag.getStringOr("shape", "");
        // A missing or empty shape is not counted as newer, though read refuses it.
        return !saved.isEmpty() && Shape.named(saved) == null;
    }

    /** Carry one end into another pod through a block move, turning its frame and axle with the move's quarter turns. */
    void moveEnd(int side, UUID into, BlockMove move) {
        pods[side] = into;
        var point = points[side];
        var at = move.apply(new Vec3(point.x, point.y, point.z));
        point.set(at.x, at.y, at.z);
        if (move.quarterTurns() != 0) {
            double angle = move.quarterTurns() * Math.PI / 2.0;
            // premul applies the move's turn on top of the existing frame. Quarter turns scale by
            // π/2, so 2 is a half turn about Y. The axle gets the same turn so a hinge stays
            // consistent with its frame.
            frames[side].premul(new Quaterniond().rotateY(angle));
            axes[side].rotateY(angle);
        }
    }

    /**
     * Read a joint from a tag, or null if its shape is unknown or any of its parts is missing or invalid.
     */
    @Nullable
    static LinkRecipe read(CompoundTag tag) {
        var shape = Shape.named(tag.getStringOr("shape", ""));
        if (shape == null) {
            return null;
        }
        var recipe = new LinkRecipe(shape);
        for (int side = 0; side <= 1; side++) {
            var end = side == 0 ? "first" : "second";
            recipe.pods[side] = PodTag.id(tag, end);
            // A missing key means the world. A key that is present but does not parse is refused
            // rather than read as the world.
            if (tag.contains(end) && recipe.pods[side] == null) {
                return null;
            }
            double[] point = plain(tag, end + "_at", 3);
            if (point == null) {
                return null;
            }
            recipe.points[side].set(point[0], point[1], point[2]);
            if (shape == Shape.WELD || shape == Shape.SLIDE) {
                double[] frame = plain(tag, end + "_frame", 4);
                // An all-zero quaternion cannot be normalized into a frame, so it is refused.
                if (frame == null || !someLength(frame)) {
                    return null;
                }
                recipe.frames[side].set(frame[0], frame[1], frame[2], frame[3]);
            }
            if (shape == Shape.HINGE) {
                double[] axis = plain(tag, end + "_axis", 3);
                if (axis == null || !someLength(axis)) {
                    return null;
                }
                recipe.axes[side].set(axis[0], axis[1], axis[2]);
            }
        }
        // a hinge that was lined up carries its turned second frame
        if (shape == Shape.HINGE && tag.contains("second_frame")) {
            double[] frame = plain(tag, "second_frame", 4);
            if (frame == null || !someLength(frame)) {
                return null;
            }
            recipe.frames[SECOND].set(frame[0], frame[1], frame[2], frame[3]);
            recipe.twisted = true;
        }
        // held is read for every shape but written only for slides. Other shapes get 0 unless a
        // tag carries it.
        recipe.held = tag.getIntOr("held", 0);
        recipe.length = tag.getDoubleOr("length", 0.0);
        // The negated test also refuses a NaN length, which fails every comparison.
        if (shape == Shape.ROPE && (!(recipe.length > 0.0) || !Double.isFinite(recipe.length))) {
            return null;
        }
        if (tag.contains("give")) {
            double[] give = plain(tag, "give", 2);
            if (give == null || give[0] < 0.0 || give[1] < 0.0) {
                return null;
            }
            recipe.giveHertz = give[0];
            recipe.giveDamping = give[1];
        }
        if (tag.contains("limit")) {
            double[] limit = plain(tag, "limit", 2);
            // Equal bounds are accepted as a single-point band. Only a reversed band is refused.
            if (limit == null || limit[0] > limit[1]) {
                return null;
            }
            recipe.limited = true;
            recipe.low = limit[0];
            recipe.high = limit[1];
        }
        if (tag.contains("motor")) {
            double[] motor = plain(tag, "motor", 4);
            if (motor == null) {
                return null;
            }
            recipe.motorOn = true;
            System.arraycopy(motor, 0, recipe.motor, 0, 4);
        }
        var drives = tag.getListOrEmpty("drives");
        for (int i = 0; i < drives.size(); i++) {
            var entry = drives.getCompoundOrEmpty(i);
            // The defaults of -1 and NaN make a missing field fail the checks below, so the entry
            // is refused.
            int axis = entry.getIntOr("axis", -1);
            double goal = entry.getDoubleOr("goal", Double.NaN);
            double spring = entry.getDoubleOr("spring", Double.NaN);
            double damping = entry.getDoubleOr("damping", Double.NaN);
            if (axis < 0 || axis >= Axis.values().length
                    || !Double.isFinite(goal) || !Double.isFinite(spring) || !Double.isFinite(damping)) {
                return null;
            }
            recipe.drive(axis, goal, spring, damping);
        }
        // The default comes from the shape because write omits contacts when it matches that
        // default.
        recipe.contacts = tag.getBooleanOr("contacts", shape.touching);
        var data = tag.getCompoundOrEmpty("data");
        // An empty data tag reads back as null, matching write, which skips empty data.
        recipe.data = data.isEmpty() ? null : data.copy();
        return recipe;
    }

    /** Whether a pod is one of the ends. */
    boolean touches(UUID pod) {
        return pod.equals(pods[FIRST]) || pod.equals(pods[SECOND]);
    }

    CompoundTag write() {
        var tag = new CompoundTag();
        tag.putString("shape", shape.saved);
        for (int side = 0; side <= 1; side++) {
            var end = side == 0 ? "first" : "second";
            if (pods[side] != null) {
                tag.put(end, PodTag.ints(pods[side]));
            }
            var point = points[side];
            tag.put(end + "_at", PodTag.numbers(point.x, point.y, point.z));
            if (shape == Shape.WELD || shape == Shape.SLIDE) {
                var frame = frames[side];
                tag.put(end + "_frame", PodTag.numbers(frame.x, frame.y, frame.z, frame.w));
            }
            if (shape == Shape.HINGE) {
                var axis = axes[side];
                tag.put(end + "_axis", PodTag.numbers(axis.x, axis.y, axis.z));
            }
        }
        // a second frame turned by lineUp is saved on its own
        if (twisted) {
            var frame = frames[SECOND];
            tag.put("second_frame", PodTag.numbers(frame.x, frame.y, frame.z, frame.w));
        }
        if (shape == Shape.SLIDE) {
            tag.putInt("held", held);
        }
        if (shape == Shape.ROPE) {
            tag.putDouble("length", length);
            // A frequency of zero means no spring, so the damping is dropped with it and reads
            // back as 0.
            if (giveHertz > 0.0) {
                tag.put("give", PodTag.numbers(giveHertz, giveDamping));
            }
        }
        if (limited) {
            tag.put("limit", PodTag.numbers(low, high));
        }
        if (motorOn) {
            tag.put("motor", PodTag.numbers(motor));
        }
        if (driven != 0) {
            var list = new ListTag();
            // Entries go out in Axis ordinal order, one for each driven bit.
            for (int i = 0; i < Axis.values().length; i++) {
                if ((driven & 1 << i) != 0) {
                    var entry = new CompoundTag();
                    entry.putInt("axis", i);
                    entry.putDouble("goal", drives[i * 3]);
                    entry.putDouble("spring", drives[i * 3 + 1]);
                    entry.putDouble("damping", drives[i * 3 + 2]);
                    list.add(entry);
                }
            }
            tag.put("drives", list);
        }
        // Saved only when it differs from the shape's default, which read falls back to.
        if (contacts != shape.touching) {
            tag.putBoolean("contacts", contacts);
        }
        if (data != null && !data.isEmpty()) {
            tag.put("data", data.copy());
        }
        return tag;
    }

    private static LinkRecipe between(Shape shape, @Nullable UUID first, @Nullable UUID second,
            Vector3dc pointFirst, Vector3dc pointSecond) {
        var recipe = new LinkRecipe(shape);
        recipe.pods[FIRST] = first;
        recipe.pods[SECOND] = second;
        recipe.points[FIRST].set(pointFirst);
        recipe.points[SECOND].set(pointSecond);
        return recipe;
    }

    private static void checkPoint(ServerPodGrid grid, @Nullable PhysicsBody body, Vector3dc point,
            String side) {
        // A pod's point must lie in its own zone's block coordinates. Any other side, the world
        // included, must lie outside the grid so it cannot be confused with pod coordinates.
        if (body instanceof LivePod pod) {
            if (!pod.zone().contains(point)) {
                throw new IllegalArgumentException("the " + side + " point is outside the " + side + " pod's zone, give it in that pod's block coordinates");
            }
        } else if (grid.withinGrid(point)) {
            throw new IllegalArgumentException("the " + side + " side is not a pod but its point is inside the zone grid, give it in world coordinates");
        }
    }

    /** Read a list of exactly count finite numbers, or null if the list is missing, the wrong length or holds anything else. */
    private static double @Nullable[] plain(CompoundTag tag, String key, int count) {
        // A missing key gives an empty list and fails the length check.
        var list = tag.getListOrEmpty(key);
        if (list.size() != count) {
            return null;
        }
        var out = new double[count];
        for (int i = 0; i < count; i++) {
            // NaN as the default makes a non-number entry fail the finite check.
            out[i] = list.getDoubleOr(i, Double.NaN);
            if (!Double.isFinite(out[i])) {
                return null;
            }
        }
        return out;
    }

    /** Whether the numbers are not all nearly zero. */
    private static boolean someLength(double[] numbers) {
        double sum = 0.0;
        for (double number : numbers) {
            sum += number * number;
        }
        // The threshold is on the squared length, so vectors shorter than about 1e-9 count as
        // zero.
        return sum > 1e-18;
    }

}
