/*
 * Describes where a chain lift ends, either at an anchor block or at a parameter along a graph
 * edge. The same record is serialised in two ways: over the network through the stream codec, and
 * into NBT through write and read. The factory methods fill the unused positions with
 * BlockPos.ZERO. Both remap methods keep ZERO as ZERO, so that marker survives moves.
 */
package dev.samp.sampcoasters.track.chainlift;

import dev.samp.sampphysics.api.BlockMove;

import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * An endpoint of a chain-lift link: either a coaster anchor, or a point at
 * parameter {@code endT} on the graph edge from {@code edgeFrom} to
 * {@code edgeTo}. Unused positions are {@link BlockPos#ZERO}.
 */
public record ChainLiftEndRef(Kind kind, BlockPos endAnchor,
                              BlockPos edgeFrom, BlockPos edgeTo, double endT) {
    public enum Kind { ANCHOR, CURVE }

    public static final StreamCodec<RegistryFriendlyByteBuf, ChainLiftEndRef> STREAM_CODEC =
        StreamCodec.composite(
            ByteBufCodecs.VAR_INT, ref -> ref.kind().ordinal(),
            BlockPos.STREAM_CODEC, ChainLiftEndRef::endAnchor,
            BlockPos.STREAM_CODEC, ChainLiftEndRef::edgeFrom,
            BlockPos.STREAM_CODEC, ChainLiftEndRef::edgeTo,
            ByteBufCodecs.DOUBLE, ChainLiftEndRef::endT,
            (kindOrdinal, endAnchor, edgeFrom, edgeTo, endT) -> {
                // floorMod wraps any received ordinal into the enum's range instead of throwing.
                // For example, 5 and -1 both give 1, which decodes as CURVE.
                Kind kind = Kind.values()[Math.floorMod(kindOrdinal, Kind.values().length)];
                return new ChainLiftEndRef(kind, endAnchor, edgeFrom, edgeTo, endT);
            });

    public static ChainLiftEndRef anchor(BlockPos anchor) {
        return new ChainLiftEndRef(Kind.ANCHOR, anchor, BlockPos.ZERO, BlockPos.ZERO, 0);
    }

    public static ChainLiftEndRef curve(BlockPos edgeFrom, BlockPos edgeTo, double endT) {
        return new ChainLiftEndRef(Kind.CURVE, BlockPos.ZERO, edgeFrom, edgeTo, endT);
    }

    public void write(CompoundTag tag) {
        // The kind is stored by its constant name, so read depends on the enum names staying the
        // same, not on their order.
        tag.putString("Kind", kind.name());
        tag.putLong("EndAnchor", endAnchor.asLong());
        tag.putLong("EdgeFrom", edgeFrom.asLong());
        tag.putLong("EdgeTo", edgeTo.asLong());
        tag.putDouble("EndT", endT);
    }

    public static ChainLiftEndRef read(CompoundTag tag) {
        // Enum.valueOf throws IllegalArgumentException when the Kind entry is missing or not a
        // known constant name, so a tag without a valid kind cannot be read.
        Kind kind = Kind.valueOf(tag.getStringOr("Kind", ""));
        return new ChainLiftEndRef(
            kind,
            BlockPos.of(tag.getLongOr("EndAnchor", 0L)),
            BlockPos.of(tag.getLongOr("EdgeFrom", 0L)),
            BlockPos.of(tag.getLongOr("EdgeTo", 0L)),
            tag.contains("EndT") ? tag.getDoubleOr("EndT", 0) : 0);
    }

    /** Maps the stored block refs through an assembly transform. */
    public ChainLiftEndRef applyAssemblyTransform(BlockMove asm) {
        // Only the three positions are transformed; the kind and endT stay as they are.
        return new ChainLiftEndRef(kind,
            remapPos(asm, endAnchor), remapPos(asm, edgeFrom), remapPos(asm, edgeTo), endT);
    }

    private static BlockPos remapPos(BlockMove asm, BlockPos pos) {
        // Null and ZERO both come back as ZERO without calling the transform, so an unused slot is
        // never moved to a non-zero position.
        return pos == null || pos.equals(BlockPos.ZERO) ? BlockPos.ZERO : asm.apply(pos).immutable();
    }

    /** Maps the stored block refs through an arbitrary block transform. */
    public ChainLiftEndRef mapPositions(UnaryOperator<BlockPos> f) {
        return new ChainLiftEndRef(kind,
            mapSet(f, endAnchor), mapSet(f, edgeFrom), mapSet(f, edgeTo), endT);
    }

    private static BlockPos mapSet(UnaryOperator<BlockPos> f, BlockPos pos) {
        // Follows the same rule as remapPos but accepts any operator, and makes the result
        // immutable.
        return pos == null || pos.equals(BlockPos.ZERO) ? BlockPos.ZERO : f.apply(pos).immutable();
    }
}
