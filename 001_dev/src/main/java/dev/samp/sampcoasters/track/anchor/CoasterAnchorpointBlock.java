/*
 * Defines a six-way, waterloggable anchor block for coaster track whose block entity keeps a map
 * of peer anchor positions to their curves. Static checks judge whether a proposed connection
 * between two anchors is allowed: opposite facing, same-facing collinearity, impossible bends, a
 * minimum angle between legs, and a reversal when a second leg is added to a same-facing hub.
 * These checks read facings from block states and existing legs from the block entity. The
 * instance overrides give a half-block shape for each facing and widen the interaction shape once
 * curves exist. They also emit redstone when the block entity's sensor is on. On placement,
 * neighbor change, move, player destroy and removal, they pass work to girder update scheduling,
 * path graph deferral, section refunds and connection detachment.
 */
package dev.samp.sampcoasters.track.anchor;

import com.mojang.serialization.MapCodec;
import com.zurrtum.create.content.equipment.wrench.IWrenchable;
import com.zurrtum.create.content.kinetics.base.IRotate;
import com.zurrtum.create.content.trains.track.BezierConnection;

import dev.samp.sampcoasters.PickInteractionGates;
import dev.samp.sampcoasters.SampCoastersBlocks;
import dev.samp.sampcoasters.track.CoasterTrackGauge;
import dev.samp.sampcoasters.track.graph.CoasterPathAssemblyGraphDeferral;
import dev.samp.sampphysics.api.PodBlock;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class CoasterAnchorpointBlock extends BaseEntityBlock implements PodBlock, IRotate, IWrenchable, SimpleWaterloggedBlock {
    /**
     * The codec rebuilds the block from its Properties alone, so no other constructor data is
     * serialized.
     */
    public static final MapCodec<CoasterAnchorpointBlock> CODEC = simpleCodec(CoasterAnchorpointBlock::new);

    /**
     * Placement sets this to the clicked face, and the default state uses UP; the block's shape is
     * chosen from it.
     */
    public static final EnumProperty<Direction> FACING = EnumProperty.create("facing", Direction.class);
    /**
     * Registered and defaulted to false here; hasShaftTowards reads the chain lift shaft from the
     * block entity, not from this property.
     */
    public static final BooleanProperty CHAIN_LIFT_SHAFT = BooleanProperty.create("chain_lift_shaft");
    public static final BooleanProperty TRACK_CONNECTED = BooleanProperty.create("track_connected");
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    /**
     * Each shape is the half of the cube opposite the facing, so the slab rests against the face
     * it was placed on; for UP it spans y 0 to 0.5.
     */
    private static final VoxelShape SHAPE_UP = Shapes.box(0.0, 0.0, 0.0, 1.0, 0.5, 1.0);
    private static final VoxelShape SHAPE_DOWN = Shapes.box(0.0, 0.5, 0.0, 1.0, 1.0, 1.0);
    private static final VoxelShape SHAPE_NORTH = Shapes.box(0.0, 0.0, 0.5, 1.0, 1.0, 1.0);
    private static final VoxelShape SHAPE_SOUTH = Shapes.box(0.0, 0.0, 0.0, 1.0, 1.0, 0.5);
    private static final VoxelShape SHAPE_WEST = Shapes.box(0.5, 0.0, 0.0, 1.0, 1.0, 1.0);
    private static final VoxelShape SHAPE_EAST = Shapes.box(0.0, 0.0, 0.0, 0.5, 1.0, 1.0);

    /** How far the curve interaction box reaches past the block on every side. */
    private static final double INTERACTION_MARGIN = 0.08;

    /**
     * A full cube grown by 0.08 on every side, spanning -0.08 to 1.08 on each axis, so it is 1.16
     * blocks wide.
     */
    private static final VoxelShape CURVE_INTERACTION_SHAPE = Shapes.box(
        -INTERACTION_MARGIN,
        -INTERACTION_MARGIN,
        -INTERACTION_MARGIN,
        1.0 + INTERACTION_MARGIN,
        1.0 + INTERACTION_MARGIN,
        1.0 + INTERACTION_MARGIN);

    public CoasterAnchorpointBlock(Properties properties) {
        super(properties);
        this.registerDefaultState(this.stateDefinition.any()
            .setValue(FACING, Direction.UP)
            .setValue(CHAIN_LIFT_SHAFT, false)
            .setValue(TRACK_CONNECTED, false)
            .setValue(WATERLOGGED, false));
    }

    /**
     * noOcclusion is used because none of the facing shapes fills the whole cube.
     */
    public static Properties defaultProperties() {
        return Properties.of().mapColor(MapColor.STONE).strength(3.0f, 6.0f).sound(SoundType.NETHERITE_BLOCK).noOcclusion();
    }

    /**
     * @return {@code true} when both states are anchorpoints whose facings are opposite.
     */
    public static boolean haveOppositeFacing(BlockState anchorA, BlockState anchorB) {
        // A non-anchor on either side yields false, so callers may pass any two states.
        if (!(anchorA.getBlock() instanceof CoasterAnchorpointBlock)
            || !(anchorB.getBlock() instanceof CoasterAnchorpointBlock)) {
            return false;
        }
        Direction fa = anchorA.getValue(FACING);
        Direction fb = anchorB.getValue(FACING);
        // For example, UP and DOWN give true, while UP and NORTH give false.
        return fa == fb.getOpposite();
    }

    /**
     * Both anchors share a facing and their distinct positions differ only along that facing's axis.
     */
    public static boolean haveSameFacingCollinearAlongFacing(
        BlockState anchorA,
        BlockState anchorB,
        BlockPos posA,
        BlockPos posB) {
        if (!(anchorA.getBlock() instanceof CoasterAnchorpointBlock)
            || !(anchorB.getBlock() instanceof CoasterAnchorpointBlock)) {
            return false;
        }
        Direction facing = anchorA.getValue(FACING);
        if (facing != anchorB.getValue(FACING)) {
            return false;
        }
        BlockPos delta = posB.subtract(posA);
        // Identical positions are rejected, so an anchor is never collinear with itself.
        if (delta.equals(BlockPos.ZERO)) {
            return false;
        }
        // For example, with both facing UP, (0,0,0) and (0,5,0) give delta (0,5,0) and pass, while
        // (1,5,0) fails on x.
        return isDeltaOnAxisOnly(delta, facing.getAxis());
    }

    /**
     * Both coordinates off the given axis must be zero; the coordinate along the axis may be any
     * value.
     */
    private static boolean isDeltaOnAxisOnly(BlockPos delta, Direction.Axis axis) {
        return switch (axis) {
            case X -> delta.getY() == 0 && delta.getZ() == 0;
            case Y -> delta.getX() == 0 && delta.getZ() == 0;
            case Z -> delta.getX() == 0 && delta.getY() == 0;
        };
    }

    /**
     * True when the anchors face different directions and, seen from either one, the other lies behind or level
     * with its facing, on a plane containing its facing axis, while facing back toward it.
     */
    public static boolean connectionHasImpossibleBend(
        BlockState anchorA,
        BlockState anchorB,
        BlockPos posA,
        BlockPos posB) {
        if (!(anchorA.getBlock() instanceof CoasterAnchorpointBlock)
            || !(anchorB.getBlock() instanceof CoasterAnchorpointBlock)) {
            return false;
        }
        Direction fa = anchorA.getValue(FACING);
        Direction fb = anchorB.getValue(FACING);
        // Same-facing pairs are left to the collinear and reversal checks and never count as a
        // bend here.
        if (fa == fb) {
            return false;
        }
        // The bend is impossible if either anchor is trapped. Example: A faces UP at (0,0,0) and B
        // faces WEST at (3,-2,0). The delta (3,-2,0) has dot -2 with UP, z is 0, and B's delta to
        // A, (-3,2,0), has dot 3 with WEST, so the result is true.
        return impossibleBendFromReference(fa, posA, fb, posB) || impossibleBendFromReference(fb, posB, fa, posA);
    }

    /**
     * True when anchor with {@code referenceFacing} at {@code referencePos} is "trapped" against its wall in the
     * proposed connection to {@code peerPos}.
     */
    private static boolean impossibleBendFromReference(
        Direction referenceFacing,
        BlockPos referencePos,
        Direction peerFacing,
        BlockPos peerPos) {
        // All three conditions must hold; the cheaper half-space test runs first and exits early.
        if (!peerInReferencePickyHalfSpace(referencePos, referenceFacing, peerPos)) {
            return false;
        }
        if (!peerAlignedOnOrthogonalPlaneThroughFacingAxis(referencePos, referenceFacing, peerPos)) {
            return false;
        }
        return facesToward(peerPos, peerFacing, referencePos);
    }

    private static boolean peerInReferencePickyHalfSpace(BlockPos referencePos, Direction referenceFacing, BlockPos peerPos) {
        BlockPos delta = peerPos.subtract(referencePos);
        Vec3i n = referenceFacing.getUnitVec3i();
        int dot = delta.getX() * n.getX() + delta.getY() * n.getY() + delta.getZ() * n.getZ();
        // A dot of zero counts, so a peer level with the reference is treated the same as one
        // behind it.
        return dot <= 0;
    }

    /** True when the peer shares at least one of the two non-facing coordinates, i.e. lies on a plane containing the facing axis. */
    private static boolean peerAlignedOnOrthogonalPlaneThroughFacingAxis(
        BlockPos referencePos,
        Direction referenceFacing,
        BlockPos peerPos) {
        BlockPos delta = peerPos.subtract(referencePos);
        // A zero delta is not considered aligned, so an anchor paired with its own position is
        // never trapped.
        if (delta.equals(BlockPos.ZERO)) {
            return false;
        }
        return switch (referenceFacing.getAxis()) {
            // The OR means matching either of the two non-facing coordinates is enough; both need
            // not match.
            case X -> delta.getY() == 0 || delta.getZ() == 0;
            case Y -> delta.getX() == 0 || delta.getZ() == 0;
            case Z -> delta.getX() == 0 || delta.getY() == 0;
        };
    }

    private static boolean facesToward(BlockPos fromPos, Direction fromFacing, BlockPos towardPos) {
        BlockPos delta = towardPos.subtract(fromPos);
        if (delta.equals(BlockPos.ZERO)) {
            return false;
        }
        Vec3i n = fromFacing.getUnitVec3i();
        // The dot must be strictly positive, so a peer facing perpendicular to the direction
        // toward the reference does not face toward it.
        return delta.getX() * n.getX() + delta.getY() * n.getY() + delta.getZ() * n.getZ() > 0;
    }

    /**
     * True when the new leg would point too close to an existing leg at either anchor.
     */
    public static boolean connectionBelowMinLegAngle(
        Level level,
        BlockPos anchorA,
        BlockPos anchorB,
        BezierConnection primary) {
        // Without a primary curve, no leg-angle check is made and the connection is allowed.
        if (primary == null) {
            return false;
        }
        return legAngleTooShallowAtAnchor(level, anchorA, anchorB)
            || legAngleTooShallowAtAnchor(level, anchorB, anchorA);
    }

    /**
     * Compares the direction toward the new peer with the direction toward each existing peer of the hub.
     */
    private static boolean legAngleTooShallowAtAnchor(Level level, BlockPos hub, BlockPos newPeer) {
        // A hub with no anchor block entity imposes no angle limit.
        if (!(level.getBlockEntity(hub) instanceof CoasterAnchorpointBlockEntity be)) {
            return false;
        }
        Vec3 center = CoasterAnchorpointBlockEntity.worldCenter(level, hub);
        Vec3 toNew = CoasterAnchorpointBlockEntity.worldCenter(level, newPeer).subtract(center);
        // Coincident centers give a zero vector that cannot be normalized, so the check is
        // skipped.
        if (toNew.lengthSqr() < 1.0E-12) {
            return false;
        }
        toNew = toNew.normalize();
        // For unit vectors the dot is the cosine of the angle between them, so a dot above this
        // limit means the angle is below the minimum; with a limit of 0.5, legs closer than 60
        // degrees are rejected.
        double maxDot = CoasterTrackGauge.anchorPlacementMinLegAngleMaxDot();
        // Each key is the position of an anchor that this hub already connects to.
        for (BlockPos existingPeer : be.getAnchorPeerCurvesView().keySet()) {
            Vec3 toExisting = CoasterAnchorpointBlockEntity.worldCenter(level, existingPeer).subtract(center);
            if (toExisting.lengthSqr() < 1.0E-12) {
                continue;
            }
            toExisting = toExisting.normalize();
            // A single existing leg that is too close is enough to reject the connection.
            if (toExisting.dot(toNew) > maxDot) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same-facing reversal check, run with each anchor as the hub.
     */
    public static boolean connectionReversesOnSameFacingCoplanarPlane(
        Level level,
        BlockPos anchorA,
        BlockPos anchorB) {
        return reversesAtHubIfAddingSecondLeg(level, anchorA, anchorB)
            || reversesAtHubIfAddingSecondLeg(level, anchorB, anchorA);
    }

    private static boolean reversesAtHubIfAddingSecondLeg(Level level, BlockPos hub, BlockPos newPeer) {
        if (!(level.getBlockEntity(hub) instanceof CoasterAnchorpointBlockEntity be)) {
            return false;
        }
        Map<BlockPos, BezierConnection> existingPeers = be.getAnchorPeerCurvesView();
        // A hub with no legs or with two or more legs returns false.
        if (existingPeers.size() != 1) {
            // Only a hub with exactly one existing leg is checked.
            return false;
        }
        // The map holds exactly one entry at this point, so its single key is the existing leg.
        BlockPos existingPeer = existingPeers.keySet().iterator().next();
        return hubReversesOnCoplanarSameFacingPlane(level, hub, existingPeer, newPeer);
    }

    /**
     * For three anchors sharing one facing, travelling existing peer -> hub -> new peer: true when both legs lie on
     * a plane containing the facing axis and the path turns back on itself within that plane.
     */
    private static boolean hubReversesOnCoplanarSameFacingPlane(
        Level level,
        BlockPos hub,
        BlockPos existingPeer,
        BlockPos newPeer) {
        BlockState hubState = level.getBlockState(hub);
        BlockState stateExisting = level.getBlockState(existingPeer);
        BlockState stateNew = level.getBlockState(newPeer);
        // All three positions must hold anchors; otherwise no reversal is reported.
        if (!(hubState.getBlock() instanceof CoasterAnchorpointBlock)
            || !(stateExisting.getBlock() instanceof CoasterAnchorpointBlock)
            || !(stateNew.getBlock() instanceof CoasterAnchorpointBlock)) {
            return false;
        }
        Direction facing = hubState.getValue(FACING);
        // The hub and both peers must share one facing, or this check does not apply.
        if (facing != stateExisting.getValue(FACING) || facing != stateNew.getValue(FACING)) {
            return false;
        }

        Vec3 centerHub = CoasterAnchorpointBlockEntity.worldCenter(level, hub);
        Vec3 centerExisting = CoasterAnchorpointBlockEntity.worldCenter(level, existingPeer);
        Vec3 centerNew = CoasterAnchorpointBlockEntity.worldCenter(level, newPeer);

        // These vectors point outward from the hub and define the plane. The travel chords below
        // reuse the same points, so inDir is the negation of toExisting and outDir equals toNew.
        Vec3 toExisting = centerExisting.subtract(centerHub);
        Vec3 toNew = centerNew.subtract(centerHub);
        if (toExisting.lengthSqr() < 1.0E-12 || toNew.lengthSqr() < 1.0E-12) {
            return false;
        }

        // Chord directions along travel (existing -> hub -> new).
        Vec3 inDir = centerHub.subtract(centerExisting);
        Vec3 outDir = centerNew.subtract(centerHub);
        if (inDir.lengthSqr() < 1.0E-12 || outDir.lengthSqr() < 1.0E-12) {
            return false;
        }

        // Unit vector of the facing, used to test the plane and to build the steering axis.
        Vec3 facingUnit = Vec3.atLowerCornerOf(facing.getUnitVec3i());

        // Normal of the plane through the three centers; it must be perpendicular to the facing axis.
        Vec3 planeNormal = toExisting.cross(toNew);
        double fnLenSqr = planeNormal.lengthSqr();
        if (fnLenSqr < 1.0E-12) {
            // Collinear centers: use the plane spanned by the existing leg and the facing axis instead.
            planeNormal = toExisting.cross(facingUnit);
            fnLenSqr = planeNormal.lengthSqr();
            if (fnLenSqr < 1.0E-12) {
                return false;
            }
        } else {
            planeNormal = planeNormal.normalize();
            // A normal with a component along the facing means the plane does not contain the
            // facing axis, so this check does not apply.
            if (Math.abs(planeNormal.dot(facingUnit)) > 0.001) {
                return false;
            }
        }
        // The collinear branch leaves the normal unnormalized, and projectOntoPlane needs a unit
        // normal.
        planeNormal = planeNormal.normalize();

        // Any component out of the plane is removed, which matters mainly in the collinear branch
        // where the plane was built from one leg.
        inDir = projectOntoPlane(inDir, planeNormal);
        outDir = projectOntoPlane(outDir, planeNormal);
        if (inDir.lengthSqr() < 1.0E-12 || outDir.lengthSqr() < 1.0E-12) {
            return false;
        }

        return legReversesOnCoplanarPlane(inDir, outDir, planeNormal, facingUnit);
    }

    /**
     * Computes v minus n(v·n), which is correct only when the normal has unit length.
     */
    private static Vec3 projectOntoPlane(Vec3 v, Vec3 planeUnitNormal) {
        return v.subtract(planeUnitNormal.scale(v.dot(planeUnitNormal)));
    }

    /**
     * Reversal test within the plane.
     *
     * <p>Nearly opposite chords count as a reversal. Otherwise both chords are measured along the in-plane axis
     * perpendicular to the facing axis; clearly opposite signs on that axis count as a reversal.</p>
     */
    private static boolean legReversesOnCoplanarPlane(Vec3 inDir, Vec3 outDir, Vec3 planeUnitNormal, Vec3 facingUnit) {
        final double eps = 1.0E-4;
        Vec3 inUnit = inDir.normalize();
        Vec3 outUnit = outDir.normalize();
        // A dot below -0.99 means the chords are more than about 171.9 degrees apart, which is
        // treated as turning straight back.
        if (inUnit.dot(outUnit) < -0.99) {
            return true;
        }

        // The normal crossed with the facing lies in the plane and is perpendicular to the facing;
        // for normal (0,0,1) and facing UP it is (-1,0,0).
        Vec3 steerAxis = planeUnitNormal.cross(facingUnit);
        if (steerAxis.lengthSqr() < 1.0E-8) {
            // Guards against a degenerate normal parallel to the facing, for which no steering
            // axis exists.
            return false;
        }
        steerAxis = steerAxis.normalize();

        double inSteer = inUnit.dot(steerAxis);
        double outSteer = outUnit.dot(steerAxis);
        // Continuing the example, inDir (2,-1,0) steers -2/√5 and outDir (-2,-1,0) steers 2/√5.
        // Both exceed eps and their product is negative, so this is a reversal. A chord that runs
        // along the facing, with near-zero steering, never counts.
        return Math.abs(inSteer) > eps
            && Math.abs(outSteer) > eps
            && inSteer * outSteer < 0.0;
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    public boolean hasShaftTowards(LevelReader world, BlockPos pos, BlockState state, Direction face) {
        // Only when the block entity reports a chain lift shaft; both faces on the shaft's axis
        // then count as having a shaft.
        if (world.getBlockEntity(pos) instanceof CoasterAnchorpointBlockEntity anchor && anchor.hasChainLiftShaft()) {
            return face.getAxis() == anchor.getChainLiftShaftAxis();
        }
        return false;
    }

    @Override
    public Direction.Axis getRotationAxis(BlockState state) {
        // The rotation axis is fixed at Y regardless of the state.
        return Direction.Axis.Y;
    }

    @Override
    public InteractionResult onWrenched(BlockState state, UseOnContext context) {
        // Wrenching leaves the facing unchanged.
        return InteractionResult.SUCCESS;
    }

    @Override
    public InteractionResult onSneakWrenched(BlockState state, UseOnContext context) {
        // Sneak-wrenching returns PASS, so this block does not handle it.
        return InteractionResult.PASS;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shapeForFacing(state.getValue(FACING));
    }

    @Override
    protected VoxelShape getInteractionShape(BlockState state, BlockGetter level, BlockPos pos) {
        VoxelShape base = shapeForFacing(state.getValue(FACING));
        // Without the block entity there are no curves to pick, so the slab shape alone is used.
        if (!(level.getBlockEntity(pos) instanceof CoasterAnchorpointBlockEntity be)) {
            return base;
        }
        // The enlarged box is added only once at least one peer curve is attached.
        if (be.getAnchorPeerCurvesView().isEmpty()) {
            return base;
        }
        // Client side: only the base shape is pickable while the destroy key is held.
        if (level instanceof Level wl && wl.isClientSide()) {
            // A static client-side flag; server-side calls skip this branch and always get the
            // enlarged shape when curves exist.
            if (PickInteractionGates.destroyKeyDown) {
                return base;
            }
        }
        // The union keeps the slab and adds the cube grown by the margin, so clicks just outside
        // the block still reach it.
        return Shapes.or(base, CURVE_INTERACTION_SHAPE);
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shapeForFacing(state.getValue(FACING));
    }

    @Override
    public VoxelShape bodyShape(BlockGetter blockGetter, BlockState state) {
        // An empty pod body shape means this block adds no collision when assembled into a pod.
        return Shapes.empty();
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Rotation changes only horizontal facings; UP and DOWN stay the same.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirror.getRotation gives a half turn when the mirror flips the facing's axis and no
        // rotation otherwise, so the mirror is applied as a rotation.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Only the source water type matches here; flowing water has a different fluid type, so
        // placing into it leaves the block dry.
        boolean water = context.getLevel().getFluidState(context.getClickedPos()).getType() == Fluids.WATER;
        return this.defaultBlockState()
            .setValue(FACING, context.getClickedFace())
            .setValue(WATERLOGGED, water);
    }

    @Override
    protected FluidState getFluidState(BlockState state) {
        // A waterlogged anchor always reports a still water source.
        return state.getValue(WATERLOGGED) ? Fluids.WATER.getSource(false) : super.getFluidState(state);
    }

    @Override
    protected boolean isSignalSource(BlockState state) {
        // The block always declares itself a signal source; the actual strength is decided in
        // getSignal.
        return true;
    }

    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        // The strength is full or nothing, and it is the same on every side because the direction
        // is ignored.
        return level.getBlockEntity(pos) instanceof CoasterAnchorpointBlockEntity anchor && anchor.isSensorEmitting()
            ? 15
            : 0;
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess tickAccess, BlockPos pos, Direction direction, BlockPos neighborPos, BlockState neighborState, RandomSource random) {
        if (state.getValue(WATERLOGGED)) {
            // While waterlogged, a water tick is scheduled on each shape update so that
            // neighboring water can flow.
            tickAccess.scheduleTick(pos, Fluids.WATER, Fluids.WATER.getTickDelay(level));
        }
        return super.updateShape(state, level, tickAccess, pos, direction, neighborPos, neighborState, random);
    }

    @Override
    public void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean isMoving) {
        if (!level.isClientSide()) {
            // Girder updates are scheduled only on the server side, through the level's block tick
            // scheduler.
            CoasterAnchorGirderConnection.scheduleAdjacentGirderUpdates(level, pos, level.getBlockTicks());
        }
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block block, Orientation orientation, boolean isMoving) {
        // The super call runs first, and then the adjacent girders are rescheduled on the server
        // side.
        super.neighborChanged(state, level, pos, block, orientation, isMoving);
        if (!level.isClientSide()) {
            CoasterAnchorGirderConnection.scheduleAdjacentGirderUpdates(level, pos, level.getBlockTicks());
        }
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, CHAIN_LIFT_SHAFT, TRACK_CONNECTED, WATERLOGGED);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CoasterAnchorpointBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level world, BlockState state, BlockEntityType<T> type) {
        // The ticker is attached only when the requested type is this mod's anchor block entity
        // type, and every tick goes to the block entity's static serverTick.
        return createTickerHelper(
            type,
            SampCoastersBlocks.COASTER_ANCHORPOINT_BE.get(),
            (level1, pos, state1, blockEntity) -> CoasterAnchorpointBlockEntity.serverTick(level1, pos, state1, blockEntity)
        );
    }

    @Override
    public void afterMove(ServerLevel originLevel, ServerLevel resultingLevel, BlockState newState, BlockPos oldPos, BlockPos newPos) {
        // Passes the old and new positions to the path assembly graph deferral, so the graph is
        // updated for the move.
        CoasterPathAssemblyGraphDeferral.scheduleSubLevelBlockMove(originLevel, oldPos, newPos);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Drop the items paid into each powered section and, outside creative mode, the section
        // items; the block entity remembers the refund so its destroy() does not repeat it.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof CoasterAnchorpointBlockEntity anchor) {
            // The instabuild flag is true in creative mode, which tells refundSections that the
            // player is in creative.
            anchor.refundSections(player.getAbilities().instabuild);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean isMoving) {
        // Girders next to the removed anchor are rescheduled first. The block entity is then read
        // at pos to detach its connections, and only after that does the super call run.
        CoasterAnchorGirderConnection.scheduleAdjacentGirderUpdates(level, pos, level.getBlockTicks());
        if (level.getBlockEntity(pos) instanceof CoasterAnchorpointBlockEntity anchor) {
            anchor.detachAllConnections(level);
        }
        super.affectNeighborsAfterRemoval(state, level, pos, isMoving);
    }

    private static VoxelShape shapeForFacing(Direction facing) {
        // The switch covers all six directions, so every facing maps to one of the half-block
        // shapes.
        return switch (facing) {
            case UP -> SHAPE_UP;
            case DOWN -> SHAPE_DOWN;
            case NORTH -> SHAPE_NORTH;
            case SOUTH -> SHAPE_SOUTH;
            case WEST -> SHAPE_WEST;
            case EAST -> SHAPE_EAST;
        };
    }
}
