/*
 * Turns player drags on coaster anchorpoints into curve edits: a Bezier handle's direction and
 * length, the joint bank tilt, the lift of the curve start, and the extension of an open end. Each
 * edit has a preview method that rebuilds the affected primary curves from the drag target and
 * validates them together. The matching server commit method recomputes the same values from the
 * packet inputs, checks interaction range, stores anchor state and writes the curves in one
 * propagator batch. Curves are matched across originals and rebuilt copies by edgeKey, and handle
 * lengths travel with them through CoasterPeerCurveHandleLengths preview entries until commitOne
 * commits them. The tilt and lift commits write the new anchor value before rebuilding the curves
 * and write the old value back when validation fails.
 */
package dev.samp.sampcoasters.track;

import com.zurrtum.create.client.flywheel.lib.visualization.VisualizationHelper;
import com.zurrtum.create.content.trains.track.BezierConnection;

import dev.samp.sampcoasters.CoasterTrackMaterials;
import dev.samp.sampcoasters.compat.PlayerCompat;
import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlock;
import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlockEntity;
import dev.samp.sampcoasters.track.graph.CoasterTrackPropagator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Manual editing of coaster curve handles, anchor bank tilt, lift and open-end extension: previews and server-side commits. */
public final class CoasterBezierHandleEdit {
	/** Two incident legs whose into-curve tangents have a dot below this continue through the anchor in opposite directions. */
	private static final double OPPOSITE_INCIDENT_TANGENT_DOT = -0.65;
	/** Signed bank side axis at {@code anchorPos}: {@code tangentUnit × geometricFaceNormal}, with a stable fallback when the face normal is degenerate. */
	@Nullable
	static Vec3 jointBankSideForAnchor(Level level, BlockPos anchorPos, Vec3 tangentUnit, Vec3 geometricFaceNormal) {
		// The cross product is perpendicular to both the tangent and the face normal, and it
		// collapses to near zero when they are parallel or one of them is zero. The threshold
		// 1e-12 on the squared length means a length below 1e-6.
		Vec3 side = tangentUnit.cross(geometricFaceNormal);
		if (side.lengthSqr() >= 1e-12) {
			return side.normalize();
		}
		// Fallback reference: a facing perpendicular to the tangent, taken from the anchor block.
		// If this is still parallel to the tangent the method returns null, and callers then treat
		// the anchor as having no usable bank frame.
		Vec3 ref = CoasterTrackPlacement.anchorFacingPerpendicularToAxis(level, anchorPos, tangentUnit);
		side = tangentUnit.cross(ref);
		return side.lengthSqr() < 1e-12 ? null : side.normalize();
	}
	/** Rotates the geometric face normal by {@code theta} about the bank side axis. */
	static Vec3 bankRotatedFaceNormal(Vec3 geometricFaceNormal, Vec3 side, double theta) {
		// The result is cos(theta)*n + sin(theta)*side. With side a unit vector perpendicular to
		// n, the result is already unit length: theta=0 gives n back, and theta=pi/2 gives side.
		// The normalize only absorbs rounding drift.
		return geometricFaceNormal.scale(Math.cos(theta)).add(side.scale(Math.sin(theta))).normalize();
	}

