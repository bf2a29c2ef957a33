package dev.samp.sampcoasters.track.cart;

import com.zurrtum.create.catnip.data.Couple;
import com.zurrtum.create.content.trains.track.BezierConnection;

import dev.samp.sampcoasters.CoasterTrackMaterials;
import dev.samp.sampcoasters.track.anchor.AnchorPeerFakeTracks;
import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlock;
import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlockEntity;
import dev.samp.sampcoasters.track.graph.CoasterPathEdge;
import dev.samp.sampcoasters.track.graph.CoasterPathGraph;
import dev.samp.sampcoasters.track.graph.CoasterPathGraphLookup;
import dev.samp.sampcoasters.track.graph.CoasterPathGraphManager;
import dev.samp.sampcoasters.track.graph.CoasterPathTrackFrame;
import dev.samp.sampphysics.api.Pod;
import dev.samp.sampphysics.api.Pods;
import dev.samp.sampphysics.api.PoseCopy;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Resolves a mid-track placement pose for a coaster cart from the player's look direction against
 * the live path graph, optionally narrowed by a raster cell hint or an anchorpoint block.
 */
public final class CoasterCartMidTrackPlacement {

	private CoasterCartMidTrackPlacement() {}

	/**
	 * Zone origin so that the zone center lands on the track anchor after applying {@code orientation}.
	 */
	public static Vec3 zoneOriginForGraphHit(
		Level level,
		CoasterPathTrackFrame.GraphHit hit,
		Quaterniond orientation,
		@Nullable Double partialTickForRender
	) {
		// With a partial tick the anchor is interpolated for rendering. Without one, the
		// tick-exact overload is used.
		Vec3 bearingCenter = partialTickForRender != null
			? CoasterPathTrackFrame.pathAnchorForSnappedBlock(level, hit, partialTickForRender.floatValue())
			: CoasterPathTrackFrame.pathAnchorForSnappedBlock(level, hit);
		// The centre of the unit zone is rotated into world orientation. With identity orientation
		// the origin is anchor - (0.5, 0.5, 0.5).
		Vector3d centerInZone = new Vector3d(0.5, 0.5, 0.5);
		orientation.transform(centerInZone);
		return bearingCenter.subtract(centerInZone.x, centerInZone.y, centerInZone.z);
	}

	/**
	 * Zone origin for an already placed cart, derived from its bearing center; {@code null} when
	 * the bearing center is unknown.
	 */
	@Nullable
	public static Vec3 zoneOriginFromPlacedCart(Pod cart, PoseCopy pose) {
		Vec3 bearingWorld = CoasterCartLinkPlacement.bearingCenterWorld(cart, pose);
		return bearingWorld == null ? null
			: CoasterCartLinkPlacement.zoneOriginForBearingCenter(bearingWorld, pose.rotation());
	}

	@Nullable
	public static PlacementPose resolveMidSpan(
		Level level,
		Player player,
		Vec3 lookDirection,
		@Nullable Double partialTickForRender,
		@Nullable BlockPos rasterHint
	) {
		// With a hint, the raster edges are tried first. The fallback is only to an accepted
		// anchor at that cell, never to the look-only search. A hint in a chunk that is not loaded
		// is refused before anything is read there; reach is checked on the world-space hit.
		if (rasterHint != null) {
			if (!level.hasChunkAt(rasterHint)) return null;
			PlacementPose pose = resolveFromRaster(level, player, rasterHint, lookDirection, partialTickForRender);
			if (pose != null) return pose;
			return isAcceptedAnchor(level, rasterHint)
				? resolveFromAnchor(level, player, rasterHint, lookDirection, null, partialTickForRender)
				: null;
		}
		return resolveFromCoasterCurveLook(level, player, lookDirection, partialTickForRender);
	}

	/** Resolves only against the graph edges belonging to {@code hoveredCurve}. */
	@Nullable
	public static PlacementPose resolveForCurve(
		Level level,
		Player player,
		BezierConnection hoveredCurve,
		Vec3 lookDirection,
		@Nullable Double partialTickForRender
	) {
		CoasterPathGraph graph = CoasterPathGraphLookup.get(level);
		return resolveOnEdges(level, player, edgesForCurve(graph, hoveredCurve), lookDirection, partialTickForRender);
	}

