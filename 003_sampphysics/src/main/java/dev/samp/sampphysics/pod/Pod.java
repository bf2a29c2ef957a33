package dev.samp.sampphysics.pod;

import dev.samp.sampphysics.api.PoseCopy;
import dev.samp.sampphysics.geometry.BlockBounds;
import dev.samp.sampphysics.geometry.Bounds;
import dev.samp.sampphysics.geometry.Pose;
import dev.samp.sampphysics.grid.PodGrid;
import dev.samp.sampphysics.zone.Zone;

import java.util.UUID;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * A pod of either side: its id, its zone cell, its pose now and one tick ago, and the world box it takes.
 */
public abstract class Pod implements dev.samp.sampphysics.api.Pod {
    private final Level level;
    private final UUID id;
    private final int x, z;
    private final Pose pose;
    private final Pose lastPose;
    private final Placement placement = new Placement();
    private final Zone zone;
    private boolean removed;
    @Nullable
    private String name;

    protected Pod(final Level level, final UUID id, final int x, final int z, final Pose pose) {
        this.level = level;
        this.id = id;
        this.x = x;
        this.z = z;
        this.pose = new Pose(pose);
        this.lastPose = new Pose(pose);
        this.zone = makeZone(PodGrid.forLevel(level), x, z);
    }

    /** The world boxes the pod takes now and took one tick ago. */
    public static final class Placement {
        private final Bounds box = new Bounds();
        private final Bounds boxBefore = new Bounds();

        public Bounds box() {
            return box;
        }

        public Bounds boxBefore() {
            return boxBefore;
        }
    }

    @Override
    public UUID id() {
        return id;
    }

    @Override
    public Level getLevel() {
        return level;
    }

    @Override
    public boolean isRemoved() {
        return removed;
    }

    public void markRemoved() {
        removed = true;
    }

    @Override
    public Zone zone() {
        return zone;
    }

    /** The grid cell, packed like a chunk position. */
    public long cell() {
        return ChunkPos.pack(x, z);
    }

    @Override
    public Pose pose() {
        return pose;
    }

    public Pose lastPose() {
        return lastPose;
    }

    public void rememberPose() {
        lastPose.set(pose);
    }

    @Override
    public PoseCopy poseBetween(final double part, final PoseCopy into) {
        into.set(lastPose);
        into.position().lerp(pose.position(), part);
        into.rotation().slerp(pose.rotation(), part);
        into.pivot().lerp(pose.pivot(), part);
        return into;
    }

    @Override
    public Vec3 velocityAt(final Vec3 point) {
        final Vector3d inZone = pose.toZone(new Vector3d(point.x, point.y, point.z));
        final Vector3d now = pose.toWorld(new Vector3d(inZone));
        // A tick is a twentieth of a second.
        final Vector3d moved = now.sub(lastPose.toWorld(inZone)).mul(20);
        return new Vec3(moved.x, moved.y, moved.z);
    }

    public Placement placement() {
        return placement;
    }

    /** The world box the pod's blocks take at its pose. */
    public void refreshBounds() {
        final BlockBounds blocks = zone.getBoundingBox();
        if (blocks.isEmpty()) {
            final var at = pose.position();
            placement.box.set(at.x, at.y, at.z, at.x, at.y, at.z);
        } else {
            placement.box.set(pose.boxToWorld(blocks.aabb()));
        }
    }

    public void catchUpLastBounds() {
        placement.boxBefore.set(placement.box);
    }

    /** The world box to look for the pod in. */
    public Bounds enclosingBox() {
        return placement.box;
    }

    @Nullable
    public String name() {
        return name;
    }

    public void rename(final String name) {
        this.name = name;
    }

    /** The zone's used box changed. */
    public void zoneResized() {
        refreshBounds();
    }

    /** One tick: the box of the last tick is kept. */
    public void tick() {
        catchUpLastBounds();
    }

    protected Zone makeZone(final PodGrid grid, final int x, final int z) {
        return new Zone(grid, x, z, grid.getZoneBits(), this);
    }

    @Override
    public String toString() {
        return "[" + id + (name == null ? "" : " " + name) + "]";
    }
}
