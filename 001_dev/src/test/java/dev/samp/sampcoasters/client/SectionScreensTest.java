package dev.samp.sampcoasters.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;
import dev.samp.sampcoasters.PodTestBase;
import dev.samp.sampcoasters.client.track.NodeSectionsScreen;
import dev.samp.sampcoasters.client.track.PoweredSectionScreen;
import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlockEntity;
import dev.samp.sampcoasters.track.effector.section.PoweredSection;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/**
 * The node sections screen lists an anchor's sections; its settings button opens the section menu's screen,
 * whose controls send their payloads and whose ghost slots take link items; the menu closes when its anchor goes.
 */
class SectionScreensTest extends PodTestBase {
    private static PoweredSection section(CoasterAnchorpointBlockEntity anchor) {
        return anchor.poweredSections().get(0);
    }

    @Test
    void listsOpensAndSends() {
        BlockPos at = new BlockPos(0, 63, 2), end = new BlockPos(0, 63, 8);
        track(at, end);
        run("give minecraft:red_dye 5");
        run("give sampcoasters:station_controller");
        use(at);
        game.tick(10);
        use(end);
        game.tick(5);
        CoasterAnchorpointBlockEntity anchor = (CoasterAnchorpointBlockEntity) level().getBlockEntity(at);
        assertEquals(1, anchor.poweredSections().size());

        use(at); // with the emptied hand
        assertInstanceOf(NodeSectionsScreen.class, Minecraft.getInstance().gui.screen());
        assertTrue(run("screen").contains("Station Controller, 6 blocks: 100%"));
        run("click Settings");
        game.tick(3);
        assertInstanceOf(PoweredSectionScreen.class, Minecraft.getInstance().gui.screen());

        run("click Sounds");
        run("click Strength 50");
        game.tick(3);
        assertEquals(1, section(anchor).settings().flags() & 1, "sounds off");
        assertEquals(50, section(anchor).percent());

        // the dye (hotbar slot 1 = menu slot 28) picked up and set as the first ghost, which takes one of it
        run("slot 28");
        run("slot 36");
        game.tick(2);
        assertSame(Items.RED_DYE, section(anchor).settings().frequency(0).getItem());
        assertTrue(section(anchor).settings().paid(0));
        assertTrue(run("screen").contains("slot 36: 1 minecraft:red_dye"));
        run("slot 28"); // the rest put back
        // a shift-click moves one into the next free ghost
        InputConstants.setKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT, true);
        try {
            run("slot 28");
        } finally {
            InputConstants.setKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT, false);
        }
        game.tick(2);
        assertSame(Items.RED_DYE, section(anchor).settings().frequency(1).getItem());
        assertEquals(3, game.player.getInventory().getItem(1).getCount());

        run("break " + xyz(at));
        game.tick(2);
        assertNull(Minecraft.getInstance().gui.screen(), "the menu closes with its anchor");
    }
}
