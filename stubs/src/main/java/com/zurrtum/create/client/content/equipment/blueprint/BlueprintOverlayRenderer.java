// Stand-in for Create's BlueprintOverlayRenderer: draws item hints on the HUD (drawing does nothing here).
package com.zurrtum.create.client.content.equipment.blueprint;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.item.ItemStack;

public class BlueprintOverlayRenderer {
    public static void drawItemStack(GuiGraphicsExtractor graphics, Minecraft mc, int x, int y, ItemStack stack, String count) {
    }
}
