/*
 * Draws a one-line centered hint about the Alt key above the hotbar while a caller has switched it
 * on through setHintActive. The text is a translated message with a bracketed key label passed in
 * as its argument. The label's color is read fresh every frame from
 * CoasterTrackPlacementNeighborSmoothSuppressClient, so it switches as soon as suppression
 * toggles.
 */
package dev.samp.sampcoasters.client.track;

import dev.samp.sampcoasters.compat.McClientCompat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.util.ARGB;
import net.minecraft.world.level.GameType;

/**
 * Blue placement hint about the Alt key; the key is highlighted white while
 * {@link CoasterTrackPlacementNeighborSmoothSuppressClient} suppression is on.
 */
@Environment(EnvType.CLIENT)
public final class CoasterTrackPlacementSmoothHud {

    /**
     * The only state in the class; it keeps its last value until setHintActive is called again.
     */
    private static boolean hintActive;

    private CoasterTrackPlacementSmoothHud() {
    }

    public static void setHintActive(boolean active) {
        hintActive = active;
    }

    public static boolean shouldShow() {
        return hintActive;
    }

    public static void render(Minecraft mc, GuiGraphicsExtractor guiGraphics) {
        if (!shouldShow() || mc.player == null || McClientCompat.guiHidden(mc)) {
            return;
        }
        // Spectators never get the hint, even while it is active.
        if (mc.gameMode.getPlayerMode() == GameType.SPECTATOR) {
            return;
        }
        // Uses the row position of the Bezier handle edit HUD, so both texts sit at the same
        // height above the hotbar.
        int y = BezierHandleDragManager.editHudRowAboveHotbarY(mc, guiGraphics);
        int blueRgb = 0xB3C3EF;
        boolean suppressOn = CoasterTrackPlacementNeighborSmoothSuppressClient.isSuppressNeighborSmoothing();
        int keyRgb = suppressOn ? 0xFFFFFF : blueRgb;
        Style keyStyle = Style.EMPTY.withColor(TextColor.fromRgb(keyRgb));
        MutableComponent bracketedKey = Component.literal("[").withStyle(keyStyle)
                .append(Component.literal("ALT").withStyle(keyStyle))
                .append(Component.literal("]").withStyle(keyStyle));
        MutableComponent hint = Component.translatable("sampcoasters.track.placement_neighbor_smooth_hint", bracketedKey)
                .withStyle(Style.EMPTY.withColor(TextColor.fromRgb(blueRgb)));
        Font font = mc.font;
        int w = font.width(hint);
        int x = (guiGraphics.guiWidth() - w) / 2;
        // The text width is reused as the backdrop width, so the backdrop spans exactly the
        // centered text; ARGB.color adds full alpha to the RGB value.
        guiGraphics.textWithBackdrop(font, hint, x, y, w, ARGB.color(255, blueRgb));
    }
}
