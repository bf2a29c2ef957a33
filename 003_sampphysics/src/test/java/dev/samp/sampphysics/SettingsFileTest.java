package dev.samp.sampphysics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.samp.sampphysics.api.SettingsFile;
import dev.samp.sampphysics.render.RenderMode;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A commented settings file read and written back, refusing what is out of range or does not read. */
class SettingsFileTest {
    @TempDir
    Path dir;

    @Test
    void roundTripKeepsGoodValuesAndRefusesBadOnes() throws IOException {
        SettingsFile.Builder builder = new SettingsFile.Builder();
        SettingsFile.NumberSetting speed = builder.explain("How fast.").addRange("speed", 1.5, 0.0, 10.0);
        SettingsFile.WholeNumberSetting count = builder.addRange("count", 3, 1, 8);
        SettingsFile.OnOffSetting lock = builder.addSwitch("lock", true);
        SettingsFile.ChoiceSetting<RenderMode> mode = builder.addChoice("renderMode", RenderMode.GAME, RenderMode.values());
        SettingsFile settings = builder.build();
        Path file = dir.resolve("config/test.properties");

        settings.load(file);
        String written = Files.readString(file);
        assertTrue(written.contains("# How fast.\n# A number from 0.0 to 10.0, default 1.5\nspeed=1.5\n"), written);
        assertTrue(settings.set("renderMode", "MESH") && settings.set("lock", "false"));
        assertFalse(settings.set("count", "9"));
        settings.writeOut(file);
        settings.load(file);
        assertEquals(Map.of("speed", "1.5", "count", "3", "lock", "false", "renderMode", "mesh"), settings.values());

        Files.writeString(file, "speed=12\ncount=two\nlock=false\nrenderMode=mesh\n");
        settings.load(file);
        assertEquals(1.5, speed.get());
        assertEquals(3, count.get());
        assertEquals(false, lock.get());
        assertEquals(RenderMode.MESH, mode.get());
        // The refused values are written over with the ones kept.
        assertTrue(Files.readString(file).contains("speed=1.5\n") && Files.readString(file).contains("count=3\n"));
    }
}
