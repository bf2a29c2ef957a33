/*
 * Builds the client-side settings panel for one powered track marker and shows only the controls
 * its anchor mode uses. The constructor copies the target's mode, strength percent and settings
 * into fields. The widget callbacks set up in init update those copies and at once send a payload
 * keyed by the target's owner and id. extractBackground draws the panel, the labels and the link
 * rows, plus the player inventory when the mode has link slots. extractTooltip replaces the
 * default tooltip over ghost slots.
 */
package dev.samp.sampcoasters.client.track;

import com.zurrtum.create.client.foundation.gui.AllIcons;
import com.zurrtum.create.client.foundation.gui.menu.AbstractSimiContainerScreen;
import com.zurrtum.create.client.foundation.gui.widget.IconButton;
import com.zurrtum.create.foundation.gui.menu.MenuType;

import dev.samp.sampcoasters.client.track.ui.BrassCycleButton;
import dev.samp.sampcoasters.client.track.ui.BrassSlider;
import dev.samp.sampcoasters.client.track.ui.BrassToggle;
import dev.samp.sampcoasters.client.track.ui.BrassUi;
import dev.samp.sampcoasters.item.PoweredTrackItem;
import dev.samp.sampcoasters.track.effector.AnchorMode;
import dev.samp.sampcoasters.track.effector.section.PoweredSectionMenu;
import dev.samp.sampcoasters.track.effector.section.PoweredSectionPayloads;
import dev.samp.sampcoasters.wiring.net.PacketSend;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The brass panel for a powered marker: the strength control, then per-anchor settings such as
 * the station's dispatch + wait-time or a brake's type. Every change is sent to the server immediately.
 */
public class PoweredSectionScreen extends AbstractSimiContainerScreen<PoweredSectionMenu> {
    /**
     * Outer margin; the slider column starts after this margin, the LABEL_W label column and a
     * further 8 pixels.
     */
    private static final int PAD = 10;
    private static final int LABEL_W = 78;

    /**
     * Supplies the owner and id that every payload sent from this screen carries.
     */
    private final PoweredSectionMenu.Target target;
    private final AnchorMode mode;
    private final ItemStack icon;

    private int dispatch;
    private int dwell;
    /**
     * Bitmask shared by all toggles: bit 1 mutes sounds, bit 2 enables snow, bit 4 makes a brake
     * hold.
     */
    private int flags;
    private int strength;
    private int splash;
    /**
     * Set only for BRAKE and STATION, so updateDwellActive must check it for null.
     */
    @Nullable
    private BrassSlider dwellSlider;

    public PoweredSectionScreen(PoweredSectionMenu menu, Inventory inv, Component title) {
        // The height has to be passed to super before any field is assigned, so it is derived from
        // menu.contentHolder directly.
        super(menu, inv, title, 214, totalHeight(menu.contentHolder.mode()));
        this.target = menu.contentHolder;
        this.mode = target.mode();
        this.icon = PoweredTrackItem.stackFor(mode);
        this.dispatch = target.settings().dispatch();
        this.dwell = target.settings().dwellSeconds();
        this.flags = target.settings().flags();
        this.strength = target.percent();
        this.splash = target.settings().splash();
    }

    /** The panel alone, or the panel plus the player inventory when the mode has link slots. */
    private static int totalHeight(AnchorMode mode) {
        // With link slots, the image extends 108 pixels below the inventory's offset to fit the
        // player inventory; otherwise it is just the brass panel.
        return PoweredSectionMenu.linkSlots(mode) > 0
            ? PoweredSectionMenu.inventoryY(mode) + 108
            : PoweredSectionMenu.panelHeight(mode);
    }

    /** The client-side factory the container registration points at. */
    @Nullable
    public static PoweredSectionScreen create(
        Minecraft mc, MenuType<PoweredSectionMenu.Target> type, int syncId, Inventory inventory,
        Component title, RegistryFriendlyByteBuf extra
    ) {
        // The target is read from the extra buffer sent when the menu opened, then handed to the
        // constructor.
        return type.create(
            PoweredSectionScreen::new, syncId, inventory, title, PoweredSectionMenu.Target.read(extra)
        );
    }

