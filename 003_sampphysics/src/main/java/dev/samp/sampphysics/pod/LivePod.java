/*
 * Ties a pod's zone of blocks to a body in its level's physics. A pod takes a fresh body slot from
 * the level's physics when built, and it fetches its motion handle from there on first use.
 * Weight, centre of mass and inertia come from a PodWeight counted over the zone's blocks, and a
 * recount that reports a change tells the solver through followWeight. Setting a pose moves the
 * body and refreshes the world box, and snapping copies pose and box into their last-tick copies.
 * Removal goes through the level's pod grid, while markForRemoval only flags the pod for the end
 * of the tick.
 */
package dev.samp.sampphysics.pod;

import dev.samp.sampphysics.api.PodEvents;
import dev.samp.sampphysics.api.PoseCopy;
import dev.samp.sampphysics.api.ServerPod;
import dev.samp.sampphysics.geometry.BlockBounds;
import dev.samp.sampphysics.geometry.Pose;
import dev.samp.sampphysics.grid.PodGrid;
import dev.samp.sampphysics.grid.PodPhysics;
import dev.samp.sampphysics.kit.FastBlockAccess;
import dev.samp.sampphysics.physics.Motion;
import dev.samp.sampphysics.physics.PhysicsBody;
import dev.samp.sampphysics.physics.blocks.BlockShapes;
import dev.samp.sampphysics.pod.weight.PodWeight;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3dc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * A pod on the server: a body in its level's physics, with its weight and motion.
 */
public class LivePod extends Pod implements ServerPod, PhysicsBody {
    /**
     * Counted over this pod's zone, and shared by the weight getters below and by Body.
     */
    private final PodWeight weights = new PodWeight(this);
    private final Body body = new Body();
    private final Splits splits = new Splits();
    private final int slot;
    /**
     * Velocity in blocks a second, written by Body.measure. It stays zero until the first
     * measurement.
     */
    private final Vector3d measured = new Vector3d();
    @Nullable
    private Motion motion;
    private boolean dueForRemoval;
    @Nullable
    private CompoundTag modData;

    public LivePod(final ServerLevel level, final UUID id, final int x, final int z, final Pose pose) {
        super(level, id, x, z, pose);
        // The slot is taken once, at creation, and bodySlot returns it unchanged.
        this.slot = PodPhysics.requireFor(level).newSlot();
    }

    @Override
    public ServerLevel getLevel() {
        return (ServerLevel) super.getLevel();
    }

    public Body body() {
        return body;
    }

    public Motion motion() {
        // Cached after the first call, so later calls reuse the same handle.
        if (motion == null) motion = PodPhysics.requireFor(getLevel()).motionOf(this);
        return motion;
    }

    @Override
    public PodWeight weights() {
        return weights;
    }

    @Override
    public int bodySlot() {
        return slot;
    }

    @Override
    public boolean isGone() {
        // Follows the removed flag, not dueForRemoval, so a pod only marked for removal is not yet
        // gone.
        return isRemoved();
    }

    /** The pod goes at the end of this tick. */
    public void markForRemoval() {
        dueForRemoval = true;
    }

    public boolean isDueForRemoval() {
        return dueForRemoval;
    }

    public Splits splits() {
        return splits;
    }

    @Override
    public void remove() {
        // Hands removal to the level's grid as a removal for good, instead of setting the flag
        // here.
        PodGrid.forLevel(getLevel()).removePod(this, RemovalKind.REMOVED);
    }

    @Override
    @Nullable
    public Vector3dc centreOfMass() {
        return weights.centre();
    }

    @Override
    public double mass() {
        return weights.kilograms();
    }

    @Override
    public Matrix3dc inertia() {
        return weights.spread();
    }

    @Override
    public Matrix3dc inverseInertia() {
        return weights.spreadInverse();
    }

    @Override
    public void reweigh(final float substep) {
        // Recounts with a fresh block reader over the zone's box. The solver is told, with this
        // substep, only when the recount returns true.
        if (weights.recount(new FastBlockAccess(getLevel()), zone().getBoundingBox())) body.followWeight(substep);
    }