	/**
	 * Handle-drag preview. It returns invalid when there is no primary coaster curve between the
	 * two hosts, when the endpoint index is not 0 or 1, when the offset is near zero, or when the
	 * edited endpoint is not an anchor block entity. Otherwise the result holds the rebuilt edited
	 * leg, possibly its opposite neighbour, and any legs pulled in by lift repinning, with valid
	 * set only when every curve passes validation and the min-radius check. Example: an offset of
	 * (3,4,0) gives a requested length of 5 and an axis of (0.6,0.8,0).
	 */
	public static PreviewResult computePreview(Level level, BlockPos primaryHost, BlockPos remoteEnd, int endpointIndex, Vec3 handleOffsetWorld) {
		BezierConnection bc = fetchPrimary(level, primaryHost, remoteEnd);
		if (bc == null || !bc.getMaterial().getId().equals(CoasterTrackMaterials.COASTER.getId())) {
			return PreviewResult.invalid();
		}
		if (endpointIndex != 0 && endpointIndex != 1) {
			return PreviewResult.invalid();
		}
		double newLen = Math.sqrt(handleOffsetWorld.lengthSqr());
		// A near-zero offset has no direction, so the axis could not be normalized further down.
		if (newLen < 1e-8) {
			return PreviewResult.invalid();
		}
		// The handle length is capped per edge. The direction is not affected, because the axis
		// below is built from the uncapped offset.
		newLen = Math.min(newLen, CoasterPeerCurveHandleLengths.maxHandleLengthForEdge(level, bc));

		// This is the unit direction of the raw offset. It is stored as the curve axis at the
		// edited endpoint after the cone clamp.
		Vec3 axisStored = handleOffsetWorld.scale(1.0 / Math.sqrt(handleOffsetWorld.lengthSqr()));
		BlockPos ep = endpointIndex == 0 ? bc.bePositions.getFirst() : bc.bePositions.getSecond();
		BlockPos oppositeOnLeg = endpointIndex == 0 ? bc.bePositions.getSecond() : bc.bePositions.getFirst();
		// The clamp cone is centred on the leg chord, or on the hub chord when the endpoint has
		// two or more legs. A null spec happens only when the two anchor centres coincide, and
		// then no clamp is applied.
		HandleAxisClampSpec clampSpec = handleAxisClampReference(level, ep, oppositeOnLeg);
		if (clampSpec != null) {
			axisStored = clampUnitVectorWithinCone(axisStored, clampSpec.reference(), clampSpec.maxAwayRadians());
		}

		// Only the dragged endpoint gets the new length. The other end keeps the length currently
		// recorded for the edge.
		double at0 = endpointIndex == 0 ? newLen : CoasterPeerCurveHandleLengths.getLengthAtEndpoint(bc, 0);
		double at1 = endpointIndex == 1 ? newLen : CoasterPeerCurveHandleLengths.getLengthAtEndpoint(bc, 1);
		if (!(level.getBlockEntity(ep) instanceof CoasterAnchorpointBlockEntity be)) {
			return PreviewResult.invalid();
		}

		// The edge key identifies the edited edge even after the curve object is replaced by
		// rebuilds or repins.
		String editedKey = edgeKey(bc);
		BezierConnection neighbor = null;
		// This is the edited leg's tangent before the edit, used to find a leg that continues
		// straight through the anchor.
		Vec3 tEditedBefore = tangentIntoFromAnchor(bc, ep);

		// Legs come in remote-asLong order, and the first one whose tangent points roughly
		// opposite becomes the neighbour. Example: edited (1,0,0) against leg (-0.8,0,0.6) gives a
		// dot of -0.8, which is below -0.65, so that leg is taken.
		for (BezierConnection inc : incidentCoasterPrimariesAtAnchor(level, be)) {
			if (edgeKey(inc).equals(editedKey)) continue;
			Vec3 tN = tangentIntoFromAnchor(inc, ep);
			if (tN == null || tEditedBefore == null) {
				continue;
			}
			Vec3 u0 = tEditedBefore.normalize();
			Vec3 u1 = tN.normalize();
			if (u0.dot(u1) < OPPOSITE_INCIDENT_TANGENT_DOT) {
				neighbor = inc;
				break;
			}
		}

		BezierConnection edited = CoasterTrackPlacement.curveWithAxisAtEndpointForEdit(level, bc, ep, axisStored);
		// Preview lengths are keyed canonically by the lexMin endpoint. hLo is the length for the
		// endpoint that lexMin picks, and hHi is the length for the other endpoint.
		BlockPos lo = CoasterPeerCurveHandleLengths.lexMin(edited.bePositions.getFirst(), edited.bePositions.getSecond());
		double hLo = edited.bePositions.getFirst().equals(lo) ? at0 : at1;
		double hHi = edited.bePositions.getFirst().equals(lo) ? at1 : at0;
		CoasterPeerCurveHandleLengths.putPreviewCanonical(edited, hLo, hHi);

		List<BezierConnection> all = new ArrayList<>();
		all.add(edited);
		if (neighbor != null) {
			// The neighbour gets the reversed axis, so the two legs share one tangent line through
			// the anchor. Its own lengths are carried over unchanged.
			Vec3 intoNeighbor = axisStored.scale(-1.0);
			BezierConnection neighborEdited = CoasterTrackPlacement.curveWithAxisAtEndpointForEdit(level, neighbor, ep, intoNeighbor);
			CoasterPeerCurveHandleLengths.copyEdgeLengths(neighbor, neighborEdited);
			all.add(neighborEdited);
		}

		// Repinning can append more legs at lifted anchors and can replace curves in place. For
		// that reason the list must be mutable here.
		repinLiftedStartsOnBatchAnchors(level, all);

		// After repinning, the edited edge may be held by a new curve object. Its preview lengths
		// are stored again on whichever instance now carries the edited key.
		for (BezierConnection c : all) {
			if (edgeKey(c).equals(editedKey)) {
				double cLo = c.bePositions.getFirst().equals(lo) ? at0 : at1;
				double cHi = c.bePositions.getFirst().equals(lo) ? at1 : at0;
				CoasterPeerCurveHandleLengths.putPreviewCanonical(c, cLo, cHi);
			}
		}

		// Sorting by edge key gives a deterministic validation order and a stable order in the
		// returned list.
		all.sort(Comparator.comparing(CoasterBezierHandleEdit::edgeKey));

		boolean ok = true;
		// Each curve is validated against the whole batch, so a curve can be checked against its
		// sibling edits instead of the stale committed versions.
		for (BezierConnection cx : all) {
			if (!CoasterTrackPlacement.validateEditedCoasterCurve(level, cx, all)) {
				ok = false;
				break;
			}
		}
		// The min-radius check covers only curves touching the edited anchor. It also fails if
		// none of the curves touches that anchor.
		if (ok && !previewCurvesAtAnchorMeetMinRadius(ep, all)) {
			ok = false;
		}

		BezierConnection editedOut = edited;
		// The result reports the final instance of the edited edge from the batch. It falls back
		// to the pre-repin curve only if no batch entry has the edited key.
		for (BezierConnection cxx : all) {
			if (edgeKey(cxx).equals(editedKey)) {
				editedOut = cxx;
				break;
			}
		}
		return new PreviewResult(editedOut, List.copyOf(all), ok);
	}
	/**
	 * Snaps a handle-drag target onto guide planes through the edited anchor centre. Set A holds
	 * the two planes containing the chord to the leg's opposite endpoint. Set B, at a hub, holds
	 * the planes whose orientation comes from the chord between the first two legs' remote ends.
	 * When both planes of one set are within the snap distance, the target is projected onto their
	 * shared line (code 2). Otherwise it moves onto the single nearest plane within range (code
	 * 1). In every other case it comes back unchanged (code 0).
	 */
	public static TangentGuideSnapResult snapBezierTangentVirtualTargetWithGuidePlanes(
		Level level,
		BlockPos primaryHost,
		BlockPos remoteEnd,
		int endpointIndex,
		Vec3 virtualTargetWorld,
		boolean snapActive,
		double snapDistanceBlocks
	) {
		// The && binds tighter than ||, so an endpoint index other than 0 or 1 disables snapping
		// just as a disabled snap or a non-positive distance does.
		if (!snapActive || snapDistanceBlocks <= 0.0 || endpointIndex != 0 && endpointIndex != 1) {
			return new TangentGuideSnapResult(virtualTargetWorld, 0);
		}
		BezierConnection bc = fetchPrimary(level, primaryHost, remoteEnd);
		if (bc == null || !bc.getMaterial().getId().equals(CoasterTrackMaterials.COASTER.getId())) {
			return new TangentGuideSnapResult(virtualTargetWorld, 0);
		}
		BlockPos first = bc.bePositions.getFirst();
		BlockPos second = bc.bePositions.getSecond();
		BlockPos edited = endpointIndex == 0 ? first : second;
		BlockPos opposite = endpointIndex == 0 ? second : first;
		Vec3 a = CoasterAnchorpointBlockEntity.worldCenter(level, edited);
		Vec3 b = CoasterAnchorpointBlockEntity.worldCenter(level, opposite);
		ChordGuideAxes setA = chordGuideAxesForChordWorld(b.subtract(a));
		if (setA == null) {
			return new TangentGuideSnapResult(virtualTargetWorld, 0);
		}
		// These are signed distances from the target to the tall and flat planes through a,
		// measured along each plane's unit normal.
		Vec3 relA = virtualTargetWorld.subtract(a);
		double dAt = relA.dot(setA.nTall);
		double dAf = relA.dot(setA.nFlat);
		boolean nearAt = Math.abs(dAt) < snapDistanceBlocks;
		boolean nearAf = Math.abs(dAf) < snapDistanceBlocks;
		if (nearAt && nearAf) {
			// This projects onto the line a + s*u. Example: with u=(1,0,0) and relA=(4,0.1,-0.2),
			// both distances are under a 0.5 snap distance, so the target becomes a+(4,0,0).
			return new TangentGuideSnapResult(a.add(setA.u.scale(relA.dot(setA.u))), 2);
		}
		ChordGuideAxes setB = null;
		double dBt = 0.0;
		double dBf = 0.0;
		boolean nearBt = false;
		boolean nearBf = false;
		// Set B needs at least two legs with distinct remote ends. Its planes take only their
		// orientation from the hub chord and still pass through the edited anchor a.
		if (level.getBlockEntity(edited) instanceof CoasterAnchorpointBlockEntity beHub) {
			List<BezierConnection> hubInc = incidentPrimaryCoasterCurves(level, beHub);
			if (hubInc.size() >= 2) {
				BlockPos r0 = otherEndpointBlock(hubInc.get(0), edited);
				BlockPos r1 = otherEndpointBlock(hubInc.get(1), edited);
				if (!r0.equals(r1)) {
					Vec3 w0 = CoasterAnchorpointBlockEntity.worldCenter(level, r0);
					Vec3 w1 = CoasterAnchorpointBlockEntity.worldCenter(level, r1);
					setB = chordGuideAxesForChordWorld(w1.subtract(w0));
					if (setB != null) {
						dBt = relA.dot(setB.nTall);
						dBf = relA.dot(setB.nFlat);
						nearBt = Math.abs(dBt) < snapDistanceBlocks;
						nearBf = Math.abs(dBf) < snapDistanceBlocks;
						if (nearBt && nearBf) {
							return new TangentGuideSnapResult(a.add(setB.u.scale(relA.dot(setB.u))), 2);
						}
					}
				}
			}
		}
		// Picks the single closest near plane. Because each check uses a strict <, ties keep the
		// earlier candidate in the order A-tall, A-flat, B-tall, B-flat.
		Double bestAbs = null;
		Vec3 bestN = null;
		double bestD = 0.0;
		if (nearAt) {
			bestAbs = Math.abs(dAt);
			bestN = setA.nTall;
			bestD = dAt;
		}
		if (nearAf && (bestAbs == null || Math.abs(dAf) < bestAbs)) {
			bestAbs = Math.abs(dAf);
			bestN = setA.nFlat;
			bestD = dAf;
		}
		if (setB != null) {
			if (nearBt && (bestAbs == null || Math.abs(dBt) < bestAbs)) {
				bestAbs = Math.abs(dBt);
				bestN = setB.nTall;
				bestD = dBt;
			}
			if (nearBf && (bestAbs == null || Math.abs(dBf) < bestAbs)) {
				bestAbs = Math.abs(dBf);
				bestN = setB.nFlat;
				bestD = dBf;
			}
		}
		// Subtracting the normal times the signed distance drops the target onto that plane.
		// Example: with dAt=0.3 and nTall=(0,0,1), the target moves by (0,0,-0.3).
		return bestN != null ? new TangentGuideSnapResult(virtualTargetWorld.subtract(bestN.scale(bestD)), 1) : new TangentGuideSnapResult(virtualTargetWorld, 0);
	}

	private static BlockPos otherEndpointBlock(BezierConnection c, BlockPos anchor) {
		// If anchor matches neither endpoint, this returns the first endpoint.
		return c.bePositions.getFirst().equals(anchor) ? c.bePositions.getSecond() : c.bePositions.getFirst();
	}

	@Nullable
	private static ChordGuideAxes chordGuideAxesForChordWorld(Vec3 chordVectorWorld) {
		// A near-zero chord, such as two coinciding anchor centres, has no direction to build
		// planes from.
		if (chordVectorWorld.lengthSqr() < 1e-10) {
			return null;
		}
		Vec3 u = chordVectorWorld.normalize();
		Vec3 worldUp = new Vec3(0, 1, 0);
		// For a horizontal chord u=(1,0,0), u×up gives nTall=(0,0,1), the normal of the vertical
		// plane containing the chord. A vertical chord falls back to crossing with the x axis.
		Vec3 nTallRaw = u.cross(worldUp);
		Vec3 nTall = nTallRaw.lengthSqr() >= 1e-12 ? nTallRaw.normalize() : u.cross(new Vec3(1, 0, 0)).normalize();
		// nFlat = nTall×u. For u=(1,0,0) this is (0,1,0), so its plane is the horizontal plane
		// containing the chord.
		Vec3 nFlatRaw = nTall.cross(u);
		if (nFlatRaw.lengthSqr() < 1e-12) {
			return null;
		}
		Vec3 nFlat = nFlatRaw.normalize();
		return new ChordGuideAxes(u, nTall, nFlat);
	}

	/**
	 * u is the unit chord direction. nTall and nFlat are unit normals of two perpendicular planes
	 * that both contain the chord line.
	 */
	private record ChordGuideAxes(Vec3 u, Vec3 nTall, Vec3 nFlat) {
	}

	@Nullable
	private static HandleAxisClampSpec handleAxisClampReference(Level level, BlockPos edited, BlockPos oppositeOnLeg) {
		Vec3 a = CoasterAnchorpointBlockEntity.worldCenter(level, edited);
		Vec3 b = CoasterAnchorpointBlockEntity.worldCenter(level, oppositeOnLeg);
		Vec3 legDir = b.subtract(a);
		if (legDir.lengthSqr() < 1e-10) {
			return null;
		}
		legDir = legDir.normalize();
		if (level.getBlockEntity(edited) instanceof CoasterAnchorpointBlockEntity beHub) {
			List<BezierConnection> hubInc = incidentPrimaryCoasterCurves(level, beHub);
			if (hubInc.size() >= 2) {
				BlockPos r0 = otherEndpointBlock(hubInc.get(0), edited);
				BlockPos r1 = otherEndpointBlock(hubInc.get(1), edited);
				if (!r0.equals(r1)) {
					Vec3 w0 = CoasterAnchorpointBlockEntity.worldCenter(level, r0);
					Vec3 w1 = CoasterAnchorpointBlockEntity.worldCenter(level, r1);
					ChordGuideAxes setB = chordGuideAxesForChordWorld(w1.subtract(w0));
					if (setB != null) {
						Vec3 ref = setB.u;
						// The hub chord's sign depends on which leg sorts first. It is flipped so
						// the reference points the same way as this leg, leaving the cone around
						// the leg's side.
						if (ref.dot(legDir) < 0) {
							ref = ref.scale(-1.0);
						}
						return new HandleAxisClampSpec(ref, CoasterTrackGauge.BEZIER_HANDLE_HUB_MAX_AXIS_AWAY_RADIANS);
					}
				}
			}
		}
		return new HandleAxisClampSpec(legDir, CoasterTrackGauge.BEZIER_HANDLE_MAX_AXIS_AWAY_RADIANS);
	}

