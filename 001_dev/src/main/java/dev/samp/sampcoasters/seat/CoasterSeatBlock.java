package dev.samp.sampcoasters.seat;

import com.google.common.base.Optional;
import com.mojang.serialization.MapCodec;
import com.zurrtum.create.AllItemTags;
import com.zurrtum.create.api.entity.FakePlayerHandler;
import com.zurrtum.create.content.contraptions.actors.seat.SeatBlock;
import com.zurrtum.create.content.contraptions.actors.seat.SeatEntity;

import dev.samp.sampcoasters.compat.BlockCodecs;
import dev.samp.sampcoasters.compat.McCompat;
import dev.samp.sampphysics.api.Pod;
import dev.samp.sampphysics.api.Pods;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Leashable;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3d;
import org.jspecify.annotations.Nullable;

/**
 * A coaster seat block built on Create's SeatBlock. The block state carries the facing,
 * the seat color, the restraint position and whether the seat hangs from a ceiling.
 * Two kinds exist, lap bar and harness, distinguished by codec and collision shape.
 */
public class CoasterSeatBlock extends SeatBlock {

	public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
	public static final EnumProperty<DyeColor> COLOR = EnumProperty.create("color", DyeColor.class);
	/**
	 * Restraint position from {@link #OPEN} to {@link #LOCKED}; seats at or below
	 * {@link #BOARDABLE} can be boarded.
	 */
	public static final IntegerProperty RESTRAINT = IntegerProperty.create("restraint", 0, 5);
	public static final BooleanProperty CEILING = BooleanProperty.create("ceiling");
	public static final int OPEN = 0;
	public static final int CLOSED = 4;
	public static final int LOCKED = 5;
	public static final int BOARDABLE = 1;
	public static final MapCodec<CoasterSeatBlock> LAP_BAR_CODEC = BlockCodecs.of(p -> new CoasterSeatBlock(p, Kind.LAP_BAR));
	public static final MapCodec<CoasterSeatBlock> HARNESS_CODEC = BlockCodecs.of(p -> new CoasterSeatBlock(p, Kind.HARNESS));

	public enum Kind { LAP_BAR, HARNESS }

	private final Kind kind;

	private final Map<Direction, VoxelShape> shapes = new EnumMap<>(Direction.class);
	private final Map<Direction, VoxelShape> ceilingShapes = new EnumMap<>(Direction.class);

	/**
	 * Client-side hook that resolves the placement facing; when unset or returning null
	 * the regular placement logic applies.
	 */
	public static Function<BlockPlaceContext, Direction> clientFacing;

	public CoasterSeatBlock(Properties properties, Kind kind) {
		super(properties, DyeColor.ORANGE);
		this.kind = kind;
		registerDefaultState(defaultBlockState()
			.setValue(FACING, Direction.NORTH)
			.setValue(COLOR, DyeColor.ORANGE)
			.setValue(RESTRAINT, OPEN)
			.setValue(CEILING, false));

		// Shapes are built once per horizontal facing. FACING never holds a vertical value, so the
		// lookups in getShape always hit.
		for (Direction d : Direction.Plane.HORIZONTAL) {
			shapes.put(d, shapeFacing(kind, d));
			ceilingShapes.put(d, flip(shapeFacing(kind, d), d));
		}
	}

	/** Shared base properties: map color follows the seat color, metal sound. */
	public static Properties defaultProperties() {
		// The map color reads COLOR, so every block built from these properties must have that
		// property.
		return Properties.of()
			.mapColor(state -> state.getValue(CoasterSeatBlock.COLOR).getMapColor())
			.strength(1.5f, 6.0f).sound(SoundType.METAL).noOcclusion();
	}

	public Kind kind() {
		return kind;
	}

	@Override
	protected MapCodec<? extends Block> codec() {
		// The codec follows the kind, so a decoded block comes back as the same kind.
		return kind == Kind.HARNESS ? HARNESS_CODEC : LAP_BAR_CODEC;
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		super.createBlockStateDefinition(builder.add(FACING, COLOR, RESTRAINT, CEILING));
	}

