/*
 * Runs /sampcoasters as the in-game player types it and checks the exact replies: which
 * subcommands need operator rights, the carts list, the config subcommand against its properties
 * file on disk, and the update check. Operator rights are taken away for one test and given back
 * in a finally block. The update check's other answers are reached by startWithUpdatesAt, which
 * starts a separate Java process with its own config folder, and updates, which types into that
 * process's standard input and reads its standard output.
 */
package dev.samp.sampcoasters.command;

import static org.junit.jupiter.api.Assertions.*;

import dev.samp.sampcoasters.Config;
import dev.samp.sampcoasters.LocalUpdateServer;
import dev.samp.sampcoasters.PodTestBase;
import dev.samp.sampcoasters.track.cart.CoasterCartSpawner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.Launcher;

/** /sampcoasters typed by the player. */
class CoasterCommandsTest extends PodTestBase {
    /**
     * Ticks the shared game once before any test in this class runs.
     */
    @BeforeAll static void joined() { game.tick(1); }

    @Test void statusAndHelpForEveryoneTheRestForGamemasters() {
        // Checked while the player is still an operator, since info is refused below once rights
        // are taken away.
        assertTrue(game.run("/sampcoasters info").contains("\nReport problems at: "));
        game.server.getPlayerList().deop(game.player.nameAndId());
        try {
            assertTrue(game.run("/sampcoasters").startsWith("SampCoasters 1.4.0, physics: "));
            assertEquals(game.run("/sampcoasters"), game.run("/sampcoasters status"));
            // A non-operator's help reply has seven lines.
            assertEquals(7, game.run("/sampcoasters help").lines().count());
            for (String gated : List.of("info", "carts", "reload", "config")) {
                // Without rights these subcommands are not offered at all: the reply is the
                // parser's incorrect-argument error, not a permission message.
                assertTrue(game.run("/sampcoasters " + gated).startsWith("Incorrect argument for command"), gated);
            }
        } finally {
            // Level 4 is given back even when an assertion fails, so the other tests keep full
            // rights.
            game.server.getPlayerList().op(game.player.nameAndId(), 4);
        }
    }

    @Test void cartsListsTheNearestTwentyUnderTheTotal() {
        assertEquals("No coaster carts are loaded\n", game.run("/sampcoasters carts"));
        // Spawns 22 carts at x = 3i + 5 for i from 21 down to 0, so x runs 5, 8, … 68; the nearest
        // twenty are i = 0 to 19, x from 5 to 62.
        for (int i = 21; i >= 0; i--) {
            assertNotNull(CoasterCartSpawner.spawnMinimalContraption(game.player.level(), new Vec3(3 * i + 5, 64, 0), new Quaterniond()));
        }
        List<String> lines = game.run("/sampcoasters carts").lines().toList();
        // One header line plus twenty cart lines; the two farthest carts are left out.
        assertEquals(21, lines.size());
        assertEquals("22 carts, nearest 20:", lines.get(0));
        // Positions are given at block centres, and the two distances differ by 57 = 3 × 19, the x
        // gap from the first listed cart to the twentieth.
        assertEquals("5.5 64.5 0.5 (5.0 blocks away)", lines.get(1));
        assertEquals("62.5 64.5 0.5 (62.0 blocks away)", lines.get(20));
        List<Player.Message> got = game.player.messages;
        // The last twenty chat messages are the cart lines, so size minus 20 is the nearest cart;
        // clicking it suggests a teleport one block above the listed y (65.5 against 64.5).
        assertEquals(new ClickEvent.SuggestCommand("/tp @s 5.5 65.5 0.5"), got.get(got.size() - 20).text().getStyle().getClickEvent());
    }