    @Override
    protected void init() {
        super.init();
        int x = this.leftPos;
        int y = this.topPos;
        int w = this.imageWidth;
        // With the 214-wide image this gives sliderX = x + 96 and sliderW = 214 - 96 - 10 = 108.
        int sliderX = x + PAD + LABEL_W + 8;
        int sliderW = w - (sliderX - x) - PAD;

        // Strength — always first, directly under the title.
        boolean sensor = mode == AnchorMode.SENSOR;
        // A sensor shows the percent as a signal level: 50 gives round(7.5) = 8, shown as "8 /
        // 15", and 0 is raised to 1.
        this.addRenderableWidget(new BrassSlider(
            sliderX, y + 30, sliderW, 0, 100, 10, strength,
            v -> sensor
                ? Component.literal(Math.max(1, Math.round(v * 15f / 100f)) + " / 15")
                : Component.literal(v + "%"),
            v -> { this.strength = v; send(new PoweredSectionPayloads.SetStrength(target.owner(), target.id(), v)); }
        ));

        // Offset from the top of the panel, not the full image, so the bottom row stays inside the
        // brass panel when an inventory is drawn beneath it.
        int buttonsY = PoweredSectionMenu.panelHeight(mode) - 26;

        if (mode == AnchorMode.SPLASH) {
            this.addRenderableWidget(new BrassSlider(
                sliderX, y + 54, sliderW, 0, 100, 10, splash,
                v -> Component.literal(v + "%"),
                v -> { this.splash = v; send(new PoweredSectionPayloads.SetSplash(target.owner(), target.id(), v)); }
            ));
        }

        if (mode == AnchorMode.BRAKE) {
            // Brake type is stored as flag 4; the wait-time is capped at 20 seconds.
            this.addRenderableWidget(new BrassCycleButton(
                sliderX, y + 54, sliderW, 2, holds() ? 1 : 0,
                opt -> Component.translatable("sampcoasters.ui.brake_type." + opt),
                opt -> {
                    // Option 1 sets bit 4 (holds) and option 0 clears it; the flags payload goes
                    // out before the wait-time slider's activity is refreshed.
                    setFlag(4, opt == 1);
                    updateDwellActive();
                }
            ));
            // Clamped to the slider's upper bound of 20 before the slider is built; the clamped
            // value reaches the server only once the slider is moved.
            this.dwell = Math.min(this.dwell, 20);
            this.dwellSlider = this.addRenderableWidget(new BrassSlider(
                sliderX, y + 78, sliderW, 1, 20, 10, dwell,
                v -> Component.literal(v + "s"),
                v -> { this.dwell = v; sendDispatch(); }
            ));
            // Sets the slider's initial enabled state from the loaded flags.
            updateDwellActive();
        }

        if (mode == AnchorMode.STATION) {
            this.addRenderableWidget(new BrassCycleButton(
                sliderX, y + 54, sliderW, 3, dispatch,
                opt -> Component.translatable("sampcoasters.ui.dispatch." + opt),
                opt -> {
                    // The field is updated first so that both updateDwellActive and the Configure
                    // payload see the new dispatch value.
                    this.dispatch = opt;
                    updateDwellActive();
                    sendDispatch();
                }
            ));
            this.dwellSlider = this.addRenderableWidget(new BrassSlider(
                sliderX, y + 78, sliderW, 1, 60, 10, dwell,
                v -> Component.literal(v + "s"),
                v -> { this.dwell = v; sendDispatch(); }
            ));
            // Sets the slider's initial enabled state from the loaded dispatch value.
            updateDwellActive();
        }

        // Toggles, grouped bottom-left: sounds (flag 1 mutes them), and snow (flag 2) for splash and bobsled.
        boolean snowable = mode == AnchorMode.SPLASH || mode == AnchorMode.BOBSLED;
        // Two toggles share the row at 70 pixels each; a lone sounds toggle gets 100.
        int toggleW = snowable ? 70 : 100;
        // Shown as on when bit 1 is clear, so switching it on clears the mute bit.
        this.addRenderableWidget(new BrassToggle(
            x + PAD, y + buttonsY + 1, toggleW,
            Component.translatable("sampcoasters.ui.sounds"), (flags & 1) == 0,
            Component.translatable("sampcoasters.ui.sounds.hint_on"),
            Component.translatable("sampcoasters.ui.sounds.hint_off"),
            on -> setFlag(1, !on)
        ));
        if (snowable) {
            this.addRenderableWidget(new BrassToggle(
                x + PAD + toggleW + 4, y + buttonsY + 1, toggleW,
                Component.translatable("sampcoasters.ui.snow"), (flags & 2) != 0,
                Component.translatable("sampcoasters.ui.snow.hint_on"),
                Component.translatable("sampcoasters.ui.snow.hint_off"),
                on -> setFlag(2, on)
            ));
        }

        // Both icon buttons are right-aligned, with remove sitting 24 pixels left of confirm.
        IconButton remove = new IconButton(x + w - PAD - 20 - 24, y + buttonsY, AllIcons.I_TRASH);
        remove.setToolTip(Component.translatable("sampcoasters.ui.remove"));
        remove.withCallback(() -> {
            // The Remove payload is sent before the screen closes.
            send(new PoweredSectionPayloads.Remove(target.owner(), target.id()));
            this.onClose();
        });
        IconButton confirm = new IconButton(x + w - PAD - 20, y + buttonsY, AllIcons.I_CONFIRM);
        confirm.setToolTip(Component.translatable("sampcoasters.ui.done"));
        confirm.withCallback(this::onClose);
        this.addRenderableWidget(remove);
        this.addRenderableWidget(confirm);
    }

