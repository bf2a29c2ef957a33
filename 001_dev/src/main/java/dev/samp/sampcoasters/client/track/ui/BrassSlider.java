/*
 * Runs an integer slider that holds a live value and a last committed value. Clicks and drags map
 * the mouse x to a value through valueAt. set clamps that value and plays a pitch-scaled sound,
 * with tick limiting it to one sound per tick. Release and scroll call commit, which reports to
 * onCommit only when the value differs from the last commit. Rendering maps values back to pixels
 * with xOf, so the bar, the milestone marks and the cursor share one inset of 4 pixels on each
 * side.
 */
package dev.samp.sampcoasters.client.track.ui;

import com.zurrtum.create.AllSoundEvents;
import com.zurrtum.create.client.catnip.gui.UIRenderHelper;
import com.zurrtum.create.client.catnip.gui.widget.AbstractSimiWidget;
import com.zurrtum.create.client.foundation.gui.AllGuiTextures;

import java.util.function.IntConsumer;
import java.util.function.IntFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * A custom slider widget built from Create's value-settings gui textures: a tiled bar across the
 * full width, a milestone mark every {@code milestone} units, and a cursor showing the formatted
 * value at its position (clamped inside the frame). Hold {@code [Shift]} to snap to milestones;
 * the value is committed on release or scroll.
 */
public class BrassSlider extends AbstractSimiWidget {

    public static final int HEIGHT = 14;

    private final int min;
    private final int max;
    private final int milestone;
    private final IntFunction<Component> formatter;
    private final IntConsumer onCommit;

    private int value;
    private int committed;
    private boolean dragging;
    private int soundCooldown;

    public BrassSlider(int x, int y, int width, int min, int max, int milestone, int value, IntFunction<Component> formatter, IntConsumer onCommit) {
        super(x, y, width, HEIGHT);
        this.min = min;
        // Forcing max to at least min + 1 keeps max - min from being zero in xOf, valueAt and the
        // pitch lerp. For example, min = 5 and max = 5 gives max = 6.
        this.max = Math.max(min + 1, max);
        // A milestone of at least 1 avoids division by zero when snapping and keeps the milestone
        // loop in doRender advancing.
        this.milestone = Math.max(1, milestone);
        this.formatter = formatter;
        this.onCommit = onCommit;
        this.value = Mth.clamp(value, this.min, this.max);
        // Starting committed equal to the clamped value means nothing is reported until the value
        // actually changes.
        this.committed = this.value;
    }

    public int value() {
        return value;
    }

    private int barX() {
        return getX() + 4;
    }

    private int barWidth() {
        return width - 8;
    }

    private int xOf(int v) {
        // With min 0, max 100 and width 108, barWidth is 100, so v = 25 lands at barX() + 25.
        return barX() + Math.round((v - min) / (float) (max - min) * barWidth());
    }

    private int valueAt(double mouseX) {
        // Math.max(1, ...) keeps the divisor positive when the widget is 8 pixels wide or less.
        // With min 0, max 20 and the mouse 50 pixels into a 100-pixel bar, f is 0.5 and v is 10.
        double f = (mouseX - barX()) / Math.max(1, barWidth());
        int v = (int) Math.round(min + f * (max - min));

        if (Minecraft.getInstance().hasShiftDown()) {
            // Snapping rounds to the nearest multiple: v = 13 with milestone 5 gives 2.6, which
            // rounds to 3, so v becomes 15. The clamp that follows pulls it back if this passes
            // max.
            v = Math.round(v / (float) milestone) * milestone;
        }

        return Mth.clamp(v, min, max);
    }

    private void set(int v) {
        v = Mth.clamp(v, min, max);

        // An unchanged value returns early, so dragging within one step plays no sound.
        if (v == value) {
            return;
        }

        value = v;

        if (soundCooldown <= 0) {
            // The pitch rises linearly from 1.15 at min to 1.5 at max.
            float pitch = Mth.lerp((v - min) / (float) (max - min), 1.15f, 1.5f);
            Minecraft.getInstance().getSoundManager().play(
                SimpleSoundInstance.forUI(AllSoundEvents.SCROLL_VALUE.getMainEvent(), pitch, 0.25f)
            );
            // tick counts this back to zero, so rapid drags play at most one sound per tick.
            soundCooldown = 1;
        }
    }

