/*
 * A compact cycling selector widget for the track UI. It keeps the selected index, wraps it within
 * the option count, announces each change with a sound and a callback, and draws a brass frame
 * with arrows and the centred option name each frame.
 */
package dev.samp.sampcoasters.client.track.ui;

import com.zurrtum.create.AllSoundEvents;
import com.zurrtum.create.client.catnip.gui.UIRenderHelper;
import com.zurrtum.create.client.catnip.gui.widget.AbstractSimiWidget;
import com.zurrtum.create.client.foundation.gui.AllGuiTextures;

import java.util.function.IntConsumer;
import java.util.function.IntFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;

/**
 * A self-drawn button that cycles through a fixed number of options, labelled by an IntFunction.
 * Left click steps forward, right click steps back, and scrolling moves the selection either way.
 * A disabled instance is drawn under a dark overlay. Every step plays the scroll sound at a pitch
 * keyed to the new option index. The frame is drawn via {@link BrassUi}.
 */
public class BrassCycleButton extends AbstractSimiWidget {

    private final int count;
    private final IntFunction<Component> names;
    private final IntConsumer onChange;
    private int option;

    public BrassCycleButton(int x, int y, int width, int count, int option, IntFunction<Component> names, IntConsumer onChange) {
        super(x, y, width, 14);
        // The count is raised to at least 1 so floorMod never divides by zero, and the start index
        // is wrapped into range: with count 3, a start of 5 becomes 2 and -1 becomes 2.
        this.count = Math.max(1, count);
        this.option = Math.floorMod(option, this.count);
        this.names = names;
        this.onChange = onChange;
    }

    public int option() {
        return option;
    }

    private void step(int by) {
        // floorMod wraps both ways: with count 4, stepping -1 from 0 gives 3 and stepping +1 from
        // 3 gives 0.
        option = Math.floorMod(option + by, count);
        // Pitch rises with the new index, so option 0 plays at 1.1 and option 3 at 1.4; the
        // callback then receives the already wrapped index.
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(
            AllSoundEvents.SCROLL_VALUE.getMainEvent(), 1.1f + .1f * option, .3f));
        onChange.accept(option);
    }

    @Override
    protected boolean isValidClickButton(MouseButtonInfo click) {
        // Only the left (0) and right (1) mouse buttons count as clicks, so the middle button
        // never changes the option.
        return click.button() == 0 || click.button() == 1;
    }

    @Override
    public void onClick(MouseButtonEvent click, boolean doubled) {
        step(click.button() == 1 ? -1 : 1);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double mouseScrollX, double mouseScrollY) {
        // Input is consumed only when the button is active, under the cursor and scrolled
        // vertically; a purely horizontal scroll returns false so other widgets can take it.
        if (active && isMouseOver(mouseX, mouseY) && mouseScrollY != 0) {
            step(mouseScrollY > 0 ? 1 : -1);
            return true;
        }
        return false;
    }

    @Override
    protected void doRender(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTicks) {
        var font = Minecraft.getInstance().font;
        int x = getX(), y = getY();
        BrassUi.frame(graphics, x, y, width, height);
        UIRenderHelper.drawCropped(graphics, x + 3, y + 3, width - 6, height - 6, AllGuiTextures.VALUE_SETTINGS_LABEL_BG);
        Component name = names.apply(option);
        // The arrows light up only while hovered and active, hinting that a click will step.
        graphics.text(font, "<", x + 6, y + 3, isHovered && active ? 0xFF8A4A00 : BrassUi.LABEL, false);
        graphics.text(font, ">", x + width - 6 - font.width(">"), y + 3, isHovered && active ? 0xFF8A4A00 : BrassUi.LABEL, false);
        // The name is centred: with width 100 and text width 40 it starts 30 pixels in.
        graphics.text(font, name, x + (width - font.width(name)) / 2, y + 3, active ? BrassUi.LABEL : 0xFF7A6A50, false);
        // The overlay is filled last so it darkens the frame, arrows and name already drawn.
        if (!active)
            graphics.fill(x, y, x + width, y + height, 0x80101010);
    }
}