	/**
	 * Leaves an axis inside the cone unchanged. Otherwise it returns the unit vector on the cone's
	 * edge that lies in the plane of the axis and the reference. Example: reference (1,0,0), axis
	 * (0,1,0) and a 30 degree limit give (0.866,0.5,0).
	 */
	private static Vec3 clampUnitVectorWithinCone(Vec3 axis, Vec3 reference, double maxAngleRadians) {
		axis = axis.normalize();
		reference = reference.normalize();
		double maxDot = Math.cos(maxAngleRadians);
		double dot = axis.dot(reference);
		if (dot >= maxDot) {
			return axis;
		}
		// This is the part of the axis perpendicular to the reference. It sets which side of the
		// cone edge the result lands on.
		Vec3 perp = axis.subtract(reference.scale(dot));
		double perpLenSqr = perp.lengthSqr();
		// An axis that is parallel or antiparallel to the reference has no perpendicular part, so
		// any perpendicular is picked: first from world up, then from the x axis.
		if (perpLenSqr < 1e-12) {
			perp = reference.cross(new Vec3(0, 1, 0));
			if (perp.lengthSqr() < 1e-12) {
				perp = reference.cross(new Vec3(1, 0, 0));
			}
			perp = perp.normalize();
		} else {
			perp = perp.scale(1.0 / Math.sqrt(perpLenSqr));
		}
		double sinMax = Math.sin(maxAngleRadians);
		double cosMax = Math.cos(maxAngleRadians);
		return reference.scale(cosMax).add(perp.scale(sinMax));
	}

	/** Lift direction at an anchor: the geometric face normal for the canonical tangent, rotated by the stored joint bank. */
	public static Vec3 anchorLiftDirectionFromCanonicalTangent(Level level, BlockPos anchorPos, Vec3 canonicalTangentInto) {
		// A zero tangent falls back to world up before the face normal is taken. Without a bank
		// side, the unbanked face normal for the axis is used.
		if (level.getBlockEntity(anchorPos) instanceof CoasterAnchorpointBlockEntity be) {
			Vec3 t0 = canonicalTangentInto.lengthSqr() < 1e-12 ? new Vec3(0, 1, 0) : canonicalTangentInto.normalize();
			Vec3 n0 = CoasterTrackPlacement.anchorGeometricFaceNormal(level, anchorPos, t0);
			Vec3 side = jointBankSideForAnchor(level, anchorPos, t0, n0);

			return side == null ? CoasterTrackPlacement.anchorFaceNormalForAxis(level, anchorPos, t0)
				: bankRotatedFaceNormal(n0, side, be.getJointBankRadians()).normalize();
		}
		// Positions without an anchor block entity use the block's local up and ignore the
		// tangent.
		return CoasterAnchorpointBlockEntity.localUp(level, anchorPos);
	}

	/** Lifted start world position from the canonical tangent, using the stored bank and lift. */
	public static Vec3 liftedWorldCenterFromCanonicalTangent(Level level, BlockPos anchorPos, Vec3 canonicalTangentInto) {
		Vec3 base = CoasterAnchorpointBlockEntity.worldCenterBase(level, anchorPos);
		if (level.getBlockEntity(anchorPos) instanceof CoasterAnchorpointBlockEntity be) {
			float lift = be.getLiftBlocks();
			// A lift below 1e-9 counts as zero and returns the unlifted centre. Otherwise the
			// centre moves by lift blocks along the banked lift direction.
			return Math.abs(lift) < 1.0e-9f ? base : base.add(anchorLiftDirectionFromCanonicalTangent(level, anchorPos, canonicalTangentInto).scale(lift));
		}
		return base;
	}

	/** Canonical leg tangent for lifting a hub: first curve in {@code incidentPrimaryCoasterCurves} order (remote {@code BlockPos::asLong}), using preview curves from {@code batch} where present. */
	@Nullable
	static Vec3 canonicalLiftTangentAtHub(Level level, BlockPos anchorPos, List<BezierConnection> batch) {
		if (!(level.getBlockEntity(anchorPos) instanceof CoasterAnchorpointBlockEntity be)) {
			return null;
		}
		// Only batch curves touching this anchor are indexed. If a batch holds two curves with the
		// same key, the later one wins.
		HashMap<String, BezierConnection> byEdge = new HashMap<>();
		for (BezierConnection c : batch) {
			if (!c.bePositions.getFirst().equals(anchorPos) && !c.bePositions.getSecond().equals(anchorPos)) {
				continue;
			}
			byEdge.put(edgeKey(c), c);
		}
		List<BezierConnection> ordered = new ArrayList<>();
		// Committed legs set the order, and each leg is swapped for its preview curve where the
		// batch has one. This keeps the first leg's choice stable while its geometry is being
		// edited.
		for (BezierConnection committed : incidentPrimaryCoasterCurves(level, be)) {
			BezierConnection use = byEdge.getOrDefault(edgeKey(committed), committed);
			ordered.add(use);
		}
		// With no committed legs, the batch curves alone are ordered the same way, by remote
		// asLong.
		if (ordered.isEmpty()) {
			ordered.addAll(byEdge.values());
			ordered.sort(Comparator.comparingLong(cx -> {
				BlockPos remote = cx.bePositions.getFirst().equals(anchorPos) ? cx.bePositions.getSecond() : cx.bePositions.getFirst();
				return remote.asLong();
			}));
		}
		return ordered.isEmpty() ? null : tangentIntoFromAnchor(ordered.get(0), anchorPos);
	}

	/** Re-places incident curve starts on lifted anchors touched by the batch, so all legs start at the same lifted point. */
	public static void repinLiftedStartsOnBatchAnchors(Level level, List<BezierConnection> batch) {
		if (batch.isEmpty()) {
			return;
		}
		// This collects every endpoint of a batch curve whose block is an anchorpoint, whether it
		// is lifted or not.
		Set<BlockPos> touchedAnchors = new HashSet<>();
		for (BezierConnection c : batch) {
			if (level.getBlockState(c.bePositions.getFirst()).getBlock() instanceof CoasterAnchorpointBlock) {
				touchedAnchors.add(c.bePositions.getFirst());
			}
			if (level.getBlockState(c.bePositions.getSecond()).getBlock() instanceof CoasterAnchorpointBlock) {
				touchedAnchors.add(c.bePositions.getSecond());
			}
		}

		// Pull every incident curve of a lifted anchor into the batch so all its legs are repinned together.
		Set<String> batchKeys = new HashSet<>();
		for (BezierConnection c : batch) {
			batchKeys.add(edgeKey(c));
		}
		// The caller's list is grown in place here. Every lifted anchor's committed legs are
		// appended unless their edge key is already present.
		for (BlockPos anchorPos : touchedAnchors) {
			if (!(level.getBlockEntity(anchorPos) instanceof CoasterAnchorpointBlockEntity be) || Math.abs(be.getLiftBlocks()) < 1.0e-9f) {
				continue;
			}
			for (BezierConnection inc : incidentPrimaryCoasterCurves(level, be)) {
				String k = edgeKey(inc);
				if (!batchKeys.contains(k)) {
					batch.add(inc);
					batchKeys.add(k);
				}
			}
		}
		// Each lifted anchor gets one start point from its canonical tangent, and every batch
		// curve touching it is moved onto that point. A curve joining two lifted anchors is
		// repinned once from each end.
		for (BlockPos hubAnchor : touchedAnchors) {
			if (!(level.getBlockEntity(hubAnchor) instanceof CoasterAnchorpointBlockEntity be) || Math.abs(be.getLiftBlocks()) < 1.0e-9f) {
				continue;
			}
			Vec3 canonicalTangent = canonicalLiftTangentAtHub(level, hubAnchor, batch);
			if (canonicalTangent == null) {
				continue;
			}
			Vec3 newStart = liftedWorldCenterFromCanonicalTangent(level, hubAnchor, canonicalTangent);
			// An index loop allows in-place replacement. carryLengthsToReplacement keeps the
			// handle lengths attached to the new object.
			for (int i = 0; i < batch.size(); i++) {
				BezierConnection c = batch.get(i);
				if (c.bePositions.getFirst().equals(hubAnchor) || c.bePositions.getSecond().equals(hubAnchor)) {
					BezierConnection repinned = CoasterTrackPlacement.curveWithStartAtAnchorEndpoint(level, c, hubAnchor, newStart);
					CoasterPeerCurveHandleLengths.carryLengthsToReplacement(c, repinned);
					batch.set(i, repinned);
				}
			}
		}
	}

