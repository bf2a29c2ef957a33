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
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Jobs 35 (item tooltips), 36 (Ponder scenes) and 37 (recipe-viewer info) for the mod's 17 items. */
class ItemInfoTest extends PodTestBase {
    @Test
    void tooltipsShowDescriptionsOnShift() {
        List<Item> items = RecipeViewerInfo.items();
        assertEquals(17, items.size());
        for (Item item : items) {
            String hint = run("tooltip " + item), full;
            InputConstants.setKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT, true);
            try {
                full = run("tooltip " + item);
            } finally {
                InputConstants.setKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT, false);
            }
            assertEquals(List.of(Component.translatable(item.getDescriptionId()).getString(), "Hold [Shift] for Summary"), List.of(hint.split("\n")));
            assertEquals(RecipeViewerInfo.lines(item).get(0), full.split("\n")[1], item.toString());
        }
    }

    @Test
    void ponderScenesPerItem() {
        assertEquals(2, PonderIndex.scenesOf(SampCoasters.COASTER_TRACK.getId()).size());
        assertEquals(2, PonderIndex.scenesOf(SampCoasters.COASTER_ANCHORPOINT.getId()).size());
        assertEquals(1, PonderIndex.scenesOf(SampCoasters.COASTER_CART.getId()).size());
        assertEquals(2, PonderIndex.scenesOf(SampSeats.HARNESS_SEAT_ITEM.getId()).size());
        SampCoasters.poweredTrackItems().forEach(p -> assertEquals("coaster_track/ponder_chainlift",
            PonderIndex.scenesOf(p.getId()).get(0).schematic()));
    }

    @Test
    void recipeViewersListEachItem() {
        List<Item> items = RecipeViewerInfo.items();
        assertEquals(items, game.jei.getItemInfo().stream().map(info -> info.stack().getItem()).toList());
        List<InfoClientRecipe> pages = ItemView.collectClientRecipes();
        assertEquals(items, pages.stream().map(page -> page.content().stack().getItem()).toList());
        for (InfoClientRecipe page : pages) {
            Item item = page.content().stack().getItem();
            assertEquals(String.join("\n\n", RecipeViewerInfo.lines(item)), page.text().getString());
            assertTrue(game.jei.getItemInfo().stream().anyMatch(info -> ItemStack.isSameItem(info.stack(), page.content().stack())
                && info.description().size() == RecipeViewerInfo.lines(item).size()));
        }
    }
}
