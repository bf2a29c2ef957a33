package dev.samp.sampphysics.render;

import dev.samp.sampphysics.api.PodPose;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;

import org.joml.Vector3d;

/**
 * Light for pod blocks, read from the world cell each block now occupies. Values are packed as
 * {@code sky << 4 | block}.
 */
public final class LightRule {

    private static final Direction[] SIDES = Direction.values();

    /**
     * Scratch for a block's centre in the world.
     */
    private final Vector3d middle = new Vector3d();

    /**
     * World cell a pod block occupies now.
     */
    private final BlockPos.MutableBlockPos renderedAt = new BlockPos.MutableBlockPos();

    /**
     * {@link #renderedAt} with Y clamped to the level's height.
     */
    private final BlockPos.MutableBlockPos tintAt = new BlockPos.MutableBlockPos();

    /**
     * Scratch for neighbours.
     */
    private final BlockPos.MutableBlockPos side = new BlockPos.MutableBlockPos();

    /**
     * Scratch for the walk up to the roof.
     */
    private final BlockPos.MutableBlockPos above = new BlockPos.MutableBlockPos();

    /**
     * The world cell holding the centre of a pod block.
     *
     * @param pose pod pose
     * @param pos  pod-local block position
     * @return world cell, reused between calls
     */
    public BlockPos cell(PodPose pose, BlockPos pos) {
        // The centre, not the corner, is carried to the world, so a rotated block lands in the
        // cell that holds its middle.
        pose.toWorld(this.middle.set(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5));
        // Mth.floor rounds negatives down. For example, -0.5 becomes cell -1, where a plain cast
        // would give 0.
        return this.renderedAt.set(Mth.floor(this.middle.x), Mth.floor(this.middle.y), Mth.floor(this.middle.z));
    }

    /**
     * Light for a pod block, working out whether it is roofed.
     *
     * @param level   level
     * @param pose    pod pose
     * @param closing highest Y checked for a roof
     * @param pos     pod-local block position
     * @return packed light
     */
    public int light(Level level, PodPose pose, int closing, BlockPos pos) {
        return this.lightUnder(level, pose, this.roofed(level, pos, closing), pos);
    }

    /**
     * Light for a pod block: block light is the brighter of the world cell's and the pod cell's;
     * sky light is the world cell's, capped by the pod cell's when roofed. An unloaded world cell
     * on the server reads as dark.
     *
     * @param level  level
     * @param pose   pod pose
     * @param roofed whether the block is roofed within the pod
     * @param pos    pod-local block position
     * @return packed light
     */
    public int lightUnder(Level level, PodPose pose, boolean roofed, BlockPos pos) {
        BlockPos at = this.cell(pose, pos);
        // Only the server checks whether the world cell is loaded. The client always reads it.
        boolean walked = level.isClientSide() || level.isLoaded(at);
        int world = walked ? this.open(level, at) : 0;
        // The pod cell is read from the same level at its pod-local position.
        int own = this.open(level, pos);
        int block = Math.max(world & 0xF, own & 0xF);
        int sky = world >> 4;
        if (roofed) {
            sky = Math.min(sky, own >> 4);
        }
        // For example, sky 15 and block 7 pack to 0xF7 = 247.
        return sky << 4 | block;
    }

    /**
     * Like {@link #lightUnder}, but 0 for blocks that render solid.
     *
     * @param level  level
     * @param pose   pod pose
     * @param roofed whether the block is roofed within the pod
     * @param pos    pod-local block position
     * @return packed light
     */
    public int rendered(Level level, PodPose pose, boolean roofed, BlockPos pos) {
        // Blocks that render solid get 0 without any light lookup.
        if (level.getBlockState(pos).isSolidRender()) {
            return 0;
        }
        return this.lightUnder(level, pose, roofed, pos);
    }

    /**
     * Like {@link #rendered}, working out whether the block is roofed.
     *
     * @param level   level
     * @param pose    pod pose
     * @param closing highest Y checked for a roof
     * @param pos     pod-local block position
     * @return packed light
     */
    public int renderedOnce(Level level, PodPose pose, int closing, BlockPos pos) {
        return this.rendered(level, pose, this.roofed(level, pos, closing), pos);
    }

    /**
     * Whether any light-dampening block stands above {@code pos}, up to and including Y {@code roof}.
     *
     * @param level level
     * @param pos   block position
     * @param roof  highest Y checked
     * @return whether the block is roofed
     */
    public boolean roofed(Level level, BlockPos pos, int roof) {
        // The walk starts one above pos. When roof is below that, the block is never roofed.
        this.above.setWithOffset(pos, Direction.UP);
        while (this.above.getY() <= roof) {
            // Any dampening above zero counts as a roof, even from a block that lets some light
            // through.
            if (level.getBlockState(this.above).getLightDampening() > 0) {
                return true;
            }
            this.above.move(Direction.UP);
        }
        return false;
    }

    /**
     * The world cell a pod block occupies, with Y clamped to the level's height.
     *
     * @param level level
     * @param pose  pod pose
     * @param pos   pod-local block position
     * @return clamped cell, reused between calls
     */
    public BlockPos tintCell(Level level, PodPose pose, BlockPos pos) {
        BlockPos at = this.cell(pose, pos);
        // Y is clamped so tint lookups stay inside the level's height, even for pod blocks above
        // or below it.
        return this.tintAt.set(at.getX(), Mth.clamp(at.getY(), level.getMinY(), level.getMaxY()), at.getZ());
    }

    /**
     * Light at a cell, or the brightest of its neighbours when the cell itself renders solid.
     *
     * @param level level
     * @param pos   cell
     * @return packed light
     */
    private int open(Level level, BlockPos pos) {
        // A cell that renders solid is lit from its brightest neighbour instead of from itself.
        if (!level.getBlockState(pos).isSolidRender()) {
            return LightRule.read(level, pos);
        }
        int sky = 0;
        int block = 0;
        for (Direction way : LightRule.SIDES) {
            int both = LightRule.read(level, this.side.setWithOffset(pos, way));
            // Sky and block light are maxed separately, so they may come from different
            // neighbours.
            sky = Math.max(sky, both >> 4);
            block = Math.max(block, both & 0xF);
        }
        return sky << 4 | block;
    }

    private static int read(Level level, BlockPos pos) {
        // Each brightness is 0–15, so each fits in 4 bits.
        return level.getBrightness(LightLayer.SKY, pos) << 4 | level.getBrightness(LightLayer.BLOCK, pos);
    }
}