	/**
	 * Resolve the pose from the look direction alone, picking the nearest coaster-material curve
	 * under the crosshair.
	 */
	@Nullable
	public static PlacementPose resolveFromCoasterCurveLook(
		Level level,
		Player player,
		Vec3 lookDirection,
		@Nullable Double partialTickForRender
	) {
		CoasterPathGraph graph = CoasterPathGraphLookup.get(level);
		return resolveOnEdges(level, player, coasterMaterialEdges(graph), lookDirection, partialTickForRender);
	}

	/**
	 * Resolve the pose only against curves whose raster covers {@code rasterCell}.
	 */
	@Nullable
	public static PlacementPose resolveFromRaster(
		Level level,
		Player player,
		BlockPos rasterCell,
		Vec3 lookDirection,
		@Nullable Double partialTickForRender
	) {
		CoasterPathGraph graph = CoasterPathGraphLookup.get(level);
		return resolveOnEdges(level, player, edgesCoveringFakeRaster(graph, rasterCell), lookDirection, partialTickForRender);
	}

	/**
	 * Finalize a {@link PlacementPose} given an edge list and the player's look ray. Returns
	 * {@code null} when no edge sample lies near the ray within interaction reach.
	 */
	@Nullable
	private static PlacementPose resolveOnEdges(
		Level level,
		Player player,
		List<CoasterPathEdge> edges,
		Vec3 lookDirection,
		@Nullable Double partialTickForRender
	) {
		if (edges.isEmpty()) return null;

		// A null partial tick means server or logic use, so the end-of-tick pose (1.0) is taken.
		float partialTick = partialTickForRender != null ? partialTickForRender.floatValue() : 1.0F;
		Vec3 eye = player.getEyePosition(partialTick);
		// A near-zero look vector (squared length under 1e-12) falls back to the player's own
		// look. The ray distance maths needs a unit vector.
		Vec3 look = lookDirection.lengthSqr() < 1.0e-12 ? player.getLookAngle() : lookDirection.normalize();

		CoasterPathTrackFrame.GraphHit hit = nearestGraphHitOnEdgesNearRay(
			level, edges, eye, look, player, partialTick
		);
		if (hit == null) return null;

		CoasterPathTrackFrame.TrackBasis basis =
			CoasterPathTrackFrame.trackBasisAtHit(level, hit, partialTickForRender);
		Quaterniond orientation = CoasterPathTrackFrame.quaternionFromTrackBasis(basis);
		Vec3 zoneOrigin = zoneOriginForGraphHit(level, hit, orientation, partialTickForRender);
		return new PlacementPose(hit, zoneOrigin, orientation);
	}

	/**
	 * Needs the anchorpoint block, its block entity and at least one leg.
	 */
	public static boolean isAcceptedAnchor(Level level, BlockPos anchorPos) {
		return level.getBlockState(anchorPos).getBlock() instanceof CoasterAnchorpointBlock
			&& level.getBlockEntity(anchorPos) instanceof CoasterAnchorpointBlockEntity be
			&& be.legCount() > 0;
	}

	@Nullable
	public static PlacementPose resolveFromAnchor(
		Level level,
		Player player,
		BlockPos anchorPos,
		Vec3 lookDirection,
		@Nullable Vec3 clickLocation,
		@Nullable Double partialTickForRender
	) {
		if (!isAcceptedAnchor(level, anchorPos)) return null;

		CoasterPathGraph graph = CoasterPathGraphLookup.get(level);
		List<CoasterPathEdge> edges = edgesTouchingBlock(graph, anchorPos);
		if (edges.isEmpty()) return null;

		float partialTick = partialTickForRender != null ? partialTickForRender.floatValue() : 1.0F;
		Vec3 eye = player.getEyePosition(partialTick);
		Vec3 look = lookDirection.lengthSqr() < 1.0e-12 ? player.getLookAngle() : lookDirection.normalize();

		CoasterPathTrackFrame.GraphHit hit = nearestGraphHitOnEdgesNearRay(
			level, edges, eye, look, player, partialTick
		);
		// If no sample lies near the ray and a click location is known, the nearest sample to the
		// probe within 96 blocks (96² squared) is taken. This path skips the reach check.
		if (hit == null && clickLocation != null) {
			Vec3 probe = graphProbeWorld(level, anchorPos, clickLocation);
			hit = CoasterPathTrackFrame.nearestGraphHit(level, edges, probe, 96.0 * 96.0, partialTickForRender);
		}
		if (hit == null) return null;

		CoasterPathTrackFrame.TrackBasis basis =
			CoasterPathTrackFrame.trackBasisAtHit(level, hit, partialTickForRender);
		Quaterniond orientation = CoasterPathTrackFrame.quaternionFromTrackBasis(basis);
		Vec3 zoneOrigin = zoneOriginForGraphHit(level, hit, orientation, partialTickForRender);
		return new PlacementPose(hit, zoneOrigin, orientation);
	}

