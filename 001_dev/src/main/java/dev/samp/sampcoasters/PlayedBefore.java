package dev.samp.sampcoasters;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Whether a world already holds SampCoasters saved data, either in its root {@code data/sampcoasters/}
 * directory or in that directory of any dimension under {@code dimensions/<namespace>/<level>/}.
 */
final class PlayedBefore {
    private PlayedBefore() {}

    /**
     * Returns true on the first match. The root data directory is checked first, then only
     * directories exactly two levels below dimensions/. Files at either level are filtered out.
     */
    static boolean test(Path world) {
        if (Files.isDirectory(world.resolve("data").resolve("sampcoasters"))) return true;
        final Path dimensions = world.resolve("dimensions");
        if (!Files.isDirectory(dimensions)) return false;
        try (DirectoryStream<Path> namespaces = Files.newDirectoryStream(dimensions, Files::isDirectory)) {
            for (Path namespace : namespaces) {
                try (DirectoryStream<Path> levels = Files.newDirectoryStream(namespace, Files::isDirectory)) {
                    for (Path level : levels) {
                        if (Files.isDirectory(level.resolve("data").resolve("sampcoasters"))) return true;
                    }
                }
            }
        } catch (IOException unreadable) {
            // An unreadable world counts as not played before.
            return false;
        }
        return false;
    }
}
