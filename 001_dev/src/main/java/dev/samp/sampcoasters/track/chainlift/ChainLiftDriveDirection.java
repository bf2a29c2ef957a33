/*
 * Works out which way chain links move along a span path from the anchor's shaft spin.
 * beltMotionAtShaftTop builds the belt's tangent at the top of the shaft from the shaft axis and
 * the block's facing, and spanTraversalDirection samples the path's direction at its start. The
 * sign of their dot product chooses the travel direction. computeTravelSign evaluates this for a
 * fixed positive RPM, while signedChainBlocksPerSecond scales speed linearly with the actual RPM
 * and prefers a travel sign already stored on the anchor.
 */
package dev.samp.sampcoasters.track.chainlift;

import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlock;
import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlockEntity;
import dev.samp.sampcoasters.track.graph.CoasterPathGraphSpans;

import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Resolves chain-link travel direction (+1/-1 along the span polyline) from the anchor's shaft
 * axis and world-space belt motion at the crown.
 */
public final class ChainLiftDriveDirection {
    /**
     * The sampling distance is capped at half the path length in spanTraversalDirection.
     */
    private static final double SPAN_DIR_SAMPLE_BLOCKS = 0.25;
    private static final double PARALLEL_EPS = 1e-4;

    private ChainLiftDriveDirection() {}

    /**
     * World-space unit direction of the chain belt at the top of the shaft.
     * Sign follows {@code signedRpm} along the tangent (positive when zero).
     */
    public static Vec3 beltMotionAtShaftTop(BlockState anchorState, Direction.Axis shaftAxis, float signedRpm) {
        Vec3 axisUnit = positiveAxisUnit(shaftAxis);
        Vec3 crownRadial = crownRadial(axisUnit, anchorState);
        // The tangent is radial cross axis; for example, axis Z (0,0,1) with radial (0,1,0) gives
        // (1,0,0), so positive RPM moves the belt along +X.
        Vec3 tangent = crownRadial.cross(axisUnit);
        if (tangent.lengthSqr() < 1e-12) {
            return Vec3.ZERO;
        }
        // Zero RPM is treated as positive so that a direction is still defined.
        double sign = signedRpm == 0.0f ? 1.0 : Math.signum(signedRpm);
        return tangent.normalize().scale(sign);
    }

    /**
     * Unit direction of {@code path} at its start, or {@code null} when the path is degenerate.
     */
    @Nullable
    public static Vec3 spanTraversalDirection(Level level, CoasterPathGraphSpans.SpanPath path, double partialTickForRender) {
        double total = path.totalLength();
        if (total <= 1e-6) {
            return null;
        }
        Vec3 start = CoasterPathGraphSpans.samplePositionAtArcLength(level, path, 0.0, partialTickForRender);
        // For example, a 0.3-block path samples at 0.15, while a 2-block path samples at 0.25.
        double sample = Math.min(SPAN_DIR_SAMPLE_BLOCKS, total * 0.5);
        Vec3 ahead = CoasterPathGraphSpans.samplePositionAtArcLength(level, path, sample, partialTickForRender);
        Vec3 delta = ahead.subtract(start);
        if (delta.lengthSqr() < 1e-12) {
            return null;
        }
        return delta.normalize();
    }

    /**
     * Computes the travel sign (+1 or -1) of the chain along {@code path} for forward rotation.
     */
    public static int computeTravelSign(CoasterAnchorpointBlockEntity anchor, CoasterPathGraphSpans.SpanPath path, double partialTickForRender) {
        Level level = anchor.getLevel();
        Direction.Axis shaftAxis = anchor.getChainLiftShaftAxis();
        if (level == null || shaftAxis == null) {
            return 1;
        }
        // A fixed RPM of 1.0 makes the result describe forward rotation, whatever the anchor's
        // current speed.
        Vec3 belt = beltMotionAtShaftTop(anchor.getBlockState(), shaftAxis, 1.0f);
        Vec3 spanDir = spanTraversalDirection(level, path, partialTickForRender);
        if (belt.lengthSqr() < 1e-12 || spanDir == null) {
            return 1;
        }
        // A perpendicular belt, with a dot product of exactly 0, resolves to +1.
        return belt.dot(spanDir) >= 0.0 ? 1 : -1;
    }

