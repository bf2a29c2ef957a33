// Stand-in for Create's catnip UIRenderHelper: draws GUI textures cropped or stretched (drawing does nothing here).
package com.zurrtum.create.client.catnip.gui;

import com.zurrtum.create.client.foundation.gui.AllGuiTextures;

import net.minecraft.client.gui.GuiGraphicsExtractor;

public class UIRenderHelper {
    public static void drawCropped(GuiGraphicsExtractor graphics, int x, int y, int w, int h, AllGuiTextures texture) {
    }

    public static void drawStretched(GuiGraphicsExtractor graphics, int x, int y, int w, int h, AllGuiTextures texture) {
    }
}