	/** The stored leg axis at {@code endpoint}, or zero if it is not an endpoint. */
	private static Vec3 storedAxisAtEndpoint(BezierConnection bc, BlockPos endpoint) {
		if (bc.bePositions.getFirst().equals(endpoint)) return bc.axes.getFirst();
		return bc.bePositions.getSecond().equals(endpoint) ? bc.axes.getSecond() : Vec3.ZERO;
	}

	@Nullable
	public static Vec3 tangentIntoFromAnchor(BezierConnection bc, BlockPos anchorPos) {
		if (bc.bePositions.getFirst().equals(anchorPos)) {
			Vec3 a = bc.axes.getFirst();
			return a.lengthSqr() < 1e-12 ? new Vec3(0, 1, 0) : a.normalize();
		}
		if (bc.bePositions.getSecond().equals(anchorPos)) {
			Vec3 a = bc.axes.getSecond();
			return a.lengthSqr() < 1e-12 ? new Vec3(0, 1, 0) : a.normalize();
		}
		return null;
	}

	public static String edgeKey(BezierConnection bc) {
		// The key does not depend on endpoint order. Endpoints packing to 5 and 3 give "3:5" in
		// either direction, so rebuilt copies of an edge share its key.
		long a = bc.bePositions.getFirst().asLong();
		long b = bc.bePositions.getSecond().asLong();
		return a <= b ? a + ":" + b : b + ":" + a;
	}

	@Nullable
	public static BezierConnection fetchPrimary(Level level, BlockPos host, BlockPos remote) {
		// Returns null when the host is not an anchor, has no curve to the remote, or holds the
		// non-primary side of the pair.
		if (!(level.getBlockEntity(host) instanceof CoasterAnchorpointBlockEntity ape)) return null;
		BezierConnection c = ape.getAnchorPeerCurvesView().get(remote);
		return c == null || !c.isPrimary() ? null : c;
	}

	/**
	 * Server handle commit. The preview is recomputed from the packet's inputs, and the method
	 * does nothing when either end is unloaded.
	 */
	public static void commit(ServerPlayer player, BlockPos primaryHost, BlockPos remoteEnd, int endpointIndex, Vec3 handleOffsetWorld) {
		ServerLevel level = PlayerCompat.serverLevel(player);
		int maxRange = CoasterTrackGauge.maxCoasterCurvePacketInteractionRangeBlocks();
		if (!level.isLoaded(primaryHost) || !level.isLoaded(remoteEnd)) {
			return;
		}
		PreviewResult pr = computePreview(level, primaryHost, remoteEnd, endpointIndex, handleOffsetWorld);

		// The player is warned only when a curve was built but failed validation. Lookup failures
		// return silently.
		if (!pr.valid() || pr.edited() == null) {
			if (pr.edited() != null) {
				PlayerCompat.displayClientMessage(player, Component.translatable("sampcoasters.track.bezier_handle_radius_invalid"), true);
			}
			return;
		}

		// The range check uses the edited anchor of the computed curve. It runs after the preview,
		// so an out-of-range request writes nothing.
		BlockPos anchorPos = endpointIndex == 0 ? pr.edited().bePositions.getFirst() : pr.edited().bePositions.getSecond();
		if (!(level.getBlockEntity(anchorPos) instanceof CoasterAnchorpointBlockEntity)
			|| !player.isWithinBlockInteractionRange(anchorPos, maxRange)) {
			return;
		}
		applyPreviewResult(level, pr);
	}

	private static void applyPreviewResult(ServerLevel level, PreviewResult pr) {
		// All writes run inside one propagator batch update. The done set stops an edge being
		// written twice when the list holds duplicates, and non-coaster curves are skipped.
		CoasterTrackPropagator.runBatchUpdate(level, () -> {
			Set<String> done = new HashSet<>();
			for (BezierConnection curve : pr.allUpdated()) {
				if (curve.getMaterial().getId().equals(CoasterTrackMaterials.COASTER.getId())) {
					commitOne(level, curve, done);
				}
			}
		});
	}

	private static void commitOne(ServerLevel level, BezierConnection primaryCurve, Set<String> done) {
		// Preview lengths are committed first. The curve is then stored on the first endpoint that
		// already lists the other as a peer, checking a before b, and the method stops after that
		// one write.
		String k = edgeKey(primaryCurve);
		if (!done.add(k)) return;
		CoasterPeerCurveHandleLengths.commitPreviewLengths(primaryCurve);
		BlockPos a = primaryCurve.bePositions.getFirst();
		BlockPos b = primaryCurve.bePositions.getSecond();
		for (BlockPos host : List.of(a, b)) {
			if (!(level.getBlockEntity(host) instanceof CoasterAnchorpointBlockEntity ape)) continue;
			BlockPos peer = host.equals(a) ? b : a;
			if (ape.getAnchorPeerCurvesView().containsKey(peer)) {
				ape.putAnchorPeerCurve(level, peer, primaryCurve);
				return;
			}
		}
	}

	/** Coaster-only anchor with at least one incident primary curve (tilt). */
	public static boolean anchorEligibleForTiltEdit(Level level, BlockPos anchorPos) {
		// True only for an anchor block entity that has at least one incident primary coaster
		// curve.
		return level.getBlockEntity(anchorPos) instanceof CoasterAnchorpointBlockEntity be && !incidentPrimaryCoasterCurves(level, be).isEmpty();
	}
	/** Coaster-only anchor with at least one incident primary curve (lift). */
	public static boolean anchorEligibleForLiftEdit(Level level, BlockPos anchorPos) {
		// This check is identical to the tilt eligibility check.
		return level.getBlockEntity(anchorPos) instanceof CoasterAnchorpointBlockEntity be && !incidentPrimaryCoasterCurves(level, be).isEmpty();
	}

	/** Incident primary coaster Bezier edges at an anchor host, sorted by the remote endpoint's {@code BlockPos.asLong()}. */
	public static List<BezierConnection> incidentPrimaryCoasterCurves(Level level, CoasterAnchorpointBlockEntity be) {
		// Null map values are skipped, and non-primary entries are replaced with their
		// secondary(). The sort on the remote position gives a stable index 0, which tilt, bank
		// clamping and lift-tangent selection all treat as the first leg.
		List<BezierConnection> out = new ArrayList<>();
		BlockPos anchorPos = be.getBlockPos();
		for (BezierConnection c : be.getAnchorPeerCurvesView().values()) {
			if (c == null) continue;
			BezierConnection p = c.isPrimary() ? c : c.secondary();
			if (!p.getMaterial().getId().equals(CoasterTrackMaterials.COASTER.getId())) continue;
			out.add(p);
		}
		out.sort(Comparator.comparingLong(cx -> {
			BlockPos remote = cx.bePositions.getFirst().equals(anchorPos) ? cx.bePositions.getSecond() : cx.bePositions.getFirst();
			return remote.asLong();
		}));
		return out;
	}

	/** Incident primary coaster edges at an anchor host, with a stable order. */
	public static List<BezierConnection> incidentCoasterPrimariesAtAnchor(Level level, CoasterAnchorpointBlockEntity be) {
		// Same list and order as incidentPrimaryCoasterCurves.
		return incidentPrimaryCoasterCurves(level, be);
	}

	/**
	 * Joint bank radians from a virtual drag target: the target's offset from the anchor center, projected onto the plane normal to the first
	 * incident tangent, measured as an angle from the geometric face normal toward the bank side, then clamped.
	 */
	@Nullable
	public static Double computeJointBankRadiansFromVirtualTarget(Level level, BlockPos anchorPos, Vec3 virtualTargetWorld) {
		// Only the first leg's frame is used. Example: t=(1,0,0) and n0=(0,1,0) give side=(0,0,1).
		// A target offset of (0,1,1) then gives atan2(0.707,0.707) = pi/4, which is 45 degrees,
		// before clamping.
		if (!(level.getBlockEntity(anchorPos) instanceof CoasterAnchorpointBlockEntity be)) {
			return null;
		}
		List<BezierConnection> incident = incidentPrimaryCoasterCurves(level, be);
		if (incident.isEmpty()) {
			return null;
		}
		BezierConnection c0 = incident.get(0);
		Vec3 t = tangentIntoFromAnchor(c0, anchorPos);
		if (t == null) {
			return null;
		}
		t = t.normalize();

		// Canonical (untilted) anchor center and face-normal basis.
		Vec3 center = CoasterAnchorpointBlockEntity.worldCenterBase(level, anchorPos);
		Vec3 n0 = CoasterTrackPlacement.anchorGeometricFaceNormal(level, anchorPos, t);
		Vec3 side = jointBankSideForAnchor(level, anchorPos, t, n0);
		if (side == null) {
			return null;
		}

		Vec3 raw = virtualTargetWorld.subtract(center);
		// Removing the tangent component leaves only the direction around the track, which is what
		// the bank angle measures.
		Vec3 inPlane = raw.subtract(t.scale(raw.dot(t)));
		if (inPlane.lengthSqr() < 1e-14) {
			return 0.0; // target on the tangent axis
		}
		inPlane = inPlane.normalize();
		// atan2 returns an angle in (-pi, pi]. The anchor-aware clamp then narrows it to at most
		// ±pi/2 and to what the far-end normals allow.
		return clampJointBankRadians(level, anchorPos, Math.atan2(inPlane.dot(side), inPlane.dot(n0)));
	}

	/** Tilt clamp to ±π/2. */
	public static double clampJointBankRadians(double thetaRad) {
		// The clamp runs in float, so the returned double carries float precision.
		return Mth.clamp((float) thetaRad, -1.5707963267948966f, 1.5707963267948966f);
	}

