package dev.samp.sampcoasters.track;

import com.zurrtum.create.catnip.math.VecHelper;
import com.zurrtum.create.content.trains.track.BezierConnection;

import dev.samp.sampcoasters.CoasterTrackMaterials;
import dev.samp.sampcoasters.SampCoasters;
import dev.samp.sampcoasters.compat.McCompat;
import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.Vec3;

/**
 * Track item cost and drop helpers for coaster curves.
 *
 * <p>The number of track items per curve is calculated from the chord length between
 * its anchors, so longer curves cost more items.
 *
 * <p><b>Client vs server:</b> Client prediction calls {@link #trackItemCostForAnchorPair}
 * before the curve exists. Server spawns use {@link #trackItemCostForConnection} on the real
 * {@link BezierConnection}. Rounding is done by {@link #trackItemCostForChordBlocks} only.
 */
public final class CoasterTrackCurveDrops {

    /** Lower bound on the chord length used for pricing. */
    private static final double MIN_CHORD_BLOCKS_FOR_SEGMENT_LUT = 0.500000001;

    private CoasterTrackCurveDrops() {
    }

    public static boolean isCoasterMaterial(BezierConnection bc) {
        return bc != null && bc.getMaterial().getId().equals(CoasterTrackMaterials.COASTER.getId());
    }

    /**
     * Track items for a curve between two anchor block centers, priced from the chord length.
     */
    public static int trackItemCostForAnchorPair(Level level, BlockPos anchorA, BlockPos anchorB) {
        // Client prediction and server drops both price from these base centers, so they agree for
        // the same anchors.
        Vec3 c0 = CoasterAnchorpointBlockEntity.worldCenterBase(level, anchorA);
        Vec3 c1 = CoasterAnchorpointBlockEntity.worldCenterBase(level, anchorB);
        return trackItemCostForChordBlocks(c0.distanceTo(c1));
    }

    /**
     * Client preview: {@code from} anchor to the targeted {@code toTarget}.
     */
    public static int trackItemCostForPreviewEndpoints(Level level, BlockPos fromAnchor, BlockPos toTarget) {
        Vec3 c0 = CoasterAnchorpointBlockEntity.worldCenterBase(level, fromAnchor);
        Vec3 c1 = CoasterAnchorpointBlockEntity.worldCenterBase(level, toTarget);
        return trackItemCostForChordBlocks(c0.distanceTo(c1));
    }

    /** Server-side: exact drop count for a committed coaster curve (never diverges from spawn). */
    public static int trackItemCostForConnection(Level level, BezierConnection bc) {
        if (!isCoasterMaterial(bc)) {
            // Non-coaster curves keep their own track cost; a null connection costs nothing.
            return bc != null ? bc.getTrackItemCost() : 0;
        }
        return trackItemCostForAnchorPair(level, bc.bePositions.getFirst(), bc.bePositions.getSecond());
    }

    /**
     * Convert chord length into the number of track items.
     *
     * <p>Keep this rounding here so every caller prices curves the same way.
     */
    static int trackItemCostForChordBlocks(double chordBlocks) {
        // Rounds the chord to the nearest whole block, half up, with a minimum of 1. For example,
        // 3.2 gives 6 half-segments and 3 items; 3.5 gives 7 and 4 items; 0.3 becomes 0.500000001
        // and gives 1 item. The epsilon keeps the product at or above 1 despite float error.
        double lengthForSegments = Math.max(chordBlocks, MIN_CHORD_BLOCKS_FOR_SEGMENT_LUT);
        int segmentCount = (int) (lengthForSegments * 2);
        return (segmentCount + 1) / 2;
    }

    public static void spawnItems(Level level, BezierConnection bc) {
        // Drops only on the server, only for coaster curves, and only when the block-drops game
        // rule is on.
        if (!isCoasterMaterial(bc) || !(level instanceof ServerLevel serverLevel) || !serverLevel.getGameRules().get(GameRules.BLOCK_DROPS)) {
            return;
        }

        int tracks = trackItemCostForConnection(level, bc);
        if (tracks <= 0) {
            return;
        }

        // Spawn items along the actual spline so endpoints and handle-driven bending match what was placed.
        Vec3 origin = Vec3.atLowerCornerOf(bc.bePositions.getFirst());
        ItemStack stack = new ItemStack(SampCoasters.COASTER_TRACK.get());

        int spawned = 0;
        for (BezierConnection.Segment segment : bc) {
            // Never spawns more items than the connection costs.
            if (spawned >= tracks) {
                break;
            }
            // One item on every even segment sample, skipping the final index. Sample positions
            // are relative to the first anchor's lower corner, hence the origin offset.
            if (segment.index % 2 == 0 && segment.index != bc.getSegmentCount()) {
                Vec3 v = VecHelper.offsetRandomly(segment.position, level.getRandom(), 0.125f).add(origin);
                ItemEntity entity = new ItemEntity(level, v.x, v.y, v.z, stack.copy());
                entity.setDefaultPickUpDelay();
                level.addFreshEntity(entity);
                spawned++;
            }
        }

        // Drop any remaining items near the chord midpoint if the spline yielded too few samples.
        for (; spawned < tracks; spawned++) {
            // Any items still owed land near the midpoint between the two anchor centers, jittered
            // by up to 0.125.
            Vec3 mid = CoasterAnchorpointBlockEntity.worldCenterBase(level, bc.bePositions.getFirst())
                    .add(CoasterAnchorpointBlockEntity.worldCenterBase(level, bc.bePositions.getSecond()))
                    .scale(0.5);
            Vec3 v = VecHelper.offsetRandomly(mid.subtract(origin), level.getRandom(), 0.125f).add(origin);
            ItemEntity entity = new ItemEntity(level, v.x, v.y, v.z, stack.copy());
            entity.setDefaultPickUpDelay();
            level.addFreshEntity(entity);
        }
    }

    /** Returns the curve's track items straight to the player's inventory. */
    public static void addItemsToPlayer(Player player, BezierConnection bc) {
        if (!isCoasterMaterial(bc)) {
            return;
        }
        Level level = player.level();
        Inventory inv = player.getInventory();
        int tracks = trackItemCostForConnection(level, bc);
        // Gives the items in stacks of at most 64; e.g. a cost of 130 gives 64, 64 and 2.
        while (tracks > 0) {
            McCompat.giveBack(inv.player, new ItemStack(SampCoasters.COASTER_TRACK.get(), Math.min(64, tracks)));
            tracks -= 64;
        }
    }
}