    private void commit() {
        // A drag that ends on the value it started from does not call onCommit.
        if (value != committed) {
            committed = value;
            onCommit.accept(value);
        }
    }

    @Override
    public void tick() {
        if (soundCooldown > 0) {
            soundCooldown--;
        }
    }

    @Override
    public void onClick(MouseButtonEvent click, boolean doubled) {
        // Only an active slider starts a drag. The flag is what lets onRelease commit.
        if (active) {
            dragging = true;
            set(valueAt(click.x()));
        }
    }

    @Override
    protected void onDrag(MouseButtonEvent event, double dx, double dy) {
        if (dragging && active) {
            set(valueAt(event.x()));
        }
    }

    @Override
    public void onRelease(MouseButtonEvent event) {
        // A release commits only when the press began on this slider.
        if (dragging) {
            dragging = false;
            commit();
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Returning false leaves the scroll for other listeners.
        if (!active || !isMouseOver(mouseX, mouseY) || scrollY == 0) {
            return false;
        }

        // Only the sign of scrollY is used, so one notch moves 1, or one milestone with Shift
        // held. The move is committed at once because no release follows.
        int step = Minecraft.getInstance().hasShiftDown() ? milestone : 1;
        set(value + (int) Math.signum(scrollY) * step);
        commit();

        return true;
    }

    @Override
    protected void doRender(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTicks) {
        Font font = Minecraft.getInstance().font;
        int x = getX();
        int y = getY();

        BrassUi.frame(g, x, y, width, HEIGHT);
        UIRenderHelper.drawStretched(g, x + 3, y + 3, width - 6, 8, AllGuiTextures.VALUE_SETTINGS_BAR_BG);

        // Tiled bar across the full width.
        int barW = barWidth();

        // Each tile advances one pixel less than the texture width, and the last tile is cropped
        // to the width that remains.
        for (int w = 0; w < barW; w += AllGuiTextures.VALUE_SETTINGS_BAR.getWidth() - 1) {
            UIRenderHelper.drawCropped(g,
                barX() + w, y + 3, Math.min(AllGuiTextures.VALUE_SETTINGS_BAR.getWidth() - 1, barW - w), 8,
                AllGuiTextures.VALUE_SETTINGS_BAR
            );
        }

        // Milestone marks.
        for (int v = min - Math.floorMod(min, milestone); v <= max; v += milestone) {
            // The loop starts at the largest multiple of milestone at or below min. For min = -7
            // and milestone 5, floorMod gives 3, so it starts at -10. This check skips that start
            // when it lies below min.
            if (v >= min) {
                AllGuiTextures.VALUE_SETTINGS_MILESTONE.render(g, xOf(v) - 3, y + 3);
            }
        }

        // Cursor, clamped so it never slides out of the inset.
        Component text = formatter.apply(value);
        // The text width is rounded down to even, then 3 is added: width 15 gives 17.
        int cursorW = (font.width(text) / 2 * 2) + 3;
        // The clamp keeps the cursor inside the 3-pixel frame inset even at the ends of the range.
        int cx = Mth.clamp(xOf(value) - cursorW / 2, x + 3, x + width - 3 - cursorW);
        int cy = y;

        AllGuiTextures.VALUE_SETTINGS_CURSOR_LEFT.render(g, cx - 3, cy);
        UIRenderHelper.drawCropped(g, cx, cy, cursorW, HEIGHT, AllGuiTextures.VALUE_SETTINGS_CURSOR);
        AllGuiTextures.VALUE_SETTINGS_CURSOR_RIGHT.render(g, cx + cursorW, cy);
        g.text(font, text, cx + 2, cy + 3, active ? BrassUi.LABEL : 0xFF7A6A50, false);

        if (!active) {
            // A disabled slider is drawn with dimmer text under a half-transparent dark overlay.
            g.fill(x, y, x + width, y + HEIGHT, 0x80101010);
        }
    }
}
