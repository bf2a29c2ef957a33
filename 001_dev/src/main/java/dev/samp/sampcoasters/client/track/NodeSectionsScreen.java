/*
 * Client screen listing an anchor node's strength rows; every edit is sent to the server rather
 * than applied to the block entity. init reads the rows from the anchor at owner, sizes the window
 * by row count and builds one slider and button set per row. tick rereads the anchor every tick
 * and closes the screen when the anchor is missing, more than 96 blocks away or has no rows. When
 * the row signature changes, tick rebuilds the widgets, which reruns init. renderWindow draws
 * labels and icons from the same rows list the widgets were built from.
 */
package dev.samp.sampcoasters.client.track;

import com.zurrtum.create.client.catnip.gui.AbstractSimiScreen;
import com.zurrtum.create.client.catnip.gui.ScreenOpener;
import com.zurrtum.create.client.foundation.gui.AllIcons;
import com.zurrtum.create.client.foundation.gui.widget.IconButton;

import dev.samp.sampcoasters.client.track.ui.BrassSlider;
import dev.samp.sampcoasters.client.track.ui.BrassUi;
import dev.samp.sampcoasters.item.PoweredTrackItem;
import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlockEntity;
import dev.samp.sampcoasters.track.effector.AnchorMode;
import dev.samp.sampcoasters.track.effector.section.PoweredSection;
import dev.samp.sampcoasters.track.effector.section.PoweredSectionPayloads;
import dev.samp.sampcoasters.wiring.net.PacketSend;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.ItemStack;

/**
 * Node section list: the anchor's {@code poweredSections()} plus the legacy effector row, each with a strength slider,
 * a settings button (sections only) and a remove button. Widgets are rebuilt when the row ids, modes or lengths change; the screen
 * closes when the anchor is gone, out of range or has no rows left.
 */
public class NodeSectionsScreen extends AbstractSimiScreen {

    /**
     * Pixel sizes: the window height is TOP plus one ROW_H per row plus 8.
     */
    private static final int WIDTH = 320;
    private static final int ROW_H = 24;
    private static final int TOP = 30;
    private static final int PAD = 10;

    /**
     * Stored as an immutable copy, so a mutable position passed in cannot later move the screen's
     * target.
     */
    private final BlockPos owner;
    /**
     * Rows as read at the last init; renderWindow draws these, so between rebuilds the labels
     * follow the widgets rather than live data.
     */
    private List<Row> rows = List.of();
    /**
     * Signature of rows at the last init, compared by tick to decide whether to rebuild.
     */
    private long signature;

    /** Live section rows: {@link Long#MIN_VALUE} id = the node's legacy default row. */
    private record Row(long id, AnchorMode mode, int percent, double length) {
    }

    public NodeSectionsScreen(BlockPos owner) {
        super(Component.translatable("sampcoasters.ui.node.title"));
        this.owner = owner.immutable();
    }

    /** Opens the screen for a live anchor; a no-op when its node has no sections/legacy strength at all. */
    public static boolean open(CoasterAnchorpointBlockEntity anchor) {
        // Checks for rows up front, so an empty node never opens a screen that tick would close at
        // once.
        if (rowsOf(anchor).isEmpty()) {
            return false;
        }
        ScreenOpener.open(new NodeSectionsScreen(anchor.getBlockPos()));
        return true;
    }

    private static List<Row> rowsOf(CoasterAnchorpointBlockEntity anchor) {
        List<Row> out = new ArrayList<>();
        // The legacy row comes first and only when its mode is active, with its length fixed at 0;
        // section rows follow in the anchor's order.
        if (anchor.effectorMode().isActive()) {
            out.add(new Row(Long.MIN_VALUE, anchor.effectorMode(), anchor.effectorPercent(), 0.0D));
        }
        for (PoweredSection s : anchor.poweredSections()) {
            out.add(new Row(s.id(), s.mode(), s.percent(), s.length()));
        }
        return out;
    }

    /** Cheap row-set signature (ids, modes, lengths): detects adds/removes/empty and mode/length changes, not strength. */
    private static long signatureOf(List<Row> rows) {
        // Folds each row's id, mode hash and length bits into a running value by xor then
        // multiply. Reordering rows generally changes the result, and an empty list returns the
        // seed.
        long sig = 1469598103934665603L;
        for (Row r : rows) {
            sig = (sig ^ r.id()) * 0x100000001b3L;
            sig = (sig ^ r.mode().hashCode()) * 0x100000001b3L;
            sig = (sig ^ Double.doubleToLongBits(r.length())) * 0x100000001b3L;
        }
        return sig;
    }

    private CoasterAnchorpointBlockEntity anchor() {
        // Null when the client has no world or the block at owner is no longer an anchor; init
        // treats that as an empty row list and tick closes the screen.
        return minecraft != null && minecraft.level != null
                && minecraft.level.getBlockEntity(owner) instanceof CoasterAnchorpointBlockEntity a ? a : null;
    }

