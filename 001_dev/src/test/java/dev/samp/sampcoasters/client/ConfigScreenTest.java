package dev.samp.sampcoasters.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.samp.sampcoasters.Config;
import dev.samp.sampcoasters.PodTestBase;
import dev.samp.sampcoasters.client.config.ConfigMenuButton;
import dev.samp.sampcoasters.client.config.SampConfigScreen;
import dev.samp.sampcoasters.client.track.ui.BrassSlider;
import dev.samp.sampcoasters.client.track.ui.BrassToggle;
import java.nio.file.Files;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import org.junit.jupiter.api.Test;
import standin.Launcher;

/** Job 30: the config screen from Mod Menu and the pause menu; edits go to the server when connected, else to the file. */
class ConfigScreenTest extends PodTestBase {
    private static void click(AbstractWidget w) {
        assertTrue(w.mouseClicked(new MouseButtonEvent(w.getX() + 1, w.getY() + 1, new MouseButtonInfo(0, 0)), false));
    }

    private static <T> T widget(Class<T> type) {
        return Minecraft.getInstance().gui.screen().children().stream().filter(type::isInstance).map(type::cast)
            .findFirst().orElseThrow();
    }

    @Test
    void opensShowsAndEdits() throws Exception {
        Minecraft mc = Minecraft.getInstance();
        game.tick(1);
        mc.gui.setScreen(Launcher.CONFIG_SCREENS.get("sampcoasters").create(null));
        assertInstanceOf(SampConfigScreen.class, mc.gui.screen());
        long controls = mc.gui.screen().children().stream()
            .filter(w -> w instanceof BrassSlider || w instanceof BrassToggle).count();
        assertEquals(Config.options().size(), controls);

        mc.gui.setScreen(new PauseScreen());
        click(widget(ConfigMenuButton.class));
        assertInstanceOf(SampConfigScreen.class, mc.gui.screen());
        boolean lock = Config.seatRestraintsLock();
        click(widget(BrassToggle.class));
        assertEquals(lock, Config.seatRestraintsLock(), "an Edit payload waits for the server's tick");
        game.tick(3);
        assertEquals(!lock, Config.seatRestraintsLock());

        game.stop();
        mc.gui.setScreen(Launcher.CONFIG_SCREENS.get("sampcoasters").create(null));
        click(widget(BrassToggle.class));
        assertEquals(lock, Config.seatRestraintsLock());
        assertTrue(Files.readString(FabricLoader.getInstance().getConfigDir().resolve("sampcoasters.properties"))
            .contains("seatRestraintsLock=" + lock));
        mc.gui.setScreen(null);
    }
}
