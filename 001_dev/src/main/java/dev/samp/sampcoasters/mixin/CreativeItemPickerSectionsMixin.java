/*
 * Runs at the start of every scrollTo on the creative item picker. When the selected tab is the
 * coaster tab, it pads the picker's item list into sections before vanilla scrolling reads that
 * list. For every tab, it then records the row index for the scroll value in
 * CoasterCreativeTab.currentRow.
 */
package dev.samp.sampcoasters.mixin;

import dev.samp.sampcoasters.client.CoasterCreativeTab;

import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * While our creative tab is open its items are spaced out into sections by padding, and the
 * current scroll row is recorded.
 */
@Mixin(CreativeModeInventoryScreen.ItemPickerMenu.class)
public abstract class CreativeItemPickerSectionsMixin {

    @Shadow @Final public NonNullList<ItemStack> items;

    @Shadow protected abstract int getRowIndexForScroll(float scroll);

    @Inject(method = "scrollTo", at = @At("HEAD"))
    private void sampcoasters$sections(float scroll, CallbackInfo ci) {
        // The selected tab is the screen's static field, read through the accessor. Injecting at
        // HEAD puts the padding in place before the vanilla scroll logic runs.
        if (CoasterCreativeTab.isOurs(CreativeScreenTabAccessor.sampcoasters$selectedTab())) {
            CoasterCreativeTab.pad(this.items);
        }
        // This is recorded for every tab, not only the coaster tab. For the coaster tab the row is
        // computed from the already padded list.
        CoasterCreativeTab.currentRow = this.getRowIndexForScroll(scroll);
    }
}
