/*
 * Static accessor for the creative screen's selectedTab field, read by TabSections to tell which
 * tab is open; Mixin replaces the throwing body.
 */
package dev.samp.sampcoasters.hooks.creative;

import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.world.item.CreativeModeTab;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

// the creative screen's selected tab
@Mixin(CreativeModeInventoryScreen.class)
public interface SelectedTab {
    @Accessor("selectedTab")
    static CreativeModeTab sampcoasters$selectedTab() { throw new AssertionError(); } // stub, transformed
}