    /**
     * Signed blocks/sec along the committed span polyline at the anchor's current shaft RPM.
     */
    public static double signedChainBlocksPerSecond(
            CoasterAnchorpointBlockEntity anchor,
            CoasterPathGraphSpans.SpanPath path,
            double partialTickForRender,
            float maxShaftRpm,
            double blocksPerSecondAtMaxRpm
    ) {
        float rpm = anchor.getSpeed();
        // The mapping is linear and drops the sign; for example, 128 RPM with a max of 256 and 16
        // blocks/sec gives 8 blocks/sec.
        double magnitude = blocksPerSecondAtMaxRpm * Math.abs(rpm) / maxShaftRpm;
        if (magnitude <= 1e-9) {
            return 0.0;
        }

        // A stored sign of 0 is treated as not yet computed.
        int cached = anchor.getChainLiftTravelSign();
        if (cached != 0) {
            return magnitude * Math.signum(rpm) * cached;
        }

        Level level = anchor.getLevel();
        Direction.Axis shaftAxis = anchor.getChainLiftShaftAxis();
        if (level == null || shaftAxis == null) {
            return magnitude * Math.signum(rpm);
        }

        // The actual RPM is passed in, so the belt vector already carries the rotation sign; the
        // result below therefore uses only the alignment sign.
        Vec3 belt = beltMotionAtShaftTop(anchor.getBlockState(), shaftAxis, rpm);
        Vec3 spanDir = spanTraversalDirection(level, path, partialTickForRender);
        if (belt.lengthSqr() < 1e-12 || spanDir == null) {
            return magnitude * Math.signum(rpm);
        }

        double alignment = belt.dot(spanDir);
        // When the belt is nearly perpendicular to the span, the alignment sign is unreliable, so
        // only the RPM sign is used.
        if (Math.abs(alignment) < PARALLEL_EPS) {
            return magnitude * Math.signum(rpm);
        }
        return magnitude * Math.signum(alignment);
    }

    private static Vec3 positiveAxisUnit(Direction.Axis axis) {
        return switch (axis) {
            case X -> new Vec3(1.0, 0.0, 0.0);
            case Y -> new Vec3(0.0, 1.0, 0.0);
            case Z -> new Vec3(0.0, 0.0, 1.0);
        };
    }

    private static Vec3 crownRadial(Vec3 axisUnit, BlockState anchorState) {
        Vec3 upRef = new Vec3(0.0, 1.0, 0.0);
        // A near-vertical shaft is parallel to world up, so the block's facing serves as the
        // reference instead.
        if (Math.abs(axisUnit.dot(upRef)) > 0.9999) {
            Direction facing = anchorState.getValue(CoasterAnchorpointBlock.FACING);
            upRef = Vec3.atLowerCornerOf(facing.getUnitVec3i());
        }
        // Removes the axis component, leaving a vector perpendicular to the shaft.
        Vec3 radial = upRef.subtract(axisUnit.scale(upRef.dot(axisUnit)));
        if (radial.lengthSqr() < 1e-12) {
            Direction facing = anchorState.getValue(CoasterAnchorpointBlock.FACING);
            Vec3 face = Vec3.atLowerCornerOf(facing.getUnitVec3i());
            radial = face.subtract(axisUnit.scale(face.dot(axisUnit)));
        }
        // The last fallback is world up, which may itself lie along the axis; in that case
        // beltMotionAtShaftTop returns zero.
        if (radial.lengthSqr() < 1e-12) {
            radial = new Vec3(0.0, 1.0, 0.0);
        }
        return radial.normalize();
    }
}
