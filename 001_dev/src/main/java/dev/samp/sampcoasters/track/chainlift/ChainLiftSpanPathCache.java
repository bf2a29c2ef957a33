/*
 * Caches the resolved span path of each chain lift anchor and keeps ChainLiftEdgeIndex in step:
 * each change to an entry registers the anchor in the index or removes it from there, unless the
 * caller asks to skip the index. All map and index work runs under ChainLiftCaches.LOCK. A cached
 * path is reused only if the graph epoch, the committed length and the span data hash all still
 * match; otherwise the anchor resolves its path again. invalidateAll raises the epoch, clears
 * everything and warms the cache again by rebinding each anchor's stored segments.
 */
package dev.samp.sampcoasters.track.chainlift;

import dev.samp.sampcoasters.track.anchor.ChainLiftClientIndex;
import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlockEntity;
import dev.samp.sampcoasters.track.graph.CoasterPathGraphSpans;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * Client cache of resolved chain lift span paths, keyed by anchor and validated by span fingerprint.
 */
public final class ChainLiftSpanPathCache {

	/**
	 * Keyed by object identity, so a new block entity instance at the same position gets its own
	 * entry.
	 */
	private static final Map<CoasterAnchorpointBlockEntity, Entry> CACHE = new IdentityHashMap<>();
	/**
	 * Changed only by invalidateAll. An entry stamped with an older epoch is never returned.
	 */
	private static int graphEpoch;

	private ChainLiftSpanPathCache() {}

	@Nullable
	public static CoasterPathGraphSpans.SpanPath resolve(
		CoasterAnchorpointBlockEntity anchor,
		double partialTickForRender
	) {
		return resolve(anchor, partialTickForRender, true);
	}

	/**
	 * @param updateIndex when false, skips {@link ChainLiftEdgeIndex} updates
	 */
	@Nullable
	public static CoasterPathGraphSpans.SpanPath resolve(
		CoasterAnchorpointBlockEntity anchor,
		double partialTickForRender,
		boolean updateIndex
	) {
		synchronized (ChainLiftCaches.LOCK) {
			// An anchor with no level returns null and leaves the cache and the index untouched.
			if (anchor.getLevel() == null) {
				return null;
			}
			if (!anchor.hasChainLiftSpan()) {
				CACHE.remove(anchor);
				if (updateIndex) {
					ChainLiftEdgeIndex.removeInternal(anchor);
				}
				return null;
			}
			int spanDataHash = spanDataHashInternal(anchor);
			Entry cached = CACHE.get(anchor);
			// The committed length is compared with exact equality, so any change to it forces a
			// new resolve.
			if (cached != null
				&& cached.epoch == graphEpoch
				&& cached.committedLength == anchor.getChainLiftCommittedLength()
				&& cached.spanDataHash == spanDataHash
			) {
				return cached.path;
			}
			// The path is cached with the partial tick of this call and is returned unchanged on
			// later calls, whatever partial tick they pass.
			CoasterPathGraphSpans.SpanPath path = anchor.resolveChainLiftSpanPath(partialTickForRender);
			if (path == null) {
				CACHE.remove(anchor);
				if (updateIndex) {
					ChainLiftEdgeIndex.removeInternal(anchor);
				}
				return null;
			}
			CACHE.put(anchor, new Entry(path, graphEpoch, anchor.getChainLiftCommittedLength(), spanDataHash));
			if (updateIndex) {
				ChainLiftEdgeIndex.registerInternal(anchor, path);
			}
			return path;
		}
	}

	public static void invalidate(CoasterAnchorpointBlockEntity anchor) {
		synchronized (ChainLiftCaches.LOCK) {
			CACHE.remove(anchor);
			ChainLiftEdgeIndex.removeInternal(anchor);
		}
	}

	public static void invalidateAll() {
		synchronized (ChainLiftCaches.LOCK) {
			CACHE.clear();
			ChainLiftEdgeIndex.clearInternal();
			// The epoch goes up before warming, so the warmed entries carry the new epoch and stay
			// valid.
			graphEpoch++;
			warmCacheAndIndexFromCommittedSpans();
		}
	}