	/** Tilt clamp further narrowed by the far-end face normals of the incident curves. */
	public static double clampJointBankRadians(Level level, BlockPos anchorPos, double thetaRad) {
		// The hard ±pi/2 clamp runs first. The neighbour clamp then returns its input unchanged
		// when no constraint applies or the constraints conflict.
		return clampJointBankRadiansToNeighborEndpointBanks(level, anchorPos, clampJointBankRadians(thetaRad));
	}

	/** Stored face normal of the curve at an endpoint, or zero if the position is not an endpoint. */
	private static Vec3 storedFaceNormalAtEndpoint(BezierConnection bc, BlockPos endpoint) {
		if (bc.bePositions.getFirst().equals(endpoint)) {
			return bc.normals.getFirst();
		}
		return bc.bePositions.getSecond().equals(endpoint) ? bc.normals.getSecond() : Vec3.ZERO;
	}

	/** Signed bank radians implied by the curve's stored face normal at the anchor. */
	@Nullable
	static Double jointBankRadiansFromStoredEndpointNormal(Level level, BlockPos anchorPos, BezierConnection bc) {
		// Measures the angle the same way as the drag-target method, but uses the curve's stored
		// normal at the anchor. It returns null when the anchor is not an endpoint, the normal is
		// zero, or there is no bank side. It returns 0 when the normal lies along the tangent.
		Vec3 t = tangentIntoFromAnchor(bc, anchorPos);
		if (t == null) {
			return null;
		}
		t = t.normalize();
		Vec3 stored = storedFaceNormalAtEndpoint(bc, anchorPos);
		if (stored.lengthSqr() < 1e-12) {
			return null;
		}
		stored = stored.normalize();
		Vec3 n0 = CoasterTrackPlacement.anchorGeometricFaceNormal(level, anchorPos, t);
		Vec3 side = jointBankSideForAnchor(level, anchorPos, t, n0);
		if (side == null) {
			return null;
		}
		Vec3 inPlane = stored.subtract(t.scale(stored.dot(t)));
		if (inPlane.lengthSqr() < 1e-14) {
			return 0.0;
		}
		inPlane = inPlane.normalize();
		return Math.atan2(inPlane.dot(side), inPlane.dot(n0));
	}

	/** Narrows theta so the banked face normal stays within the allowed angle of each incident curve's far-end face normal. */
	private static double clampJointBankRadiansToNeighborEndpointBanks(Level level, BlockPos anchorPos, double thetaRad) {
		// The banked normal is cos(theta)*n0 + sin(theta)*side. For each leg, its dot with the
		// far-end normal nRef must be at least minDot, and the intervals from all legs are
		// intersected. minDot is the cosine of float pi/2, about -4.4e-8, so each leg effectively
		// requires the banked normal to be no more than 90 degrees from its far-end normal.
		if (!(level.getBlockEntity(anchorPos) instanceof CoasterAnchorpointBlockEntity be)) {
			return thetaRad;
		}
		List<BezierConnection> incident = incidentPrimaryCoasterCurves(level, be);
		if (incident.isEmpty()) {
			return thetaRad;
		}
		double hardLo = -1.5707963705062866;
		double hardHi = 1.5707963705062866;
		double allowedLo = hardLo;
		double allowedHi = hardHi;
		double minDot = Math.cos(1.5707963705062866);
		boolean hairpinSharedBank = false;
		Vec3 n0Canon = null;
		Vec3 sideCanon = null;
		// Two roughly opposite legs share the first leg's frame. This matches
		// jointBankFaceNormalAfterGeometric, so the clamp measures the same normal that the curves
		// will actually get.
		if (incident.size() == 2) {
			Vec3 t0 = tangentIntoFromAnchor(incident.get(0), anchorPos);
			Vec3 t1 = tangentIntoFromAnchor(incident.get(1), anchorPos);
			if (t0 != null && t1 != null) {
				t0 = t0.normalize();
				t1 = t1.normalize();
				if (t0.dot(t1) < OPPOSITE_INCIDENT_TANGENT_DOT) {
					hairpinSharedBank = true;
					n0Canon = CoasterTrackPlacement.anchorGeometricFaceNormal(level, anchorPos, t0);
					sideCanon = jointBankSideForAnchor(level, anchorPos, t0, n0Canon);
				}
			}
		}
		boolean anyConstraint = false;
		for (BezierConnection c : incident) {
			BlockPos peer = c.bePositions.getFirst().equals(anchorPos) ? c.bePositions.getSecond() : c.bePositions.getFirst();
			// The constraint uses the normal stored at the other end of the leg. Legs whose far
			// normal is zero add no constraint.
			Vec3 nRef = storedFaceNormalAtEndpoint(c, peer);
			if (nRef.lengthSqr() < 1e-12) {
				continue;
			}
			nRef = nRef.normalize();
			Vec3 t = tangentIntoFromAnchor(c, anchorPos);
			if (t == null) {
				continue;
			}
			t = t.normalize();
			Vec3 n0;
			Vec3 side;
			if (hairpinSharedBank && n0Canon != null && sideCanon != null) {
				n0 = n0Canon;
				side = sideCanon;
			} else {
				n0 = CoasterTrackPlacement.anchorGeometricFaceNormal(level, anchorPos, t);
				side = jointBankSideForAnchor(level, anchorPos, t, n0);
			}
			if (side == null) {
				continue;
			}
			double a = n0.dot(nRef);
			double b = side.dot(nRef);
			double[] interval = thetaIntervalForBankDotConstraint(a, b, minDot, hardLo, hardHi);
			if (interval == null) {
				continue;
			}
			anyConstraint = true;
			allowedLo = Math.max(allowedLo, interval[0]);
			allowedHi = Math.min(allowedHi, interval[1]);
		}
		// With no usable constraint, or an empty intersection, theta is returned as given. The
		// overload that takes a level has already applied the ±pi/2 clamp to it.
		if (!anyConstraint || allowedLo > allowedHi) {
			return thetaRad;
		}
		return Mth.clamp((float) thetaRad, (float) allowedLo, (float) allowedHi);
	}

	/** Feasible {@code theta} interval for {@code cos(theta)*a + sin(theta)*b >= minDot} within the hard band, or null when both coefficients are near zero. */
	@Nullable
	private static double[] thetaIntervalForBankDotConstraint(double a, double b, double minDot, double hardLo, double hardHi) {
		// a*cos(theta) + b*sin(theta) equals r*cos(theta - phi), with r = sqrt(a^2 + b^2) and phi
		// = atan2(b,a). The constraint becomes |theta - phi| <= acos(minDot/r). Example: a=1, b=0
		// and minDot near 0 give [-pi/2, pi/2]. The result can come out with lo > hi after
		// clipping to the hard band, and the caller handles that.
		double r = Math.sqrt(a * a + b * b);
		if (r < 1e-8) {
			return null;
		}
		float ratio = Mth.clamp((float) (minDot / r), -1.0f, 1.0f);
		if (ratio >= 1.0f) {
			// No theta meets the constraint; leave the hard band unchanged.
			return new double[] { hardLo, hardHi };
		}
		// A ratio at or below -1 gives half = pi, which allows every theta in the hard band.
		double half = Math.acos(ratio);
		double phi = Math.atan2(b, a);
		return new double[] { Math.max(hardLo, phi - half), Math.min(hardHi, phi + half) };
	}

	/** Rounds to the nearest multiple of {@code stepRad}. */
	public static double snapJointBankRadiansToStep(double thetaRad, double stepRad) {
		// stepRad must be nonzero. Example: theta=0.3 with a 0.2618 step gives 1.146, which rounds
		// to 1, so the result is 0.2618.
		return Math.round(thetaRad / stepRad) * stepRad;
	}

	/** Rounds to a 15 degree step, then applies the tilt clamp. */
	public static double snapJointBankRadiansToNearestTiltSnapStep(double thetaRad) {
		return clampJointBankRadians(snapJointBankRadiansToStep(thetaRad, 0.2617993950843811));
	}

	/** Rounds to a 15 degree step, then applies the anchor-aware tilt clamp. */
	public static double snapJointBankRadiansToNearestTiltSnapStep(Level level, BlockPos anchorPos, double thetaRad) {
		return clampJointBankRadians(level, anchorPos, snapJointBankRadiansToStep(thetaRad, 0.2617993950843811));
	}

	/**
	 * World target for the tilt drag at a given {@code jointBankRadians}: keeps the target's component along the tangent and its distance from the
	 * tangent axis, and points the in-plane part along the face normal banked by that angle.
	 */
	@Nullable
	public static Vec3 tiltVirtualTargetWorldForJointBankRadians(Level level, BlockPos anchorPos, Vec3 virtualTargetWorld, double jointBankRadians) {
		// Rewrites the cursor so it sits on the direction of a chosen bank, for example after
		// snapping, while keeping its distance along and around the tangent. It returns null in
		// the same cases as computeJointBankRadiansFromVirtualTarget, and it uses the same
		// first-leg frame.
		if (!(level.getBlockEntity(anchorPos) instanceof CoasterAnchorpointBlockEntity be)) {
			return null;
		}
		List<BezierConnection> incident = incidentPrimaryCoasterCurves(level, be);
		if (incident.isEmpty()) {
			return null;
		}
		BezierConnection c0 = incident.get(0);
		Vec3 t = tangentIntoFromAnchor(c0, anchorPos);
		if (t == null) {
			return null;
		}
		t = t.normalize();
		Vec3 center = CoasterAnchorpointBlockEntity.worldCenterBase(level, anchorPos);

		Vec3 n0 = CoasterTrackPlacement.anchorGeometricFaceNormal(level, anchorPos, t);
		Vec3 side = jointBankSideForAnchor(level, anchorPos, t, n0);
		if (side == null) {
			return null;
		}

		Vec3 raw = virtualTargetWorld.subtract(center);
		double rawDotT = raw.dot(t);
		Vec3 inPlane = raw.subtract(t.scale(rawDotT));
		double magSq = inPlane.lengthSqr();
		if (magSq < 1e-14) {
			return virtualTargetWorld; // cursor on the t axis
		}
		double mag = Math.sqrt(magSq);
		Vec3 dirDesired = bankRotatedFaceNormal(n0, side, jointBankRadians);

		// Example: t=(1,0,0), n0=(0,1,0), a raw offset of (2,0,3) and a bank of 0 give center +
		// (2,0,0) + (0,3,0).
		return center.add(t.scale(rawDotT)).add(dirDesired.scale(mag));
	}

