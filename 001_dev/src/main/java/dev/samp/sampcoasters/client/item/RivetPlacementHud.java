package dev.samp.sampcoasters.client.item;

import dev.samp.sampcoasters.SampCoasters;
import dev.samp.sampcoasters.client.track.BezierHandleDragManager;
import dev.samp.sampcoasters.compat.McClientCompat;
import dev.samp.sampcoasters.compat.PlayerCompat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.util.ARGB;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.GameType;

import org.jetbrains.annotations.Nullable;

@Environment(EnvType.CLIENT)
public final class RivetPlacementHud {
    /** Whether we last set a non-empty overlay message (so we clear once when leaving placement mode). */
    private static boolean actionBarShowing;

    private RivetPlacementHud() {}

    /**
     * True when the two placement status lines should appear: a player present, the GUI not hidden,
     * no screen open, not in spectator mode, and a rivet in either hand. Shared by {@link #clientTick}
     * (overlay line) and {@link #render} (bottom control row), so both lines come and go together.
     */
    public static boolean shouldShow(Minecraft mc) {
        if (mc.player == null || McClientCompat.guiHidden(mc) || McClientCompat.screen(mc) != null) return false;
        if (mc.gameMode.getPlayerMode() == GameType.SPECTATOR) return false;
        return holdingRivet(mc);
    }

    /**
     * Top status line via the action bar (overlay); cleared once when placement mode ends.
     */
    public static void clientTick(Minecraft mc) {
        // The clear still runs with no player present, because clearActionBarIfShowing accepts
        // null.
        if (!shouldShow(mc)) {
            clearActionBarIfShowing(mc.player);
            return;
        }
        if (mc.player == null) return;
        int angle = RivetPlacementOutlineClient.displayPreviewYRotationDegrees(mc);
        MutableComponent topRow = Component.translatable("sampcoasters.rivet.placement_angle", angle)
            .withStyle(Style.EMPTY.withColor(TextColor.fromRgb(0xFFFFFF)));
        // The true argument sends this to the action bar instead of chat. It is re-sent every tick
        // while shown, so the angle stays current and does not fade.
        PlayerCompat.displayClientMessage(mc.player, topRow, true);
        actionBarShowing = true;
    }

    /**
     * Control hints on the edit-HUD row above the hotbar.
     */
    public static void render(Minecraft mc, GuiGraphicsExtractor guiGraphics) {
        if (!shouldShow(mc)) return;
        renderBottomHintRow(mc, guiGraphics);
    }

    /**
     * Forgets the overlay flag when the level unloads.
     */
    public static void clearOnLevelUnload() {
        // Without this reset, a stale flag would carry into the next level and trigger one
        // needless empty message there.
        actionBarShowing = false;
    }

    private static void renderBottomHintRow(Minecraft mc, GuiGraphicsExtractor guiGraphics) {
        // Blue when not engaged, white when fine rotation (TAB) or free placement (ALT) is on.
        final int blueRgb = 0xB3C3EF; // default / "off" key colour
        final int whiteRgb = 0xFFFFFF;

        // Key states are read on every frame, so the hint colours follow the keys live.
        boolean freePlace = McClientCompat.altDown();
        boolean fineRotation = RivetPlacementOutlineClient.isFineRotationActive();
        int altKeyRgb = freePlace ? whiteRgb : blueRgb;
        int tabKeyRgb = fineRotation ? whiteRgb : blueRgb;

        Style altKeyStyle = Style.EMPTY.withColor(TextColor.fromRgb(altKeyRgb));
        Style tabKeyStyle = Style.EMPTY.withColor(TextColor.fromRgb(tabKeyRgb));
        Style blueStyle = Style.EMPTY.withColor(TextColor.fromRgb(blueRgb));
        Style whiteStyle = Style.EMPTY.withColor(TextColor.fromRgb(whiteRgb));

        MutableComponent bracketedAlt = bracketedKey("ALT", altKeyStyle);
        MutableComponent bracketedTab = bracketedKey("TAB", tabKeyStyle);

        MutableComponent hint;
        hint = Component.empty()
            .append(Component.translatable("sampcoasters.rivet.placement_controls_free", bracketedAlt).withStyle(blueStyle))
            .append(Component.translatable("sampcoasters.track.bezier_edit_anchor_status_sep").withStyle(whiteStyle))
            .append(Component.translatable("sampcoasters.rivet.placement_controls_rotate", bracketedTab).withStyle(blueStyle));
        Font font = mc.font;
        int w = font.width(hint);
        // This centres the hint row horizontally. The backdrop below uses the same width w.
        int x = (guiGraphics.guiWidth() - w) / 2;
        int y = BezierHandleDragManager.editHudRowAboveHotbarY(mc, guiGraphics);
        guiGraphics.textWithBackdrop(font, hint, x, y, w, ARGB.color(255, blueRgb));
    }

    /** {@code [KEY]} as three same-styled components. */
    private static MutableComponent bracketedKey(String keyLabel, Style keyStyle) {
        return Component.literal("[").withStyle(keyStyle)
            .append(Component.literal(keyLabel).withStyle(keyStyle))
            .append(Component.literal("]").withStyle(keyStyle));
    }

    private static boolean holdingRivet(Minecraft mc) {
        Item rivet = SampCoasters.RIVET.get();
        // This is only reached through shouldShow, which has already checked that the player is
        // non-null.
        return mc.player.getMainHandItem().is(rivet) || mc.player.getOffhandItem().is(rivet);
    }

    private static void clearActionBarIfShowing(@Nullable LocalPlayer player) {
        // Clearing only when this class set the message avoids wiping other action-bar text on
        // every tick outside placement mode.
        if (player == null || !actionBarShowing) return;
        PlayerCompat.displayClientMessage(player, Component.empty(), true);
        actionBarShowing = false;
    }
}
