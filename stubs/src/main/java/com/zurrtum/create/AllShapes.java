// Stand-in for Create's AllShapes: block shapes Create shares, per facing.
package com.zurrtum.create;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.VoxelShape;

public class AllShapes {
    /** A straight track piece: a quarter-block slab, the same for every horizontal facing. */
    public static final Map<Direction, VoxelShape> TRACK_ORTHO = new EnumMap<>(Direction.class);
    /** The Display Link: a plate on its target's face, per facing (its back on the target). */
    public static final Map<Direction, VoxelShape> DISPLAY_LINK = new EnumMap<>(Direction.class);

    static {
        for (Direction d : Direction.Plane.HORIZONTAL)
            TRACK_ORTHO.put(d, Block.box(0, 0, 0, 16, 4, 16));
        for (Direction d : Direction.values())
            DISPLAY_LINK.put(d, Block.box(plateLow(d.getStepX()), plateLow(d.getStepY()), plateLow(d.getStepZ()),
                plateHigh(d.getStepX()), plateHigh(d.getStepY()), plateHigh(d.getStepZ())));
    }

    /** The plate's low side on an axis, in pixels: six pixels thick on the back face along the facing, a pixel in across it. */
    private static int plateLow(int step) {
        return step == 0 ? 1 : step > 0 ? 0 : 10;
    }

    private static int plateHigh(int step) {
        return step == 0 ? 15 : step > 0 ? 6 : 16;
    }
}
