package dev.samp.sampphysics.bridge;

import dev.samp.sampphysics.Engine;
import dev.samp.sampphysics.geometry.BlockBounds;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.joml.Matrix3dc;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/*
 * A scene held by the native physics library, seen from Java.
 *
 * Orders are queued in a direct buffer and travel with the next run. The
 * run answers in one report: body rows, joint readings, hits and the
 * reason of a failed order.
 */
public final class NativeScene {

    /**
     * 4096 cells, the count putCells copies from each chunk array.
     */
    public static final int CELLS = 16 * 16 * 16;
    /** The most hit numbers one report may carry. */
    public static final int HIT_NUMBERS = 100 * 15;

    private static final int TICK = 1;
    private static final int PUSH = 2;
    private static final int PUSH_AT = 3;
    private static final int SPEED = 4;
    private static final int WAKE = 5;
    private static final int MOVE = 6;
    private static final int ADD_POD = 7;
    private static final int REMOVE_POD = 8;
    private static final int WEIGH = 9;
    private static final int KIND = 10;
    private static final int CHUNK = 11;
    private static final int DROP_CHUNK = 12;
    private static final int BLOCK = 13;
    private static final int JOIN = 19;
    private static final int UNJOIN = 20;
    private static final int JOINT_END = 21;
    private static final int JOINT_CONTACTS = 22;
    private static final int JOINT_DRIVE = 23;
    private static final int READ_JOINT = 24;
    private static final int ROPE = 25;
    private static final int HINGE = 26;
    private static final int LINK_LIMIT = 27;
    private static final int LINK_MOTOR = 28;
    private static final int LINK_GIVE = 29;
    private static final int READ_LINK = 30;

    private static final int STEP = 1;
    private static final int ROWS = 2;
    private static final int HITS = 4;

    private static final int ORDER_HEAD = 8;
    /** Six ints: rows, answers, hits, skipped, failed, library bodies. */
    private static final int REPORT_HEAD = 24;
    private static final int ROW_BYTES = 112;
    private static final int ANSWER_BYTES = 56;
    private static final int HIT_LENGTH = 15;
    private static final int MOST_WORDS = 200;

    /**
     * 64 KiB at first; waiting orders are sent before they pass 4 MiB.
     */
    private static final int FIRST_ORDERS = 64 << 10;
    private static final int MOST_WAITING = 4 << 20;
    /**
     * A grown order buffer shrinks after this many small sends in a row.
     */
    private static final int QUIET_RUNS = 100;

    private final Int2ObjectMap<Row> rows = new Int2ObjectOpenHashMap<>();
    private ByteBuffer orders = ByteBuffer.allocateDirect(FIRST_ORDERS).order(ByteOrder.nativeOrder());
    private ByteBuffer report = ByteBuffer.allocateDirect(REPORT_HEAD).order(ByteOrder.nativeOrder());

    private long handle;
    private int libraryBodies;
    private int addedSince;
    private int jointReads;
    /** Bumped with every gathering of rows; a row from an older one is stale. */
    private int generation;
    private long lastJoint;
    private double[] askedJoint;
    private double[] hitsInto;
    private int hitsFound;
    private long skippedSoFar;
    private int quietRuns;

    private NativeScene(final long handle) {
        this.handle = handle;
    }

    /** Opens a scene in the physics library. */
    public static NativeScene open(final Vector3dc pull, final double drag, final double contactHertz, final double contactDamping, final int passes, final int innerPasses, final int settlePasses) {
        final long made = NativeEngine.open(pull.x(), pull.y(), pull.z(), drag, contactHertz, contactDamping, passes, innerPasses, settlePasses);
        // A zero handle means the library made no scene.
        if (made == 0L) {
            throw new IllegalStateException("the physics library handed out no scene");
        }
        return new NativeScene(made);
    }

    public void addPod(final int slot, final Vector3dc at, final Quaterniondc turn) {
        begin(ADD_POD, 4 + 24 + 32);
        orders.putInt(slot);
        put(at);
        put(turn);
        addedSince++;
    }

    /** Steps the scene by {@code seconds} and gathers the body rows. */
    public void advance(final double seconds) {
        run(seconds, STEP | ROWS);
    }

    /** Sets one cell of the ground map. */
    public void block(final int x, final int y, final int z, final int cell) {
        begin(BLOCK, 4 * 4);
        orders.putInt(x).putInt(y).putInt(z).putInt(cell);
    }

