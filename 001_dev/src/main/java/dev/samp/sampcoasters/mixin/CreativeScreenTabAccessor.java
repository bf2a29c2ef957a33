/*
 * Exposes the creative screen's static selectedTab field through a static Mixin accessor. Code
 * outside the screen, such as the item picker mixin, can then read which tab is open.
 */
package dev.samp.sampcoasters.mixin;

import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.world.item.CreativeModeTab;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(CreativeModeInventoryScreen.class)
public interface CreativeScreenTabAccessor {
    @Accessor("selectedTab")
    static CreativeModeTab sampcoasters$selectedTab() { throw new AssertionError(); }
}