    @Override
    protected void init() {
        CoasterAnchorpointBlockEntity anchor = anchor();
        rows = anchor == null ? List.of() : rowsOf(anchor);
        signature = signatureOf(rows);
        // Height is reserved for at least one row; for 3 rows it is 30 + 72 + 8 = 110.
        setWindowSize(WIDTH, TOP + Math.max(1, rows.size()) * ROW_H + 8);
        super.init();

        // The slider column starts 170 pixels into the window, just right of the 128-pixel label
        // column that starts at PAD + 23.
        int sliderX = guiLeft + PAD + 160;
        int sliderW = 96;
        for (int i = 0; i < rows.size(); i++) {
            Row row = rows.get(i);
            int y = guiTop + TOP + i * ROW_H;
            boolean sensor = row.mode() == AnchorMode.SENSOR;

            // Sensor rows label the value on a 1-to-15 scale: 50 gives round(7.5) = 8, and 0 is
            // raised to 1. Other modes show a percent. Each change sends SetStrength for this
            // row's id.
            addRenderableWidget(new BrassSlider(
                    sliderX, y + 3, sliderW, 0, 100, 10, row.percent(),
                    v -> sensor
                            ? Component.literal(Math.max(1, Math.round(v * 15f / 100f)) + " / 15")
                            : Component.literal(v + "%"),
                    v -> send(new PoweredSectionPayloads.SetStrength(owner, row.id(), v))));

            // Buttons sit 40 pixels in from the right padding. The remove button is always at bx +
            // 20, so on legacy rows the settings slot stays empty.
            int bx = guiLeft + WIDTH - PAD - 40;
            // The legacy row has no section to configure, so it gets no settings button.
            if (row.id() != Long.MIN_VALUE) {
                IconButton settings = new IconButton(bx, y + 1, AllIcons.I_CONFIG_OPEN);
                settings.setToolTip(Component.translatable("sampcoasters.ui.node.settings"));
                settings.withCallback(() -> send(new PoweredSectionPayloads.Open(owner, row.id())));
                addRenderableWidget(settings);
            }
            IconButton remove = new IconButton(bx + 20, y + 1, AllIcons.I_TRASH);
            remove.setToolTip(Component.translatable("sampcoasters.ui.remove"));
            remove.withCallback(() -> send(new PoweredSectionPayloads.Remove(owner, row.id())));
            addRenderableWidget(remove);
        }
    }

    private static void send(CustomPacketPayload payload) {
        PacketSend.sendToServer(payload);
    }

    @Override
    public void tick() {
        super.tick();
        CoasterAnchorpointBlockEntity anchor = anchor();
        // Distance is measured to the block center; the screen closes beyond 96 blocks or once the
        // anchor is gone.
        if (anchor == null || minecraft.player == null
                || minecraft.player.distanceToSqr(owner.getX() + 0.5, owner.getY() + 0.5, owner.getZ() + 0.5) > 96.0 * 96.0) {
            onClose();
            return;
        }
        List<Row> now = rowsOf(anchor);
        // When the last row disappears, the screen closes on the next tick instead of showing an
        // empty window.
        if (now.isEmpty()) {
            onClose();
            return;
        }
        // Only ids, modes and lengths are compared, so changes to strength alone do not rebuild widgets
        // and do not reset slider positions.
        if (signatureOf(now) != signature) {
            rebuildWidgets();
        }
    }

    @Override
    protected void renderWindow(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTicks) {
        int x = guiLeft;
        int y = guiTop;
        BrassUi.panel(g, x, y, windowWidth, windowHeight);
        g.text(font, title, x + PAD, y + 10, BrassUi.TITLE, false);
        Component hint = Component.translatable("sampcoasters.ui.node.count", rows.size());
        g.text(font, hint, x + windowWidth - PAD - font.width(hint), y + 10, BrassUi.INFO, false);
        BrassUi.divider(g, x + 6, y + 24, windowWidth - 12);

        for (int i = 0; i < rows.size(); i++) {
            Row row = rows.get(i);
            int ry = y + TOP + i * ROW_H;
            ItemStack icon = PoweredTrackItem.stackFor(row.mode());
            g.item(icon, x + PAD, ry + 2);
            // Legacy rows name only the item. Section rows add the length rounded to a whole
            // number (12.6 shows as 13), formatted with Locale.ROOT so the digits do not follow
            // the player's locale.
            Component name = row.id() == Long.MIN_VALUE
                    ? Component.translatable("sampcoasters.ui.node.legacy", icon.getHoverName())
                    : Component.translatable("sampcoasters.ui.node.row", icon.getHoverName(),
                    String.format(Locale.ROOT, "%.0f", row.length()));
            BrassUi.label(g, font, name, x + PAD + 23, ry + 5, 128);
        }
    }
}