	/** Banked face normal for a curve leaving the anchor; at a hub with two opposite legs both share one frame built from the first leg's tangent. */
	public static Vec3 jointBankFaceNormalAfterGeometric(Level level, BlockPos anchorPos, Vec3 axisIntoCurve, Vec3 geometricFaceNormal, double theta) {
		// A zero axis falls back to world up. Every path finishes through
		// orthonormalFaceNormalForAxis, so the returned normal is made perpendicular to this
		// curve's own axis.
		Vec3 axis = axisIntoCurve.lengthSqr() < 1e-10 ? new Vec3(0, 1, 0) : axisIntoCurve.normalize();
		if (level.getBlockEntity(anchorPos) instanceof CoasterAnchorpointBlockEntity be) {
			List<BezierConnection> incident = incidentPrimaryCoasterCurves(level, be);
			if (incident.size() == 2) {
				Vec3 t0 = tangentIntoFromAnchor(incident.get(0), anchorPos);
				Vec3 t1 = tangentIntoFromAnchor(incident.get(1), anchorPos);
				if (t0 != null && t1 != null) {
					t0 = t0.normalize();
					t1 = t1.normalize();
					if (t0.dot(t1) < OPPOSITE_INCIDENT_TANGENT_DOT) {
						// A hairpin binds both incident legs to one continuous face frame
						Vec3 n0Canon = CoasterTrackPlacement.anchorGeometricFaceNormal(level, anchorPos, t0);
						Vec3 sideCanon = jointBankSideForAnchor(level, anchorPos, t0, n0Canon);
						if (sideCanon != null) {
							Vec3 nShared = bankRotatedFaceNormal(n0Canon, sideCanon, theta);
							return CoasterTrackPlacement.orthonormalFaceNormalForAxis(level, anchorPos, nShared, axis);
						}
					}
				}
			}
			// This is the ordinary case, including a failed hairpin frame: the bank is applied
			// about this curve's own side axis. A missing side axis leaves the geometric normal
			// unbanked.
			Vec3 side = jointBankSideForAnchor(level, anchorPos, axis, geometricFaceNormal);
			Vec3 n = side == null ? geometricFaceNormal : bankRotatedFaceNormal(geometricFaceNormal, side, theta);

			return CoasterTrackPlacement.orthonormalFaceNormalForAxis(level, anchorPos, n, axis);
		}
		// A non-anchor position gets no bank, only the orthonormalized geometric normal.
		return CoasterTrackPlacement.orthonormalFaceNormalForAxis(level, anchorPos, geometricFaceNormal, axis);
	}

	/** Tilt preview: rebuilds the incident curves with the banked face normal as reference and the start moved along the banked lift direction. */
	public static PreviewResult computeTiltPreview(Level level, BlockPos anchorPos, Vec3 virtualTargetWorld) {
		// The angle comes back already clamped. The lift direction for the shared start is built
		// from the first leg's frame, so every leg is moved to the same start point.
		Double thetaObj = computeJointBankRadiansFromVirtualTarget(level, anchorPos, virtualTargetWorld);
		if (thetaObj == null) {
			return PreviewResult.invalid();
		}
		double theta = thetaObj;
		if (!(level.getBlockEntity(anchorPos) instanceof CoasterAnchorpointBlockEntity be)) {
			return PreviewResult.invalid();
		}
		List<BezierConnection> incident = incidentPrimaryCoasterCurves(level, be);
		if (incident.isEmpty()) {
			return PreviewResult.invalid();
		}
		BezierConnection c0 = incident.get(0);
		Vec3 t0 = tangentIntoFromAnchor(c0, anchorPos);
		if (t0 == null) {
			return PreviewResult.invalid();
		}
		t0 = t0.normalize();
		Vec3 n0Canonical = CoasterTrackPlacement.anchorGeometricFaceNormal(level, anchorPos, t0);
		Vec3 sideCanonical = jointBankSideForAnchor(level, anchorPos, t0, n0Canonical);
		if (sideCanonical == null) {
			return PreviewResult.invalid();
		}
		Vec3 canonicalLiftDir = bankRotatedFaceNormal(n0Canonical, sideCanonical, theta);
		float lift = be.getLiftBlocks();
		Vec3 baseCenter = CoasterAnchorpointBlockEntity.worldCenterBase(level, anchorPos);
		Vec3 newStart = Math.abs(lift) < 1e-9f ? baseCenter : baseCenter.add(canonicalLiftDir.scale(lift));

		List<BezierConnection> all = new ArrayList<>();
		// A single leg uses the banked lift direction as its reference normal.
		if (incident.size() == 1) {
			BezierConnection u = CoasterTrackPlacement.curveWithStartAndReferenceNormalAtAnchorEndpoint(level, c0, anchorPos, newStart, canonicalLiftDir);
			CoasterPeerCurveHandleLengths.copyEdgeLengths(c0, u);
			all.add(u);
		} else {
			BezierConnection c1 = incident.get(1);
			Vec3 t1 = tangentIntoFromAnchor(c1, anchorPos);
			if (t1 == null) {
				return PreviewResult.invalid();
			}
			t1 = t1.normalize();
			// A hairpin gives both legs the same reference normal. Any other multi-leg joint banks
			// each leg in its own tangent frame.
			if (t0.dot(t1) < OPPOSITE_INCIDENT_TANGENT_DOT) {
				Vec3 nRef = canonicalLiftDir;
				for (BezierConnection c : incident) {
					BezierConnection u = CoasterTrackPlacement.curveWithStartAndReferenceNormalAtAnchorEndpoint(level, c, anchorPos, newStart, nRef);
					CoasterPeerCurveHandleLengths.copyEdgeLengths(c, u);
					all.add(u);
				}
			} else {
				for (BezierConnection c : incident) {
					Vec3 t = tangentIntoFromAnchor(c, anchorPos);
					if (t == null) {
						return PreviewResult.invalid();
					}
					t = t.normalize();
					Vec3 n0 = CoasterTrackPlacement.anchorGeometricFaceNormal(level, anchorPos, t);
					Vec3 side = jointBankSideForAnchor(level, anchorPos, t, n0);
					if (side == null) {
						return PreviewResult.invalid();
					}
					Vec3 nRef = bankRotatedFaceNormal(n0, side, theta);
					BezierConnection u = CoasterTrackPlacement.curveWithStartAndReferenceNormalAtAnchorEndpoint(level, c, anchorPos, newStart, nRef);
					CoasterPeerCurveHandleLengths.copyEdgeLengths(c, u);
					all.add(u);
				}
			}
		}
		// Legs are validated in remote-asLong order and not sorted by edge key. Index 0 is
		// reported as the edited curve.
		boolean ok = true;
		for (BezierConnection c : all) {
			if (!CoasterTrackPlacement.validateEditedCoasterCurve(level, c, all)) {
				ok = false;
				break;
			}
		}
		if (ok && !previewCurvesAtAnchorMeetMinRadius(anchorPos, all)) {
			ok = false;
		}
		return new PreviewResult(all.get(0), List.copyOf(all), ok);
	}