    /** One 16^3 chunk of the ground map. */
    public void chunk(final int x, final int y, final int z, final boolean world, final int[] cells) {
        // 16 + 4096 * 4 = 16400 body bytes.
        begin(CHUNK, 4 * 3 + 4 + CELLS * 4);
        orders.putInt(x).putInt(y).putInt(z).putInt(world ? 1 : 0);
        putCells(cells);
    }

    public void close() {
        // Closing twice does nothing; any order or run after it throws.
        if (handle != 0L) {
            NativeEngine.close(handle);
            handle = 0L;
        }
    }

    /** A removed chunk of the ground map, told to the library. */
    public void dropChunk(final int x, final int y, final int z) {
        begin(DROP_CHUNK, 3 * 4);
        orders.putInt(x).putInt(y).putInt(z);
    }

    /** Runs the queued orders and copies the hits into {@code into},
     *  {@value #HIT_LENGTH} numbers a hit; returns how many hits came. */
    public int finish(final double[] into) {
        // Set only for this run; the finally clears it so later runs skip past hits instead of
        // writing into the caller's array. into must hold hits * 15 values, at most HIT_NUMBERS.
        hitsInto = into;
        hitsFound = 0;
        try {
            run(0.0, HITS);
        } finally {
            hitsInto = null;
        }
        return hitsFound;
    }

    /** The next free joint number. */
    public long newJointId() {
        // Pre-increment, so the first id is 1 and 0 is never handed out.
        return ++lastJoint;
    }

    /** Joins two bodies, with each end given in its own body; sent at once. */
    public void join(final long id, final boolean weld, final int first, final int second, final int heldAxes, final Vector3dc firstAt, final Vector3dc secondAt, final Quaterniondc firstFrame, final Quaterniondc secondFrame) {
        begin(JOIN, 8 + 4 + 4 + 4 + 4 + 24 + 24 + 32 + 32);
        orders.putLong(id).putInt(weld ? 1 : 0).putInt(first).putInt(second).putInt(heldAxes);
        put(firstAt);
        put(secondAt);
        put(firstFrame);
        put(secondFrame);
        // Sending at once also sends every order queued before it, and a failure in any of them
        // throws here.
        run(0.0, 0);
    }

    /** Ties two bodies with a rope of {@code length}; sent at once. */
    public void rope(final long slot, final int a, final int b, final Vector3dc pointA, final Vector3dc pointB, final double length) {
        begin(ROPE, 8 + 4 + 4 + 24 + 24 + 8);
        orders.putLong(slot).putInt(a).putInt(b);
        put(pointA);
        put(pointB);
        orders.putDouble(length);
        run(0.0, 0);
    }

    /** Hinges two bodies about an axis given in each body; sent at once. */
    public void hinge(final long slot, final int first, final int second, final Vector3dc ownA, final Vector3dc ownB, final Vector3dc axisA, final Vector3dc axisB) {
        begin(HINGE, 8 + 4 + 4 + 24 + 24 + 24 + 24);
        orders.putLong(slot).putInt(first).putInt(second);
        put(ownA);
        put(ownB);
        put(axisA);
        put(axisB);
        run(0.0, 0);
    }

    /** Whether the two bodies of a joint may collide. */
    public void jointContacts(final long id, final boolean may) {
        begin(JOINT_CONTACTS, 8 + 4);
        orders.putLong(id).putInt(may ? 1 : 0);
    }

    /** Sets the drive of a joint on {@code axis}. */
    public void jointDrive(final long id, final int axis, final double goal, final double spring, final double damping) {
        begin(JOINT_DRIVE, 8 + 4 + 8 + 8 + 8);
        orders.putLong(id).putInt(axis).putDouble(goal).putDouble(spring).putDouble(damping);
    }

    /** Moves one end of a joint. */
    public void jointEnd(final long id, final int side, final Vector3dc point, final Quaterniondc frame) {
        begin(JOINT_END, 8 + 4 + 24 + 32);
        orders.putLong(id).putInt(side);
        put(point);
        put(frame);
    }

    /** Sets the mass, centre, inertia and block zone of a body. */
    public void weigh(final int scope, final boolean whole, final double mass, final Vector3dc centre, final Matrix3dc inertia, final BlockBounds region) {
        // 4 + 4 + 8 + 24 + 72 + 24 = 136 body bytes.
        begin(WEIGH, 4 + 4 + 8 + 24 + 9 * 8 + 24);
        orders.putInt(scope).putInt(whole ? 1 : 0).putDouble(mass);
        put(centre);
        orders.putDouble(inertia.m00()).putDouble(inertia.m01()).putDouble(inertia.m02())
                .putDouble(inertia.m10()).putDouble(inertia.m11()).putDouble(inertia.m12())
                .putDouble(inertia.m20()).putDouble(inertia.m21()).putDouble(inertia.m22());
        put(region);
        // scope is marked as a slot, so a cached row under that number is gathered again.
        touch(scope);
    }

