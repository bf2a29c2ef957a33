package dev.samp.sampcoasters.hooks.compat;

import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Raw {@code hoveredSlot} accessor on RRV's {@code RecipeViewScreen}, used by {@link RrvHoveredSlot}.
 */
@Pseudo
@Mixin(targets = "cc.cassian.rrv.common.recipe.inventory.RecipeViewScreen")
public interface RrvScreenAccess {
    /**
     * Returns the field's current value; this is the read RrvHoveredSlot uses in place of the
     * direct field access.
     */
    @Accessor("hoveredSlot")
    Slot sampcoasters$hoveredSlot();
}
