/*
 * Before the creative item picker scrolls, pads its item list through CoasterCreativeTab when
 * isOurs accepts the selected tab, then stores the row index for the scroll value in
 * CoasterCreativeTab.currentRow. Because this runs at HEAD, scrollTo itself then works on the
 * padded list.
 */
package dev.samp.sampcoasters.hooks.creative;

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

@Mixin(CreativeModeInventoryScreen.ItemPickerMenu.class)
public abstract class TabSections {
    @Shadow @Final public NonNullList<ItemStack> items;
    /**
     * Uses the menu's own scroll-to-row conversion, so currentRow agrees with vanilla's row for
     * the same scroll value.
     */
    @Shadow protected abstract int getRowIndexForScroll(float scroll);

    @Inject(method = "scrollTo", at = @At("HEAD"))
    private void sampcoasters$sections(float scroll, CallbackInfo ci) {
        if (CoasterCreativeTab.isOurs(SelectedTab.sampcoasters$selectedTab())) {
            CoasterCreativeTab.pad(items);
        }
        // record the current row on every scroll, whichever tab is selected.
        CoasterCreativeTab.currentRow = getRowIndexForScroll(scroll);
    }
}