	@Override
	public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
		BlockState state = super.getStateForPlacement(context);
		// A null from super means placement is refused, and it is passed through unchanged.
		if (state == null)
			return null;
		// New seats always start with the restraint open.
		state = state.setValue(FACING, placeFacing(context)).setValue(RESTRAINT, OPEN).setValue(CEILING, onCeiling(context));
		return state;
	}

	/** Ceiling when a bottom face was clicked, or the upper half of a side face. */
	private static boolean onCeiling(BlockPlaceContext c) {
		var face = c.getClickedFace();
		// A side-face click counts as ceiling when the hit point lies above the middle of the
		// block's height.
		return face == Direction.DOWN
			|| (face != Direction.UP && c.getClickLocation().y - c.getClickedPos().getY() > 0.5);
	}

	/**
	 * Faces the seat toward the player. On a pod, the player's look direction is taken into
	 * the pod's local frame and snapped to the nearest horizontal direction.
	 */
	private static Direction placeFacing(BlockPlaceContext c) {
		// The hook is consulted only on the client. The server always derives the facing itself.
		if (c.getLevel().isClientSide() && clientFacing != null) {
			var viewer = clientFacing.apply(c);
			if (viewer != null)
				return viewer;
		}
		Pod sub = Pods.at(c.getLevel(), c.getClickedPos());
		if (sub != null && c.getPlayer() != null) {
			float yaw = c.getPlayer().getYRot() * Mth.DEG_TO_RAD;
			var v = new Vector3d(-Mth.sin(yaw), 0, Mth.cos(yaw));
			// Takes the world-space look vector into the pod's local frame, so the facing is
			// relative to the pod and not the world.
			sub.pose().rotation().transformInverse(v);
			return Math.abs(v.x) > Math.abs(v.z)
				? (v.x > 0 ? Direction.WEST : Direction.EAST)
				: (v.z > 0 ? Direction.NORTH : Direction.SOUTH);
		}
		return c.getHorizontalDirection().getOpposite();
	}

	@Override
	protected BlockState rotate(BlockState state, Rotation rotation) {
		return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
	}

	@Override
	protected BlockState mirror(BlockState state, Mirror mirror) {
		return state.rotate(mirror.getRotation(state.getValue(FACING)));
	}

	@Override
	public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		// Slab up to y8, backrest at +z 12-16 on y8-16, lap bar arms at x 1-2.5 / 13.5-15,
		// z 0.5-2.5 up to y13.5; ceiling seats use the flipped shapes (see flip()).
		return (state.getValue(CEILING) ? ceilingShapes : shapes).get(state.getValue(FACING));
	}

	@Override
	public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		return (state.getValue(CEILING) ? ceilingShapes : shapes).get(state.getValue(FACING));
	}

	/** Collision volume for a north-facing seat, rotated into place (see {@link #box}). */
	private static VoxelShape shapeFacing(Kind kind, Direction facing) {
		VoxelShape shape = Shapes.or(
			box(facing, 0, 0, 0, 16, 8, 16),    // slab
			box(facing, 0, 8, 12, 16, 16, 16)); // backrest (+z)
		if (kind == Kind.LAP_BAR) {
			shape = Shapes.or(shape,
				box(facing, 1.0, 8, 0.5, 2.5, 13.5, 2.5),  // port arm
				box(facing, 13.5, 8, 0.5, 15.0, 13.5, 2.5)); // starboard arm
		}
		return shape;
	}

	/**
	 * Upside-down version of a seat shape: flips it vertically and along the horizontal
	 * axis across the seat's facing axis.
	 */
	private static VoxelShape flip(VoxelShape shape, Direction axis) {
		VoxelShape out = Shapes.empty();
		for (var b : shape.toAabbs()) {
			// toAabbs works in block units (0 to 1), hence 1 - value. A slab at y 0-0.5 becomes y
			// 0.5-1. North and south seats mirror x; east and west seats mirror z.
			out = axis.getAxis() == Direction.Axis.Z
				? Shapes.or(out, Shapes.box(1 - b.maxX, 1 - b.maxY, b.minZ, 1 - b.minX, 1 - b.minY, b.maxZ))
				: Shapes.or(out, Shapes.box(b.minX, 1 - b.maxY, 1 - b.maxZ, b.maxX, 1 - b.minY, 1 - b.minZ));
		}
		return out;
	}

	/** Maps a cuboid authored for a north-facing seat onto {@code facing}. */
	private static VoxelShape box(Direction facing, double x0, double y0, double z0, double x1, double y1, double z1) {
		// Worked example: the port arm x 1-2.5, z 0.5-2.5 becomes x 13.5-15, z 13.5-15.5 for
		// SOUTH, and x 13.5-15.5, z 1-2.5 for EAST.
		return switch (facing) {
			case SOUTH -> Block.box(16 - x1, y0, 16 - z1, 16 - x0, y1, 16 - z0);
			case WEST -> Block.box(z0, y0, 16 - x1, z1, y1, 16 - x0);
			case EAST -> Block.box(16 - z1, y0, x0, 16 - z0, y1, x1);
			default -> Block.box(x0, y0, z0, x1, y1, z1);
		};
	}

	@Override
	protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hitResult) {
		if (player.isShiftKeyDown() || FakePlayerHandler.has(player))
			return InteractionResult.TRY_WITH_EMPTY_HAND;

		// Recolor with dye.
		DyeColor dye = AllItemTags.getDyeColor(stack);
		if (dye != null && dye != state.getValue(COLOR)) {
			if (!level.isClientSide()) {
				// Flag 3 notifies neighbors and sends the change to clients.
				level.setBlock(pos, state.setValue(COLOR, dye), Block.UPDATE_ALL);
				level.playSound(null, pos, SoundEvents.DYE_USE, SoundSource.BLOCKS, 1, 1);
			}
			return InteractionResult.SUCCESS;
		}

		var seats = level.getEntitiesOfClass(SeatEntity.class, new AABB(pos));
		if (!seats.isEmpty()) {
			SeatEntity seat = seats.getFirst();
			var passengers = seat.getPassengers();
			if (!passengers.isEmpty() && passengers.getFirst() == player) {
				// The rider clicking their own seat toggles the restraint.
				if (level instanceof ServerLevel sl)
					SampSeats.toggleByHand(sl, pos, state, player);
				return InteractionResult.SUCCESS;
			}
			if (!passengers.isEmpty() && passengers.getFirst() instanceof Player)
				return InteractionResult.TRY_WITH_EMPTY_HAND; // occupied by another player
			if (!canBoard(level, pos, state, player))
				return InteractionResult.SUCCESS; // boarding refused
			if (!level.isClientSide()) {
				// Ejecting first removes any non-player passenger. The player-occupied case has
				// already returned above.
				seat.ejectPassengers();
				player.startRiding(seat);
			}
			return InteractionResult.SUCCESS;
		}

		if (!canBoard(level, pos, state, player))
			return InteractionResult.SUCCESS;
		// The client stops here, so leash removal, the returned lead and sitting only happen on
		// the server.
		if (level.isClientSide())
			return InteractionResult.SUCCESS;

		// A leashed mob is seated instead of the player, and the lead is handed back.
		Optional<Entity> leashed = getLeashed(level, player);
		if (leashed.isPresent()) {
			Leashable linked = (Leashable) leashed.get();
			linked.removeLeash();
			var inventory = player.getInventory();
			// Survival players always get the lead back. Creative players get one only when no
			// stack matching the held item is in their inventory.
			if (!player.isCreative() || inventory.findSlotMatchingItem(stack) == -1)
				McCompat.giveBack(inventory.player, new ItemStack(Items.LEAD));
		}

		// Guava Optional.or seats the leashed mob when present, and the player otherwise.
		sitDown(level, pos, leashed.or(player));
		return InteractionResult.SUCCESS;
	}

	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
		// Shift-click toggles the restraint by hand.
		if (player.isShiftKeyDown() && !FakePlayerHandler.has(player)) {
			if (level instanceof ServerLevel sl) SampSeats.toggleByHand(sl, pos, state, player);
			return InteractionResult.SUCCESS;
		}
		return InteractionResult.PASS;
	}

	/** Server asks the seat tracking; the client only checks the restraint position. */
	private static boolean canBoard(Level level, BlockPos pos, BlockState state, Player player) {
		if (level instanceof ServerLevel sl) return SampSeats.canBoard(sl, pos, state, player);
		// Restraint 0 or 1 counts as boardable here. The server's decision comes from the seat
		// tracking.
		return state.getValue(RESTRAINT) <= BOARDABLE;
	}

	// Seats whose restraint is past boardable cancel the vertical movement instead of
	// applying the regular seat bounce.
	@Override
	public void updateEntityMovementAfterFallOn(BlockGetter reader, Entity entity) {
		BlockState state = reader.getBlockState(entity.blockPosition());
		// The block check matters because the state at the entity's position may belong to another
		// block without RESTRAINT.
		if (state.getBlock() == this && state.getValue(RESTRAINT) > BOARDABLE)
			entity.setDeltaMovement(entity.getDeltaMovement().multiply(1, 0, 1));
		else
			super.updateEntityMovementAfterFallOn(reader, entity);
	}

	@Override
	protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
		super.onPlace(state, level, pos, oldState, movedByPiston);
		// Register a newly placed seat with the seat tracking.
		if (!oldState.is(this) && level instanceof ServerLevel sl)
			SampSeats.seatPlaced(sl, pos);
	}

	@Override
	protected ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state, boolean includeData) {
		ItemStack stack = super.getCloneItemStack(level, pos, state, includeData);
		// Only the color is carried to the picked item. Facing, restraint and ceiling are dropped.
		stack.set(DataComponents.BLOCK_STATE, BlockItemStateProperties.EMPTY.with(COLOR, state.getValue(COLOR)));
		return stack;
	}
}
