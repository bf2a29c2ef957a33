package dev.samp.sampphysics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;
import dev.samp.sampphysics.api.UpdateChecker;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.Commands;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;
import standin.Launcher;

/** The update check asks the address its settings file names and answers the {@code updates} command node. */
class UpdateCheckerTest {
    @TempDir
    Path dir;
    private volatile String latest;

    private String check(Launcher game, String versions) throws InterruptedException {
        latest = versions;
        UpdateChecker.start("sampphysics", "SampPhysics", "http://127.0.0.1:9/unused", "sampphysics-test",
            "sampphysics-test-updates.properties", LoggerFactory.getLogger("test"));
        String answer;
        for (int i = 0; (answer = game.run("/sampphysics-test updates")).contains("not finished") && i < 200; i++) Thread.sleep(25);
        return answer;
    }

    @Test
    void checkAgainstLocalServerAnswersTheCommand() throws IOException, InterruptedException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/versions.json", exchange -> {
            byte[] body = latest.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(latest.isEmpty() ? 404 : 200, latest.isEmpty() ? -1 : body.length);
            if (!latest.isEmpty()) exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        Files.createDirectories(FabricLoader.getInstance().getConfigDir());
        Files.writeString(FabricLoader.getInstance().getConfigDir().resolve("sampphysics-test-updates.properties"),
            "check=true\naddress=http://127.0.0.1:" + http.getAddress().getPort() + "/versions.json\n");
        CommandRegistrationCallback.EVENT.register((dispatcher, context, selection) ->
            dispatcher.register(Commands.literal("sampphysics-test").then(UpdateChecker.updatesCommand("sampphysics-test"))));
        Launcher game = Launcher.start(dir.resolve("world"));
        try {
            assertEquals("SampPhysics 1.10.0 is out, this is 1.4.0: https://example.invalid/page\n",
                check(game, "{\"latest\": \"1.10.0\", \"page\": \"https://example.invalid/page\"}"));
            assertEquals("SampPhysics 1.4.0 is up to date (the newest is 1.4.0).\n", check(game, "{\"latest\": \"1.4.0\"}"));
            assertEquals("Could not check for SampPhysics updates: java.io.IOException: the server answered 404\n", check(game, ""));
        } finally {
            game.stop();
            http.stop(0);
        }
    }
}
