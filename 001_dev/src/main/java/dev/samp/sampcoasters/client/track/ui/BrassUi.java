package dev.samp.sampcoasters.client.track.ui;

import com.zurrtum.create.client.catnip.gui.UIRenderHelper;
import com.zurrtum.create.client.foundation.gui.AllGuiTextures;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * Shared primitives for the brass-framed SampCoasters screens: the brass corner frame plus the
 * label band on the settings label texture.
 */
public final class BrassUi {

    /** Screen titles. */
    public static final int TITLE = 0xFFDDDDDD;

    /** Labels on the label bands. */
    public static final int LABEL = 0xFF442000;

    /** Gold info lines. */
    public static final int INFO = 0xFFE8C66B;

    /** Height of the label bands. */
    public static final int LABEL_HEIGHT = 11;

    private BrassUi() {}

    /** A panel: outer tile + brass frame. */
    public static void panel(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        UIRenderHelper.drawStretched(g, x, y, w, h, AllGuiTextures.VALUE_SETTINGS_OUTER_BG);
        frame(g, x, y, w, h);
    }

    /**
     * The corners are 4×4 and the edges are 3 pixels thick. The edges are drawn only when a span
     * is left between the corners, which means a side longer than 8.
     */
    public static void frame(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        AllGuiTextures.BRASS_FRAME_TL.render(g, x, y);
        AllGuiTextures.BRASS_FRAME_TR.render(g, x + w - 4, y);
        AllGuiTextures.BRASS_FRAME_BL.render(g, x, y + h - 4);
        AllGuiTextures.BRASS_FRAME_BR.render(g, x + w - 4, y + h - 4);

        if (h > 8) {
            UIRenderHelper.drawStretched(g, x, y + 4, 3, h - 8, AllGuiTextures.BRASS_FRAME_LEFT);
            UIRenderHelper.drawStretched(g, x + w - 3, y + 4, 3, h - 8, AllGuiTextures.BRASS_FRAME_RIGHT);
        }

        if (w > 8) {
            UIRenderHelper.drawCropped(g, x + 4, y, w - 8, 3, AllGuiTextures.BRASS_FRAME_TOP);
            UIRenderHelper.drawCropped(g, x + 4, y + h - 3, w - 8, 3, AllGuiTextures.BRASS_FRAME_BOTTOM);
        }
    }

    /** A label band with brass-framed edges. */
    public static void label(GuiGraphicsExtractor g, Font font, Component text, int x, int y, int w) {
        UIRenderHelper.drawCropped(g, x, y, w, LABEL_HEIGHT, AllGuiTextures.VALUE_SETTINGS_LABEL_BG);
        g.text(font, text, x + 4, y + 2, LABEL, false);
        // The frame sits 3 pixels outside the band on every side, so its 3-pixel edges surround
        // the band instead of covering it.
        frame(g, x - 3, y - 3, w + 6, LABEL_HEIGHT + 6);
    }

    /** Hairline section divider. */
    public static void divider(GuiGraphicsExtractor g, int x, int y, int w) {
        g.fill(x, y, x + w, y + 1, 0x40FFFFFF);
    }

    /** A recessed item-slot background with a brass frame. */
    public static void slot(GuiGraphicsExtractor g, int x, int y) {
        UIRenderHelper.drawStretched(g, x - 1, y - 1, 18, 18, AllGuiTextures.VALUE_SETTINGS_BAR_BG);
        // The 22-pixel frame at offset -3 surrounds the 18-pixel background drawn at offset -1,
        // which itself frames a 16-pixel item.
        frame(g, x - 3, y - 3, 22, 22);
    }
}
