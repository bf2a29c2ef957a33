/*
 * Turns a set of level blocks into a new pod. run picks a start pose at the pivot block (mapped
 * through the parent pod's pose if the pivot lies inside one), records the parent's velocity and
 * spin, creates the pod and readies its middle chunk, then builds one QuarterTurn from the pivot
 * to the new zone's middle block. That same QuarterTurn moves hanging entities, blocks, links and
 * finally anchors, so all of them land in matching places. After the blocks are in, the pod is
 * positioned by its centre of mass or by the middle block, given the parent's motion, synced to
 * its physics body and its bounds refreshed. Each Assembly runs once, through make.
 */
package dev.samp.sampphysics.pod.build;

import dev.samp.sampphysics.anchor.Anchor;
import dev.samp.sampphysics.anchor.Anchors;
import dev.samp.sampphysics.fabric.PodExtensions;
import dev.samp.sampphysics.geometry.BlockBounds;
import dev.samp.sampphysics.geometry.CellVolume;
import dev.samp.sampphysics.geometry.Pose;
import dev.samp.sampphysics.geometry.Vectors;
import dev.samp.sampphysics.grid.PodGrid;
import dev.samp.sampphysics.grid.PodPhysics;
import dev.samp.sampphysics.physics.Motion;
import dev.samp.sampphysics.pod.LivePod;
import dev.samp.sampphysics.world.Where;
import dev.samp.sampphysics.zone.Zone;

import it.unimi.dsi.fastutil.Pair;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.level.block.Rotation;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Moves a set of blocks out of the level into a new pod, carrying along hanging entities, links
 * and anchors, and passing on the motion of any pod the blocks were in.
 */
public final class Assembly {
    private final ServerLevel level;
    private final BlockPos pivot;
    private final Iterable<BlockPos> blocks;
    /**
     * Box of the blocks being moved; used to find anchors inside it and entities near it.
     */
    private final BlockBounds area;
    /**
     * The pod that holds the pivot block, found through Where.pod; null when the pivot lies in the
     * plain level.
     */
    @Nullable private final LivePod parent;
    /** The parent's velocity and spin at the moment of assembly, passed on to the new pod. */
    private final Vector3d parentVelocity;
    /**
     * Like parentVelocity, this stays zero when there is no parent.
     */
    private final Vector3d parentSpin;
    /**
     * A copy of the parent's pose taken at the start of run; set only when there is a parent,
     * which is also the only case in which inherit runs.
     */
    @Nullable private Pose parentPose;

    private Assembly(final ServerLevel level, final BlockPos pivot, final Iterable<BlockPos> blocks, final BlockBounds area) {
        this.level = level;
        this.pivot = pivot;
        this.blocks = blocks;
        this.area = area;
        this.parent = (LivePod) Where.pod(level, pivot);
        this.parentVelocity = new Vector3d();
        this.parentSpin = new Vector3d();
    }

    /**
     * Each Assembly is used for a single run, so make is the only way in.
     */
    public static LivePod make(final ServerLevel level, final BlockPos pivot, final Iterable<BlockPos> blocks, final BlockBounds area) {
        return new Assembly(level, pivot, blocks, area).run();
    }

    private void carryAnchors(final LivePod into, final QuarterTurn move) {
        final Anchors anchors = Anchors.of(level);
        // Each anchor inside the area is replaced under the same key by one tied to the new pod,
        // its point passed through move and its fallback kept.
        for (final Pair<UUID, Anchor> entry : anchors.inside(area)) {
            final Anchor old = entry.value();
            anchors.put(entry.key(), new Anchor(true, into.id(), Vectors.fromMinecraft(move.apply(Vectors.toMinecraft(old.at()))), old.fallback()));
        }
    }

    private void carryHanging(final QuarterTurn move) {
        // Inflating by 2 also catches hanging entities whose own position lies just outside the
        // block box.
        final List<Entity> nearby = level.getEntitiesOfClass(Entity.class, area.aabb().inflate(2.0));
        // Returning early skips building the cell volume when nothing is near.
        if (nearby.isEmpty()) return;
        final CellVolume cells = CellVolume.covering(blocks);
        for (final Entity near : nearby) {
            if (!(near instanceof HangingEntity hanging)) continue;
            // An entity moves along if any block of its support box is among the moved blocks,
            // even when others are not.
            if (BlockPos.betweenClosedStream(hanging.calculateSupportBox()).anyMatch(held -> cells.isFilled(held.getX(), held.getY(), held.getZ()))) {
                near.setPos(move.apply(near.position()));
            }
        }
    }

