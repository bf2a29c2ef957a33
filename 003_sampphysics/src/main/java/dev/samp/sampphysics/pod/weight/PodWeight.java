package dev.samp.sampphysics.pod.weight;

import dev.samp.sampphysics.api.PodBlock;
import dev.samp.sampphysics.geometry.BlockBounds;
import dev.samp.sampphysics.geometry.BodyMaths;
import dev.samp.sampphysics.geometry.Pose;
import dev.samp.sampphysics.geometry.Vectors;
import dev.samp.sampphysics.grid.PodGrid;
import dev.samp.sampphysics.grid.PodPhysics;
import dev.samp.sampphysics.physics.blocks.BlockShapes;
import dev.samp.sampphysics.physics.blocks.BlockTable;
import dev.samp.sampphysics.pod.LivePod;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3d;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Mass of a live pod, counted from its blocks and kept up to date block by block.
 *
 * <p>The inertia is {@code I = Σ(I_block + m · (|r|²·1 − r⊗r))} about the blocks' mean position,
 * with {@code r} each block's mass centre relative to it. Adding or taking away a block moves the
 * mean, and the shift is folded back into the accumulated inertia by the parallel-axis rule.
 */
public final class PodWeight extends Mass {

    /**
     * Total mass at or below which a pod counts as empty.
     */
    private static final double NOTHING_LEFT = 1.0e-6D;

    /**
     * Least number of block changes before a full recount is due.
     */
    private static final int CHANGES_BEFORE_RECOUNT = 1024;

    /**
     * Unit cube a collision shape's bounds are clipped to.
     */
    private static final AABB WHOLE_BLOCK = new AABB(0.0D, 0.0D, 0.0D, 1.0D, 1.0D, 1.0D);

    /**
     * Mass centre within its cell per block state id, filled lazily.
     */
    private static volatile AtomicReferenceArray<Vector3dc> middles;

    /**
     * The pod this counts.
     */
    private final LivePod pod;

    /**
     * Inertia of the blocks about their mean position.
     */
    private final Matrix3d blockSpread = new Matrix3d().zero();

    /**
     * Scratch for one block's mass centre.
     */
    private final Vector3d middle = new Vector3d();

    /**
     * Scratch for an offset from the mean.
     */
    private final Vector3d offset = new Vector3d();

    /**
     * Scratch for the mean position once a block is folded in.
     */
    private final Vector3d weighted = new Vector3d();

    /**
     * Scratch for one block's own inertia.
     */
    private final Matrix3d oneBlock = new Matrix3d();

    /**
     * Outer product of the shift being folded.
     */
    private final Matrix3d outer = new Matrix3d();

    /**
     * Correction taken off the inertia as the mean moves.
     */
    private final Matrix3d correction = new Matrix3d();

    /**
     * Total mass of the counted blocks.
     */
    private double blockKilograms;

    /**
     * Mean position of the counted blocks; null before the first count.
     */
    @Nullable
    private Vector3d blockCentre;

    /**
     * What the solver was last told, so a follow only tells it again after a change.
     */
    private double sentKilograms;

    /**
     * Centre last told to the solver. It stays null until tellSolver first runs, and follow
     * compares against it.
     */
    @Nullable
    private Vector3d sentCentre;

    /**
     * Inertia last told to the solver. It stays null until tellSolver first runs, like sentCentre.
     */
    @Nullable
    private Matrix3d sentSpread;

    /**
     * Block changes since the last recount.
     */
    private int changesSinceCount;

    public PodWeight(LivePod pod) {
        this.pod = pod;
    }

    /**
     * @return mean position of the counted blocks, null before the first count
     */
    @Nullable
    public Vector3dc blockCentre() {
        return this.blockCentre;
    }

    /**
     * @return total mass of the counted blocks
     */
    public double blockKilograms() {
        return this.blockKilograms;
    }

    /**
     * @return whether no block mass is left
     */
    public boolean blocksGone() {
        return this.blockKilograms <= 0.0D;
    }

