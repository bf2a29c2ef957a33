/*
 * Computes the outward tip of coaster curves at open-end anchors, meaning anchors with exactly one
 * leg. The tip lies a chosen distance past the curve endpoint, along the outward tangent. The
 * distance comes from the anchor block entity, or on the client from a live preview, and is kept
 * within 0.15 to 1.25 blocks. The junction and tangent come from CoasterPathGraphManager's
 * parametric spine. Conversion goes both ways: from a distance to a tip or moved virtual target,
 * and from a dragged virtual target back to a clamped, optionally snapped distance.
 */
package dev.samp.sampcoasters.track;

import com.zurrtum.create.content.trains.track.BezierConnection;

import dev.samp.sampcoasters.CoasterTrackMaterials;
import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlockEntity;
import dev.samp.sampcoasters.track.graph.CoasterPathGraphManager;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Helpers for the outward tip extension at open-end coaster anchors.
 */
public final class CoasterOpenEndExtension {

	private CoasterOpenEndExtension() {
	}

	public static float extensionBlocks(Level level, BlockPos anchorPos) {
		// On the client, a pending preview value overrides the stored one and is clamped.
		// Otherwise the anchor's value is returned as stored, and a missing anchor gives 0.5.
		if (level.isClientSide()) {
			Float preview = OpenEndExtensionPreviewProvider.extensionBlocksAt(anchorPos);
			if (preview != null) {
				return clampExtensionBlocks(preview);
			}
		}
		return level.getBlockEntity(anchorPos) instanceof CoasterAnchorpointBlockEntity be
			? be.getOpenEndExtensionBlocks()
			: 0.5f;
	}

	/** Outward extension along the hosted Bezier at {@code atFirstEndpoint} / else end anchor (0.5 if not open-end). */
	public static float extensionBlocksForCurveEndpoint(Level level, BezierConnection bc, boolean atFirstEndpoint) {
		BlockPos anchor = atFirstEndpoint ? bc.bePositions.getFirst() : bc.bePositions.getSecond();
		// An endpoint anchor without exactly one leg is not open-ended and uses the fixed 0.5.
		if (level.getBlockEntity(anchor) instanceof CoasterAnchorpointBlockEntity be && be.legCount() == 1)
			return extensionBlocks(level, anchor);
		return 0.5f;
	}

	public static boolean isOpenEndAnchor(Level level, BlockPos anchorPos) {
		return level.getBlockEntity(anchorPos) instanceof CoasterAnchorpointBlockEntity be && be.legCount() == 1;
	}

	@Nullable
	public static BezierConnection primaryCoasterCurveAt(Level level, BlockPos anchorPos) {
		if (!(level.getBlockEntity(anchorPos) instanceof CoasterAnchorpointBlockEntity be))
			return null;
		// Returns the first coaster-material curve in map iteration order, after swapping in the
		// primary side; null entries are skipped.
		for (BezierConnection cRaw : be.getAnchorPeerCurvesView().values()) {
			if (cRaw == null)
				continue;
			BezierConnection p = cRaw.isPrimary() ? cRaw : cRaw.secondary();
			if (p.getMaterial().getId().equals(CoasterTrackMaterials.COASTER.getId()))
				return p;
		}
		return null;
	}

	public static Vec3 tipZoneLocalAt(Level level, BlockPos anchorPos, BezierConnection bc) {
		return tipZoneLocal(bc, anchorPos, extensionBlocks(level, anchorPos));
	}

	/** Bezier parametric spine at this anchor endpoint before outward extension. */
	public static Vec3 junctionZoneLocal(BezierConnection bc, BlockPos anchorPos) {
		// t is 0 only when anchorPos is the first endpoint; any other position is treated as the
		// second endpoint.
		double t = bc.bePositions.getFirst().equals(anchorPos) ? 0.0 : 1.0;
		return CoasterPathGraphManager.pathCenterlineWorld(CoasterPathGraphManager.coasterBezierParametricSpineRaw(bc, t));
	}

