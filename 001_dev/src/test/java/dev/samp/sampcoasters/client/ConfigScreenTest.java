/*
 * Opens the mod's config screen three ways: through the factory the launcher keeps by mod id, from
 * the pause menu while the world runs, and again after the game stops. While connected, a click
 * sends an edit that the server applies on its tick. Once the game has stopped, clicks change the
 * config and its file at once.
 */
package dev.samp.sampcoasters.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.samp.sampcoasters.Config;
import dev.samp.sampcoasters.PodTestBase;
import dev.samp.sampcoasters.client.config.SampConfigScreen;
import dev.samp.sampcoasters.client.track.ui.BrassSlider;
import dev.samp.sampcoasters.client.track.ui.BrassToggle;
import java.nio.file.Files;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.PauseScreen;
import org.junit.jupiter.api.Test;
import standin.Launcher;

/** The config screen from Mod Menu and the pause menu; edits go to the server when connected, else to the file. */
class ConfigScreenTest extends PodTestBase {
    @Test
    void opensShowsAndEdits() throws Exception {
        Minecraft mc = Minecraft.getInstance();
        game.tick(1);
        mc.gui.setScreen(Launcher.CONFIG_SCREENS.get("sampcoasters").create(null));
        assertInstanceOf(SampConfigScreen.class, mc.gui.screen());
        long controls = mc.gui.screen().children().stream()
            .filter(w -> w instanceof BrassSlider || w instanceof BrassToggle).count();
        // There must be one slider or toggle for each config option.
        assertEquals(Config.options().size(), controls);
        run("esc");

        // The first esc closed the config screen; this one opens the pause menu.
        run("esc");
        assertInstanceOf(PauseScreen.class, mc.gui.screen());
        run("click SampCoasters Settings");
        assertInstanceOf(SampConfigScreen.class, mc.gui.screen());
        boolean lock = Config.seatRestraintsLock();
        run("click Lock Restraints");
        assertEquals(lock, Config.seatRestraintsLock(), "an Edit payload waits for the server's tick");
        assertTrue(run("click Track Span 64").contains("shows 64 blocks"));
        game.tick(5); // the server's values come back before the world closes
        assertEquals(!lock, Config.seatRestraintsLock());
        assertEquals(64, Config.maxTrackConnectionSpanBlocks());
        run("click Done");
        assertInstanceOf(PauseScreen.class, mc.gui.screen());
        run("esc");
        assertNull(mc.gui.screen());

        // With the world closed, no server takes the edits, so the screen opened below writes them
        // straight to the config.
        game.stop();
        mc.gui.setScreen(Launcher.CONFIG_SCREENS.get("sampcoasters").create(null));
        run("click Lock Restraints");
        run("click Track Span / Reset to 45");
        // Lock Restraints has now been clicked twice, once through the server and once offline, so
        // it is back at its first value.
        assertEquals(lock, Config.seatRestraintsLock());
        assertEquals(45, Config.maxTrackConnectionSpanBlocks());
        assertTrue(Files.readString(FabricLoader.getInstance().getConfigDir().resolve("sampcoasters.properties"))
            .contains("seatRestraintsLock=" + lock));
        // This leaves no screen open.
        mc.gui.setScreen(null);
    }
}
