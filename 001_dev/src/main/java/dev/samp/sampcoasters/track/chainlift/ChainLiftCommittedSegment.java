/*
 * Holds one committed piece of track as an edge's two endpoint positions plus start and end
 * parameters along that edge, and converts it to and from NBT. The from factory copies these four
 * values out of a graph path segment. write and read store and restore them under fixed keys, and
 * writeList and readList apply the same per-element calls across a whole ListTag.
 */
package dev.samp.sampcoasters.track.chainlift;

import dev.samp.sampcoasters.track.graph.CoasterPathGraphSpans;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public record ChainLiftCommittedSegment(BlockPos edgeFrom, BlockPos edgeTo, double tStart, double tEnd) {
    public static ChainLiftCommittedSegment from(CoasterPathGraphSpans.PathSegment segment) {
        return new ChainLiftCommittedSegment(segment.edge().from(), segment.edge().to(), segment.tStart(), segment.tEnd());
    }

    public void write(CompoundTag tag) {
        // Positions are stored as packed longs, and read reverses this with BlockPos.of.
        tag.putLong("EdgeFrom", edgeFrom.asLong());
        tag.putLong("EdgeTo", edgeTo.asLong());
        tag.putDouble("TStart", tStart);
        tag.putDouble("TEnd", tEnd);
    }

    public static ChainLiftCommittedSegment read(CompoundTag tag) {
        // Missing keys fall back to 0, so an absent endpoint decodes as the origin and absent
        // parameters as 0.0.
        return new ChainLiftCommittedSegment(
                BlockPos.of(tag.getLongOr("EdgeFrom", 0)),
                BlockPos.of(tag.getLongOr("EdgeTo", 0)),
                tag.getDoubleOr("TStart", 0),
                tag.getDoubleOr("TEnd", 0)
        );
    }

    public static ListTag writeList(List<ChainLiftCommittedSegment> segments) {
        ListTag list = new ListTag();
        for (ChainLiftCommittedSegment segment : segments) {
            CompoundTag tag = new CompoundTag();
            segment.write(tag);
            list.add(tag);
        }
        return list;
    }

    public static List<ChainLiftCommittedSegment> readList(ListTag list) {
        List<ChainLiftCommittedSegment> out = new ArrayList<>(list.size());
        for (Tag value : list) {
            // Entries that are not compound tags are skipped silently, so the result can be
            // shorter than the input list.
            if (value instanceof CompoundTag tag) {
                out.add(read(tag));
            }
        }
        // The returned list is an unmodifiable copy.
        return List.copyOf(out);
    }
}
