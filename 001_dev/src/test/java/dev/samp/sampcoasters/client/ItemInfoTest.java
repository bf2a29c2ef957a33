/*
 * Checks, in the running client the test base provides, how the mod's items present themselves:
 * tooltips with and without Shift, the creative tab's grid and its row titles, the Ponder scenes
 * for each item, and the info pages of two recipe viewers. RecipeViewerInfo gives both the item
 * list and the expected text, so each check compares live client output with that one source.
 * Shift is pressed through InputConstants and released in a finally block.
 */
package dev.samp.sampcoasters.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cc.cassian.rrv.api.recipe.ItemView;
import cc.cassian.rrv.common.builtin.info.InfoClientRecipe;
import com.mojang.blaze3d.platform.InputConstants;
import com.zurrtum.create.client.ponder.foundation.PonderIndex;
import dev.samp.sampcoasters.PodTestBase;
import dev.samp.sampcoasters.SampCoasters;
import dev.samp.sampcoasters.compat.RecipeViewerInfo;
import dev.samp.sampcoasters.seat.SampSeats;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Item tooltips, creative tab sections, Ponder scenes and recipe-viewer info for the mod's 17 items. */
class ItemInfoTest extends PodTestBase {
    @Test
    void tooltipsShowDescriptionsOnShift() {
        List<Item> items = RecipeViewerInfo.items();
        // Pins the item count, so adding or removing an item means changing this number too.
        assertEquals(17, items.size());
        for (Item item : items) {
            // Read before Shift goes down: without it the tooltip is only the name and the hint
            // line.
            String hint = run("tooltip " + item), full;
            InputConstants.setKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT, true);
            try {
                full = run("tooltip " + item);
            } finally {
                // Released in finally so a failing tooltip cannot leave Shift held for the tests
                // that follow.
                InputConstants.setKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT, false);
            }
            assertEquals(List.of(Component.translatable(item.getDescriptionId()).getString(), "Hold [Shift] for Summary"), List.of(hint.split("\n")));
            // With Shift held, the line after the name (index 1) must be the item's first info
            // line; the item's name is the failure message.
            assertEquals(RecipeViewerInfo.lines(item).get(0), full.split("\n")[1], item.toString());
        }
    }

    @Test
    void creativeTabShowsSectionsUnderTheirTitles() {
        game.player.setGameMode(GameType.CREATIVE);
        game.tick(1); // the client is told its mode
        run("inventory");
        run("click SampCoasters");
        String slots = run("screen");
        // each section starts on an empty header row and fills whole rows
        for (int i : new int[] {0, 8, 12, 17, 18, 26}) assertTrue(slots.contains("slot " + i + ": empty\n"), slots);
        // With nine slots a row, slot 9 opens the row after the header at slot 0 and slot 27 opens
        // the row after the header at slot 18.
        assertTrue(slots.contains("slot 9: 1 sampcoasters:coaster_track\n") && slots.contains("slot 27: 1 sampcoasters:track_booster\n"), slots);
        // the screen's render pass titles each header row in sight: the lower two once scrolled down
        Screen screen = Minecraft.getInstance().gui.screen();
        List<String> drawn = new ArrayList<>();
        // Only text calls are recorded, so drawn holds the titles in the order the screen draws
        // them.
        GuiGraphicsExtractor g = new GuiGraphicsExtractor() {
            @Override
            public void text(Font font, Component text, int x, int y, int argb, boolean shadow) {
                drawn.add(text.getString());
            }
        };
        // The mouse at -1, -1 hovers over nothing, so the pass draws the titles alone.
        screen.extractRenderState(g, -1, -1, 1);
        screen.mouseScrolled(0, 0, 0, -4);
        screen.extractRenderState(g, -1, -1, 1);
        // The list is compared in order, so the first pass must draw just the top two titles and
        // the second just the lower two; a title drawn in both passes would show up twice and
        // fail.
        assertEquals(List.of("Tracks", "Track Modifiers", "Balloons and Rivets", "Seats"), drawn);
        // Closes the inventory so later tests start with no screen open.
        run("esc");
    }

    @Test
    void ponderScenesPerItem() {
        assertEquals(2, PonderIndex.scenesOf(SampCoasters.COASTER_TRACK.getId()).size());
        assertEquals(2, PonderIndex.scenesOf(SampCoasters.COASTER_ANCHORPOINT.getId()).size());
        assertEquals(1, PonderIndex.scenesOf(SampCoasters.COASTER_CART.getId()).size());
        assertEquals(2, PonderIndex.scenesOf(SampSeats.HARNESS_SEAT_ITEM.getId()).size());
        // Every powered track item's first scene is built on the chain lift schematic.
        SampCoasters.poweredTrackItems().forEach(p -> assertEquals("coaster_track/ponder_chainlift",
            PonderIndex.scenesOf(p.getId()).get(0).schematic()));
        // Opened, the track's two storyboards play to their ends, their own instructions among them.
        String played = game.run("ponder sampcoasters:coaster_track");
        // The pattern asks for exactly these two scenes in this order, each with a count of one or
        // more digits, so the instruction counts themselves are not fixed.
        assertTrue(played.matches("Ponder scene sampcoasters:ponder_track_placement: \\d+ instructions\n"
            + "Ponder scene sampcoasters:ponder_chainlift: \\d+ instructions\n"), played);
    }

    @Test
    void recipeViewersListEachItem() {
        List<Item> items = RecipeViewerInfo.items();
        // The JEI info entries must list the same items in the same order.
        assertEquals(items, game.jei.getItemInfo().stream().map(info -> info.stack().getItem()).toList());
        List<InfoClientRecipe> pages = ItemView.collectClientRecipes();
        assertEquals(items, pages.stream().map(page -> page.content().stack().getItem()).toList());
        for (InfoClientRecipe page : pages) {
            Item item = page.content().stack().getItem();
            // The second viewer's page joins the info lines with blank lines; JEI keeps them as
            // separate lines, so below only their number is compared.
            assertEquals(String.join("\n\n", RecipeViewerInfo.lines(item)), page.text().getString());
            assertTrue(game.jei.getItemInfo().stream().anyMatch(info -> ItemStack.isSameItem(info.stack(), page.content().stack())
                && info.description().size() == RecipeViewerInfo.lines(item).size()));
        }
    }
}
