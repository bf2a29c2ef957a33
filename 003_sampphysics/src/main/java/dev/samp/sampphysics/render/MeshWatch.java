package dev.samp.sampphysics.render;

import dev.samp.sampphysics.api.PodPose;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.util.Mth;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Decides when a pod's mesh has to be rebuilt or relit.
 *
 * The cells the last bake asked for are kept together with the world cells they landed in at
 * the build pose. A pose change only makes the light stale once one of those cells lands in a
 * different world cell; a pure slide that stays within the measured {@link #slack} cannot move
 * any of them. Block changes and changed settings force a full rebuild.
 */
public final class MeshWatch {

    /** What a frame has to do with the cached mesh. */
    public enum Due {
        /** Nothing changed: keep the cached mesh. */
        NO,
        /** The shape is current but the light around it has to be read again. */
        LIGHT,
        /** Blocks or settings changed, or nothing is built yet: rebuild. */
        SHAPE
    }

    /**
     * Shrinks the slack so a slide ending within 1e-6 of a boundary takes the exact per-cell test.
     * With 0.3 of room down, a slide of -0.2999995 already counts as slid.
     */
    private static final double EDGE = 1.0E-6;

    // The pose of the last build.
    private final Quaterniond rotation = new Quaterniond();
    private final Vector3d pivot = new Vector3d();
    private final Vector3d position = new Vector3d();
    private final Vector3d middle = new Vector3d();

    // Room a pure slide has along each axis before some asked cell changes world cell.
    private final double[] down = new double[3];
    private final double[] up = new double[3];

    // The zone section box of the last build.
    private final int[] zoneSections = new int[6];
    // The world section box of the last build.
    private final int[] worldSections = new int[6];

    // Every cell the last bake asked for, parallel to their world cells at the build pose;
    // grown as needed and reused across rebuilds.
    private long[] askedKeys = new long[0];
    private long[] askedCells = new long[0];
    private int askedCount;

    private boolean built;
    private boolean shapeStale;
    private boolean lightStale;
    private long builtTick = Long.MIN_VALUE;
    // The move test runs at most once per tick.
    private long checkedTick = Long.MIN_VALUE;
    private Object settings;
    private int builds;

    /** Records that pod blocks changed since the last build; forces a rebuild. */
    public void blocksChanged() {
        shapeStale = true;
    }

    /** Total builds recorded by this watcher. */
    public int builds() {
        return builds;
    }

    /**
     * Records a freshly baked mesh.
     *
     * @param pose the pose the mesh and the slack are measured against
     * @param asked every cell the bake asked for
     * @param zoneBox the zone section box
     * @param worldBox the world section box
     */
    public void builtAt(long tick, PodPose pose, Object settingsNow,
                        LongSet asked, int[] zoneBox, int[] worldBox) {
        this.built = true;
        shapeStale = false;
        lightStale = false;
        builtTick = tick;
        checkedTick = tick;
        settings = settingsNow;
        builds++;
        rotation.set(pose.rotation());
        pivot.set(pose.pivot());
        position.set(pose.position());
        // The slack is measured at the build pose; it holds only for pure slides from that pose.
        slack(pose, asked, down, up);
        // Only ever grown. askedCount marks the used prefix, so stale tail entries are ignored.
        if (askedKeys.length < asked.size()) {
            askedKeys = new long[asked.size()];
            askedCells = new long[asked.size()];
        }
        askedCount = 0;
        for (LongIterator each = asked.iterator(); each.hasNext(); ) {
            long key = each.nextLong();
            askedKeys[askedCount] = key;
            askedCells[askedCount] = cellOf(pose, key);
            askedCount++;
        }
        // Both boxes are laid out as min x, y, z then max x, y, z; the caller's arrays need at
        // least six entries.
        System.arraycopy(zoneBox, 0, zoneSections, 0, 6);
        System.arraycopy(worldBox, 0, worldSections, 0, 6);
    }

    /**
     * Tests changed sections and columns against the last build: a section inside the zone or
     * world box, or a column inside the world box, marks the light stale.
     */
    public void changed(LongSet sections, LongSet columns) {
        // With nothing built there are no boxes to test. Once the light is stale, nothing more can
        // change the answer.
        if (!built || lightStale) {
            return;
        }
        for (LongIterator each = sections.iterator(); each.hasNext(); ) {
            long key = each.nextLong();
            int x = SectionPos.x(key);
            int y = SectionPos.y(key);
            int z = SectionPos.z(key);
            if (inside(zoneSections, x, y, z) || inside(worldSections, x, y, z)) {
                lightStale = true;
                return;
            }
        }
        for (LongIterator each = columns.iterator(); each.hasNext(); ) {
            long key = each.nextLong();
            int x = SectionPos.x(key);
            int z = SectionPos.z(key);
            // Columns have no height, so only x (index 0 and 3) and z (index 2 and 5) of the world
            // box are tested.
            if (x >= worldSections[0] && x <= worldSections[3]
                && z >= worldSections[2] && z <= worldSections[5]) {
                lightStale = true;
                return;
            }
        }
    }

    /**
     * Decides what a frame at the given tick and pose has to do with the cached mesh.
     */
    public Due due(long tick, PodPose pose, Object settingsNow) {
        // Settings are compared with equals and may be null on either side.
        if (!built || shapeStale || !Objects.equals(settings, settingsNow)) {
            return Due.SHAPE;
        }
        // The mesh was baked this tick, so its light is current.
        if (tick == builtTick) {
            return Due.NO;
        }
        // Runs at most once per tick. Once true, lightStale stays set until the next builtAt().
        if (!lightStale && checkedTick != tick) {
            checkedTick = tick;
            lightStale = moved(pose);
        }
        return lightStale ? Due.LIGHT : Due.NO;
    }

    /** Drops the build; the next frame builds from scratch. */
    public void forget() {
        // The asked arrays and boxes are kept and overwritten by the next builtAt().
        built = false;
    }

    /** Whether any asked cell lands in a different world cell than at the build pose. */
    public boolean moved(PodPose pose) {
        // A turn or pivot change can move any cell by any amount, so the slack shortcut is
        // skipped.
        boolean turned = !rotation.equals(pose.rotation()) || !pivot.equals(pose.pivot());
        if (!turned) {
            if (position.equals(pose.position())) {
                return false;
            }
            // A pure slide within the slack keeps every asked cell in place.
            if (!slid(pose.position().x() - position.x, 0)
                && !slid(pose.position().y() - position.y, 1)
                && !slid(pose.position().z() - position.z, 2)) {
                return false;
            }
        }
        // The exact test: every asked cell's world cell is worked out again. With no asked cells
        // this is always false.
        for (int n = 0; n < askedCount; n++) {
            if (cellOf(pose, askedKeys[n]) != askedCells[n]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Measures, over every asked cell's centre in the world, the smallest distance to the
     * lower and upper cell boundary along each axis, into the caller's arrays.
     *
     * @param asked the cells the bake asked for
     */
    public static void slack(PodPose pose, LongSet asked, double[] down, double[] up) {
        for (int axis = 0; axis < 3; axis++) {
            // A cell centre is never more than one block from a boundary, so 1 is the most room
            // there can be. With no asked cells it stays 1.
            down[axis] = 1;
            up[axis] = 1;
        }
        // A fresh vector, since this static method cannot use the instance scratch.
        Vector3d middle = new Vector3d();
        for (LongIterator each = asked.iterator(); each.hasNext(); ) {
            long key = each.nextLong();
            pose.toWorld(middle.set(BlockPos.getX(key) + 0.5, BlockPos.getY(key) + 0.5, BlockPos.getZ(key) + 0.5));
            take(middle.x, 0, down, up);
            take(middle.y, 1, down, up);
            take(middle.z, 2, down, up);
        }
    }

    private long cellOf(PodPose pose, long key) {
        // Uses the instance scratch vector, so calls must not overlap.
        pose.toWorld(middle.set(BlockPos.getX(key) + 0.5, BlockPos.getY(key) + 0.5, BlockPos.getZ(key) + 0.5));
        return BlockPos.asLong(Mth.floor(middle.x), Mth.floor(middle.y), Mth.floor(middle.z));
    }

    private static boolean inside(int[] box, int x, int y, int z) {
        return x >= box[0] && y >= box[1] && z >= box[2]
            && x <= box[3] && y <= box[4] && z <= box[5];
    }

    private boolean slid(double by, int axis) {
        // Slid once the slide reaches, within EDGE, the nearest lower or upper boundary on that
        // axis.
        return by <= -(down[axis] - EDGE) || by >= up[axis] - EDGE;
    }

    private static void take(double at, int axis, double[] down, double[] up) {
        // At 2.3 the room is 0.3 down and 0.7 up. At -1.25 the floor is -2, so the room is 0.75
        // down and 0.25 up.
        double above = at - Math.floor(at);
        down[axis] = Math.min(down[axis], above);
        up[axis] = Math.min(up[axis], 1 - above);
    }
}
