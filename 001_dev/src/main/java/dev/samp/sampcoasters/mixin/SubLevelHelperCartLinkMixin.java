/*
 * Hands every loading dependency chain built by the sub-level helper to the cart train link
 * constraint code for augmentation. The hook runs at RETURN and never replaces the return value,
 * so any effect comes from that code changing the collection itself.
 */
package dev.samp.sampcoasters.mixin;

import dev.ryanhcode.sable.api.SubLevelHelper;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.samp.sampcoasters.track.cart.CoasterCartTrainLinkConstraint;

import java.util.Collection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SubLevelHelper.class)
public class SubLevelHelperCartLinkMixin {

    @Inject(method = "getLoadingDependencyChain", at = @At("RETURN"))
    private static void sampcoasters$augmentCartLinkChain(
        final ServerSubLevel subLevel,
        final CallbackInfoReturnable<Collection<ServerSubLevel>> cir
    ) {
        // The collection must still be the one the original method built, because callers receive
        // that same object afterwards.
        CoasterCartTrainLinkConstraint.augmentLoadingDependencyChain(cir.getReturnValue());
    }
}