    /** Reads six numbers of a joint into {@code into}. */
    public void readJoint(final long id, final double[] into) {
        ask(READ_JOINT, id, into);
    }

    /** Reads six numbers of a link into {@code into}. */
    public void readLink(final long id, final double[] into) {
        ask(READ_LINK, id, into);
    }

    private void ask(final int code, final long id, final double[] into) {
        begin(code, 8);
        orders.putLong(id);
        // Counted so the report has room for the answer.
        jointReads++;
        // Zeroed first, so the array reads zero if no answer comes back.
        Arrays.fill(into, 0.0);
        askedJoint = into;
        try {
            run(0.0, 0);
        } finally {
            askedJoint = null;
        }
    }

    /** Sets how soft a link is. */
    public void linkGive(final long id, final double hertz, final double damping) {
        begin(LINK_GIVE, 8 + 8 + 8);
        orders.putLong(id).putDouble(hertz).putDouble(damping);
    }

    /** Sets or clears the range of a link on {@code axis}. */
    public void linkLimit(final long id, final int axis, final boolean limited, final double low, final double high) {
        begin(LINK_LIMIT, 8 + 4 + 4 + 8 + 8);
        orders.putLong(id).putInt(axis).putInt(limited ? 1 : 0).putDouble(low).putDouble(high);
    }

    /** Sets or clears the motor of a link on {@code axis}. */
    public void linkMotor(final long id, final int axis, final boolean drive, final double goal, final double speed, final double spring, final double damping) {
        begin(LINK_MOTOR, 8 + 4 + 4 + 8 + 8 + 8 + 8);
        orders.putLong(id).putInt(axis).putInt(drive ? 1 : 0)
                .putDouble(goal).putDouble(speed).putDouble(spring).putDouble(damping);
    }

    /** Ends a join. */
    public void unjoin(final long slot) {
        begin(UNJOIN, 8);
        orders.putLong(slot);
    }

    /** Tells the library a kind of block, with {@code count} boxes of six numbers. */
    public void kind(final int code, final boolean wet, final int reaction, final double grip, final double fill, final double bounce, final double[] boxes, final int count) {
        // 28 head bytes plus 48 per box; boxes must hold count * 6 values.
        begin(KIND, 4 + 4 + 4 + 4 + 8 * 3 + count * 6 * 8);
        orders.putInt(code).putInt(wet ? 1 : 0).putInt(reaction).putInt(count)
                .putDouble(grip).putDouble(fill).putDouble(bounce);
        for (int i = 0; i < count * 6; i++) {
            orders.putDouble(boxes[i]);
        }
    }

    public void move(final int slot, final Vector3dc at, final Quaterniondc turn) {
        begin(MOVE, 4 + 24 + 32);
        orders.putInt(slot);
        put(at);
        put(turn);
        touch(slot);
    }

    public void push(final int slot, final Vector3dc straight, final Vector3dc turn, final boolean wake) {
        nudge(PUSH, slot, straight, turn, wake);
    }

    public void pushAt(final int slot, final Vector3dc from, final Vector3dc straight) {
        nudge(PUSH_AT, slot, from, straight, true);
    }

    public void removePod(final int slot) {
        begin(REMOVE_POD, 4);
        orders.putInt(slot);
        // Forget the cached row of the removed body.
        rows.remove(slot);
    }

    /** Current position into {@code into}. */
    public Vector3d position(final int slot, final Vector3d into) {
        final double[] row = fresh(slot);
        return into.set(row[0], row[1], row[2]);
    }

    /** Current spin into {@code into}. */
    public Vector3d spin(final int slot, final Vector3d into) {
        final double[] row = fresh(slot);
        return into.set(row[10], row[11], row[12]);
    }

    /** Current attitude into {@code into}. */
    public Quaterniond turn(final int slot, final Quaterniond into) {
        final double[] row = fresh(slot);
        return into.set(row[3], row[4], row[5], row[6]);
    }

    /** Current velocity into {@code into}. */
    public Vector3d velocity(final int slot, final Vector3d into) {
        final double[] row = fresh(slot);
        return into.set(row[7], row[8], row[9]);
    }

