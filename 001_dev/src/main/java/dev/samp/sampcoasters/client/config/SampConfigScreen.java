/*
 * Builds a config editor that lays every Config option out as a row under a group header, with a
 * toggle for booleans, a stepped slider for numbers and a reset button on each row. layout turns
 * the option list and screen height into row positions and a window size, init makes widgets at
 * those positions, and renderWindow draws headers, labels and a status line from the same row
 * list. Each change goes through edit, which writes the local config when offline or sends an edit
 * packet when the server allows edits.
 */
package dev.samp.sampcoasters.client.config;

import com.zurrtum.create.client.catnip.gui.AbstractSimiScreen;
import com.zurrtum.create.client.foundation.gui.AllIcons;
import com.zurrtum.create.client.foundation.gui.widget.IconButton;

import dev.samp.sampcoasters.Config;
import dev.samp.sampcoasters.client.track.ui.BrassSlider;
import dev.samp.sampcoasters.client.track.ui.BrassToggle;
import dev.samp.sampcoasters.client.track.ui.BrassUi;
import dev.samp.sampcoasters.compat.McClientCompat;
import dev.samp.sampcoasters.network.ConfigEditPayloads;
import dev.samp.sampcoasters.wiring.net.PacketSend;
import dev.samp.sampphysics.api.SettingsFile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * In-game config editor: one framed panel, rows grouped by concern, a group header above each
 * cluster, booleans as {@link BrassToggle}s and numbers as {@link BrassSlider}s. Reads live values
 * from {@link Config}; commits through {@link #edit}.
 */
public class SampConfigScreen extends AbstractSimiScreen {
    private static final Identifier ICON = Identifier.fromNamespaceAndPath("sampcoasters", "config_button");

    /**
     * Fixed panel width; the control column and the reset and done buttons in init are positioned
     * from it.
     */
    private static final int WIDTH = 290;
    // Row/header heights: roomy by default, tightened when the config list would not otherwise fit
    // in the screen height.
    private int rowH = 20;
    private int headerH = 14;
    private static final int TOP = 28;
    private static final int PAD = 10;
    private static final int LABEL_W = 118;

    // Options not listed here are swept into `other`.
    private static final Map<String, List<String>> GROUPS = new LinkedHashMap<>();

    static {
        // Insertion order of this LinkedHashMap is the on-screen group order; a listed path with
        // no matching option is skipped, but its group header is still added.
        GROUPS.put("track", List.of("maxTrackConnectionSpanBlocks", "maxChainLiftSpanBlocks"));
        GROUPS.put("powered", List.of("effectorBoostAcceleration", "effectorMaxSpeed", "effectorBrakeDeceleration"));
        GROUPS.put("seats", List.of("seatRestraintsLock", "seatStallReleaseSeconds"));
        GROUPS.put("physics", List.of("universalDragCompensationFraction", "maxBalloonPayloadMass"));
    }

    private final @Nullable Screen parent;

    /**
     * A header line has a group key and no option, an option line the reverse; y is relative to
     * guiTop.
     */
    private record Line(@Nullable String group, @Nullable SettingsFile.Option option, int y) {}
    private final List<Line> lines = new ArrayList<>();

    public SampConfigScreen(@Nullable Screen parent) {
        super(Component.translatable("sampcoasters.config.title"));
        this.parent = parent;
    }

    private static boolean editable() {
        // Offline → local file; online only when the server allows edits.
        return !ConfigEditPayloads.connected || ConfigEditPayloads.serverCanEdit;
    }

    /**
     * When connected without edit rights the value is dropped, which matches editable() leaving
     * the controls inactive.
     */
    private static void edit(String pathTo, String value) {
        if (ConfigEditPayloads.connected) {
            if (ConfigEditPayloads.serverCanEdit) PacketSend.sendToServer(new ConfigEditPayloads.Edit(pathTo, value));
        } else {
            Config.set(pathTo, value);
        }
    }

    /**
     * Derives the slider step from a double option's range: 0 to 1 gives 0.05, a range of 10 gives
     * 0.5, over 50 gives 1; bounds that are not Double also step by 1.
     */
    private static double step(SettingsFile.Option o) {
        if (o.min() instanceof Double lo && o.max() instanceof Double hi) {
            double range = hi - lo;
            return range <= 2 ? 0.05 : (range <= 50 ? 0.5 : 1.0);
        }
        return 1.0;
    }

    /**
     * Decimal places follow the step, so 0.05 steps print two places, 0.5 one and whole steps
     * none; Locale.ROOT keeps a dot separator whatever the player's locale.
     */
    private static String number(double v, double step) {
        return step < 0.1 ? String.format(Locale.ROOT, "%.2f", v)
            : step < 1 ? String.format(Locale.ROOT, "%.1f", v)
            : String.format(Locale.ROOT, "%.0f", v);
    }

    private static Component name(SettingsFile.Option o) {
        return Component.translatable("sampcoasters.config." + o.pathTo());
    }

    private void layout() {
        // Estimates the roomy height with 14 per listed group and 20 per option; with 4 groups and
        // 9 options that is 28+26+56+180 = 290, so a screen shorter than 298 switches to compact
        // rows.
        int needed = TOP + 26 + GROUPS.size() * 14 + Config.options().size() * 20;
        // Only compact when the natural layout would leave fewer than 8px of margin against the screen.
        boolean compact = height > 0 && needed + 8 > height;
        // height is 0 before the screen has been sized, which keeps the roomy layout.
        rowH = compact ? 17 : 20;
        headerH = compact ? 11 : 14;

        lines.clear();
        Map<String, SettingsFile.Option> byPath = new LinkedHashMap<>();
        for (SettingsFile.Option o : Config.options()) byPath.put(o.pathTo(), o);

        int y = TOP;
        for (Map.Entry<String, List<String>> g : GROUPS.entrySet()) {
            lines.add(new Line(g.getKey(), null, y));
            y += headerH;
            for (String path : g.getValue()) {
                // remove rather than get, so whatever is left in byPath is exactly the options no
                // group claimed.
                SettingsFile.Option o = byPath.remove(path);
                if (o != null) { lines.add(new Line(null, o, y)); y += rowH; }
            }
        }
        if (!byPath.isEmpty()) {
            lines.add(new Line("other", null, y));
            y += headerH;
            for (SettingsFile.Option o : byPath.values()) { lines.add(new Line(null, o, y)); y += rowH; }
        }
        // The 26px below the last row hold the status text and the done button.
        setWindowSize(WIDTH, y + 26);
    }

    @Override
    protected void init() {
        // layout runs first so the new window size is already set when the superclass initialises.
        layout();
        super.init();
        boolean editable = editable();

        int controlX = guiLeft + PAD + LABEL_W + 6;
        // With WIDTH 290 controls start at guiLeft+134 and are 126 wide.
        int controlW = WIDTH - (controlX - guiLeft) - PAD - 20; // leave room for the reset button

        for (Line line : lines) {
            SettingsFile.Option o = line.option();
            if (o == null) continue;
            int y = guiTop + line.y();

            // Description shown as tooltip text on the option's control.
            Component about = Component.translatable("sampcoasters.config." + o.pathTo() + ".desc");
            // Only Boolean and Number values get a control; any other type shows just its label
            // and reset button.
            Object current = o.value().get();
            if (current instanceof Boolean b) {
                var toggle = new BrassToggle(controlX, y + 2, controlW,
                        Component.translatable("sampcoasters.config.enabled"), b, about, about,
                        on -> edit(o.pathTo(), String.valueOf(on)));
                toggle.active = editable;
                addRenderableWidget(toggle);
            } else if (current instanceof Number n) {
                boolean whole = current instanceof Integer || current instanceof Long;
                double step = whole ? 1 : step(o);
                // min and max must be numbers here, or this cast throws.
                double lo = ((Number) o.min()).doubleValue(), hi = ((Number) o.max()).doubleValue();
                int steps = (int) Math.round((hi - lo) / step);
                // Slider positions are indices: a 0 to 1 double at 0.35 with step 0.05 gives steps
                // 20 and at 7, shown as 0.35 plus the unit text.
                int at = (int) Math.round((n.doubleValue() - lo) / step);
                String unit = Component.translatable("sampcoasters.config." + o.pathTo() + ".unit").getString();
                // The label and the committed value both map index v back through lo + v*step;
                // integer and long options commit a rounded whole-number string.
                var slider = new BrassSlider(controlX, y + 2, controlW, 0, steps, Math.max(1, steps / 10), at,
                        v -> Component.literal(number(lo + v * step, step) + unit),
                        v -> edit(o.pathTo(), whole ? String.valueOf(Math.round(lo + v * step)) : number(lo + v * step, step)));
                slider.getToolTip().add(name(o).copy().withStyle(ChatFormatting.GOLD));
                slider.getToolTip().add(about.copy().withStyle(ChatFormatting.GRAY));
                slider.active = editable;
                addRenderableWidget(slider);
            }

            // Centres the 18px button in the row: rowH 20 gives an offset of 1, compact rowH 17
            // gives (17-18)/2 = 0.
            var reset = new IconButton(guiLeft + WIDTH - PAD - 18, y + Math.max(0, (rowH - 18) / 2), AllIcons.I_REFRESH);
            // The cast to Object selects String.valueOf(Object) over more specific overloads.
            reset.setToolTip(Component.translatable("sampcoasters.config.reset", String.valueOf((Object) o.value().standard())));
            reset.active = editable;
            reset.withCallback(() -> {
                edit(o.pathTo(), String.valueOf((Object) o.value().standard()));
                // Offline the reset is written locally at once, so rebuilding the widgets makes
                // them show the restored value; online the widgets are not rebuilt here.
                if (!ConfigEditPayloads.connected) rebuildWidgets();
            });
            addRenderableWidget(reset);
        }

        var done = new IconButton(guiLeft + WIDTH - PAD - 18, guiTop + windowHeight - 24, AllIcons.I_CONFIRM);
        done.setToolTip(Component.translatable("sampcoasters.ui.done"));
        done.withCallback(this::onClose);
        addRenderableWidget(done);
    }

    @Override
    public void onClose() {
        // Without a client instance the screen stays open.
        if (minecraft != null) {
            McClientCompat.setScreen(minecraft, parent);
        }
    }

    @Override
    protected void renderWindow(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTicks) {
        int x = guiLeft, y = guiTop;
        BrassUi.panel(g, x, y, windowWidth, windowHeight);
        g.blitSprite(RenderPipelines.GUI_TEXTURED, ICON, x + PAD, y + 6, 16, 16);
        g.text(font, title, x + PAD + 20, y + 10, BrassUi.TITLE, false);
        BrassUi.divider(g, x + 6, y + 24, windowWidth - 12);

        for (Line line : lines) {
            int ly = y + line.y();
            if (line.group() != null) {
                g.text(font, Component.translatable("sampcoasters.config.group." + line.group()),
                        x + PAD, ly + 3, BrassUi.INFO, false);
                // The rule starts 4px after the header text and runs to the right padding as a 1px
                // translucent line.
                g.fill(x + PAD + 2 + font.width(Component.translatable("sampcoasters.config.group." + line.group())) + 4,
                        ly + 7, x + windowWidth - PAD, ly + 8, 0x30FFFFFF);
                continue;
            }
            if (line.option() != null) {
                BrassUi.label(g, font, name(line.option()), x + PAD, ly + 4, LABEL_W);
            }
        }

        // Where edits go: the local file, this world, the server, or nowhere (locked).
        Component status = !ConfigEditPayloads.connected
            ? Component.translatable("sampcoasters.config.local")
            : (minecraft != null && minecraft.isLocalServer())
                ? Component.translatable("sampcoasters.config.world")
                : (ConfigEditPayloads.serverCanEdit
                    ? Component.translatable("sampcoasters.config.server")
                    : Component.translatable("sampcoasters.config.locked"));
        g.text(font, status, x + PAD, y + windowHeight - 19, 0xFFB8B0A0, false);
    }
}
