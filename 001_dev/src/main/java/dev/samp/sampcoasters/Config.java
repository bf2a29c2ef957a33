/*
 * Declares the coaster tuning settings on one SettingsFile builder and serves them through SPEC.
 * Each static field's initializer adds one setting to BUILDER, and SPEC is built after them by
 * Java's textual order of static initializers, so a new setting must be declared above SPEC. Local
 * edits through set() are written to sampcoasters.properties in the Fabric config directory, while
 * values applied from the other side or from server limits change only the values held in memory.
 * The typed getters read the current in-memory values.
 */
package dev.samp.sampcoasters;

import dev.samp.sampphysics.api.SettingsFile;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Coaster tuning, declared as settings of one spec and kept in one file.
 */
public final class Config {

	private Config() {
	}

	private static final SettingsFile.Builder BUILDER = new SettingsFile.Builder();

	/**
	 * addRange takes the key, the default, then the minimum and maximum: here the default is 1.0
	 * within 0.0 to 1.0, and the track span below defaults to 45 within 1 to 128.
	 */
	public static final SettingsFile.NumberSetting UNIVERSAL_DRAG_COMPENSATION_FRACTION = BUILDER
			.explain("Fraction of dimension universal drag to compensate for engaged coaster carts and rivets hosted on cart pods (0–1).",
					"Higher resists damping more; values near 1 can overshoot when contacts share the same sub-step.")
			.addRange("universalDragCompensationFraction", 1.0, 0.0, 1.0);

	public static final SettingsFile.NumberSetting MAX_CHAIN_LIFT_SPAN_BLOCKS = BUILDER
			.explain("Maximum chain lift span length along the track centerline (blocks).")
			.addRange("maxChainLiftSpanBlocks", 128.0, 1.0, 384.0);

	public static final SettingsFile.WholeNumberSetting MAX_TRACK_CONNECTION_SPAN_BLOCKS = BUILDER
			.explain("Maximum straight-line distance between coaster anchorpoints when placing track (blocks).")
			.addRange("maxTrackConnectionSpanBlocks", 45, 1, 128);

	public static final SettingsFile.NumberSetting MAX_BALLOON_PAYLOAD_MASS = BUILDER
			.explain("Most weight (in physics mass units) a balloon can help hold up at its tether.",
					"Applies weight compensation only — does not change empty-balloon hover rise rate.")
			.addRange("maxBalloonPayloadMass", 128.0, 0.0, 512.0);

	public static final SettingsFile.NumberSetting EFFECTOR_BOOST_ACCELERATION = BUILDER
			.explain("Powered-track boost acceleration at full strength (blocks/second^2). A cart crossing a boost curve gains this much speed per second.")
			.addRange("effectorBoostAcceleration", 16.0, 0.0, 400.0);

	public static final SettingsFile.NumberSetting EFFECTOR_MAX_SPEED = BUILDER
			.explain("Maximum along-track speed a boost curve drives a cart to (blocks/second).")
			.addRange("effectorMaxSpeed", 40.0, 0.0, 200.0);

	public static final SettingsFile.NumberSetting EFFECTOR_BRAKE_DECELERATION = BUILDER
			.explain("Powered-track brake deceleration at full strength (blocks/second^2).")
			.addRange("effectorBrakeDeceleration", 24.0, 0.0, 400.0);

	public static final SettingsFile.OnOffSetting SEAT_RESTRAINTS_LOCK = BUILDER
			.explain("Lock seat restraints while the coaster moves, so riders stay in until it stops at a station.",
					"If false, restraints still come down during the ride, but riders can get out whenever they want.")
			.addSwitch("seatRestraintsLock", true);

	public static final SettingsFile.NumberSetting SEAT_STALL_RELEASE_SECONDS = BUILDER
			.explain("Seconds a coaster has to sit still outside a station before its restraints let go.",
					"Held by a brake it waits six times longer. At a station it is one second.")
			.addRange("seatStallReleaseSeconds", 5.0, 1.0, 120.0);

	/**
	 * Built once from every setting added above; options(), values(), load and set all go through
	 * this one object.
	 */
	static final SettingsFile SPEC = BUILDER.build();

	/** Where the settings live. */
	private static Path file() {
		return FabricLoader.getInstance().getConfigDir()
				.resolve("sampcoasters.properties");
	}

	/** Reads the config file. */
	public static void load() {
		// Reads sampcoasters.properties from the Fabric config directory into SPEC.
		SPEC.load(file());
	}

	// ----- Reading and editing -----

	public static List<SettingsFile.Option> options() {
		return SPEC.options();
	}

	public static Map<String, String> values() {
		return SPEC.values();
	}

	/** Sets one setting from text and saves the file if the value was taken. */
	public static boolean set(String path, String text) {
		// When SPEC rejects the text, the method returns false and the file is not rewritten; only
		// accepted values are saved.
		if (!SPEC.set(path, text)) return false;
		SPEC.writeOut(file());
		return true;
	}

	/** Applies setting values received from the other side, without saving them. */
	public static void applyRemote(Map<String, String> values) {
		// The boolean from each set is discarded, so a value SPEC rejects is simply left out and
		// nothing reports it; nothing is written to disk.
		values.forEach(SPEC::set);
	}

	/**
	 * Applies the span limits the server imposes, clamped to each setting's range.
	 */
	public static void applyServerLimits(double maxChainLiftSpan, int maxTrackSpan) {
		// The clamps repeat the declared ranges, e.g. a chain-lift span of 500 becomes 384 and 0.5
		// becomes 1, and a track span of 0 becomes 1; neither value is saved to the file.
		MAX_CHAIN_LIFT_SPAN_BLOCKS.set(Math.max(1, Math.min(384, maxChainLiftSpan)));
		MAX_TRACK_CONNECTION_SPAN_BLOCKS.set(Math.max(1, Math.min(128, maxTrackSpan)));
	}

	public static double universalDragCompensationFraction() {
		return UNIVERSAL_DRAG_COMPENSATION_FRACTION.get();
	}

	public static double maxChainLiftSpanBlocks() {
		return MAX_CHAIN_LIFT_SPAN_BLOCKS.get();
	}

	public static int maxTrackConnectionSpanBlocks() {
		return MAX_TRACK_CONNECTION_SPAN_BLOCKS.get();
	}

	public static double maxBalloonPayloadMass() {
		return MAX_BALLOON_PAYLOAD_MASS.get();
	}

	public static double effectorBoostAcceleration() {
		return EFFECTOR_BOOST_ACCELERATION.get();
	}

	public static double effectorMaxSpeed() {
		return EFFECTOR_MAX_SPEED.get();
	}

	public static double effectorBrakeDeceleration() {
		return EFFECTOR_BRAKE_DECELERATION.get();
	}

	public static boolean seatRestraintsLock() {
		return SEAT_RESTRAINTS_LOCK.get();
	}

	public static double seatStallReleaseSeconds() {
		return SEAT_STALL_RELEASE_SECONDS.get();
	}
}