    /** The row of a body, gathered again when it is stale or was changed since. */
    private double[] fresh(final int slot) {
        Row known = rows.get(slot);
        // A row is gathered again when it is missing, from an older gathering, or changed by an
        // order; gathering also sends every waiting order.
        if (known == null || known.generation != generation || known.touched) {
            run(0.0, ROWS);
            known = rows.get(slot);
            // After a fresh gathering, a missing or old row means the library no longer has the
            // body.
            if (known == null || known.generation != generation) {
                throw new IllegalStateException("body " + slot + " is not in the physics scene");
            }
        }
        return known.values;
    }

    public void speed(final int slot, final Vector3dc straight, final Vector3dc turn) {
        nudge(SPEED, slot, straight, turn, true);
    }

    public void tick() {
        begin(TICK, 0);
    }

    public void wake(final int slot) {
        begin(WAKE, 4);
        orders.putInt(slot);
    }

    private void begin(final int code, final int bytes) {
        if (handle == 0L) {
            throw new IllegalStateException("the physics scene is not open");
        }
        final int needed = ORDER_HEAD + bytes;
        // Send what is waiting before it grows past the bound.
        if (orders.position() > 0 && orders.position() + needed > MOST_WAITING) {
            run(0.0, 0);
        }
        if (orders.remaining() < needed) {
            // Doubles, or grows to exactly enough when one order needs more than that.
            resizeOrders(Math.max(orders.capacity() * 2, orders.position() + needed));
        }
        // Every order starts with its code and the byte count of its body, ORDER_HEAD = 8 bytes;
        // the body written after must match that count.
        orders.putInt(code).putInt(bytes);
    }

    private void nudge(final int code, final int slot, final Vector3dc straight, final Vector3dc turn, final boolean wake) {
        begin(code, 4 + 4 + 24 + 24);
        orders.putInt(slot).putInt(wake ? 1 : 0);
        put(straight);
        put(turn);
        touch(slot);
    }

    private void put(final BlockBounds bounds) {
        orders.putInt(bounds.minX).putInt(bounds.minY).putInt(bounds.minZ)
                .putInt(bounds.maxX).putInt(bounds.maxY).putInt(bounds.maxZ);
    }

    private void put(final Quaterniondc turn) {
        orders.putDouble(turn.x()).putDouble(turn.y()).putDouble(turn.z()).putDouble(turn.w());
    }

    private void put(final Vector3dc vector) {
        orders.putDouble(vector.x()).putDouble(vector.y()).putDouble(vector.z());
    }

    private void putCells(final int[] cells) {
        final int at = orders.position();
        // The int view starts at the current position with its own cursor and takes this buffer's
        // native order, so the byte position is moved on by hand. cells must hold at least CELLS
        // values.
        orders.asIntBuffer().put(cells, 0, CELLS);
        orders.position(at + CELLS * 4);
    }

    private ByteBuffer reportFor(final int orderFlags, final int adds, final int jointReads) {
        // Pods added since the last report are not yet in the library count, so room is made for
        // their rows too.
        final int soak = libraryBodies + adds;
        // With 10 known bodies, 2 added and rows asked: 24 + 4 + 200 + 12 * 112 = 1572 bytes, plus
        // 1500 * 8 = 12000 more when hits are asked.
        final int needed = REPORT_HEAD + jointReads * ANSWER_BYTES + 4 + MOST_WORDS
                + ((orderFlags & ROWS) != 0 ? soak * ROW_BYTES : 0)
                + ((orderFlags & HITS) != 0 ? HIT_NUMBERS * Double.BYTES : 0);
        if (report.capacity() < needed) {
            // The report buffer only grows, at least doubling each time.
            report = ByteBuffer.allocateDirect(Math.max(needed, report.capacity() * 2)).order(ByteOrder.nativeOrder());
        }
        return report;
    }

    private void resizeOrders(final int capacity) {
        final ByteBuffer resized = ByteBuffer.allocateDirect(capacity).order(ByteOrder.nativeOrder());
        // flip makes the waiting bytes readable, and put leaves the new buffer positioned after
        // them, so queued orders carry over.
        orders.flip();
        resized.put(orders);
        orders = resized;
    }

