/*
 * One edge of the coaster path graph between two anchor positions, holding either world end points
 * for a straight segment or a bezier for a curve. The factories set the unused fields to null,
 * start roll at 0 unless given, and set tangentSign to 1. The constructor reduces any sign to -1
 * or 1.
 */
package dev.samp.sampcoasters.track.graph;

import com.zurrtum.create.content.trains.track.BezierConnection;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A connection between two anchor blocks: either a straight segment or a Create bezier.
 */
public record CoasterPathEdge(
        BlockPos from,
        BlockPos to,
        @Nullable Vec3 straightFromWorld,
        @Nullable Vec3 straightToWorld,
        @Nullable BezierConnection bezier,
        /** Roll at the start and end of the edge; 0 for straight edges. */
        double rollStart,
        double rollEnd,
        /** Always -1 or 1; anything negative becomes -1, everything else 1. */
        int tangentSign
) {
    public CoasterPathEdge {
        // For example, -5 becomes -1, while 0 and 7 become 1.
        tangentSign = tangentSign < 0 ? -1 : 1;
    }

    /**
     * The sign passes through the constructor, so any int is reduced the same way.
     */
    public CoasterPathEdge withTangentSign(int sign) {
        return new CoasterPathEdge(from, to, straightFromWorld, straightToWorld, bezier, rollStart, rollEnd, sign);
    }

    /**
     * Straight edges have no bezier and no roll.
     */
    public static CoasterPathEdge straight(BlockPos blockA, BlockPos blockB, Vec3 fromWorld, Vec3 toWorld) {
        return new CoasterPathEdge(blockA, blockB, fromWorld, toWorld, null, 0.0, 0.0, 1);
    }

    public static CoasterPathEdge curve(BlockPos from, BlockPos to, BezierConnection bc) {
        return new CoasterPathEdge(from, to, null, null, bc, 0.0, 0.0, 1);
    }

    public static CoasterPathEdge curve(
            BlockPos from,
            BlockPos to,
            BezierConnection bc,
            double rollStart,
            double rollEnd
    ) {
        return new CoasterPathEdge(from, to, null, null, bc, rollStart, rollEnd, 1);
    }

    public @Nullable Vec3 straightFromWorld() { return straightFromWorld; }
    public @Nullable Vec3 straightToWorld() { return straightToWorld; }
    public @Nullable BezierConnection bezier() { return bezier; }
}