	/** Commits a tilt: stores the clamped joint bank on the anchor and rebuilds the incident curves; restores the previous bank if they fail validation. */
	public static void commitTilt(ServerPlayer player, BlockPos anchorPos, Vec3 virtualTargetWorld) {
		ServerLevel level = PlayerCompat.serverLevel(player);
		int maxRange = CoasterTrackGauge.maxCoasterCurvePacketInteractionRangeBlocks();

		if (!player.isWithinBlockInteractionRange(anchorPos, maxRange)) {
			return;
		}
		PreviewResult pr = computeTiltPreview(level, anchorPos, virtualTargetWorld);
		if (!pr.valid() || pr.edited() == null) {
			return;
		}
		Double thetaObj = computeJointBankRadiansFromVirtualTarget(level, anchorPos, virtualTargetWorld);
		if (thetaObj == null || !(level.getBlockEntity(anchorPos) instanceof CoasterAnchorpointBlockEntity be)) {
			return;
		}

		double snappedClamped = clampJointBankRadians(level, anchorPos, thetaObj);
		// The new bank is stored before the rebuild, and the rebuild receives no angle argument.
		// That is why the failure path below writes oldBank back.
		float oldBank = be.getJointBankRadians();
		be.setJointBankRadians((float) snappedClamped);
		ArrayList<BezierConnection> refreshed = new ArrayList<>();
		for (BezierConnection c : incidentPrimaryCoasterCurves(level, be)) {
			Vec3 axis = storedAxisAtEndpoint(c, anchorPos);
			// Each leg is rebuilt with its current stored axis at this anchor. Only the anchor's
			// new bank changes, and the lengths are copied across unchanged.
			BezierConnection r = CoasterTrackPlacement.curveWithAxisAtEndpointForEdit(level, c, anchorPos, axis);
			CoasterPeerCurveHandleLengths.copyEdgeLengths(c, r);
			refreshed.add(r);
		}
		refreshed.sort(Comparator.comparing(CoasterBezierHandleEdit::edgeKey));
		boolean ok = true;
		for (BezierConnection c : refreshed) {
			if (!CoasterTrackPlacement.validateEditedCoasterCurve(level, c, refreshed)) {
				ok = false;
				break;
			}
		}
		if (ok && !previewCurvesAtAnchorMeetMinRadius(anchorPos, refreshed)) {
			ok = false;
		}
		if (!ok) {
			// A failing result restores the previous bank value.
			be.setJointBankRadians(oldBank);
			PlayerCompat.displayClientMessage(player, Component.translatable("sampcoasters.track.bezier_tilt_invalid"), true);
			return;
		}
		// The commit goes through the same batch path as handle edits. The message shows the bank
		// read back from the anchor, in float precision.
		applyPreviewResult(level, new PreviewResult(refreshed.get(0), List.copyOf(refreshed), true));
		displayJointBankDegreesActionBarSuccess(player, be.getJointBankRadians());
	}

	/** Lift from a virtual drag target: distance along the anchor lift direction minus a fixed 1.4 block offset, clamped to {@code [0.25, 2.5]}. */
	@Nullable
	public static Float computeLiftBlocksFromVirtualTarget(Level level, BlockPos anchorPos, Vec3 virtualTargetWorld) {
		// The offset is projected onto the anchor's lift direction, and the stalk length is
		// subtracted. Example: 3.0 blocks along with a stalk of L gives 3.0 - L, which is then
		// clamped to [0.25, 2.5].
		if (!(level.getBlockEntity(anchorPos) instanceof CoasterAnchorpointBlockEntity)) {
			return null;
		}
		Vec3 base = CoasterAnchorpointBlockEntity.worldCenterBase(level, anchorPos);
		Vec3 dir = CoasterAnchorpointBlockEntity.anchorLiftDirection(level, anchorPos);
		double along = virtualTargetWorld.subtract(base).dot(dir);
		double lift = along - BezierHandleUiConfig.LIFT_STALK_BLOCKS;
		if (lift < 0.25) {
			lift = 0.25;
		}
		if (lift > 2.5) {
			lift = 2.5;
		}
		return (float) lift;
	}

	public static float snapLiftBlocksToNearestHalf(float liftBlocks) {
		// Values under 0.5 after the range clamp map to 0.25. All others round to the nearest
		// half. Example: 1.3 gives round(2.6)/2 = 1.5, and 0.74 gives round(1.48)/2 = 0.5.
		float clamped = Mth.clamp(liftBlocks, CoasterTrackGauge.BEZIER_LIFT_MIN_BLOCKS, CoasterTrackGauge.BEZIER_LIFT_MAX_BLOCKS);
		if (clamped < 0.5f) return 0.25f;
		return Mth.clamp(Math.round(clamped * 2f) / 2f, CoasterTrackGauge.BEZIER_LIFT_MIN_BLOCKS, CoasterTrackGauge.BEZIER_LIFT_MAX_BLOCKS);
	}

	/** Translate the gizmo's virtual target along the lift direction so the next {@link #computeLiftBlocksFromVirtualTarget} returns exactly {@code liftBlocks}. */
	@Nullable
	public static Vec3 liftVirtualTargetWorldForStoredLift(Level level, BlockPos anchorPos, Vec3 virtualTargetWorld, float liftBlocks) {
		// This inverts computeLiftBlocksFromVirtualTarget. It shifts only along the lift
		// direction, so the projection becomes liftBlocks plus the stalk. Example: a projection of
		// 2.0 with a target of 1.9 moves the cursor by -0.1 along the direction.
		if (!(level.getBlockEntity(anchorPos) instanceof CoasterAnchorpointBlockEntity)) {
			return null;
		}
		Vec3 base = CoasterAnchorpointBlockEntity.worldCenterBase(level, anchorPos);
		Vec3 dir = CoasterAnchorpointBlockEntity.anchorLiftDirection(level, anchorPos);
		// A near-zero lift direction cannot be normalized, so the cursor is left where it is.
		if (dir.lengthSqr() < 1e-20) {
			return virtualTargetWorld;
		}
		dir = dir.normalize();
		double desiredAlong = liftBlocks + BezierHandleUiConfig.LIFT_STALK_BLOCKS;
		double rawAlong = virtualTargetWorld.subtract(base).dot(dir);
		return virtualTargetWorld.add(dir.scale(desiredAlong - rawAlong));
	}

	/** Preview the geometry at a drag position: stored handle axes, start on the lifted point. */
	public static PreviewResult computeLiftPreview(Level level, BlockPos anchorPos, Vec3 virtualTargetWorld) {
		// Each leg keeps its stored axis at the anchor, and only its start moves to the lifted
		// centre. No repinning is done here.
		Float liftObj = computeLiftBlocksFromVirtualTarget(level, anchorPos, virtualTargetWorld);
		if (liftObj == null) return PreviewResult.invalid();
		if (!(level.getBlockEntity(anchorPos) instanceof CoasterAnchorpointBlockEntity be)) return PreviewResult.invalid();
		List<BezierConnection> incident = incidentPrimaryCoasterCurves(level, be);
		if (incident.isEmpty()) return PreviewResult.invalid();

		Vec3 newStart = CoasterAnchorpointBlockEntity.worldCenterWithLift(level, anchorPos, liftObj);
		List<BezierConnection> all = new ArrayList<>();
		for (BezierConnection c : incident) {
			Vec3 axis = storedAxisAtEndpoint(c, anchorPos);
			BezierConnection u = CoasterTrackPlacement.curveWithStartAndAxisAtEndpointForEdit(level, c, anchorPos, newStart, axis);
			CoasterPeerCurveHandleLengths.copyEdgeLengths(c, u);
			all.add(u);
		}
		boolean ok = true;
		for (BezierConnection c : all) {
			if (!CoasterTrackPlacement.validateEditedCoasterCurve(level, c, all)) {
				ok = false;
				break;
			}
		}
		if (ok && !previewCurvesAtAnchorMeetMinRadius(anchorPos, all)) {
			ok = false;
		}
		return new PreviewResult(all.get(0), List.copyOf(all), ok);
	}

	/** Commit the lift: store the value on the anchor then re-place the incident legs. Keep the previous lift and warn if the result is invalid. */
	public static void commitLift(ServerPlayer player, BlockPos anchorPos, Vec3 virtualTargetWorld) {
		// Server lift commit. Unlike commitTilt, it does not run a preview first. The new lift is
		// stored, the legs are rebuilt, and the validation result decides whether to keep it.
		ServerLevel level = PlayerCompat.serverLevel(player);
		int maxRange = CoasterTrackGauge.maxCoasterCurvePacketInteractionRangeBlocks();
		if (!player.isWithinBlockInteractionRange(anchorPos, maxRange)) return;
		if (!(level.getBlockEntity(anchorPos) instanceof CoasterAnchorpointBlockEntity be)) return;
		Float liftObj = computeLiftBlocksFromVirtualTarget(level, anchorPos, virtualTargetWorld);
		if (liftObj == null) return;

		// A NaN stored lift marks an anchor with no stored lift, so failure restores that state
		// with clearLift.
		float oldStored = be.getStoredLiftBlocks();
		float newLift = liftObj;
		be.setLiftBlocks(newLift);
		List<BezierConnection> refreshed = new ArrayList<>();
		for (BezierConnection c : incidentPrimaryCoasterCurves(level, be)) {
			Vec3 axis = storedAxisAtEndpoint(c, anchorPos);
			BezierConnection r = CoasterTrackPlacement.curveWithAxisAtEndpointForEdit(level, c, anchorPos, axis);
			CoasterPeerCurveHandleLengths.copyEdgeLengths(c, r);
			refreshed.add(r);
		}
		refreshed.sort(Comparator.comparing(CoasterBezierHandleEdit::edgeKey));
		boolean ok = true;
		for (BezierConnection c : refreshed) {
			if (!CoasterTrackPlacement.validateEditedCoasterCurve(level, c, refreshed)) {
				ok = false;
				break;
			}
		}
		if (ok && !previewCurvesAtAnchorMeetMinRadius(anchorPos, refreshed)) {
			ok = false;
		}
		// An empty rebuild is treated as a failure, so a lift cannot be committed with no legs to
		// carry it.
		if (!ok || refreshed.isEmpty()) {
			if (Float.isNaN(oldStored)) {
				be.clearLift();
			} else {
				be.setLiftBlocks(oldStored);
			}
			PlayerCompat.displayClientMessage(player, Component.translatable("sampcoasters.track.bezier_lift_invalid"), true);
			return;
		}
		applyPreviewResult(level, new PreviewResult(refreshed.get(0), List.copyOf(refreshed), true));
		displayLiftMetersActionBarSuccess(player, be.getLiftBlocks());
	}