    /**
     * Whether enough blocks have changed since the last count that a full recount is due: a quarter
     * of the box's cells, but never fewer than {@link #CHANGES_BEFORE_RECOUNT}.
     *
     * @param box the pod's span
     * @return whether a recount is due
     */
    public boolean dueForRecount(BlockBounds box) {
        // The first factor is cast to long, so the whole product is worked in long. For a 16×16×16
        // box that is 4096 cells, a quarter is 1024, and the floor is what applies. For 32×32×32
        // the quarter is 8192 and wins.
        long cells = (long) (box.maxX - box.minX + 1) * (box.maxY - box.minY + 1) * (box.maxZ - box.minZ + 1);
        return this.changesSinceCount >= Math.max((long) CHANGES_BEFORE_RECOUNT, cells / 4L);
    }

    /**
     * Copies the block count into the mass the solver reads, and tells the solver when it changed.
     * Does nothing before the blocks were counted.
     *
     * @param substep fraction of the physics step
     */
    public void follow(float substep) {
        Vector3dc blocks = this.blockCentre;
        if (blocks == null) {
            return;
        }
        this.kilograms = this.blockKilograms;
        if (this.centre == null) {
            this.centre = new Vector3d();
        }
        // This scales the block mean up by the mass and back down, so centre matches the mean up
        // to rounding. Any difference left is folded in below as point inertia.
        blocks.mul(this.kilograms, this.centre);
        this.centre.mul(1.0D / this.kilograms);
        this.spread.set(this.blockSpread);
        Vector3d about = this.centre.sub(blocks, this.offset);
        if (about.lengthSquared() > 0.0D) {
            BodyMaths.addPointInertia(about, this.blockKilograms, this.spread);
        }
        this.perKilogram = 1.0D / this.kilograms;
        this.spread.invert(this.spreadInverse);
        // On the first follow sentCentre is null, so Objects.equals fails and tellSolver runs.
        // tellSolver creates the sent copies before the set calls below write into them.
        if (this.kilograms != this.sentKilograms
            || !Objects.equals(this.sentCentre, this.centre)
            || !Objects.equals(this.sentSpread, this.spread)) {
            this.tellSolver();
        }
        // The sent values are only updated after tellSolver, because tellSolver measures drift
        // against the previous sentCentre.
        this.sentCentre.set(this.centre);
        this.sentSpread.set(this.spread);
        this.sentKilograms = this.kilograms;
    }

    /**
     * Counts the pod's mass from scratch: first the total and mean position, then the inertia
     * about that mean.
     *
     * @param blocks block source
     * @param box    the pod's span
     * @return whether there was more than {@link #NOTHING_LEFT} to count
     */
    public boolean recount(BlockGetter blocks, BlockBounds box) {
        // The counter is reset even when the count turns out empty and nothing else is stored.
        this.changesSinceCount = 0;
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        Vector3d sum = new Vector3d();
        double total = 0.0D;
        // The first pass only sums mass and mass-weighted positions. The inertia needs the final
        // mean, so it waits for the second pass.
        for (int x = box.minX; x <= box.maxX; x++) {
            for (int y = box.minY; y <= box.maxY; y++) {
                for (int z = box.minZ; z <= box.maxZ; z++) {
                    BlockState state = blocks.getBlockState(at.set(x, y, z));
                    if (!BlockShapes.hasBody(blocks, state)) {
                        continue;
                    }
                    double kg = BlockTable.weightAt(blocks, at, state);
                    sum.fma(kg, middleOf(blocks, state, x, y, z, this.middle));
                    total += kg;
                }
            }
        }
        // A near-empty pod leaves the previous mass, mean and inertia as they were. The caller
        // sees false and does not follow.
        if (total <= NOTHING_LEFT) {
            return false;
        }
        sum.div(total);
        // The second pass takes offsets about the final mean, so no parallel-axis shift is needed
        // here, unlike weighBlock.
        Matrix3d turning = new Matrix3d().zero();
        for (int x = box.minX; x <= box.maxX; x++) {
            for (int y = box.minY; y <= box.maxY; y++) {
                for (int z = box.minZ; z <= box.maxZ; z++) {
                    BlockState state = blocks.getBlockState(at.set(x, y, z));
                    if (!BlockShapes.hasBody(blocks, state)) {
                        continue;
                    }
                    middleOf(blocks, state, x, y, z, this.middle);
                    double kg = BlockTable.weightAt(blocks, at, state);
                    addTurning(this.middle.sub(sum), kg, turning, BlockTable.spinWeightAt(blocks, at, state), this.oneBlock);
                }
            }
        }
        this.blockKilograms = total;
        // sum is a fresh vector made by this call, so blockCentre does not share it with anything.
        this.blockCentre = sum;
        this.blockSpread.set(turning);
        return true;
    }

