// Stand-in for Minecraft's BlockState: one state of a block, answering through the block's hooks.
package net.minecraft.world.level.block.state;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Several answers are simplified against Minecraft. Light dampening is 15 for a state that renders
 * solid and 0 otherwise, with no partial values such as leaves or water give. emissiveRendering is
 * always false. canBeReplaced(context) ignores the context, so unlike Minecraft, holding this
 * block's own item does not stop replacement. blocksMotion is only the collision flag.
 * isSolidRender is worked out on each call from the occlusion flag and the shape at the origin of
 * an empty getter, not from a cache.
 */
public class BlockState extends StateHolder<Block, BlockState> {
    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        super(owner, values);
    }

    public Block getBlock() {
        return owner;
    }

    public boolean is(Block block) {
        return owner == block;
    }

    public boolean isAir() {
        return owner.properties.air;
    }

    public boolean hasBlockEntity() {
        return owner instanceof EntityBlock;
    }

    public SoundType getSoundType() {
        return owner.properties.soundType;
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) {
        return getShape(level, pos, CollisionContext.empty());
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return owner.getShape(this, level, pos, context);
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return getCollisionShape(level, pos, CollisionContext.empty());
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return owner.getCollisionShape(this, level, pos, context);
    }

    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
        return getCollisionShape(level, pos).toAabbs().equals(Shapes.block().toAabbs());
    }

    public boolean isSolidRender() {
        return owner.properties.canOcclude && getShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).toAabbs().equals(Shapes.block().toAabbs());
    }

    public boolean blocksMotion() {
        return owner.properties.hasCollision;
    }

    public int getLightDampening() {
        return isSolidRender() ? 15 : 0;
    }

    public boolean emissiveRendering() {
        return false;
    }

    public boolean shouldSpawnTerrainParticles() {
        return getRenderShape() != RenderShape.INVISIBLE;
    }

    public long getSeed(BlockPos pos) {
        return Mth.getSeed(pos.getX(), pos.getY(), pos.getZ());
    }

    public RenderShape getRenderShape() {
        return owner.getRenderShape(this);
    }

    public BlockState rotate(Rotation rotation) {
        return owner.rotate(this, rotation);
    }

    public FluidState getFluidState() {
        return owner.getFluidState(this);
    }

    public int getSignal(BlockGetter level, BlockPos pos, Direction direction) {
        return owner.getSignal(this, level, pos, direction);
    }

    public boolean canSurvive(LevelReader level, BlockPos pos) {
        return owner.canSurvive(this, level, pos);
    }

    public boolean canBeReplaced() {
        return owner.canBeReplaced(this);
    }

    public boolean canBeReplaced(BlockPlaceContext context) {
        return owner.canBeReplaced(this);
    }

    public float getDestroySpeed() {
        return owner.properties.destroyTime;
    }

    /** The share of this block a player digs away in a tick: 0 when unbreakable, 1 or more when instant. */
    public float getDestroyProgress(Player player, BlockGetter level, BlockPos pos) {
        float hardness = getDestroySpeed();
        return hardness < 0 ? 0 : player.getDestroySpeed(this) / hardness / (player.hasCorrectToolForDrops(this) ? 30 : 100);
    }

    public boolean requiresCorrectToolForDrops() {
        return owner.properties.requiresCorrectToolForDrops;
    }

    public BlockState updateShape(LevelReader level, ScheduledTickAccess ticks, BlockPos pos, Direction direction, BlockPos neighborPos, BlockState neighbor, RandomSource random) {
        return owner.updateShape(this, level, ticks, pos, direction, neighborPos, neighbor, random);
    }

    public void onPlace(Level level, BlockPos pos, BlockState old, boolean movedByPiston) {
        owner.onPlace(this, level, pos, old, movedByPiston);
    }

    public void affectNeighborsAfterRemoval(ServerLevel level, BlockPos pos, boolean movedByPiston) {
        owner.affectNeighborsAfterRemoval(this, level, pos, movedByPiston);
    }

    public void handleNeighborChanged(Level level, BlockPos pos, Block neighbor, Orientation orientation, boolean movedByPiston) {
        owner.neighborChanged(this, level, pos, neighbor, orientation, movedByPiston);
    }

    public void tick(ServerLevel level, BlockPos pos, RandomSource random) {
        owner.tick(this, level, pos, random);
    }

    public InteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand, BlockHitResult hit) {
        return owner.useItemOn(stack, this, level, hit.getBlockPos(), player, hand, hit);
    }

    /** The stack a pick of this block gives (with its block entity's data when asked). */
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, boolean includeData) {
        return owner.getCloneItemStack(level, pos, this, includeData);
    }

    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        return owner.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }
}
