package dev.samp.sampcoasters.hooks.compat;

import cc.cassian.rrv.common.recipe.inventory.RecipeViewScreen;

import net.minecraft.world.inventory.Slot;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Redirects the {@code RecipeViewScreen.hoveredSlot} field read in
 * {@code SequencedAssemblyView.renderRecipe} through the {@link RrvScreenAccess} accessor.
 * {@code require = 0} makes the redirect fail soft if the target is absent.
 */
@Pseudo
@Mixin(targets = "com.zurrtum.create.client.compat.rrv.view.SequencedAssemblyView")
public abstract class RrvHoveredSlot {

    /**
     * The target is pseudo and may be absent; require = 0 means no error when no matching field
     * read is found.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Redirect(method = "renderRecipe", require = 0, at = @At(
        value = "FIELD",
        opcode = Opcodes.GETFIELD,
        target = "Lcc/cassian/rrv/common/recipe/inventory/RecipeViewScreen;hoveredSlot:Lnet/minecraft/world/inventory/Slot;"))
    private Slot sampcoasters$hoveredSlot(RecipeViewScreen screen) {
        // The cast only works because RrvScreenAccess is mixed into RecipeViewScreen; the value is
        // the field as stored.
        return ((RrvScreenAccess) screen).sampcoasters$hoveredSlot();
    }
}
