/*
 * Draws a labeled on/off switch with an animated knob. A click flips the state, plays a sound
 * pitched by the new state, rebuilds the two-line tooltip and then passes the new state to
 * onChange. doRender eases knob toward 0 or 1 on every frame and draws the fader from that value,
 * so the knob slides rather than jumps.
 */
package dev.samp.sampcoasters.client.track.ui;

import com.zurrtum.create.AllSoundEvents;
import com.zurrtum.create.client.catnip.gui.UIRenderHelper;
import com.zurrtum.create.client.catnip.gui.widget.AbstractSimiWidget;
import com.zurrtum.create.client.foundation.gui.AllGuiTextures;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;

/**
 * A two-state toggle with brass-frame styling: a label on the settings label texture and a small
 * fader on the right whose knob slides over when on. Clicking flips it (with Create's scroll-value
 * sound); the tooltip shows the hint for the current state, and label and knob brighten on hover.
 */
public class BrassToggle extends AbstractSimiWidget {

    private static final int TRACK_W = 20;
    private static final int TRACK_H = 8;

    private final Component label;
    private final Component hintOn;
    private final Component hintOff;
    private final Consumer<Boolean> onChange;

    private boolean on;
    /**
     * knob is the drawn knob position, from 0 at the left to 1 at the right, and trails the on
     * flag.
     */
    private float knob;

    public BrassToggle(int x, int y, int width, Component label, boolean on, Component hintOn, Component hintOff, Consumer<Boolean> onChange) {
        super(x, y, width, BrassSlider.HEIGHT);
        this.label = label;
        this.on = on;
        // The knob starts at its target, so nothing animates when the widget first appears.
        this.knob = on ? 1 : 0;
        this.hintOn = hintOn;
        this.hintOff = hintOff;
        this.onChange = onChange;
        // Building the tooltip here means it shows the correct hint before the first click.
        updateTip();
    }

    private void updateTip() {
        // Clearing first keeps the tooltip at exactly the label plus one hint.
        toolTip.clear();
        toolTip.add(label.copy().withStyle(ChatFormatting.GOLD));
        toolTip.add((on ? hintOn : hintOff).copy().withStyle(ChatFormatting.GRAY));
    }

    @Override
    public void onClick(MouseButtonEvent click, boolean doubled) {
        on = !on;
        Minecraft.getInstance().getSoundManager().play(
            SimpleSoundInstance.forUI(AllSoundEvents.SCROLL_VALUE.getMainEvent(), on ? 1.4f : 0.9f, 0.35f)
        );
        updateTip();
        // The callback runs after the tooltip update and receives the flipped state.
        onChange.accept(on);
    }

    @Override
    protected void doRender(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTicks) {
        Font font = Minecraft.getInstance().font;
        int x = getX();
        int y = getY();

        // Each frame closes 35% of the remaining gap: from 0 the knob goes to 0.35, then 0.5775,
        // and so on. The speed therefore follows the frame rate, not ticks.
        knob += ((on ? 1 : 0) - knob) * 0.35f;

        BrassUi.frame(g, x, y, width, height);
        UIRenderHelper.drawCropped(g, x + 3, y + 3, width - 6, height - 6, AllGuiTextures.VALUE_SETTINGS_LABEL_BG);
        g.text(font, label, x + 6, y + 3, isHovered ? 0xFF8A4A00 : BrassUi.LABEL, false);

        // Fader on the right edge.
        int tx = x + width - 6 - TRACK_W;
        // With height 14 and TRACK_H 8, the track sits at y + 3, centered vertically.
        int ty = y + (height - TRACK_H) / 2;

        g.fill(tx, ty, tx + TRACK_W, ty + TRACK_H, 0xFF3A2A12);

        int lit = on ? 0xFF5FD068 : 0xFF6B5A44;

        g.fill(tx + 1, ty + 1, tx + TRACK_W - 1, ty + TRACK_H - 1, lit);
        g.fill(tx + 1, ty + 1, tx + TRACK_W - 1, ty + 2, on ? 0xFF9BF0A0 : 0xFF84735C);

        // The knob is 6 pixels wide and travels TRACK_W - 8 = 12 pixels, from tx + 1 to tx + 13,
        // so its right edge stays one pixel inside the track.
        int kx = tx + 1 + Math.round(knob * (TRACK_W - 8));

        // The knob's dark border reaches one pixel above and below the track.
        g.fill(kx, ty - 1, kx + 6, ty + TRACK_H + 1, 0xFF6E4A1C);
        g.fill(kx + 1, ty, kx + 5, ty + TRACK_H, isHovered ? 0xFFF5D67C : 0xFFE0B54E);
        g.fill(kx + 1, ty, kx + 5, ty + 1, 0xFFFFF0B8);
    }
}