	/**
	 * Checks each curve touching the anchor using its two recorded handle lengths. It returns
	 * false when no curve in the batch touches the anchor, so an empty batch fails.
	 */
	private static boolean previewCurvesAtAnchorMeetMinRadius(BlockPos anchor, List<BezierConnection> previewBatch) {
		boolean anyAtAnchor = false;
		for (BezierConnection c : previewBatch) {
			if (!c.bePositions.getFirst().equals(anchor) && !c.bePositions.getSecond().equals(anchor)) continue;
			anyAtAnchor = true;
			double h0 = CoasterPeerCurveHandleLengths.getLengthAtEndpoint(c, 0);
			double h1 = CoasterPeerCurveHandleLengths.getLengthAtEndpoint(c, 1);
			if (!CoasterAnchorBezierOptimizer.meetsMinCurveRadiusWithHandleLengths(c, h0, h1)) return false;
		}
		return anyAtAnchor;
	}

	public static MutableComponent liftMetersComponent(float liftBlocks) {
		return Component.translatable("sampcoasters.track.bezier_edit_lift_meters", formatLiftMetersReadout(liftBlocks));
	}

	public static MutableComponent jointBankDegreesComponent(double jointBankRadians) {
		return Component.translatable("sampcoasters.track.bezier_edit_tilt_degrees", formatJointBankDegreesReadout(jointBankRadians));
	}

	/** Live readout: two decimals trimmed of trailing zeros. */
	public static String formatLiftMetersReadout(float blocks) {
		// Keeps at least one decimal. Example: 1.50 gives "1.5", 2.00 gives "2.0", and 1.25 stays
		// "1.25".
		String s = String.format(Locale.ROOT, "%.2f", blocks);
		int dot = s.indexOf('.');
		int end = s.length();
		while (end > dot + 2 && s.charAt(end - 1) == '0') end--;
		return s.substring(0, end);
	}

	public static String formatJointBankDegreesReadout(double jointBankRadians) {
		// Magnitudes under 0.02 degrees print as "0". Example: pi/4 formats to "45.00" and is
		// trimmed to "45.0".
		double deg = jointBankRadians * 180.0 / (float) Math.PI;
		if (Math.abs(deg) < 0.02) {
			return "0";
		}
		String s = String.format(Locale.ROOT, "%.2f", deg);
		int dot = s.indexOf('.');
		int end = s.length();
		while (end > dot + 2 && s.charAt(end - 1) == '0') end--;
		return s.substring(0, end);
	}

	private static void displayJointBankDegreesActionBarSuccess(ServerPlayer player, double jointBankRadians) {
		// The readout is shown to the player in the success colour, using the anchor's stored
		// bank.
		PlayerCompat.displayClientMessage(player, jointBankDegreesComponent(jointBankRadians).withStyle(Style.EMPTY.withColor(TextColor.fromRgb(BezierHandleUiConfig.BEZIER_EDIT_HUD_SUCCESS_YELLOW_RGB))), true);
	}

	private static void displayLiftMetersActionBarSuccess(ServerPlayer player, float liftBlocks) {
		PlayerCompat.displayClientMessage(player, liftMetersComponent(liftBlocks).withStyle(Style.EMPTY.withColor(TextColor.fromRgb(BezierHandleUiConfig.BEZIER_EDIT_HUD_SUCCESS_YELLOW_RGB))), true);
	}

	public static boolean anchorEligibleForOpenEndExtensionEdit(Level level, BlockPos anchorPos) {
		// Eligibility is decided entirely by CoasterOpenEndExtension.isOpenEndAnchor.
		return CoasterOpenEndExtension.isOpenEndAnchor(level, anchorPos);
	}

	/** Open-end extension from a virtual drag target; only for anchors with exactly one incident primary curve. */
	@Nullable
	public static Float computeOpenEndExtensionFromVirtualTarget(Level level, BlockPos anchorPos, Vec3 virtualTargetWorld, boolean applyCenterSnap) {
		// An open end must have exactly one incident primary coaster curve. Zero legs, or two or
		// more, give null.
		if (!(level.getBlockEntity(anchorPos) instanceof CoasterAnchorpointBlockEntity be)) return null;
		List<BezierConnection> incident = incidentPrimaryCoasterCurves(level, be);
		if (incident.size() != 1) return null;
		BezierConnection bc = incident.get(0);
		return CoasterOpenEndExtension.extensionBlocksFromVirtualTarget(level, anchorPos, bc, virtualTargetWorld, applyCenterSnap);
	}

	@Nullable
	public static Float computeOpenEndExtensionFromVirtualTarget(Level level, BlockPos anchorPos, Vec3 virtualTargetWorld) {
		// This overload always applies the centre snap.
		return computeOpenEndExtensionFromVirtualTarget(level, anchorPos, virtualTargetWorld, true);
	}

	/**
	 * The preview is valid whenever an extension value could be computed. It does not validate any
	 * curve geometry.
	 */
	public static OpenEndExtensionPreviewResult computeOpenEndExtensionPreview(Level level, BlockPos anchorPos, Vec3 virtualTargetWorld, boolean applyCenterSnap) {
		Float ext = computeOpenEndExtensionFromVirtualTarget(level, anchorPos, virtualTargetWorld, applyCenterSnap);
		if (ext == null) return OpenEndExtensionPreviewResult.invalid();
		return new OpenEndExtensionPreviewResult(ext, true);
	}

	public static OpenEndExtensionPreviewResult computeOpenEndExtensionPreview(Level level, BlockPos anchorPos, Vec3 virtualTargetWorld) {
		return computeOpenEndExtensionPreview(level, anchorPos, virtualTargetWorld, true);
	}

	/** Commit a tip drag: stores the extension length on the anchor and queues a visual update. */
	public static void commitOpenEndExtension(ServerPlayer player, BlockPos anchorPos, Vec3 virtualTargetWorld) {
		// The commit uses the unsnapped value and rechecks that the anchor has exactly one leg. It
		// then touches the propagator for this anchor and queues a visual update so the extension
		// is redrawn.
		ServerLevel level = PlayerCompat.serverLevel(player);
		int maxRange = CoasterTrackGauge.maxCoasterCurvePacketInteractionRangeBlocks();
		if (!player.isWithinBlockInteractionRange(anchorPos, maxRange)) return;
		// Committed without the center snap.
		OpenEndExtensionPreviewResult pr = computeOpenEndExtensionPreview(level, anchorPos, virtualTargetWorld, false);
		if (!pr.valid()) return;
		if (!(level.getBlockEntity(anchorPos) instanceof CoasterAnchorpointBlockEntity be) || be.legCount() != 1) return;
		be.setOpenEndExtensionBlocks(pr.extensionBlocks());
		CoasterTrackPropagator.touch(level, List.of(anchorPos));
		VisualizationHelper.queueUpdate(be);
		displayOpenEndExtensionActionBarSuccess(player, pr.extensionBlocks());
	}

	public static MutableComponent openEndExtensionBlocksComponent(float blocks) {
		return Component.literal(formatOpenEndExtensionReadout(blocks));
	}

	/** Gizmo label: the extension as a raw world distance. */
	public static String formatOpenEndExtensionReadout(float blocks) {
		// Uses the same trimmed two-decimal formatting as the lift readout, with " m" appended.
		return formatLiftMetersReadout(blocks) + " m";
	}

	private static void displayOpenEndExtensionActionBarSuccess(ServerPlayer player, float extensionBlocks) {
		PlayerCompat.displayClientMessage(player, openEndExtensionBlocksComponent(extensionBlocks).withStyle(Style.EMPTY.withColor(TextColor.fromRgb(BezierHandleUiConfig.BEZIER_EDIT_HUD_SUCCESS_YELLOW_RGB))), true);
	}

	/**
	 * edited is null only for invalid(). The callers shown pass List.copyOf snapshots as
	 * allUpdated.
	 */
	public record PreviewResult(BezierConnection edited, List<BezierConnection> allUpdated, boolean valid) {
		public static PreviewResult invalid() {
			return new PreviewResult(null, List.of(), false);
		}

		/** Updated curves with an endpoint at {@code anchor}. */
		public List<BezierConnection> curvesIncidentTo(BlockPos anchor) {
			// A null anchor or an empty batch gives an empty list. Otherwise the method returns an
			// unmodifiable copy of the matching curves.
			if (anchor == null || allUpdated.isEmpty()) {
				return List.of();
			}
			List<BezierConnection> out = new ArrayList<>(2);
			for (BezierConnection c : allUpdated) {
				if (c.bePositions.getFirst().equals(anchor) || c.bePositions.getSecond().equals(anchor)) {
					out.add(c);
				}
			}
			return List.copyOf(out);
		}
	}

	/**
	 * reference is the cone axis for handle directions, and maxAwayRadians is the largest angle an
	 * axis may make with it.
	 */
	private record HandleAxisClampSpec(Vec3 reference, float maxAwayRadians) {
	}

	/**
	 * Handle drag target after guide-plane snapping, and how it snapped:
	 * 0=none, 1=onto one guide plane, 2=onto a guide chord's line (both of its planes).
	 */
	public record TangentGuideSnapResult(Vec3 snappedVirtualTarget, int guideAlignmentAxes) {
	}

	/** Previewed tip extension and whether it is valid. */
	public record OpenEndExtensionPreviewResult(float extensionBlocks, boolean valid) {
		public static OpenEndExtensionPreviewResult invalid() {
			// An invalid result carries 0.5 blocks with valid set to false, and
			// commitOpenEndExtension returns before reading the value.
			return new OpenEndExtensionPreviewResult(0.5f, false);
		}
	}
}
