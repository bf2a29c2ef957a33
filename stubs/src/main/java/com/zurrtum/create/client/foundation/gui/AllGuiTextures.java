// Stand-in for Create's AllGuiTextures: regions of Create's GUI texture sheets, by width and height (drawing does nothing here).
package com.zurrtum.create.client.foundation.gui;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Drawing does nothing in this stub; Create's enum draws its texture region at x, y.
 */
public enum AllGuiTextures {
    BRASS_FRAME_TL(4, 4), BRASS_FRAME_TR(4, 4), BRASS_FRAME_BL(4, 4), BRASS_FRAME_BR(4, 4),
    BRASS_FRAME_LEFT(3, 4), BRASS_FRAME_RIGHT(3, 4), BRASS_FRAME_TOP(4, 3), BRASS_FRAME_BOTTOM(4, 3),
    HOTSLOT(18, 18), HOTSLOT_ACTIVE(18, 18),
    VALUE_SETTINGS_OUTER_BG(8, 8), VALUE_SETTINGS_LABEL_BG(8, 8), VALUE_SETTINGS_BAR_BG(8, 8), VALUE_SETTINGS_BAR(16, 8),
    VALUE_SETTINGS_CURSOR(8, 14), VALUE_SETTINGS_CURSOR_LEFT(3, 14), VALUE_SETTINGS_CURSOR_RIGHT(3, 14), VALUE_SETTINGS_MILESTONE(7, 8);

    private final int width;

    AllGuiTextures(int width, int height) {
        this.width = width;
    }

    public int getWidth() {
        return width;
    }

    public void render(GuiGraphicsExtractor graphics, int x, int y) {
    }
}