	/** Registers an already-resolved path for the current graph generation. */
	public static void registerResolved(CoasterAnchorpointBlockEntity anchor, CoasterPathGraphSpans.SpanPath path) {
		synchronized (ChainLiftCaches.LOCK) {
			// Empty paths are never cached or indexed.
			if (anchor.getLevel() == null || path.segments().isEmpty()) {
				return;
			}
			CACHE.put(
				anchor,
				new Entry(path, graphEpoch, anchor.getChainLiftCommittedLength(), spanDataHashInternal(anchor))
			);
			ChainLiftEdgeIndex.registerInternal(anchor, path);
		}
	}

	public static void clear() {
		synchronized (ChainLiftCaches.LOCK) {
			CACHE.clear();
			ChainLiftEdgeIndex.clearInternal();
		}
	}

	public static int graphEpoch() {
		return graphEpoch;
	}

	/**
	 * Fingerprint of committed span data only (anchor position and end reference). Unlike
	 * {@link #pathFingerprint(CoasterPathGraphSpans.SpanPath)}, this does not depend on graph edge identity.
	 */
	public static int spanDataHash(CoasterAnchorpointBlockEntity anchor) {
		// A missing end reference hashes as null fields and a 0.0 endT, so anchors at different
		// positions still get different keys.
		ChainLiftEndRef endRef = anchor.getChainLiftEndRef();
		return Objects.hash(
			anchor.getBlockPos(),
			endRef == null ? null : endRef.kind(),
			endRef == null ? null : endRef.endAnchor(),
			endRef == null ? null : endRef.edgeFrom(),
			endRef == null ? null : endRef.edgeTo(),
			endRef == null ? 0.0 : endRef.endT()
		);
	}

	public static int pathFingerprint(CoasterPathGraphSpans.SpanPath path) {
		int h = 1;
		for (CoasterPathGraphSpans.PathSegment segment : path.segments()) {
			// Uses the edge's identity hash, so edge objects rebuilt with the same endpoints still
			// change the fingerprint.
			h = 31 * h + System.identityHashCode(segment.edge());
			h = 31 * h + Double.hashCode(segment.tStart());
			h = 31 * h + Double.hashCode(segment.tEnd());
		}
		return h;
	}

	/** Mesh rebuild key: graph epoch, span data, path geometry fingerprint, and LOD tier. */
	public static int ribbonMeshRebuildKey(CoasterAnchorpointBlockEntity anchor, CoasterPathGraphSpans.SpanPath path, int lodTier) {
		// Changes whenever the epoch, the span data, the segment geometry or the LOD tier changes,
		// and any of these calls for a new mesh.
		return Objects.hash(graphEpoch, spanDataHash(anchor), pathFingerprint(path), lodTier);
	}

	private static int spanDataHashInternal(CoasterAnchorpointBlockEntity anchor) {
		return spanDataHash(anchor);
	}

	private static void warmCacheAndIndexFromCommittedSpans() {
		for (CoasterAnchorpointBlockEntity anchor : ChainLiftClientIndex.snapshotAnchors()) {
			if (anchor.isRemoved() || anchor.getLevel() == null || !anchor.hasChainLiftSpan()) {
				continue;
			}
			// Rebinds the stored segments instead of walking the graph again, with a partial tick
			// of 0.0. Anchors whose edges no longer exist are left uncached.
			CoasterPathGraphSpans.SpanPath path = ChainLiftSpan.rebindCommittedSpan(
				anchor.getLevel(),
				anchor.getChainLiftCommittedSegments(),
				anchor.getChainLiftCommittedLength(),
				0.0
			);
			if (path != null) {
				CACHE.put(
					anchor,
					new Entry(path, graphEpoch, anchor.getChainLiftCommittedLength(), spanDataHashInternal(anchor))
				);
				ChainLiftEdgeIndex.registerInternal(anchor, path);
			}
		}
	}

	private record Entry(
		CoasterPathGraphSpans.SpanPath path,
		int epoch,
		double committedLength,
		int spanDataHash
	) {
	}
}
