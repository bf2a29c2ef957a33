package dev.samp.sampphysics.bridge;

import dev.samp.sampphysics.Engine;
import dev.samp.sampphysics.api.EngineHooks;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

/**
 * Finds the compiled physics library on this system, copies it out of the jar if needed, and remembers whether the
 * mod has an engine to run.
 */
public final class LibraryFile {
    /**
     * NAME must come before AVAILABLE, because load() reads it and static fields initialise in
     * text order.
     */
    private static final String NAME = name();

    /**
     * Loading runs once, when the class is first used. A failure is never retried during the run.
     */
    private static final boolean AVAILABLE = load();

    private LibraryFile() {
    }

    /**
     * Whether the native library is loaded, verified, and usable.
     */
    public static boolean available() {
        return AVAILABLE;
    }

    /**
     * Copies the bundled binary out of the jar to {@code to}.
     */
    private static void copyBundled(final Path to) throws IOException {
        final String resource = "/natives/sampphysics/" + NAME;

        try (final InputStream in = LibraryFile.class.getResourceAsStream(resource)) {
            if (in == null) {
                throw new FileNotFoundException("this jar has no build of the physics library for this system (" + resource + ")");
            }
            // REPLACE_EXISTING overwrites a copy left by an earlier run, so the jar's build is
            // what gets loaded.
            Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static boolean load() {
        final String system = System.getProperty("os.name") + " " + System.getProperty("os.arch");
        // When this property is set, the library on disk at that path is loaded as it is and never
        // unpacked.
        final String overridePath = System.getProperty("sampphysics.engine.library");
        Path file = overridePath != null ? Path.of(overridePath) : Path.of(".sampphysics", "natives", NAME);

        try {
            if (overridePath == null) {
                file = unpack(file);
            }
            // System.load needs an absolute path.
            System.load(file.toAbsolutePath().toString());

            // This asks the loaded binary its version. A mismatch fails the load just like a
            // missing file.
            final int version = NativeEngine.version();
            if (version != NativeEngine.VERSION) {
                throw new IllegalStateException("the library is version " + version + ", this build needs " + NativeEngine.VERSION);
            }
        } catch (Throwable loadingFailed) {
            // Paths are shortened so the message does not show the user's directories.
            final String reason = withoutHome(String.valueOf(loadingFailed));
            // This status is what an addon can read about why physics is off.
            EngineHooks.physicsStatus = NAME + " FAILED on " + system + ": " + reason;
            Engine.LOGGER.error(
                    "SampPhysics could not load its physics library {} on {} ({}). Physics is off: pods stay where they are and nothing is lost. " + "Please report this with your logs.",
                    withoutHome(file.toAbsolutePath().toString()),
                    system,
                    reason);
            // Returning false keeps physics off for the rest of the run.
            return false;
        }

        EngineHooks.physicsStatus = NAME + " version " + NativeEngine.VERSION + " loaded";
        Engine.LOGGER.info(
                "SampPhysics physics library {} version {} loaded from {} on {}",
                NAME,
                NativeEngine.VERSION,
                withoutHome(file.toAbsolutePath().toString()),
                system);
        return true;
    }

    /**
     * The binary name for the system the mod is running on.
     */
    private static String name() {
        final String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        final String rawArch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        // Any architecture with "arm" or "aarch64" in its name maps to aarch64. Every other one,
        // for example amd64, maps to x86_64.
        final String arch = (rawArch.contains("aarch64") || rawArch.contains("arm")) ? "aarch64" : "x86_64";

        if (os.contains("mac") || os.contains("darwin")) {
            return "sampphysics_engine_" + arch + "_macos.dylib";
        } else if (os.contains("win")) {
            return "sampphysics_engine_" + arch + "_windows.dll";
        } else {
            // Any system not matched above gets the Linux build name.
            return "sampphysics_engine_" + arch + "_linux.so";
        }
    }

    /**
     * Copies the bundled binary to the given file, overwriting what is there; if that fails, copies it to a new file
     * beside it instead.
     */
    private static Path unpack(final Path file) throws IOException {
        final Path dir = file.getParent();

        // The natives directory is created first, so the copy has somewhere to go.
        Files.createDirectories(dir);
        try {
            copyBundled(file);
            return file;
        } catch (final IOException inUse) {
            // The file may be locked by a running copy; use a fresh name.
            final Path spare = dir.resolve(System.nanoTime() + "_" + NAME);
            // The nanoTime prefix gives a name such as 123456789_ followed by NAME. If this copy
            // also fails, the IOException goes up to load().
            copyBundled(spare);
            return spare;
        }
    }

    /**
     * Shortens the working directory to "." and the home directory to "~" in the given text.
     */
    private static String withoutHome(final String reason) {
        // The working directory is replaced first. It often sits under home, and replacing home
        // first would leave it unmatched.
        String shown = reason.replace(Path.of("").toAbsolutePath().toString(), ".");
        final String home = System.getProperty("user.home");
        // An empty home would match everywhere, so it is skipped.
        if (home != null && !home.isEmpty()) {
            shown = shown.replace(home, "~");
        }
        return shown;
    }
}