    private void run(final double seconds, final int orderFlags) {
        if (handle == 0L) {
            throw new IllegalStateException("the physics scene is not open");
        }
        final ByteBuffer sent = orders;
        final int length = sent.position();
        // Clearing only resets the position, so the next order starts at byte zero; the library
        // gets the length taken just before.
        sent.clear();
        final int adds = addedSince;
        final int jointReads = this.jointReads;
        // Pods added and reads asked since the last run size this report, and they are cleared
        // here so the next run counts from zero.
        addedSince = 0;
        this.jointReads = 0;
        final ByteBuffer answer = reportFor(orderFlags, adds, jointReads);
        NativeEngine.run(handle, sent, length, answer, seconds, orderFlags);
        answer.clear();

        // The report reads in this order: six head ints, then answers, hits, the failure words and
        // last the rows. Each part must be read through in full to reach the next.
        final int rowCount = answer.getInt();
        final int answers = answer.getInt();
        final int hits = answer.getInt();
        final int skipped = answer.getInt();
        final int failed = answer.getInt();
        libraryBodies = answer.getInt();

        if ((orderFlags & ROWS) != 0) {
            // Only runs that gather rows bump the generation, so rows from earlier gatherings turn
            // stale.
            generation++;
        }
        // Each answer is a long id and six doubles, 8 + 48 = ANSWER_BYTES. Every answer of the run
        // lands in the same array, so with several reads the last one stays.
        for (int i = 0; i < answers; i++) {
            answer.getLong(); // joint id
            for (int value = 0; value < 6; value++) {
                final double read = answer.getDouble();
                if (askedJoint != null) {
                    askedJoint[value] = read;
                }
            }
        }
        // Always read past, so the rest of the report lines up.
        final int numbers = hits * HIT_LENGTH;
        for (int i = 0; i < numbers; i++) {
            final double value = answer.getDouble();
            if (hitsInto != null) {
                hitsInto[i] = value;
            }
        }
        // hitsFound is set only by a run that asked for hits.
        if (hitsInto != null && (orderFlags & HITS) != 0) {
            hitsFound = hits;
        }
        // The words are an int length, then that many UTF-8 bytes; MOST_WORDS bounds them when the
        // report is sized.
        final int wordBytes = answer.getInt();
        String why = "";
        if (wordBytes > 0) {
            final byte[] words = new byte[wordBytes];
            answer.get(words);
            why = new String(words, StandardCharsets.UTF_8);
        }

        // Each row is a slot, a spare int and 13 doubles, 4 + 4 + 104 = ROW_BYTES. Values 0-2 are
        // position, 3-6 attitude as x, y, z, w, 7-9 velocity and 10-12 spin.
        for (int i = 0; i < rowCount; i++) {
            final int slot = answer.getInt();
            answer.getInt(); // unused word
            Row row = rows.get(slot);
            if (row == null) {
                row = new Row();
                rows.put(slot, row);
            }
            for (int value = 0; value < 13; value++) {
                row.values[value] = answer.getDouble();
            }
            // Stamping the generation and clearing touched lets the getters use this row until the
            // next gathering or an order on the body.
            row.generation = generation;
            row.touched = false;
        }

        if (skipped > 0) {
            // Warn the first time, then every thousand skipped orders.
            final long before = skippedSoFar;
            skippedSoFar += skipped;
            // Warns on the first skip and whenever the total crosses a thousand: 990 plus 20 gives
            // 1010, so it warns.
            if (before == 0L || before / 1000L != skippedSoFar / 1000L) {
                Engine.LOGGER.warn("The physics library left out {} orders for bodies or joints that had already left the scene ({} in this level so far, said again every 1000)", skipped, skippedSoFar);
            }
        }

        // Shrink a grown order buffer after a long run of small sends.
        if (orders.capacity() > (1 << 20) && length < orders.capacity() / 4) {
            quietRuns++;
            if (quietRuns >= QUIET_RUNS) {
                quietRuns = 0;
                // The order buffer was cleared above, so no waiting order is lost and the size
                // falls back to FIRST_ORDERS.
                resizeOrders(Math.max(FIRST_ORDERS, orders.position() * 2));
            }
        } else {
            quietRuns = 0;
        }

        // The rows are gathered again before any failure of this run is thrown.
        if (rowCount < 0) {
            // A negative row count asks for the rows to be gathered again.
            run(0.0, ROWS);
        }
        // Failed orders are reported once, after the whole run.
        if (failed > 0) {
            // Thrown only after the report is read in full, so cached rows and counters already
            // match the library.
            throw new IllegalStateException("SampPhysics library: " + why
                    + (failed > 1 ? " (and " + (failed - 1) + " more orders failed)" : "")
                    + ", the other orders of the run went through");
        }
    }

    private void touch(final int slot) {
        final Row row = rows.get(slot);
        if (row != null) {
            // Marks the row so the next getter gathers again instead of using it.
            row.touched = true;
        }
    }

    private static final class Row {
        final double[] values = new double[13];
        /**
         * -1 matches no gathering, since the generation starts at 0 and only grows.
         */
        int generation = -1;
        /** Changed by an order since the row was gathered. */
        boolean touched;
    }
}
