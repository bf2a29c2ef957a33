/*
 * A set of block cells, each kept as the BlockPos long, built only from a list of positions and
 * asked by coordinates. Repeated positions collapse to one cell.
 */
package dev.samp.sampphysics.geometry;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.minecraft.core.BlockPos;

/**
 * A set of block cells.
 */
public final class CellVolume {
    private final LongOpenHashSet cells = new LongOpenHashSet();

    private CellVolume() {
    }

    public static CellVolume covering(final Iterable<BlockPos> blocks) {
        final CellVolume volume = new CellVolume();
        for (final BlockPos pos : blocks) volume.cells.add(pos.asLong());
        return volume;
    }

    public boolean isFilled(final int x, final int y, final int z) {
        return cells.contains(BlockPos.asLong(x, y, z));
    }
}