	/** Unit vector outward along the curve tangent at this open-end anchor (toward straight tip). */
	public static Vec3 outwardZoneLocal(BezierConnection bc, BlockPos anchorPos) {
		double t = bc.bePositions.getFirst().equals(anchorPos) ? 0.0 : 1.0;
		Vec3 tan = CoasterPathGraphManager.coasterBezierZoneLocalTangent(bc, t);
		// A near-zero tangent falls back to +Z, so the result is always a unit vector.
		if (tan.lengthSqr() < 1e-14)
			tan = new Vec3(0, 0, 1);
		else
			tan = tan.normalize();
		// At the first endpoint outward points against increasing t.
		return bc.bePositions.getFirst().equals(anchorPos) ? tan.scale(-1) : tan;
	}

	public static Vec3 tipZoneLocal(BezierConnection bc, BlockPos anchorPos, float extensionBlocks) {
		return junctionZoneLocal(bc, anchorPos).add(outwardZoneLocal(bc, anchorPos).scale(extensionBlocks));
	}

	public static float clampExtensionBlocks(float blocks) {
		return Mth.clamp(blocks, 0.15f, 1.25f);
	}

	/** Snaps near-center tip offsets back to center for easier tangent alignment by eye. */
	public static float snapExtensionBlocksToCenter(float blocks) {
		float clamped = clampExtensionBlocks(blocks);
		float center = 0.5f;
		// Example: 0.55 snaps to 0.5, while 0.6 is kept, since 0.1 exceeds the 0.08 window.
		if (Math.abs(clamped - center) <= 0.08f)
			return center;
		return clamped;
	}

	/**
	 * Moves the virtual target along the outward direction so that its distance past the junction
	 * equals {@code extensionBlocks}.
	 */
	public static Vec3 virtualTargetZoneLocalForExtensionBlocks(
		BezierConnection bc,
		BlockPos anchorPos,
		Vec3 virtualTargetZoneLocal,
		float extensionBlocks
	) {
		Vec3 junction = junctionZoneLocal(bc, anchorPos);
		Vec3 outward = outwardZoneLocal(bc, anchorPos);
		if (outward.lengthSqr() < 1e-14)
			return virtualTargetZoneLocal;
		outward = outward.normalize();

		// Only the component along outward is replaced; any sideways offset is kept. Example:
		// rawAlong 0.3 and extensionBlocks 0.8 move the target 0.5 further out.
		double rawAlong = virtualTargetZoneLocal.subtract(junction).dot(outward);
		return virtualTargetZoneLocal.add(outward.scale(extensionBlocks - rawAlong));
	}

	@Nullable
	public static Float extensionBlocksFromVirtualTarget(
		Level level,
		BlockPos anchorPos,
		BezierConnection bc,
		Vec3 virtualTargetZoneLocal,
		boolean applyCenterSnap
	) {
		if (!isOpenEndAnchor(level, anchorPos))
			return null;
		Vec3 junction = junctionZoneLocal(bc, anchorPos);
		Vec3 outward = outwardZoneLocal(bc, anchorPos);
		if (outward.lengthSqr() < 1e-14)
			return null;
		// The signed projection past the junction is the raw distance; a target behind the
		// junction clamps to 0.15.
		double along = virtualTargetZoneLocal.subtract(junction).dot(outward);
		float clamped = clampExtensionBlocks((float) along);
		return applyCenterSnap ? snapExtensionBlocksToCenter(clamped) : clamped;
	}

	@Nullable
	public static Float extensionBlocksFromVirtualTarget(Level level, BlockPos anchorPos, BezierConnection bc, Vec3 virtualTargetZoneLocal) {
		// This overload always applies the 0.5 centre snap.
		return extensionBlocksFromVirtualTarget(level, anchorPos, bc, virtualTargetZoneLocal, true);
	}
}
