package dev.samp.sampcoasters;

import dev.samp.sampphysics.api.SettingsFile;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.function.Supplier;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One place that gathers what a bug report needs to show up with: the
 * versions, the machine, which shader pack is running, the other mods that
 * touch coaster territory, the settings someone has moved off their default,
 * and where to report.
 */
public final class BugReportInfo {

	private BugReportInfo() {
	}

	/** The mods a coaster problem is usually co-caused by or needs for a report. */
	private static final String[] RELATED = {
			"sodium", "iris", "lithium", "c2me", "moonrise", "scalablelux",
			"starlight", "distanthorizons", "voxy", "nvidium", "immediatelyfast",
			"entityculling", "modernfix", "ferritecore", "krypton", "railways",
			"immersive_portals", "valkyrienskies", "flywheel", "polymer"
	};

	private static final Logger LOG = LoggerFactory.getLogger("SampCoasters");

	/** The physics library status, so reports say which library is running. */
	public static volatile String physics = "not started yet";
	/** The GPU name; empty until it is set. */
	public static volatile String gpu = "";
	/** Set once the config is loaded; before that settings() reports it as not loaded. */
	public static volatile boolean configReady;

	/** Everything about which version of what is on this machine, on one line. */
	public static String header() {
		// version() gives "?" for any id that is not loaded. maxMemory() is in bytes and >> 20
		// turns it into MiB, e.g. 4294967296 >> 20 = 4096.
		return "SampCoasters " + version("sampcoasters")
				+ " on Minecraft " + version("minecraft")
				+ ", Fabric Loader " + version("fabricloader")
				+ ", Fabric API " + version("fabric-api")
				+ ", Create Fly " + version("create")
				+ " | Java " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")"
				+ " | " + System.getProperty("os.name") + " " + System.getProperty("os.version")
				+ " " + System.getProperty("os.arch")
				+ " | " + Runtime.getRuntime().availableProcessors() + " cores"
				+ ", " + (Runtime.getRuntime().maxMemory() >> 20) + " MB max memory";
	}

	/** Which of our neighbours are loaded, with versions. */
	public static String mods() {
		var found = new ArrayList<String>();
		// Only the ids in RELATED are looked up, and they are listed in array order; mods not on
		// the list only show up in the total.
		for (var id : RELATED) {
			FabricLoader.getInstance().getModContainer(id).ifPresent(c ->
					found.add(id + " " + c.getMetadata().getVersion().getFriendlyString()));
		}
		// The total counts every loaded mod container, not just the ones found above.
		int total = FabricLoader.getInstance().getAllMods().size();
		return (found.isEmpty() ? "none of the usual suspects" : String.join(", ", found))
				+ " (" + total + " mods total)";
	}

	/**
	 * The shader pack that is set in Iris's config, and whether it is switched on:
	 * `shaderPack=` is the pack name, `enableShaders=` is the on/off switch.
	 */
	public static String shaders() {
		if (!FabricLoader.getInstance().isModLoaded("iris")) return "no Iris";
		var file = FabricLoader.getInstance().getConfigDir().resolve("iris.properties");
		var p = new Properties();
		try (Reader r = Files.newBufferedReader(file)) {
			p.load(r);
		} catch (Exception e) {
			// A missing or unreadable iris.properties ends up here, as does any other read
			// failure.
			return "Iris, pack unknown";
		}
		var pack = p.getProperty("shaderPack", "");
		// enableShaders counts as on when it is absent. Any value other than "true" (in any case)
		// counts as off.
		boolean on = Boolean.parseBoolean(p.getProperty("enableShaders", "true"));
		return pack.isEmpty() ? "Iris, no pack" : "Iris pack " + pack + (on ? " (on)" : " (off)");
	}

	/** Only the settings somebody changed. Reports do not need the ones left alone. */
	public static String settings() {
		// configReady is volatile because this can run on a different thread from the one that
		// loads the config.
		if (!configReady) return "not loaded yet";
		var changed = new ArrayList<String>();
		try {
			for (var o : Config.options()) {
				// Objects.equals keeps a null current or default value from throwing.
				if (!Objects.equals(o.value().get(), o.value().standard()))
					changed.add(o.pathTo() + "=" + o.value().get());
			}
		} catch (Throwable t) {
			// Never let this throw.
			return "unreadable";
		}
		return changed.isEmpty() ? "all default" : String.join(", ", changed);
	}

	/** Writes the bug-report info to the log. */
	public static void logStartup(String side) {
		try {
			LOG.info("[SampCoasters] ---- info for bug reports ({}) ----", side);
			LOG.info("[SampCoasters] {}", header());
			// The GPU is only set on the client, so a server log never gets the GPU or shaders
			// line.
			if (!gpu.isEmpty()) LOG.info("[SampCoasters] GPU: {} | shaders: {}", gpu, shaders());
			LOG.info("[SampCoasters] Related mods: {}", mods());
			LOG.info("[SampCoasters] Changed settings: {}", settings());
			LOG.info("[SampCoasters] Report problems at {} with this log", issues());
		} catch (Throwable t) {
			// Never let this throw.
		}
	}

	/** The page problems are reported on, from the mod's contact info. */
	public static String issues() {
		// Used when the mod declares no "issues" contact.
		return net.fabricmc.loader.api.FabricLoader.getInstance()
				.getModContainer("sampcoasters")
				.flatMap(c -> c.getMetadata().getContact().get("issues"))
				.orElse("the SampCoasters CurseForge page");
	}

	/** The lines printed into the "Details" of the in-game crash screen. */
	public static String crashSection() {
		var b = new StringBuilder();
		// Each part is built separately, so one failing part shows as its exception's class name
		// and the other lines still print.
		line(b, BugReportInfo::header);
		line(b, () -> "Physics library: " + physics);
		line(b, () -> gpu.isEmpty() ? "Shaders: " + shaders() : "GPU: " + gpu + " | shaders: " + shaders());
		line(b, () -> "Related mods: " + mods());
		line(b, () -> "Changed settings: " + settings());
		line(b, () -> "Report problems at: " + issues());
		var recent = CoasterDiag.recent();
		if (!recent.isEmpty()) {
			// Uses the same two-tab indent as line() so these entries line up with the rest.
			b.append("\n\t\tRecent problems:");
			for (var r : recent) b.append("\n\t\t  ").append(r);
		}
		return b.toString();
	}

	private static void line(StringBuilder b, Supplier<String> part) {
		String s;
		try {
			s = part.get();
		} catch (Throwable t) {
			// For example "(NullPointerException)"; the message and stack are left out to keep the
			// crash screen short.
			s = "(" + t.getClass().getSimpleName() + ")";
		}
		b.append("\n\t\t").append(s);
	}

	private static String version(String id) {
		return FabricLoader.getInstance().getModContainer(id)
				.map(ModContainer::getMetadata)
				.map(m -> m.getVersion().getFriendlyString())
				.orElse("?");
	}
}