    @Test void configShowsChangesResetsAndReloadsTheFile() throws Exception {
        Path file = FabricLoader.getInstance().getConfigDir().resolve("sampcoasters.properties");
        // Each key in the file is preceded by comment lines giving its description, its range and
        // its default.
        assertTrue(Files.readString(file).contains("\n# Maximum straight-line distance between coaster anchorpoints when placing track"
            + " (blocks).\n# A whole number from 1 to 128, default 45\nmaxTrackConnectionSpanBlocks=45\n"), "each setting is explained in the file");
        String list = game.run("/sampcoasters config");
        assertEquals(9, list.lines().count());
        assertTrue(list.contains("\nmaxTrackConnectionSpanBlocks = 45 (default 45)\n"));
        assertEquals("maxTrackConnectionSpanBlocks = 45 (default 45)\nRange: 1 to 128\n"
            + "Maximum straight-line distance between coaster anchorpoints when placing track (blocks).\n",
            game.run("/sampcoasters config maxTrackConnectionSpanBlocks"));
        // A true/false setting shows no Range line.
        assertFalse(game.run("/sampcoasters config seatRestraintsLock").contains("Range"));

        assertEquals("maxTrackConnectionSpanBlocks set to 60 (was 45)\n", game.run("/sampcoasters config maxTrackConnectionSpanBlocks 60"));
        assertTrue(Files.readString(file).contains("\nmaxTrackConnectionSpanBlocks=60\n"));
        // This overwrites the local values with 128; reading 60 after one tick shows the server's
        // values replace them.
        Config.applyServerLimits(128, 7); // the client's own copy, until the server's values arrive
        game.tick(1);
        assertEquals(60, Config.maxTrackConnectionSpanBlocks());

        assertEquals("Unknown setting: bogus\n", game.run("/sampcoasters config bogus 3"));
        // 129 is one past the top of the 1 to 128 range.
        assertEquals("Bad value for maxTrackConnectionSpanBlocks\n", game.run("/sampcoasters config maxTrackConnectionSpanBlocks 129"));
        assertEquals("Bad value for seatRestraintsLock\n", game.run("/sampcoasters config seatRestraintsLock yes"));
        // reset brings back the default, reports the old value and rewrites the file.
        assertEquals("maxTrackConnectionSpanBlocks set to 45 (was 60)\n", game.run("/sampcoasters config maxTrackConnectionSpanBlocks reset"));
        assertTrue(Files.readString(file).contains("\nmaxTrackConnectionSpanBlocks=45\n"));

        // a value out of range in the file is refused on reload: the default stays and is written back over it
        Files.writeString(file, Files.readString(file).replace("seatRestraintsLock=true", "seatRestraintsLock=false")
            .replace("maxTrackConnectionSpanBlocks=45", "maxTrackConnectionSpanBlocks=129"));
        assertEquals("SampCoasters config reloaded\n", game.run("/sampcoasters reload"));
        assertFalse(Config.seatRestraintsLock());
        assertTrue(game.run("/sampcoasters config maxTrackConnectionSpanBlocks").startsWith("maxTrackConnectionSpanBlocks = 45 (default 45)\n"));
        assertTrue(Files.readString(file).contains("\nmaxTrackConnectionSpanBlocks=45\n"));
        // The reset answering "set to true (was false)" confirms the reload had applied false and
        // that the default is true.
        assertEquals("seatRestraintsLock set to true (was false)\n", game.run("/sampcoasters config seatRestraintsLock reset"));
    }

    @Test void updatesTellsWhatTheCheckFound() throws InterruptedException {
        String found = game.run("/sampcoasters updates");
        // The check runs in the background; the command is asked again up to 100 times, 100 ms
        // apart, while its reply still says "not finished".
        for (int i = 0; i < 100 && found.contains("not finished"); i++, Thread.sleep(100)) found = game.run("/sampcoasters updates");
        assertEquals("SampCoasters " + LocalUpdateServer.LATEST + " is out, this is 1.4.0: " + LocalUpdateServer.page + "\n", found);
    }

    /** The check's other answers: the program started anew, as a user starts it, with the address in its file edited. */
    @Test void updatesTellsWhenUpToDateOrTheServerRefuses() throws Exception {
        // Both processes are started before either is read, so they start up side by side.
        Process current = startWithUpdatesAt(LocalUpdateServer.base + "/current.json");
        Process missing = startWithUpdatesAt(LocalUpdateServer.base + "/missing.json");
        try {
            assertEquals("SampCoasters 1.4.0 is up to date (the newest is 1.4.0).", updates(current));
            assertEquals("Could not check for SampCoasters updates: java.io.IOException: the server answered 404", updates(missing));
        } finally {
            // Destroyed in finally in case updates throws before it has sent stop.
            current.destroy();
            missing.destroy();
        }
    }

    static Process startWithUpdatesAt(String address) throws IOException {
        // Each process gets its own temporary game folder, whose config folder holds only the
        // updates file with the check on and the address pointing at the local server.
        Path home = Files.createTempDirectory(dir, "game");
        Files.createDirectories(home.resolve("config"));
        Files.writeString(home.resolve("config/sampcoasters-updates.properties"), "check=true\naddress=" + address + "\n");
        // Runs the same Java and class path as the tests with Launcher as the main class; standard
        // error is discarded so an unread pipe cannot fill and stall the child.
        return new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "--enable-native-access=ALL-UNNAMED",
            "-Dfabric.configDir=" + home.resolve("config"), "-cp", System.getProperty("java.class.path"), Launcher.class.getName(),
            home.resolve("world").toString()).directory(home.toFile()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
    }

    /** Types /sampcoasters updates once the world is open, until the check has finished, then stop; returns the answer. */
    static String updates(Process game) throws Exception {
        BufferedReader out = game.inputReader();
        Writer in = game.outputWriter();
        // Skips output until the world-open line, and stops early if the stream ends.
        for (String line; (line = out.readLine()) != null && !line.startsWith("World open"); ) { }
        String answer = "not finished";
        for (int i = 0; i < 100 && answer.contains("not finished"); i++, Thread.sleep(100)) {
            in.write("/sampcoasters updates\n");
            in.flush();
            // String.valueOf turns a null read (output ended) into "null", which lacks "not
            // finished" and so ends the loop.
            answer = String.valueOf(out.readLine());
        }
        in.write("stop\n");
        in.flush();
        // Waits for the process to exit after stop before returning the answer.
        game.waitFor();
        return answer;
    }
}
