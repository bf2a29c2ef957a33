package dev.samp.sampcoasters.track;

import com.zurrtum.create.catnip.data.Couple;
import com.zurrtum.create.content.trains.track.BezierConnection;

import dev.samp.sampcoasters.CoasterTrackMaterials;
import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlockEntity;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Tracks per-endpoint curve handle lengths in world blocks for coaster tracks.
 *
 * <p>Canonical lengths are stored once per unordered
 * edge ({@code h0} at lexicographically smaller anchor, {@code h1} at larger). Both
 * {@link com.zurrtum.create.content.trains.track.BezierConnection} instances for the
 * same edge read the same canonical lengths regardless of {@code isPrimary}.
 */
public final class CoasterPeerCurveHandleLengths {

	/**
	 * Canonical lengths keyed by undirected edge id, stored as (length at lexMin anchor, length at
	 * lexMax anchor), whichever orientation a connection has.
	 */
	private static final Map<String, Couple<Double>> BY_EDGE = Collections.synchronizedMap(new HashMap<>());
	/**
	 * Weak keys, so a connection dropped elsewhere does not keep its bound lengths alive here.
	 */
	private static final Map<BezierConnection, Couple<Double>> INSTANCE_LENGTHS =
			Collections.synchronizedMap(new WeakHashMap<>());
	/**
	 * Uncommitted lengths per connection instance; these take precedence over every other source
	 * until committed or dropped.
	 */
	private static final Map<BezierConnection, Couple<Double>> PREVIEW_BY_CONNECTION =
			Collections.synchronizedMap(new WeakHashMap<>());
	// Bumped on every curve-length mutation.
	private static final AtomicLong REVISION = new AtomicLong();

	private CoasterPeerCurveHandleLengths() {
	}

	/**
	 * Monotonic revision over all curve-length state. Every put/commit/remove/clear
	 * advances it, so callers can detect changes with one {@code long} compare.
	 */
	public static long revision() {
		return REVISION.get();
	}

	public static void clear() {
		REVISION.incrementAndGet();
		BY_EDGE.clear();
	}

	public static boolean isCoaster(BezierConnection bc) {
		return bc != null && bc.getMaterial().getId().equals(CoasterTrackMaterials.COASTER.getId());
	}

	/** Canonical undirected edge id: {@code minLong:maxLong} using packed BlockPos longs. */
	public static String edgeKey(BezierConnection bc) {
		return edgeKeyFromEndpoints(bc.bePositions.getFirst(), bc.bePositions.getSecond());
	}

	public static String edgeKeyFromEndpoints(BlockPos a, BlockPos b) {
		long la = a.asLong();
		long lb = b.asLong();
		// Orders the packed longs so both directions give one key; e.g. endpoints packing to 7 and
		// 3 give "3:7" either way.
		return la <= lb ? la + ":" + lb : lb + ":" + la;
	}

	/**
	 * The lexicographically smaller pos of a pos pair — the canonical curve start anchor
	 * for {@link #edgeKeyFromEndpoints(BlockPos, BlockPos)}.
	 */
	public static BlockPos lexMin(BlockPos a, BlockPos b) {
		return a.asLong() <= b.asLong() ? a : b;
	}

	/**
	 * The lexicographically larger pos of a pos pair: the canonical curve end anchor
	 * (see {@link #lexMin(BlockPos, BlockPos)}).
	 */
	public static BlockPos lexMax(BlockPos a, BlockPos b) {
		return a.asLong() <= b.asLong() ? b : a;
	}

	@Nullable
	public static Couple<Double> getCanonicalLengths(BezierConnection bc) {
		if (!isCoaster(bc)) {
			return null;
		}
		// Lookup order is preview, then this instance's binding, then the shared edge entry.
		Couple<Double> preview = PREVIEW_BY_CONNECTION.get(bc);
		if (preview != null) {
			return preview;
		}
		Couple<Double> inst = INSTANCE_LENGTHS.get(bc);
		return inst != null ? inst : BY_EDGE.get(edgeKey(bc));
	}

	/**
	 * Curve handle length at the given endpoint index (0 or 1) in world blocks.
	 */
	public static double getLengthAtEndpoint(BezierConnection bc, int endpointIndex) {
		Couple<Double> canon = getCanonicalLengths(bc);
		double fallback = fallbackSingleHandleLength(bc);
		if (canon == null) {
			return fallback;
		}
		// The couple is in lo/hi order; remap it to this connection's own endpoint order. If the
		// first endpoint is the larger pos, endpoint 0 reads the couple's second value.
		BlockPos lo = lexMin(bc.bePositions.getFirst(), bc.bePositions.getSecond());
		boolean firstIsLo = bc.bePositions.getFirst().equals(lo);
		double h0 = firstIsLo ? canon.getFirst() : canon.getSecond();
		double h1 = firstIsLo ? canon.getSecond() : canon.getFirst();
		return endpointIndex == 0 ? h0 : h1;
	}

	private static double fallbackSingleHandleLength(BezierConnection bc) {
		return bc.getHandleLength();
	}

	/**
	 * Bezier control point in world space for an endpoint handle:
	 * {@code starts[i] + axes[i] * handleLength}.
	 */
	public static Vec3 controlPointWorld(BezierConnection bc, int endpointIndex) {
		Vec3 start = endpointIndex == 0 ? bc.starts.getFirst() : bc.starts.getSecond();
		Vec3 axis = endpointIndex == 0 ? bc.axes.getFirst() : bc.axes.getSecond();
		double h = getLengthAtEndpoint(bc, endpointIndex);
		return start.add(axis.scale(h));
	}