	public static boolean isCoasterMidSpanRaster(Level level, BlockPos raster) {
		if (!AnchorPeerFakeTracks.isManagedFakeTrack(level, raster)) return false;
		for (BezierConnection bc : AnchorPeerFakeTracks.hostedPrimaryCoasterCurvesContainingCell(level, raster)) {
			// Material is read from the primary side of the curve pair.
			BezierConnection p = bc.isPrimary() ? bc : bc.secondary();
			if (p.getMaterial().getId().equals(CoasterTrackMaterials.COASTER.getId())) return true;
		}
		return false;
	}

	private static List<CoasterPathEdge> coasterMaterialEdges(CoasterPathGraph graph) {
		List<CoasterPathEdge> out = new ArrayList<>();
		for (CoasterPathEdge e : graph.edges()) {
			if (e.bezier() != null && e.bezier().getMaterial().getId().equals(CoasterTrackMaterials.COASTER.getId())) {
				out.add(e);
			}
		}
		return out;
	}

	private static List<CoasterPathEdge> edgesCoveringFakeRaster(CoasterPathGraph graph, BlockPos raster) {
		List<CoasterPathEdge> out = new ArrayList<>();
		Vec3 rasterCenter = Vec3.atCenterOf(raster);
		for (CoasterPathEdge e : graph.edges()) {
			if (e.bezier() == null) continue;
			BezierConnection primary = e.bezier().isPrimary() ? e.bezier() : e.bezier().secondary();
			// A cheap bounding-box filter, inflated by 2 blocks, runs before the raster membership
			// test.
			if (!primary.getBounds().inflate(2.0).contains(rasterCenter)) continue;
			if (AnchorPeerFakeTracks.rasterContains(e.bezier(), raster)) {
				out.add(e);
			}
		}
		return out;
	}

	private static List<CoasterPathEdge> edgesForCurve(CoasterPathGraph graph, BezierConnection bc) {
		BezierConnection primary = bc.isPrimary() ? bc : bc.secondary();
		BlockPos a = primary.bePositions.getFirst();
		BlockPos b = primary.bePositions.getSecond();
		List<CoasterPathEdge> out = new ArrayList<>();
		for (CoasterPathEdge e : graph.edges()) {
			if (e.bezier() == null) continue;
			Couple<BlockPos> bp = (e.bezier().isPrimary() ? e.bezier() : e.bezier().secondary()).bePositions;
			BlockPos ea = bp.getFirst();
			BlockPos eb = bp.getSecond();
			// Endpoints match in either order, so both directions of a curve are collected.
			if ((ea.equals(a) && eb.equals(b)) || (ea.equals(b) && eb.equals(a))) {
				out.add(e);
			}
		}
		return out;
	}

	private static List<CoasterPathEdge> edgesTouchingBlock(CoasterPathGraph graph, BlockPos pos) {
		List<CoasterPathEdge> out = new ArrayList<>();
		for (CoasterPathEdge e : graph.edges()) {
			// The continue stops an edge being added twice when it matches both the node and the
			// bezier test.
			if (e.from().equals(pos) || e.to().equals(pos)) {
				out.add(e);
				continue;
			}
			if (e.bezier() != null) {
				Couple<BlockPos> bp = e.bezier().bePositions;
				if (bp.getFirst().equals(pos) || bp.getSecond().equals(pos)) {
					out.add(e);
				}
			}
		}
		return out;
	}

