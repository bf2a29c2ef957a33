/*
 * Exposes the recipe-viewer screen's hoveredSlot field through an accessor, so that other mixins
 * can read it without touching the field directly.
 */
package dev.samp.sampcoasters.mixin.compat;

import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Accessor;

@Pseudo
@Mixin(targets = "cc.cassian.rrv.common.recipe.inventory.RecipeViewScreen")
public interface RrvRecipeViewScreenAccessor {
	@Accessor("hoveredSlot")
	Slot sampcoasters$hoveredSlot();
}