    @Override
    public void setPose(final PoseCopy wanted) {
        // The pivot is set on the pose directly, but position and rotation go through the motion
        // so the solver body moves too. The box is refreshed after both.
        pose().pivot().set(wanted.pivot());
        motion().moveTo(wanted.position(), wanted.rotation());
        refreshBounds();
    }

    @Override
    public void snapLastPose() {
        // Both the last pose and the last box catch up, so interpolation and velocityAt see no
        // motion from here.
        rememberPose();
        catchUpLastBounds();
    }

    @Override
    public void refreshBox() {
        // Refreshes first and then copies, so the box now and the box before end up equal.
        refreshBounds();
        catchUpLastBounds();
    }

    @Override
    public Vector3dc measuredVelocity() {
        return measured;
    }

    @Override
    @Nullable
    public CompoundTag modData() {
        return modData;
    }

    @Override
    public void setModData(@Nullable final CompoundTag data) {
        modData = data;
    }

    @Override
    public String toString() {
        return "Pod" + super.toString();
    }

    /** The pod as the solver sees it. */
    public final class Body {
        private final Floating floating = new Floating();

        /** Counts the weight from the blocks and hands it to the solver. */
        public void countWeight() {
            // One block reader serves both counts. The weight is handed on with a full substep of
            // 1.
            final FastBlockAccess blocks = new FastBlockAccess(getLevel());
            floating.recount(blocks, zone().getBoundingBox());
            if (weights.recount(blocks, zone().getBoundingBox())) followWeight(1.0F);
        }

        public void followWeight(final float substep) {
            weights.follow(substep);
        }

        /** The velocity of the pivot over the tick from the last pose to now. */
        public void measure(final Pose now, final Pose last) {
            // The pivot's shift over one tick times 20 ticks a second; a shift of 0.1 blocks gives
            // 2 blocks a second.
            now.position().sub(last.position(), measured).mul(20);
        }

        public Floating floating() {
            return floating;
        }
    }

    /** The space the pod's solid blocks take, which water would hold up. */
    public static final class Floating {
        private final Vector3d centre = new Vector3d();
        private double volume;

        /**
         * Returns whether any block has a body. Centre and volume are reset first, so an empty box
         * leaves both at zero.
         */
        public boolean recount(final BlockGetter blocks, final BlockBounds box) {
            final BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
            centre.zero();
            volume = 0;
            // Both ends of the box are inclusive on every axis.
            for (int x = box.minX; x <= box.maxX; x++) for (int y = box.minY; y <= box.maxY; y++) for (int z = box.minZ; z <= box.maxZ; z++) {
                if (!BlockShapes.hasBody(blocks, blocks.getBlockState(at.set(x, y, z)))) continue;
                // Sums the middles of the cells; blocks at x 0 and 1 give a centre x of
                // (0.5+1.5)/2 = 1.0.
                centre.add(x + 0.5, y + 0.5, z + 0.5);
                volume++;
            }
            if (volume > 0) centre.div(volume);
            return volume > 0;
        }
    }

    /** Where the pod broke off from, told to the clients and the addons once. */
    public final class Splits {
        @Nullable
        private UUID parent;
        private final Pose inParent = new Pose();

        public void bornFrom(final LivePod from, final Pose at) {
            // Kept until takeParent hands it out and clears it.
            parent = from.id();
            inParent.set(at);
            final var used = zone().usedBlocks();
            // With no used blocks no split event fires, though the parent and pose are still kept.
            if (used == null) return;
            final List<BlockPos> spots = new ArrayList<>();
            zone().forEachUsedSpot(spot -> {
                // Only non-air spots are reported, each copied with immutable in case the visitor
                // reuses one mutable position.
                if (!getLevel().getBlockState(spot).isAir()) spots.add(spot.immutable());
            });
            PodEvents.fireSplit(getLevel(), used, spots);
        }

        /** The parent, once, for the message to the clients. */
        @Nullable
        public UUID takeParent() {
            // Returns the parent and clears it, so a second call gets null until bornFrom runs
            // again.
            final UUID was = parent;
            parent = null;
            return was;
        }

        public Pose inParent() {
            return inParent;
        }
    }
}
