package dev.samp.sampphysics.save;

import dev.samp.sampphysics.Engine;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

import org.jetbrains.annotations.Nullable;

/**
 * Whether the world was played before this library. The answer is written into the world the first
 * time, so it stays the same later.
 */
public final class WorldMarker {
    private static final List<Predicate<Path>> CHECKS = new CopyOnWriteArrayList<>();
    private static volatile boolean older;
    @Nullable
    private static MinecraftServer checked;

    private WorldMarker() {
    }

    public static void addCheck(final Predicate<Path> passes) {
        CHECKS.add(passes);
    }

    public static boolean isOlder() {
        return older;
    }

    /** Reads the world's marker, or decides by the checks and writes it; once for each server. */
    public static synchronized void check(final MinecraftServer server) {
        if (checked == server) return;
        checked = server;
        final Path root = server.getWorldPath(LevelResource.ROOT);
        final Path marker = root.resolve("sampphysics").resolve("world.txt");
        try {
            if (Files.isRegularFile(marker)) {
                older = Files.readString(marker).trim().equals("older");
            } else {
                older = CHECKS.stream().anyMatch(check -> check.test(root));
                Files.createDirectories(marker.getParent());
                Files.writeString(marker, older ? "older\n" : "new\n");
            }
        } catch (IOException failed) {
            Engine.LOGGER.warn("Could not read or write the world marker {}: {}", marker, failed.toString());
        }
    }
}