    /** Moves the new pod into world space and gives it the parent's velocity at its position, plus the parent's spin. */
    private void inherit(final LivePod made, @Nullable final LivePod stillThere) {
        // Copy of the pose while it is still in the parent's coordinates, handed to bornFrom.
        final Pose asBefore = new Pose(made.pose());
        // toWorld converts the position in place, from parent coordinates to world space.
        parentPose.toWorld(made.pose().position());
        // Lever arm from the parent's position to the new pod, stored in a new vector so the pose
        // is not changed.
        final Vector3d arm = made.pose().position().sub(parentPose.position(), new Vector3d());
        if (!made.isRemoved()) {
            // Rigid-body velocity at the new pod is v + spin × arm: spin (0,1,0) and arm (2,0,0)
            // give (0,0,-2) plus the parent's velocity. cross stores into arm, so parentSpin stays
            // unchanged.
            made.motion().addVelocity(parentSpin.cross(arm, arm).add(parentVelocity), parentSpin);
        }

        // Only a parent that still exists is recorded as the split's origin.
        if (stillThere != null) made.splits().bornFrom(stillThere, asBefore);
    }

    private LivePod run() {
        final Pose start = new Pose();
        // The pivot block's centre, in the coordinates of whatever holds it.
        start.position().set(pivot.getX() + 0.5, pivot.getY() + 0.5, pivot.getZ() + 0.5);

        if (parent != null) {
            // Assembling inside a removed pod is refused by throwing.
            if (parent.isRemoved()) throw new RuntimeException("cannot assemble blocks inside a removed pod");
            // Copied so later changes to the parent's pose do not move this reference.
            parentPose = new Pose(parent.pose());
            parentPose.toWorld(start.position());
            start.rotation().set(parentPose.rotation());
            final Motion moving = parent.motion();
            // Velocity and spin are written into the fields now, before the blocks leave the
            // parent.
            moving.velocity(parentVelocity);
            moving.spin(parentSpin);
        }

        final LivePod made = PodGrid.forLevel(level).addNewPod(start);
        final Zone zone = made.zone();
        // The middle chunk is created empty before any block is carried into the zone.
        zone.createEmptyChunk(zone.middleChunk());
        final BlockPos middle = zone.middleBlock();
        // Maps level positions around the pivot onto the new zone around its middle block, with
        // Rotation.NONE so nothing turns.
        final QuarterTurn move = new QuarterTurn(pivot, middle, 0, Rotation.NONE, level);

        PodExtensions.beforeAssemble(level, blocks);
        carryHanging(move);
        MovePlan.carry(level, move, blocks);

        // Links are told about the move with the parent, which may be null when the blocks came
        // from the plain level.
        PodPhysics.requireFor(level).links().blocksMoved(parent, made, move, blocks);

        // Place the pod by its centre of mass if it has one, else pivot it on the middle block.
        final Pose pose = made.pose();
        final Vector3dc centre = made.weights().centre();
        if (centre != null) {
            // Pivot minus middle plus centre turns the zone-space centre into pivot-side
            // coordinates: pivot (10,64,10), middle (1000,128,1000) and centre
            // (1000.5,128.5,1000.5) give (10.5,64.5,10.5).
            final double x = (double) pivot.getX() - middle.getX() + centre.x();
            final double y = (double) pivot.getY() - middle.getY() + centre.y();
            final double z = (double) pivot.getZ() - middle.getZ() + centre.z();

            pose.position().set(x, y, z);
        } else {
            // With no centre, the pod pivots on the middle block's centre and sits at the pivot
            // block's centre.
            pose.pivot().set(middle.getX() + 0.5, middle.getY() + 0.5, middle.getZ() + 0.5);
            pose.position().set(pivot.getX() + 0.5, pivot.getY() + 0.5, pivot.getZ() + 0.5);
        }

        // A parent removed meanwhile still passes on its motion, but is not recorded as the split's origin.
        if (parent != null) inherit(made, parent.isRemoved() ? null : parent);

        // Pushes the final pose to the physics body; skipped if the pod was removed in the
        // meantime.
        if (!made.isRemoved()) made.motion().moveTo(made.pose().position(), made.pose().rotation());
        // Called after the pose is final, so it works from the placed pose and not from the start
        // pose.
        made.rememberPose();
        made.refreshBounds();
        made.catchUpLastBounds();
        // Anchors move last, once the pod has its final pose and bounds.
        carryAnchors(made, move);
        return made;
    }
}