    private boolean holds() {
        return (flags & 4) != 0;
    }

    /**
     * A brake's wait-time is only active when it holds; other anchors use it only when
     * dispatching on mode 1 or 2.
     */
    private void updateDwellActive() {
        if (dwellSlider != null) {
            // For a station, dispatch values 0 and 3 disable the wait-time slider; for a brake
            // only bit 4 matters.
            dwellSlider.active = mode == AnchorMode.BRAKE
                ? holds()
                : (dispatch == 1 || dispatch == 2);
        }
    }

    private void setFlag(int flag, boolean on) {
        // Example: flags 5 with setFlag(4, false) becomes 1, and the whole mask is sent, not just
        // the changed bit.
        this.flags = on ? (flags | flag) : (flags & ~flag);
        send(new PoweredSectionPayloads.SetFlags(target.owner(), target.id(), flags));
    }

    private void sendDispatch() {
        // Dispatch and wait-time always travel together, so changing either one resends both.
        send(new PoweredSectionPayloads.Configure(target.owner(), target.id(), dispatch, dwell));
    }

    private static void send(CustomPacketPayload payload) {
        PacketSend.sendToServer(payload);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTicks) {
        super.extractBackground(g, mouseX, mouseY, partialTicks);
        int x = this.leftPos;
        int y = this.topPos;
        int w = this.imageWidth;
        // The brass panel covers only the panel height; the player inventory is drawn below it
        // when present.
        int panelH = PoweredSectionMenu.panelHeight(mode);
        BrassUi.panel(g, x, y, w, panelH);

        g.item(icon, x + PAD, y + 6);
        g.text(this.font, title, x + PAD + 20, y + 10, BrassUi.TITLE, false);
        Component len = Component.translatable(
            "sampcoasters.ui.length",
            String.format(Locale.ROOT, "%.1f", target.length())
        );
        // Right-aligned by subtracting the text's rendered width from the right margin.
        g.text(this.font, len, x + w - PAD - this.font.width(len), y + 10, BrassUi.INFO, false);
        BrassUi.divider(g, x + PAD - 4, y + 24, w - 2 * (PAD - 4));

        BrassUi.label(g, this.font,
            Component.translatable("sampcoasters.ui.strength." + PoweredSectionPayloads.key(mode)),
            x + PAD + 3, y + 31, LABEL_W);

        if (mode == AnchorMode.STATION) {
            BrassUi.label(g, this.font, Component.translatable("sampcoasters.ui.leaves_when"), x + PAD + 3, y + 55, LABEL_W);
            BrassUi.label(g, this.font, Component.translatable("sampcoasters.ui.wait_time"), x + PAD + 3, y + 79, LABEL_W);
            // Divider placed 8 pixels above the first link row.
            BrassUi.divider(g, x + PAD - 4, y + 104 - 8, w - 2 * (PAD - 4));
            // Station link rows use ghost slots 0–1 for dispatch and 2–3 for waiting.
            linkRow(g, x, y, 104, "sampcoasters.ui.link.dispatch", 0);
            linkRow(g, x, y, 128, "sampcoasters.ui.link.waiting", 2);
        } else if (mode == AnchorMode.BRAKE) {
            BrassUi.label(g, this.font, Component.translatable("sampcoasters.ui.brake_type"), x + PAD + 3, y + 55, LABEL_W);
            BrassUi.label(g, this.font, Component.translatable("sampcoasters.ui.wait_time"), x + PAD + 3, y + 79, LABEL_W);
        } else if (mode == AnchorMode.SPLASH) {
            BrassUi.label(g, this.font, Component.translatable("sampcoasters.ui.splash_size"), x + PAD + 3, y + 55, LABEL_W);
        } else if (mode == AnchorMode.SENSOR) {
            // A sensor has a single link row, using ghost slots 0–1.
            linkRow(g, x, y, 50, "sampcoasters.ui.link.sensor", 0);
        }

        if (PoweredSectionMenu.linkSlots(mode) > 0) {
            renderPlayerInventory(g, x + PoweredSectionMenu.inventoryX(), y + PoweredSectionMenu.inventoryY(mode));
        }
    }

