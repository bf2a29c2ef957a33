/*
 * Defines the rivet block, a thin disc on one face of its cell that holds a RivetBlockEntity and
 * belongs to the physics pod system as a PodBlock. The FACING property chooses the face. Ordinary
 * placement is refused, and the pick-block item is always the rivet item. Players pass through the
 * disc while other collision queries get it, and pod riders get whatever the collision shape gives
 * for their rider context. When the block is removed while a live pod is at its position,
 * RivetRemoval gets that pod before neighbour updates run.
 */
package dev.samp.sampcoasters.rivet;

import com.mojang.serialization.MapCodec;
import com.zurrtum.create.content.equipment.wrench.IWrenchable;

import dev.samp.sampcoasters.SampCoasters;
import dev.samp.sampcoasters.compat.BlockCodecs;
import dev.samp.sampphysics.api.PodBlock;
import dev.samp.sampphysics.api.PodWorld;
import dev.samp.sampphysics.api.Pods;
import dev.samp.sampphysics.api.ServerPod;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class RivetBlock extends BaseEntityBlock implements PodBlock, IWrenchable {
    public static final MapCodec<RivetBlock> CODEC = BlockCodecs.of(RivetBlock::new);

    /**
     * Names the face of the cell the disc sits on. Any of the six directions is accepted, and the
     * constructor makes UP the default state.
     */
    public static final EnumProperty<Direction> FACING = EnumProperty.create("facing", Direction.class);

    /** Half-extent of the rivet disc in the plane perpendicular to its mount. */
    public static final double HALF_PLANE_BLOCKS = 0.3125;
    /** Full thickness of the rivet disc along its mount axis. */
    public static final double DEPTH_BLOCKS = 0.125;
    /**
     * Half the disc thickness, 0.0625 blocks, so the disc straddles the cell face with half inside
     * the cell and half outside it.
     */
    private static final double HALF_DEPTH_BLOCKS = DEPTH_BLOCKS / 2.0;
    private static final double CENTER = 0.5;

    /**
     * Each shape is built once at class load and shared by every state. shapeForFacing picks among
     * them.
     */
    private static final VoxelShape SHAPE_UP = plate(Direction.UP);
    private static final VoxelShape SHAPE_DOWN = plate(Direction.DOWN);
    private static final VoxelShape SHAPE_NORTH = plate(Direction.NORTH);
    private static final VoxelShape SHAPE_SOUTH = plate(Direction.SOUTH);
    private static final VoxelShape SHAPE_WEST = plate(Direction.WEST);
    private static final VoxelShape SHAPE_EAST = plate(Direction.EAST);

    public RivetBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.UP));
    }

    /**
     * Sets metal map colour, hardness 3 and blast resistance 6, and netherite sounds. The block
     * drops only with the correct tool, and noOcclusion keeps the mostly empty cell from hiding
     * neighbouring faces.
     */
    public static BlockBehaviour.Properties defaultProperties() {
        return BlockBehaviour.Properties.of()
            .mapColor(MapColor.METAL)
            .strength(3.0F, 6.0F)
            .sound(SoundType.NETHERITE_BLOCK)
            .requiresCorrectToolForDrops()
            .noOcclusion();
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    /** Never placed through ordinary block placement. */
    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return null;
    }

    @Override
    protected ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state, boolean includeData) {
        return new ItemStack(SampCoasters.RIVET.get());
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new RivetBlockEntity(pos, state);
    }

    @Override
    public InteractionResult onWrenched(BlockState state, UseOnContext context) {
        // Wrenching does nothing, and PASS lets the use action fall through to other handling.
        return InteractionResult.PASS;
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
        // Only a pod that exists here and isn't already removed counts. The isRemoving check on
        // its id keeps a removal that RivetRemoval already has under way from being started a
        // second time.
        if (Pods.at(level, pos) instanceof ServerPod ssl
            && !ssl.isRemoved()
            && !RivetRemoval.isRemoving(ssl.id())) {
            RivetRemoval.onRivetBlockRemoved(level, ssl);
        }
        // Runs in every case, so normal neighbour updates still follow any pod clean-up.
        super.affectNeighborsAfterRemoval(state, level, pos, movedByPiston);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shapeForFacing(state.getValue(FACING));
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Players pass through rivets
        if (context instanceof EntityCollisionContext entityContext
            && entityContext.getEntity() instanceof Player) {
            return Shapes.empty();
        }
        return shapeForFacing(state.getValue(FACING));
    }

    @Override
    protected VoxelShape getBlockSupportShape(BlockState state, BlockGetter level, BlockPos pos) {
        // Reports a full cube despite the thin disc, so neighbours that need a sturdy face treat
        // the rivet cell as solid.
        return Shapes.block();
    }

    @Override
    public VoxelShape bodyShape(BlockGetter blocks, BlockState state) {
        return Shapes.empty();
    }

    @Override
    public boolean renderedByEngine(BlockState state) {
        // Drawn by CoasterPodLayer, which hides it while the rivet toggle does.
        return false;
    }

    @Override
    public VoxelShape riderShape(Entity rider, BlockState state, BlockGetter blocks, BlockPos pos) {
        // Reuses the state's collision shape with the context from PodWorld.riderContext. If that
        // context carries a Player, the rider gets the empty shape from getCollisionShape;
        // otherwise the rider gets the disc.
        return state.getCollisionShape(blocks, pos, PodWorld.riderContext(rider));
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Turns the mirror into the rotation it applies to the current facing, then hands off to
        // rotate. Mirrors only flip horizontal axes, so UP and DOWN keep their value.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    public static VoxelShape shapeForFacing(Direction face) {
        // The switch covers all six Direction constants, so it needs no default branch and every
        // facing maps to a cached shape.
        return switch (face) {
            case UP -> SHAPE_UP;
            case DOWN -> SHAPE_DOWN;
            case NORTH -> SHAPE_NORTH;
            case SOUTH -> SHAPE_SOUTH;
            case WEST -> SHAPE_WEST;
            case EAST -> SHAPE_EAST;
        };
    }

    /**
     * Builds a box reaching h either side of the face centre and d either side of the face plane.
     * For UP, with h = 0.3125 and d = 0.0625, that is x and z from 0.1875 to 0.8125 and y from
     * 0.9375 to 1.0625.
     */
    private static VoxelShape plate(Direction face) {
        final double h = HALF_PLANE_BLOCKS;
        final double d = HALF_DEPTH_BLOCKS;
        final double c = CENTER;

        return switch (face) {
            case UP -> Shapes.box(c - h, 1.0 - d, c - h, c + h, 1.0 + d, c + h);
            case DOWN -> Shapes.box(c - h, -d, c - h, c + h, d, c + h);
            case NORTH -> Shapes.box(c - h, c - h, -d, c + h, c + h, d);
            case SOUTH -> Shapes.box(c - h, c - h, 1.0 - d, c + h, c + h, 1.0 + d);
            case WEST -> Shapes.box(-d, c - h, c - h, d, c + h, c + h);
            case EAST -> Shapes.box(1.0 - d, c - h, c - h, 1.0 + d, c + h, c + h);
        };
    }
}
