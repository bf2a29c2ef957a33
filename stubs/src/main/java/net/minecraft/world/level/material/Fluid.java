// Stand-in for Minecraft's Fluid: a fluid type (empty or water); fluids do not flow in the stand-in.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.LevelReader;

import org.jetbrains.annotations.Nullable;

public class Fluid {
    @Nullable
    final TagKey<Fluid> tag;
    private final int tickDelay;
    private final FluidState source = new FluidState(this, true);

    Fluid(@Nullable TagKey<Fluid> tag, int tickDelay) {
        this.tag = tag;
        this.tickDelay = tickDelay;
    }

    public FluidState defaultFluidState() {
        return source;
    }

    public FluidState getSource(boolean falling) {
        return source;
    }

    public int getTickDelay(LevelReader level) {
        return tickDelay;
    }
}
