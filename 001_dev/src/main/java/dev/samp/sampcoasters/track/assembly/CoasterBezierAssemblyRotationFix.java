/*
 * Carries anchorpoint coaster curves through a block move. Destination cells are computed from the
 * source cells, and each anchorpoint block entity found there has its primary bezier curves
 * rotated about Y and its stored peer positions rewritten. Each anchorpoint block also gets a
 * one-tick update unless one is already pending. When the move has no rotation, curves are left
 * untouched. Secondaries are rebuilt from primaries only after every primary is rotated.
 */
package dev.samp.sampcoasters.track.assembly;

import com.zurrtum.create.catnip.data.Couple;
import com.zurrtum.create.content.contraptions.StructureTransform;
import com.zurrtum.create.content.trains.track.BezierConnection;

import dev.samp.sampcoasters.track.CoasterPeerCurveHandleLengths;
import dev.samp.sampcoasters.track.anchor.AnchorPeerFakeTracks;
import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlock;
import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlockEntity;
import dev.samp.sampphysics.api.BlockMove;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class CoasterBezierAssemblyRotationFix {
  private CoasterBezierAssemblyRotationFix() {}

  /**
   * After blocks are moved, applies the Y-axis rotation of the move to the primary curves of every placed
   * anchorpoint, rewrites each anchorpoint's stored peer positions for the move, and schedules a tick for every
   * placed anchorpoint block. Secondary curves are then resynced from their primaries.
   */
  public static void afterMoveBlocks(ServerLevel level, BlockMove transform, Iterable<BlockPos> sourceCells) {
    StructureTransform st = yAxisStructureRotation(transform);
    // Destinations are computed once and reused by both passes, so the resync below visits the
    // same cells.
    List<BlockPos> placed = collectDestinations(transform, sourceCells);

    for (BlockPos dst : placed) {
      if (level.getBlockEntity(dst) instanceof CoasterAnchorpointBlockEntity anchor) {
        if (st != null) {
          applyStructureToDistinctAnchorBezier(level, anchor.getBlockPos(), anchor, st);
        }
        // This runs whether or not a Y rotation exists, and it is given the full move rather than
        // only its rotation.
        anchor.rewriteNeighborPositionsAfterAssemblyTransform(transform);
      }

      BlockState stBl = level.getBlockState(dst);
      scheduleCoasterTick(level, dst, stBl.getBlock());
    }

    if (st != null) {
      resyncMirrorSecondariesFromPrimaries(level, placed);
    }
  }

  private static List<BlockPos> collectDestinations(BlockMove transform, Iterable<BlockPos> sourceCells) {
    List<BlockPos> placed = new ArrayList<>();
    for (BlockPos src : sourceCells) {
      if (src != null) {
        placed.add(transform.apply(src).immutable());
      }
    }
    return placed;
  }

  /**
   * Schedules a one-tick update for an anchorpoint block at its new position, unless one is already scheduled.
   */
  private static void scheduleCoasterTick(ServerLevel level, BlockPos dst, Block block) {
    if (block instanceof CoasterAnchorpointBlock
        && !level.getBlockTicks().hasScheduledTick(dst, block)) {
      level.scheduleTick(dst, block, 1);
    }
  }

  /**
   * Rotates a single primary bezier around the centre of its owner block {@code ownerWorldPos} using
   * {@code applyWithoutOffsetUncentered}.
   */
  public static void applyBezierYStructureAroundOwner(
      ServerLevel level, BlockPos ownerWorldPos, BezierConnection primary, StructureTransform tf) {
    // Only Y-axis transforms and primary curves are handled; anything else leaves the curve as it
    // was.
    if (tf.rotationAxis != Direction.Axis.Y || !primary.isPrimary()) {
      return;
    }
    // Handle lengths are taken before the geometry changes and written back at the end when
    // present.
    Couple<Double> handleLengths = CoasterPeerCurveHandleLengths.takeCanonicalLengthsForRemap(primary);
    // Fake tracks along the curve are managed with flag true before the edit and again with false
    // once the new geometry is in place, so this pair brackets every change below.
    AnchorPeerFakeTracks.manageFakeTracksAlong(level, primary, true);

    primary.normals.replace(tf::applyWithoutOffsetUncentered);
    primary.axes.replace(tf::applyWithoutOffsetUncentered);

    // Preserve the BE span; only rotate the offset vector.
    BlockPos diff = primary.bePositions.getSecond().subtract(primary.bePositions.getFirst());
    // Example: first at (0,0,0) and second at (3,0,0) with a quarter turn. The offset (3,0,0) is
    // rotated onto the Z axis, added to the first block's centre (0.5,0.5,0.5) and floored, so the
    // second position lands three blocks away along Z.
    primary.bePositions.setSecond(
        BlockPos.containing(
            Vec3.atCenterOf(primary.bePositions.getFirst())
                .add(tf.applyWithoutOffsetUncentered(Vec3.atLowerCornerOf(diff)))));

    // Starts are rotated about the owner block's centre. The first start's offset from that centre
    // is rotated and re-added. The second start is then placed by rotating its offset from the old
    // first start and adding it to the new first start.
    Vec3 beVec = Vec3.atLowerCornerOf(ownerWorldPos);
    Vec3 teCenterVec = beVec.add(0.5, 0.5, 0.5);
    Vec3 start = primary.starts.getFirst();
    Vec3 startToBE = start.subtract(teCenterVec);
    Vec3 endToStart = primary.starts.getSecond().subtract(start);
    startToBE = tf.applyWithoutOffsetUncentered(startToBE).add(teCenterVec);
    endToStart = tf.applyWithoutOffsetUncentered(endToStart).add(startToBE);
    primary.starts.setFirst(startToBE);
    primary.starts.setSecond(endToStart);

    AnchorPeerFakeTracks.manageFakeTracksAlong(level, primary, false);
    if (handleLengths != null) {
      CoasterPeerCurveHandleLengths.putCanonical(primary, handleLengths.getFirst(), handleLengths.getSecond());
    }
  }

  private static void applyStructureToDistinctAnchorBezier(
      ServerLevel level, BlockPos owner, CoasterAnchorpointBlockEntity anchor, StructureTransform st) {
    Map<BlockPos, BezierConnection> snap = anchor.viewAnchorPeerCurvesSnapshot();
    if (snap.isEmpty()) {
      return;
    }
    for (BezierConnection bc : snap.values()) {
      // Secondary curves are skipped here; they are rebuilt from primaries after every anchor has
      // been handled.
      if (bc.isPrimary()) {
        applyBezierYStructureAroundOwner(level, owner, bc, st);
      }
    }
  }

  private static void resyncMirrorSecondariesFromPrimaries(ServerLevel level, List<BlockPos> placed) {
    for (BlockPos dst : placed) {
      BlockEntity be = level.getBlockEntity(dst);
      if (!(be instanceof CoasterAnchorpointBlockEntity anchor)) {
        continue;
      }
      BlockPos owner = anchor.getBlockPos();
      for (var e : anchor.getAnchorPeerCurvesView().entrySet()) {
        BezierConnection bc = e.getValue();
        if (bc == null || !bc.isPrimary()) {
          continue;
        }
        BlockPos peer = e.getKey();
        if (level.getBlockEntity(peer) instanceof CoasterAnchorpointBlockEntity peerBe) {
          // The peer's reciprocal curve is overwritten from this primary; peers that are not
          // anchorpoint block entities are skipped.
          peerBe.overwriteReciprocalForPeerCurve(owner, bc);
        }
      }
    }
  }

  public static StructureTransform yAxisStructureRotation(BlockMove asm) {
    Rotation rot = asm.rotation();
    int quarters = readQuarterTurnSteps(asm);
    // quarterTurns is consulted only when the rotation is NONE. With the Rotation order NONE,
    // CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90, one quarter turn gives index
    // floorMod(3,4)=3, which is COUNTERCLOCKWISE_90. Three turns give index 1, CLOCKWISE_90, and
    // four give NONE.
    if (rot == Rotation.NONE && quarters != 0) {
      rot = Rotation.values()[Math.floorMod(4 - quarters, 4)];
    }
    // Null means no rotation, and callers skip all curve work on null. The transform has zero
    // offset and no mirror, so only its rotation acts.
    return rot == Rotation.NONE
        ? null
        : new StructureTransform(BlockPos.ZERO, Direction.Axis.Y, rot, Mirror.NONE);
  }

  private static int readQuarterTurnSteps(BlockMove asm) {
    return asm.quarterTurns();
  }

}
