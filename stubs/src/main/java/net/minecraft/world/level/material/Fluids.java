// Stand-in for Minecraft's Fluids: the empty fluid and water.
package net.minecraft.world.level.material;

import net.minecraft.tags.FluidTags;

public final class Fluids {
    public static final Fluid EMPTY = new Fluid(null, 0);
    public static final Fluid WATER = new Fluid(FluidTags.WATER, 5);

    private Fluids() {
    }
}
