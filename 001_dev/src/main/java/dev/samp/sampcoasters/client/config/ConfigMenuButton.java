/*
 * Places a small config button on the pause and title screens and opens the config screen when it
 * is clicked. register() listens for screen initialization and looks for the widest row of 20x20
 * icon buttons, or else the Options button. It then picks a spot next to that anchor that does not
 * overlap any widget and adds a new ConfigMenuButton there. The button keeps the screen it was
 * added to and passes it to the config screen as its parent.
 */
package dev.samp.sampcoasters.client.config;

import com.zurrtum.create.client.catnip.gui.widget.AbstractSimiWidget;

import dev.samp.sampcoasters.CoasterDiag;
import dev.samp.sampcoasters.compat.McClientCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;

/**
 * Small square button on the pause menu and the title screen that opens the config screen.
 */
public class ConfigMenuButton extends AbstractSimiWidget {

    private static final Identifier BUTTON = Identifier.withDefaultNamespace("widget/button");
    private static final Identifier BUTTON_HOVER = Identifier.withDefaultNamespace("widget/button_highlighted");
    private static final Identifier ICON = Identifier.fromNamespaceAndPath("sampcoasters", "config_button");

    /**
     * The screen this button was placed on, handed to SampConfigScreen on click.
     */
    private final Screen parent;

    public ConfigMenuButton(int x, int y, Screen parent) {
        super(x, y, 20, 20);
        this.parent = parent;
        setTooltip(Tooltip.create(Component.translatable("sampcoasters.config.title")));
    }

    /** Adds the button to pause and title screens once they are initialized. */
    public static void register() {
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
            if (!(screen instanceof PauseScreen) && !(screen instanceof TitleScreen)) {
                return;
            }
            try {
                // the button row: the largest group of visible 20x20 squares sharing a Y
                List<AbstractWidget> buttons = Screens.getWidgets(screen).stream()
                        .filter(AbstractWidget.class::isInstance).map(AbstractWidget.class::cast).toList();
                // A TreeMap keys rows by Y, so iteration runs top to bottom; because the size
                // comparison below is strict, the topmost of equally large rows wins.
                Map<Integer, List<AbstractWidget>> rows = new TreeMap<>();
                for (AbstractWidget w : buttons) {
                    if (w.getWidth() != 20 || w.getHeight() != 20 || !w.visible) {
                        continue;
                    }
                    rows.computeIfAbsent(w.getY(), k -> new ArrayList<>()).add(w);
                }
                List<AbstractWidget> row = null;
                for (var candidate : rows.values()) {
                    // A row needs at least two squares, so a single stray 20x20 widget is not
                    // taken as an anchor.
                    if (candidate.size() >= 2 && (row == null || candidate.size() > row.size())) {
                        row = candidate;
                    }
                }
                int x, y;
                if (row != null) {
                    // For example, squares at x=100 and x=124 (width 20) have a right edge of 144,
                    // so the button goes at 148, leaving a 4 px gap.
                    x = row.stream().mapToInt(w -> w.getX() + w.getWidth()).max().orElse(0) + 4;
                    y = row.get(0).getY();
                } else {
                    // no row: sit left of the Options button, at the same height
                    AbstractWidget options = null;
                    for (AbstractWidget w : buttons) {
                        // compare the translation key, not the displayed text
                        if (w.getMessage().getContents() instanceof TranslatableContents t
                                && t.getKey().equals("menu.options")) {
                            options = w;
                            break;
                        }
                    }
                    if (options == null) {
                        // With neither a row nor an Options button, no button is added to this
                        // screen.
                        return;
                    }
                    // 24 is the button width plus a 4 px gap, so an Options button at x=100 puts
                    // this one at x=76.
                    x = options.getX() - 24;
                    y = options.getY();
                }
                // never overlap another widget: shift right beside a row, otherwise further left
                for (boolean moved = true; moved; ) {
                    moved = false;
                    for (AbstractWidget w : buttons) {
                        if (w.getY() < y + 20 && w.getY() + w.getHeight() > y
                                && w.getX() < x + 20 && w.getX() + w.getWidth() > x) {
                            x = row != null ? w.getX() + w.getWidth() + 4 : w.getX() - 24;
                            moved = true;
                        }
                    }
                }
                // keep the button on screen
                x = Math.min(x, screen.width - 22);
                // The right edge is first limited to a 2 px margin (screen.width - 22), then x is
                // raised to at least 2, which wins if the two limits conflict.
                Screens.getWidgets(screen).add(new ConfigMenuButton(
                        Math.max(2, x), y, screen));
            } catch (Throwable t) {
                // Any failure is logged and the screen simply stays without the button, so screen
                // init goes on normally.
                CoasterDiag.log("[COASTER] config button failed", t);
            }
        });
    }

    @Override
    public void onClick(MouseButtonEvent click, boolean doubled) {
        McClientCompat.setScreen(Minecraft.getInstance(), new SampConfigScreen(parent));
    }

    @Override
    protected void doRender(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTicks) {
        // The highlighted vanilla sprite is shown while hovered; the 16x16 icon is drawn on top,
        // inset 2 px on each side.
        g.blitSprite(RenderPipelines.GUI_TEXTURED, isHovered ? BUTTON_HOVER : BUTTON, getX(), getY(), width, height);
        g.blitSprite(RenderPipelines.GUI_TEXTURED, ICON, getX() + 2, getY() + 2, 16, 16);
    }
}
