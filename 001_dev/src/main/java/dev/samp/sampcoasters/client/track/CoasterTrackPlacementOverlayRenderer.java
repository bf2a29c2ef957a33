/*
 * Holds a static, survival-only snapshot of how many coaster tracks the aimed placement needs, and
 * draws it as a centered row of hotbar-style slots. A placement-preview caller pushes the snapshot
 * through updateFromPlacementPreview, which falls back to clear() when there is no player or game
 * mode, outside survival, or when nothing is required. render reads the same static fields through
 * shouldShow, so the HUD reflects only the most recent update. Requirements above 64 are split
 * into full stacks, and the slot texture and count color come from the enough-tracks and
 * valid-preview flags.
 */
package dev.samp.sampcoasters.client.track;

import com.zurrtum.create.catnip.data.Pair;
import com.zurrtum.create.client.content.equipment.blueprint.BlueprintOverlayRenderer;
import com.zurrtum.create.client.foundation.gui.AllGuiTextures;

import dev.samp.sampcoasters.SampCoasters;
import dev.samp.sampcoasters.compat.McClientCompat;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;

/**
 * HUD strip of required coaster track stacks, drawn like Create blueprint item requirements
 * ({@link BlueprintOverlayRenderer}). Slots use {@link AllGuiTextures#HOTSLOT_ACTIVE} when enough tracks are held,
 * otherwise {@link AllGuiTextures#HOTSLOT} with a gold count; a gray count marks an invalid aim preview.
 */
@Environment(EnvType.CLIENT)
public final class CoasterTrackPlacementOverlayRenderer {

    /**
     * Set only by updateFromPlacementPreview and reset by clear(); render draws nothing while it
     * is false.
     */
    private static boolean active;
    /**
     * Total tracks for the current aim; it is positive whenever active is true, because
     * non-positive values clear the overlay instead.
     */
    private static int requiredTracks;
    /**
     * Whether enough tracks are held; every slot uses this one flag for its texture and count
     * color.
     */
    private static boolean hasRequiredTracks;

    /** {@code false} when the aimed placement preview is invalid — amounts show gray. */
    private static boolean validPreview;

    private CoasterTrackPlacementOverlayRenderer() {
    }

    /**
     * Sync overlay from live placement aim; only shown in survival.
     */
    public static void updateFromPlacementPreview(Minecraft mc, int tracksRequired, boolean hasEnoughTracks, boolean validPreview) {
        // With no player or game mode there is no mode to check, so the overlay is dropped rather
        // than left showing an old requirement.
        if (mc.player == null || mc.gameMode == null) {
            clear();
            return;
        }
        // Creative, adventure and spectator players never see the cost strip.
        if (mc.gameMode.getPlayerMode() != GameType.SURVIVAL) {
            clear();
            return;
        }
        // Zero or a negative count hides the strip instead of drawing an empty row.
        if (tracksRequired <= 0) {
            clear();
            return;
        }
        active = true;
        requiredTracks = tracksRequired;
        hasRequiredTracks = hasEnoughTracks;
        // The qualified name is needed because the parameter shadows the static field.
        CoasterTrackPlacementOverlayRenderer.validPreview = validPreview;
    }

    public static void clear() {
        active = false;
        requiredTracks = 0;
        // Neutral defaults: with these flag values render would draw no count text at all.
        hasRequiredTracks = true;
        validPreview = true;
    }

    public static boolean shouldShow(Minecraft mc) {
        // The strip stays hidden while the GUI is toggled off or any screen is open, even when a
        // requirement is set.
        return active && requiredTracks > 0 && !McClientCompat.guiHidden(mc) && McClientCompat.screen(mc) == null;
    }

    public static void render(Minecraft mc, GuiGraphicsExtractor guiGraphics) {
        if (!shouldShow(mc)) {
            return;
        }

        List<Pair<ItemStack, Boolean>> slots = new ArrayList<>();
        int remaining = requiredTracks;
        ItemStack icon = new ItemStack(SampCoasters.COASTER_TRACK.get());
        // Splits the requirement into stacks of at most 64. For 150 tracks the loop yields 64, 64
        // and 22, and remaining ends at -42.
        while (remaining > 0) {
            slots.add(Pair.of(icon.copyWithCount(Math.min(64, remaining)), hasRequiredTracks));
            remaining -= 64;
        }

        // Each slot takes 21 pixels, so three slots span 63 and are centered horizontally; the row
        // sits 100 pixels above the bottom of the GUI.
        int w = 21 * slots.size();
        int x = (guiGraphics.guiWidth() - w) / 2;
        int y = guiGraphics.guiHeight() - 100;

        for (Pair<ItemStack, Boolean> slot : slots) {
            (slot.getSecond() ? AllGuiTextures.HOTSLOT_ACTIVE : AllGuiTextures.HOTSLOT).render(guiGraphics, x, y);
            ItemStack stack = slot.getFirst();
            String count = null;
            // A shortage wins over an invalid preview. Gold shows whenever tracks are short, gray
            // only when enough are held but the aim is invalid, and no count text is drawn
            // otherwise.
            if (!slot.getSecond()) {
                count = ChatFormatting.GOLD.toString() + stack.getCount();
            } else if (!validPreview) {
                count = ChatFormatting.GRAY.toString() + stack.getCount();
            }
            BlueprintOverlayRenderer.drawItemStack(guiGraphics, mc, x, y, stack, count);
            x += 21;
        }
    }
}
