/*
 * Appends a failure's description and full stack trace to a file under the working directory, and
 * only logs a warning when the file cannot be written.
 */
package dev.samp.sampphysics.kit;

import dev.samp.sampphysics.Engine;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;

/**
 * A log of failures kept beside the game, for reports.
 */
public final class Diag {
    /**
     * A relative path, so it resolves against the process's working directory.
     */
    private static final Path FILE = Path.of(".sampphysics", "diag.log");

    private Diag() {
    }

    /**
     * Synchronized so entries from different threads never interleave in the file.
     */
    public static synchronized void log(final String what, final Throwable failure) {
        final StringWriter trace = new StringWriter();
        failure.printStackTrace(new PrintWriter(trace));
        try {
            Files.createDirectories(FILE.getParent());
            Files.writeString(FILE, LocalDateTime.now() + " " + what + "\n" + trace + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException unwritable) {
            Engine.LOGGER.warn("Could not write {}: {}", FILE, unwritable.toString());
        }
    }
}
