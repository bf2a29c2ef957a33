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

    static {
        for (Direction d : Direction.Plane.HORIZONTAL)
            TRACK_ORTHO.put(d, Block.box(0, 0, 0, 16, 4, 16));
    }
}