    /**
     * Folds one block's mass in, or out when {@code kilograms} is negative, moving the mean
     * position and shifting the inertia by the parallel-axis rule.
     *
     * @param blocks     block source
     * @param after      block state weighed
     * @param at         position of the block
     * @param kilograms  mass added, negative for mass taken away
     * @param turnWeight the block's own inertia per kilogram, null for that of a unit cube
     */
    public void weighBlock(BlockGetter blocks, BlockState after, BlockPos at, double kilograms, @Nullable Vec3 turnWeight) {
        this.changesSinceCount++;
        double before = this.blockKilograms;
        double fading = before + kilograms;
        middleOf(blocks, after, at.getX(), at.getY(), at.getZ(), this.middle);
        // The very first block seeds the mean at its own centre, so its offset below is zero.
        if (this.blockCentre == null) {
            this.blockCentre = new Vector3d(this.middle);
        }
        // The block's inertia is added about the old mean. The shift below then carries the whole
        // sum to the new mean.
        addTurning(this.offset.set(this.middle).sub(this.blockCentre), kilograms, this.blockSpread, turnWeight, this.oneBlock);
        // When the total drops to the threshold or below, only the mass is zeroed. The mean and
        // inertia keep their last values.
        if (fading <= NOTHING_LEFT) {
            this.blockKilograms = 0.0D;
            return;
        }
        this.blockKilograms = fading;
        // Example: 2 kg at x 0 plus 2 kg at x 1 gives (0·2 + 1·2)/4 = 0.5. Removing that 2 kg
        // again gives (0.5·4 − 1·2)/2 = 0. middle is scratch and is scaled in place.
        this.weighted.set(this.blockCentre).mul(before).add(this.middle.mul(kilograms)).div(fading);
        Vector3d shift = this.offset.set(this.weighted).sub(this.blockCentre);
        // Moves the inertia from the old mean to the new one: subtract m·(|d|²·1 − d⊗d).
        BodyMaths.fillOuter(shift, shift, this.outer);
        // The scale uses the new total, already stored on the line above. In the example the shift
        // is 0.5, so Iyy and Izz each drop by 4·0.25 = 1.
        this.blockSpread.sub(this.correction.identity().scale(shift.lengthSquared()).sub(this.outer).scale(this.blockKilograms));
        // The mean moves last, because shift and correction are both measured from the old mean.
        this.blockCentre.set(this.weighted);
    }

    /**
     * Adds a block's own inertia (from {@code turnWeight}, else that of a unit cube, m/6) and its
     * point inertia at {@code offset}.
     *
     * @param offset     the block's mass centre relative to the mean
     * @param kilograms  mass of the block
     * @param into       accumulated inertia
     * @param turnWeight the block's own inertia per kilogram, or null
     * @param oneBlock   scratch matrix
     */
    private static void addTurning(Vector3d offset, double kilograms, Matrix3d into, @Nullable Vec3 turnWeight, Matrix3d oneBlock) {
        if (turnWeight != null) {
            oneBlock.scaling(turnWeight.x * kilograms, turnWeight.y * kilograms, turnWeight.z * kilograms);
        } else {
            // A solid unit cube about its own centre has m·(1² + 1²)/12 = m/6 on each axis.
            oneBlock.identity().scale(kilograms / 6.0D);
        }
        into.add(oneBlock);
        BodyMaths.addPointInertia(offset, kilograms, into);
    }

