package dev.samp.sampcoasters.hooks.creative;

import dev.samp.sampcoasters.client.CoasterCreativeTab;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws the coaster tab's section banners over their header rows while that tab is selected.
 */
@Mixin(CreativeModeInventoryScreen.class)
public abstract class TabBanners extends AbstractContainerScreen<CreativeModeInventoryScreen.ItemPickerMenu> {
    private TabBanners() {
        super(null, null, null);
    }

    /**
     * TAIL so the banners lie over the panel and its empty header slots.
     */
    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void sampcoasters$banners(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        if (CoasterCreativeTab.isOurs(SelectedTab.sampcoasters$selectedTab())) {
            CoasterCreativeTab.render(g, leftPos, topPos);
        }
    }
}