	public static double maxHandleLengthForEdge(Level level, BezierConnection bc) {
		if (!isCoaster(bc)) {
			// Non-coaster curves get no cap.
			return Double.MAX_VALUE;
		}
		BlockPos a = bc.bePositions.getFirst();
		BlockPos b = bc.bePositions.getSecond();
		Vec3 c0 = CoasterAnchorpointBlockEntity.worldCenter(level, a);
		Vec3 c1 = CoasterAnchorpointBlockEntity.worldCenter(level, b);
		double chord = c0.distanceTo(c1);
		// Caps handles at 70% of the chord between anchor centers; e.g. a 10-block chord allows 7.
		// The floor keeps the cap positive when the anchors coincide.
		return Math.max(0.0001, chord * 0.7);
	}

	/** Stores canonical lengths for the undirected edge containing {@code bc}. */
	public static void putCanonical(BezierConnection bc, double hAtLo, double hAtHi) {
		if (isCoaster(bc)) {
			Couple<Double> lengths = Couple.create(sanitizeLength(hAtLo), sanitizeLength(hAtHi));
			BY_EDGE.put(edgeKey(bc), lengths);
			bindInstanceLengths(bc, lengths);
		}
	}

	private static void bindInstanceLengths(BezierConnection bc, Couple<Double> lengths) {
		REVISION.incrementAndGet();
		INSTANCE_LENGTHS.put(bc, lengths);
		// Lengths are in lo/hi order, so the primary and its secondary can share one couple. A
		// non-primary connection binds only itself.
		BezierConnection other = bc.isPrimary() ? bc.secondary() : bc;
		if (other != bc) {
			INSTANCE_LENGTHS.put(other, lengths);
		}
	}

	public static void putPreviewCanonical(BezierConnection bc, double hAtLo, double hAtHi) {
		if (isCoaster(bc)) {
			REVISION.incrementAndGet();
			PREVIEW_BY_CONNECTION.put(bc, Couple.create(sanitizeLength(hAtLo), sanitizeLength(hAtHi)));
		}
	}

	public static void commitPreviewLengths(BezierConnection bc) {
		if (isCoaster(bc)) {
			REVISION.incrementAndGet();
			// The preview moves into the shared edge map. Revision advances even when there was no
			// preview.
			Couple<Double> preview = PREVIEW_BY_CONNECTION.remove(bc);
			if (preview != null) {
				BY_EDGE.put(edgeKey(bc), preview);
				bindInstanceLengths(bc, preview);
			}
		}
	}

	public static void removeEdge(BezierConnection bc) {
		if (bc != null) {
			REVISION.incrementAndGet();
			BY_EDGE.remove(edgeKey(bc));
		}
	}

	/**
	 * Removes and returns the stored canonical lengths of a primary coaster edge so they
	 * can be remapped.
	 */
	@Nullable
	public static Couple<Double> takeCanonicalLengthsForRemap(BezierConnection primary) {
		if (isCoaster(primary) && primary.isPrimary()) {
			REVISION.incrementAndGet();
			// Only a primary coaster connection can take the lengths. Returns null when nothing
			// was stored.
			return BY_EDGE.remove(edgeKey(primary));
		}
		return null;
	}

	private static double sanitizeLength(double h) {
		// NaN, zero and negative lengths all clamp to 0.0001.
		return Double.isNaN(h) || h < 0.0001 ? 0.0001 : h;
	}

	/**
	 * Registers symmetric lengths from {@code primary.getHandleLength()} when no canonical
	 * lengths are known for the edge yet.
	 */
	public static void putSymmetricFromRuntime(BezierConnection primary) {
		if (isCoaster(primary) && primary.isPrimary() && getCanonicalLengths(primary) == null) {
			String key = edgeKey(primary);
			BY_EDGE.remove(key);
			double h = primary.getHandleLength();
			// Same runtime handle length at both ends.
			putCanonical(primary, h, h);
		}
	}

	/** Copies canonical lengths from one connection to another. */
	public static void copyEdgeLengths(BezierConnection fromGraph, BezierConnection toGraph) {
		if (isCoaster(toGraph)) {
			Couple<Double> c = getCanonicalLengths(fromGraph);
			if (c != null) {
				// Stored unchanged, so the lo/hi order is that of the source edge.
				BY_EDGE.put(edgeKey(toGraph), c);
				bindInstanceLengths(toGraph, c);
			}
		}
	}

	/**
	 * Carries preview or stored handle lengths over to a replacement connection for the
	 * same edge.
	 */
	public static void carryLengthsToReplacement(BezierConnection from, BezierConnection to) {
		// Requires the same edge key, so the lo/hi order carries over unchanged.
		if (isCoaster(from) && isCoaster(to) && edgeKey(from).equals(edgeKey(to))) {
			Couple<Double> preview = PREVIEW_BY_CONNECTION.get(from);
			if (preview != null) {
				// A pending preview wins over stored lengths and stays a preview on the
				// replacement.
				putPreviewCanonical(to, preview.getFirst(), preview.getSecond());
			} else {
				copyEdgeLengths(from, to);
			}
		}
	}
}