    /** A label beside a pair of ghost slots, starting at {@code firstSlot}. */
    private void linkRow(GuiGraphicsExtractor g, int x, int y, int rowY, String key, int firstSlot) {
        BrassUi.label(g, this.font, Component.translatable(key), x + PAD + 3, y + rowY + 3, 118);
        // Each row draws exactly two slots, from firstSlot to firstSlot + 1.
        for (int i = firstSlot; i < firstSlot + 2; i++) {
            BrassUi.slot(g, x + PoweredSectionMenu.ghostX(i), y + rowY);
        }
    }

    /**
     * Over a ghost slot with nothing carried: the item's tooltip (if any), which link slot it is,
     * and a hint when the slot is filled.
     */
    @Override
    protected void extractTooltip(GuiGraphicsExtractor g, int x, int y) {
        // Falls back to the default tooltip while an item is carried, when nothing is hovered, or
        // when the hovered slot is not a ghost slot.
        if (!menu.getCarried().isEmpty() || hoveredSlot == null || hoveredSlot.container != menu.ghostInventory) {
            super.extractTooltip(g, x, y);
            return;
        }
        List<Component> lines = new ArrayList<>();
        if (hoveredSlot.hasItem()) {
            lines.addAll(getTooltipFromContainerItem(hoveredSlot.getItem()));
        }
        // Slot index modulo 2 plus 1 numbers the slot within its pair, so container slot 3 is
        // labelled slot 2.
        lines.add(Component.translatable("sampcoasters.ui.link.slot_" + (hoveredSlot.getContainerSlot() % 2 + 1))
            .withStyle(ChatFormatting.GOLD));
        if (hoveredSlot.hasItem()) {
            lines.add(Component.translatable("sampcoasters.ui.link.ghost_hint").withStyle(ChatFormatting.GRAY));
        }
        // Queued for the next frame instead of being drawn immediately.
        g.setComponentTooltipForNextFrame(this.font, lines, x, y);
    }
}