    /**
     * Mass centre of a state within its unit cell: the block's own if it gives one, else the centre
     * of its collision bounds clipped to the cell, else the middle of the cell.
     *
     * @param blocks block source the shape is read from
     * @param state  block state
     * @return mass centre within the cell
     */
    private static Vector3dc middleFor(BlockGetter blocks, BlockState state) {
        if (!state.isAir()) {
            // A PodBlock may give its own centre. A null answer falls through to the shape.
            if (state.getBlock() instanceof PodBlock special) {
                Vector3dc own = special.massCentre(blocks, state);
                if (own != null) {
                    return own;
                }
            }
            // The shape is read at BlockPos.ZERO, so the answer depends on the state alone.
            // middleKnown relies on this when it caches per state id.
            VoxelShape shape = state.getCollisionShape(blocks, BlockPos.ZERO);
            // Full blocks and empty shapes use the cell middle. Other shapes are clipped to the
            // unit cube so a centre never leaves the cell.
            if (!shape.isEmpty() && !state.isCollisionShapeFullBlock(blocks, BlockPos.ZERO)) {
                return Vectors.fromMinecraft(shape.bounds().intersect(WHOLE_BLOCK).getCenter());
            }
        }
        return Vectors.ALL_HALVES;
    }

    /**
     * {@link #middleFor} cached per block state id; states without a valid id are worked out
     * every time.
     *
     * @param blocks block source
     * @param state  block state
     * @return mass centre within the cell
     */
    private static Vector3dc middleKnown(BlockGetter blocks, BlockState state) {
        AtomicReferenceArray<Vector3dc> known = middles;
        // The array is sized from the registry at first use. Ids past its end are worked out every
        // time below.
        if (known == null) {
            known = new AtomicReferenceArray<>(Block.BLOCK_STATE_REGISTRY.size());
            middles = known;
        }
        int id = Block.BLOCK_STATE_REGISTRY.getId(state);
        // This covers ids outside the array, including the -1 the registry gives for a state it
        // does not hold.
        if (id < 0 || id >= known.length()) {
            return middleFor(blocks, state);
        }
        Vector3dc found = known.get(id);
        if (found == null) {
            // Whichever thread stores first wins; all return the stored value.
            found = middleFor(blocks, state);
            known.compareAndSet(id, null, found);
            found = known.get(id);
        }
        return found;
    }

    /**
     * Mass centre of the block at {@code (x, y, z)}.
     *
     * @param blocks block source
     * @param state  state at {@code (x, y, z)}
     * @param x      block X
     * @param y      block Y
     * @param z      block Z
     * @param into   vector the result is written to
     * @return {@code into}
     */
    private static Vector3d middleOf(BlockGetter blocks, BlockState state, int x, int y, int z, Vector3d into) {
        // The cell corner plus the in-cell centre. For example, a block at (3, 4, 5) with an
        // in-cell centre of (0.5, 0.25, 0.5) gives (3.5, 4.25, 5.5).
        return into.set(x, y, z).add(middleKnown(blocks, state));
    }

    /**
     * Moves the pod by the rotated shift of its centre of mass, so its blocks stay where they
     * are, sets the new pivot and reports the change to the scene.
     */
    private void tellSolver() {
        // On the first call the sent copies are taken from the current values, so the drift is
        // zero.
        if (this.sentCentre == null || this.sentSpread == null) {
            this.sentCentre = new Vector3d(this.centre);
            this.sentSpread = new Matrix3d(this.spread);
        }
        PodPhysics physics = PodGrid.forLevel(this.pod.getLevel()).podPhysics();
        Vector3d drift = this.centre.sub(this.sentCentre, new Vector3d());
        // The pose is pulled from physics first, so the move below starts from where the solver
        // has the pod now.
        physics.pullPose(this.pod);
        // If the pod now carries other weights, nothing is moved. follow still records what it
        // counted as sent.
        if (this.pod.weights() != this) {
            return;
        }
        Pose placed = this.pod.pose();
        // The drift is pod-local, so it is rotated into the world before being added. Moving the
        // position by it while the pivot follows the centre leaves the blocks where they are.
        this.pod.motion().moveTo(placed.position().add(placed.rotation().transform(drift)), placed.rotation());
        placed.pivot().set(this.centre);
        physics.scene().weightChanged(this.pod);
    }
}
