/*
 * Redirects the sequenced-assembly view's direct read of the screen's hoveredSlot field to the
 * accessor instead. Because require is 0, nothing fails when the target is absent.
 */
package dev.samp.sampcoasters.mixin.compat;

import cc.cassian.rrv.common.recipe.inventory.RecipeViewScreen;

import net.minecraft.world.inventory.Slot;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Pseudo
@Mixin(targets = "com.zurrtum.create.client.compat.rrv.view.SequencedAssemblyView")
public abstract class RrvSequencedAssemblyViewMixin {
	/**
	 * This matches only GETFIELD reads of hoveredSlot inside renderRecipe.
	 */
	@Redirect(
		method = "renderRecipe",
		at = @At(
			value = "FIELD",
			opcode = Opcodes.GETFIELD,
			target = "Lcc/cassian/rrv/common/recipe/inventory/RecipeViewScreen;hoveredSlot:Lnet/minecraft/world/inventory/Slot;"
		),
		require = 0
	)
	private Slot sampcoasters$hoveredSlot(RecipeViewScreen screen) {
		// Returns the same slot value, which may be null, read through the accessor-cast screen.
		return ((RrvRecipeViewScreenAccessor) screen).sampcoasters$hoveredSlot();
	}
}