	private static Vec3 graphProbeWorld(Level level, BlockPos anchorPos, @Nullable Vec3 clickLocation) {
		if (clickLocation == null) return CoasterAnchorpointBlockEntity.worldCenter(level, anchorPos);
		Pod host = Pods.at(level, anchorPos);
		// When a pod hosts the anchor, the click location is taken as pod-local and converted to
		// world space.
		return host == null ? clickLocation : host.pose().toWorld(clickLocation);
	}

	private static double distPointToRaySq(Vec3 p, Vec3 rayOrigin, Vec3 rayDirUnit) {
		Vec3 v = p.subtract(rayOrigin);
		double along = v.dot(rayDirUnit);
		// Points behind the eye get MAX_VALUE, so they never win on lateral distance.
		if (along < 0.0) return Double.MAX_VALUE;
		Vec3 closestOnRay = rayOrigin.add(rayDirUnit.scale(along));
		return p.distanceToSqr(closestOnRay);
	}

	/**
	 * Among graph samples, prefers the smallest distance to the look ray, then (on near-ties) the
	 * sample farthest along the ray past the current best. The result must lie within interaction reach.
	 */
	@Nullable
	private static CoasterPathTrackFrame.GraphHit nearestGraphHitOnEdgesNearRay(
		Level level,
		List<CoasterPathEdge> edges,
		Vec3 eye,
		Vec3 lookDirUnit,
		Player player,
		float partialTick
	) {
		if (edges.isEmpty()) return null;
		final double reach = player.getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE);
		final Double pt = (double) partialTick;
		// 96 segments give 97 samples per edge, including both ends (t = 0 and t = 1).
		final int samples = 96;
		double bestLateralSq = Double.MAX_VALUE;
		double lookAlong = -Double.MAX_VALUE;
		CoasterPathTrackFrame.GraphHit lookHit = null;

		for (CoasterPathEdge edge : edges) {
			for (int i = 0; i <= samples; i++) {
				double t = i / (double) samples;
				Vec3 sample = CoasterPathGraphManager.sampleEdgePosition(level, edge, t, pt);
				double dRay = distPointToRaySq(sample, eye, lookDirUnit);
				double along = sample.subtract(eye).dot(lookDirUnit);
				// Samples more than a quarter block behind the eye are ignored.
				if (along < -0.25) continue;
				// A sample must beat the best by more than 1e-9 to count as strictly closer.
				if (dRay < bestLateralSq - 1.0e-9) {
					bestLateralSq = dRay;
					lookAlong = along;
					lookHit = new CoasterPathTrackFrame.GraphHit(sample, edge, t);
				} else if (lookHit != null) {
					// The tie band is in squared blocks: at least 0.04, or 1% of the best. For
					// example, a best of 9.0 gives 0.09. A tie only moves the hit farther along;
					// bestLateralSq keeps the closest distance.
					double lateralBand = Math.max(0.04, bestLateralSq * 0.01);
					if (dRay <= bestLateralSq + lateralBand && along > lookAlong) {
						lookAlong = along;
						lookHit = new CoasterPathTrackFrame.GraphHit(sample, edge, t);
					}
				}
			}
		}

		// 9.0 is squared, so the closest sample must lie within 3 blocks of the ray.
		if (lookHit == null || bestLateralSq >= 9.0) return null;
		// Reach is checked only at the chosen point, not at every sample.
		return isWithinBlockInteractionReach(eye, lookHit.point(), reach) ? lookHit : null;
	}

	private static boolean isWithinBlockInteractionReach(Vec3 eye, Vec3 target, double reach) {
		// Allows half a block of slack, e.g. range 4.5 gives 5.0. The comparison is squared to
		// avoid a sqrt.
		double limit = reach + 0.5;
		return eye.distanceToSqr(target) <= limit * limit;
	}

	/**
	 * @param graphHit    where along which curve the aim hit
	 * @param zoneOriginWorld  world-space zone origin of the cart
	 * @param orientation the cart's rotation derived from the track frame at the hit
	 */
	public record PlacementPose(
		CoasterPathTrackFrame.GraphHit graphHit,
		Vec3 zoneOriginWorld,
		Quaterniond orientation
	) {}
}
