package dev.samp.sampcoasters;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One place to log irregular coaster runtime problems: the `SampCoasters`
 * console, and a rate-limited section in .sampcoasters/coaster_diag.log
 * (survives crashes; stack traces whenever a throwable is given).
 *
 * Never throws.
 */
public final class CoasterDiag {

	private CoasterDiag() {
	}

	private static final File FILE = new File(".sampcoasters/coaster_diag.log");
	private static final long REPEAT_MS = 30_000;
	/**
	 * This cap is for the whole session: written is never reset, so after 400 entries nothing more
	 * reaches the console, the file or recent().
	 */
	private static final int MAX_ENTRIES = 400;
	private static final int RECENT = 8;

	private static final Logger LOG =
			LoggerFactory.getLogger("SampCoasters");

	// Guarded by the class lock.
	private static final Map<String, Long> LAST = new HashMap<>();
	private static final ArrayDeque<String> RECENT_LINES = new ArrayDeque<>();
	private static int written;

	/** Logs an irregular event; a throwable other than a bare Throwable is logged as a warning with its stack. */
	public static synchronized void log(String tag, Throwable t) {
		try {
			long now = System.currentTimeMillis();
			Long last = LAST.get(tag);
			// Stop after MAX_ENTRIES entries, and drop repeats of a tag within REPEAT_MS.
			if (written >= MAX_ENTRIES) return;
			// The throttle works per tag, so tags with varying text, such as positions, are rarely
			// throttled.
			if (last != null && now - last < REPEAT_MS) return;
			// Clearing drops every timestamp, so tags throttled before the clear can log again
			// straight away.
			if (LAST.size() > 1024) LAST.clear();
			LAST.put(tag, now);
			written++;

			// A bare Throwable only carries a stack trace into the file. The console still logs it
			// at info level, or as a hang warning.
			boolean error = t != null && t.getClass() != Throwable.class;

			String line = LocalTime.now().withNano(0) + " " + tag
					+ (error ? " (" + t + ")" : "");
			// Keeps at most RECENT (8) lines, oldest first.
			RECENT_LINES.addLast(line);
			while (RECENT_LINES.size() > RECENT) RECENT_LINES.removeFirst();

			// SLF4J treats the trailing throwable, the one without a placeholder, as the exception
			// and prints its stack.
			if (error) LOG.warn("[SampCoasters] problem: {}", tag, t);
			else if (tag.startsWith("[HANG]")) LOG.warn("[SampCoasters] {} (thread dump in .sampcoasters/coaster_diag.log)", tag);
			else LOG.info("[SampCoasters] {}", tag);

			File parent = FILE.getParentFile();
			if (parent != null) parent.mkdirs();
			// The file is opened in append mode and closed after each entry, so written lines are
			// already flushed if the game crashes.
			try (PrintWriter w = new PrintWriter(new FileWriter(FILE, true))) {
				w.println("[" + LocalDateTime.now() + "] " + tag);
				if (t != null) t.printStackTrace(w);
			}
		} catch (Throwable ignored) {
			// Diagnostics are best-effort.
		}
	}

	/** Logs a plain irregular event. */
	public static void log(String tag) {
		log(tag, null);
	}

	/** The last few problems this session, oldest first, for the crash report. */
	public static synchronized List<String> recent() {
		return List.copyOf(RECENT_LINES);
	}
}
