/*
 * Checks for a newer version of a mod on a daemon thread and keeps the outcome as a line of text
 * for that mod's updates command. start records the mod's version, registers the checker under the
 * command root, reads or creates a small settings file, and unless checks are off starts fetch,
 * which requests the address, compares its latest with the current version and stores the verdict
 * in found. updatesCommand looks the checker up by command root when the command runs and sends
 * whatever found holds then.
 */
package dev.samp.sampphysics.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.SemanticVersion;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;

/**
 * Looks in the background whether a newer version of a mod is out, and answers the mod's
 * {@code updates} command with what it found. The address answers with JSON such as
 * {@code {"latest": "1.5.0", "page": "https://..."}}.
 */
public final class UpdateChecker {
    /**
     * Shared by the starting code and the command; a later start under the same command root
     * replaces the checker.
     */
    private static final Map<String, UpdateChecker> BY_COMMAND = new ConcurrentHashMap<>();

    private final String name;
    private final String current;
    /**
     * Volatile because the check thread writes it while the command reads it on the server's
     * thread.
     */
    private volatile String found = "The update check has not finished yet.";

    private UpdateChecker(final String name, final String current) {
        this.name = name;
        this.current = current;
    }

    /**
     * Starts the check of a mod, unless its settings file (under the config folder) turns it off; the
     * file's {@code address} points the check elsewhere.
     */
    public static void start(final String modId, final String name, final String address, final String commandRoot,
                             final String fileName, final Logger logger) {
        // A mod that is not loaded counts as version "0".
        final String current = FabricLoader.getInstance().getModContainer(modId)
                .map(mod -> mod.getMetadata().getVersion().getFriendlyString()).orElse("0");
        final UpdateChecker checker = new UpdateChecker(name, current);
        BY_COMMAND.put(commandRoot, checker);
        final Path file = FabricLoader.getInstance().getConfigDir().resolve(fileName);
        final Properties settings = new Properties();
        // Defaults set before loading, so keys the file lacks keep them.
        settings.setProperty("check", "true");
        settings.setProperty("address", address);
        try {
            if (Files.isRegularFile(file)) {
                try (Reader in = Files.newBufferedReader(file)) {
                    settings.load(in);
                }
            } else {
                Files.createDirectories(file.getParent());
                Files.writeString(file, "# Whether " + name + " looks for newer versions when the game starts\ncheck=true\n"
                        + "# Where it looks: an address answering {\"latest\": \"1.2.3\", \"page\": \"...\"}\naddress=" + address + "\n");
            }
        } catch (IOException | IllegalArgumentException broken) {
            // Only logged; the defaults above still hold, so the check goes on.
            logger.warn("Could not use the update settings {}: {}", file, broken.toString());
        }
        // Anything but "true" in any case turns checks off, "yes" included.
        if (!Boolean.parseBoolean(settings.getProperty("check").trim())) {
            checker.found = "Update checks are off in " + fileName + ".";
            return;
        }
        final Thread thread = new Thread(() -> checker.fetch(settings.getProperty("address").trim(), logger), name + " update check");
        // A daemon thread does not keep the JVM alive if the check is still waiting when the game
        // closes.
        thread.setDaemon(true);
        thread.start();
    }

    /** The {@code updates} command node, telling what the check of that command's mod found. */
    public static LiteralArgumentBuilder<CommandSourceStack> updatesCommand(final String commandRoot) {
        return Commands.literal("updates").executes(context -> {
            final UpdateChecker checker = BY_COMMAND.get(commandRoot);
            final String line = checker == null ? "No update check was started." : checker.found;
            context.getSource().sendSuccess(() -> Component.literal(line), false);
            return 1;
        });
    }

    private void fetch(final String address, final Logger logger) {
        // Both the connection and the whole request give up after ten seconds; try-with-resources
        // closes the client afterwards.
        try (HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).followRedirects(HttpClient.Redirect.NORMAL).build()) {
            final HttpResponse<String> answer = http.send(HttpRequest.newBuilder(URI.create(address)).timeout(Duration.ofSeconds(10)).build(),
                    HttpResponse.BodyHandlers.ofString());
            // Any status but 200 ends up in the catch below as a failure message.
            if (answer.statusCode() != 200) throw new IOException("the server answered " + answer.statusCode());
            final JsonObject versions = JsonParser.parseString(answer.body()).getAsJsonObject();
            final String latest = versions.get("latest").getAsString();
            // With latest "1.5.0" and current "1.4.2" the comparison is above zero and the newer
            // version is reported; an equal or older latest counts as up to date.
            if (SemanticVersion.parse(latest).compareTo(SemanticVersion.parse(current)) > 0) {
                found = name + " " + latest + " is out, this is " + current + ": "
                        + (versions.has("page") ? versions.get("page").getAsString() : address);
                logger.info(found);
            } else {
                found = name + " " + current + " is up to date (the newest is " + latest + ").";
            }
        } catch (Exception failed) {
            found = "Could not check for " + name + " updates: " + failed;
            logger.warn(found);
        }
    }
}
