// Stand-in for Minecraft's FluidState: the fluid in a block cell.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public final class FluidState {
    private final Fluid type;
    private final boolean source;

    FluidState(Fluid type, boolean source) {
        this.type = type;
        this.source = source;
    }

    public Fluid getType() {
        return type;
    }

    public boolean isEmpty() {
        return type == Fluids.EMPTY;
    }

    public boolean isSourceOfType(Fluid fluid) {
        return type == fluid && source;
    }

    /**
     * Only the fluid's single tag matches here, unlike Minecraft, where a fluid can belong to
     * several tags.
     */
    public boolean is(TagKey<Fluid> tag) {
        return tag.equals(type.tag);
    }
}
