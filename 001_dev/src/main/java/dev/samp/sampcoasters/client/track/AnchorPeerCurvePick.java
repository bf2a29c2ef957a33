/*
 * Lets the client pick coaster peer curves hosted by anchorpoint block entities under the
 * crosshair, and turns the current pick into synthetic block hits. refineAfterCreatePass runs
 * after Create's track outline pass. It casts a ray from the smoothed eye and tests every indexed
 * anchor's curves segment by segment, each in the segment's own rotated frame. It keeps the curve
 * whose picked midpoint is closest. That winner is stored in AnchorPeerCurveHit only if it beats
 * both the vanilla block hit and TrackBlockOutline.result; otherwise the stored hit is cleared.
 * syntheticMiningHit and syntheticPickBlockHit read that shared state, so they reflect the most
 * recent refine call.
 */
package dev.samp.sampcoasters.client.track;

import com.zurrtum.create.AllShapes;
import com.zurrtum.create.catnip.math.AngleHelper;
import com.zurrtum.create.catnip.math.VecHelper;
import com.zurrtum.create.client.catnip.animation.AnimationTickHolder;
import com.zurrtum.create.client.content.trains.track.TrackBlockOutline;
import com.zurrtum.create.client.foundation.utility.RaycastHelper;
import com.zurrtum.create.content.trains.track.BezierConnection;

import dev.samp.sampcoasters.CoasterTrackMaterials;
import dev.samp.sampcoasters.track.CoasterBezierRailFrames;
import dev.samp.sampcoasters.track.CoasterCurvePickGeometry;
import dev.samp.sampcoasters.track.anchor.AnchorPeerCurveClientIndex;
import dev.samp.sampcoasters.track.anchor.AnchorPeerCurvePendingRemoval;
import dev.samp.sampcoasters.track.anchor.AnchorPeerFakeTracks;
import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlock;
import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlockEntity;
import dev.samp.sampphysics.api.ClientPod;
import dev.samp.sampphysics.api.PodPose;
import dev.samp.sampphysics.api.PodWorld;
import dev.samp.sampphysics.api.Pods;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class AnchorPeerCurvePick {


    private AnchorPeerCurvePick() {}

    /**
     * Squared-distance margin the curve pick must beat. For example, with blockDistSq 9.0 and a
     * curve at 8.99996, the sum 9.00001 is not below 9.0, so the block keeps the hit.
     */
    private static final double RAY_DIST_SQ_EPS = 5e-5;
    /**
     * Depth margin along the ray: a curve midpoint must project at least this far in front of the
     * block hit's projection, or it counts as behind the block.
     */
    private static final double RAY_DEPTH_EPS = 1e-3;

    /**
     * A null result means no pod covers the position; callers then treat zone-local coordinates as
     * world coordinates.
     */
    @Nullable
    private static PodPose renderPose(ClientPod sub, float pt) {
        return sub == null ? null : sub.drawnPose(pt);
    }

    /**
     * With no pod the raw bounds are already in world space; otherwise the box is passed through
     * the drawn pose for this partial tick.
     */
    private static AABB curveBoundsWorld(BezierConnection bc, ClientPod sub, float pt) {
        return sub == null ? bc.getBounds() : sub.drawnPose(pt).boxToWorld(bc.getBounds());
    }

    /**
     * Maps a zone-local midpoint to world space using the pod at the hosting anchor, and returns
     * it unchanged when there is no pod.
     */
    private static Vec3 curvePickMidWorld(Vec3 zoneLocalMid, BlockPos anchorPos, Minecraft mc, float pt) {
        ClientPod sub = (ClientPod) Pods.at(mc.level, anchorPos);
        PodPose rp = renderPose(sub, pt);
        return rp == null ? zoneLocalMid : rp.toWorld(zoneLocalMid);
    }

    /**
     * World center of a curve endpoint anchor, moved through that endpoint's own pod pose, so both
     * endpoints can be compared with a world-space midpoint.
     */
    private static Vec3 anchorCenterForCurveCompare(Level level, BlockPos anchorEp, Minecraft mc, float pt) {
        Vec3 c = CoasterAnchorpointBlockEntity.worldCenter(level, anchorEp);
        ClientPod epSub = (ClientPod) Pods.at(mc.level, anchorEp);
        PodPose rp = renderPose(epSub, pt);
        return rp == null ? c : rp.toWorld(c);
    }

    /**
     * Materials are matched by id, so any material sharing the coaster id counts as coaster track.
     */
    private static boolean isCoasterMaterial(BezierConnection bc) {
        return bc.getMaterial().getId().equals(CoasterTrackMaterials.COASTER.getId());
    }

    private static void tryWireTrackTrackCoasterHit(
        Minecraft mc,
        @Nullable TrackBlockOutline.BezierPointSelection trackSel,
        double trackDistSq,
        double blockDistSq
    ) {
    }

    /**
     * Mining uses only the stored curve hit; Create's outline selection is never turned into a
     * mining hit here.
     */
    @Nullable
    public static BlockHitResult syntheticMiningHit(Minecraft mc) {
        return syntheticCurveBlockHit(mc, false);
    }

    /**
     * Pick-block also accepts Create's current selection when its primary bezier is coaster
     * material.
     */
    @Nullable
    public static BlockHitResult syntheticPickBlockHit(Minecraft mc) {
        return syntheticCurveBlockHit(mc, true);
    }

    @Nullable
    private static BlockHitResult syntheticCurveBlockHit(Minecraft mc, boolean allowCreateTrackOutline) {
        // The rasterized fake-track cell is preferred; the focus anchor is used when the curve has
        // no raster cell for the hit.
        if (AnchorPeerCurveHit.isActive() && mc.level != null) {
            BlockPos mine = AnchorPeerCurveHit.rasterBlockPos();
            if (mine == null) {
                mine = AnchorPeerCurveHit.focusAnchor();
            }
            if (mine != null) {
                // The location comes from the current vanilla hit if there is one, else the block
                // center. It is clamped into the cell only when a raster cell is set and holds a
                // managed fake track. The face is always UP.
                Vec3 loc = mc.hitResult != null ? mc.hitResult.getLocation() : Vec3.atCenterOf(mine);
                if (AnchorPeerCurveHit.rasterBlockPos() != null && AnchorPeerFakeTracks.isManagedFakeTrack(mc.level, mine)) {
                    loc = AnchorPeerFakeTracks.clampInteractionInsideCell(loc, mine);
                }
                return new BlockHitResult(loc, Direction.UP, mine, false);
            }
        }
        // Create selections are accepted only when allowed and only for coaster material; the hit
        // reuses the selection's point and its block entity's position.
        if (allowCreateTrackOutline && mc.level != null) {
            TrackBlockOutline.BezierPointSelection sel = TrackBlockOutline.result;
            if (sel == null) {
                return null;
            }
            BezierConnection bc = TrackOutlineBezierAccess.primaryBezierForSelection(sel);
            if (bc == null || !isCoasterMaterial(bc)) {
                return null;
            }
            BlockPos pos = sel.blockEntity().getBlockPos();
            return new BlockHitResult(sel.vec(), Direction.UP, pos, false);
        }
        return null;
    }

    /**
     * Block hits on an anchor hosting peer curves, or on the block above one, are ignored
     * so the curve can be picked; managed fake tracks are never ignored.
     */
    private static boolean shouldIgnoreBlockHitForCurvePick(Level level, BlockPos hitPos) {
        if (AnchorPeerFakeTracks.isManagedFakeTrack(level, hitPos)) {
            return false;
        }
        if (level.getBlockState(hitPos).getBlock() instanceof CoasterAnchorpointBlock) {
            if (level.getBlockEntity(hitPos) instanceof CoasterAnchorpointBlockEntity anchorBe
                && !anchorBe.getAnchorPeerCurvesView().isEmpty()) {
                return true;
            }
        }
        BlockPos below = hitPos.below();
        if (level.getBlockEntity(below) instanceof CoasterAnchorpointBlockEntity be
            && !be.getAnchorPeerCurvesView().isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Infinity stands for no block hit, or one on an ignored anchor, so such a hit can never beat
     * a curve in the comparisons below.
     */
    private static double blockDistSqForCurveCompare(Minecraft mc, Vec3 origin) {
        if (mc.hitResult instanceof BlockHitResult bhr && mc.hitResult.getType() == HitResult.Type.BLOCK) {
            return shouldIgnoreBlockHitForCurvePick(mc.level, bhr.getBlockPos())
                ? Double.POSITIVE_INFINITY
                : PodWorld.distanceSquared(mc.level, origin, bhr.getLocation());
        }
        return Double.POSITIVE_INFINITY;
    }

    /**
     * Must run after Create has filled TrackBlockOutline.result, because it reads that selection
     * and may clear it.
     */
    public static void refineAfterCreatePass(Minecraft mc) {
        if (!(mc.getCameraEntity() instanceof LocalPlayer player) || mc.level == null) {
            return;
        }
        float pt = AnimationTickHolder.getPartialTicks(mc.level);
        Vec3 origin = PodWorld.smoothEye(player, pt);
        // maxRange holds a squared distance. An unignored block hit is measured through PodWorld;
        // any other hit, including an ignored block hit, uses the plain squared distance.
        double maxRange = Double.MAX_VALUE;
        if (mc.hitResult != null && mc.hitResult.getType() == HitResult.Type.BLOCK
            && mc.hitResult instanceof BlockHitResult bhr0
            && !shouldIgnoreBlockHitForCurvePick(mc.level, bhr0.getBlockPos())) {
            maxRange = PodWorld.distanceSquared(mc.level, origin, bhr0.getLocation());
        } else if (mc.hitResult != null) {
            maxRange = mc.hitResult.getLocation().distanceToSqr(origin);
        }
        double range = player.getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE);
        Vec3 target = RaycastHelper.getTraceTarget(player, Math.min(maxRange, range) + 1.0, origin);
        Vec3 ray = target.subtract(origin);
        double rayLen = ray.length();
        // A degenerate ray leaves both the shared hit and Create's selection untouched.
        if (rayLen < 1e-6) {
            return;
        }

        // Create's selection is read before the loop, and its plain squared distance is kept for
        // the final comparison.
        TrackBlockOutline.BezierPointSelection trackSel = TrackBlockOutline.result;
        double trackDistSq = trackSel == null ? Double.POSITIVE_INFINITY : origin.distanceToSqr(trackSel.vec());
        double blockDistSq = blockDistSqForCurveCompare(mc, origin);

        double bestAnchorDistSq = Double.POSITIVE_INFINITY;
        BezierConnection bestBc = null;
        Vec3 bestVec = null;
        Vec3 bestAngles = null;
        Vec3 bestDir = null;
        BlockPos bestMidHostAnchorPos = null;

        for (CoasterAnchorpointBlockEntity anchor : AnchorPeerCurveClientIndex.anchors()) {
            // Skips removed anchors and anchors that belong to a different level than the one
            // being rendered.
            if (anchor.isRemoved() || anchor.getLevel() != mc.level) {
                continue;
            }
            BlockPos owningAnchorPos = anchor.getBlockPos();
            ClientPod anchorSub = (ClientPod) Pods.at(mc.level, owningAnchorPos);
            PodPose anchorRp = renderPose(anchorSub, pt);

            for (var bcRaw : anchor.getAnchorPeerCurvesView().values()) {
                if (bcRaw == null) {
                    continue;
                }
                // Entries that are not primary are replaced by their secondary() connection before
                // being tested.
                BezierConnection bc = bcRaw.isPrimary() ? bcRaw : bcRaw.secondary();
                if (AnchorPeerCurvePendingRemoval.isPending(bc)) {
                    continue;
                }
                AABB bounds = curveBoundsWorld(bc, anchorSub, pt);
                // Broad phase: skips a curve unless its world bounds contain the eye or the
                // eye-to-target segment crosses them.
                if (!bounds.contains(origin) && bounds.clip(origin, target).isEmpty()) {
                    continue;
                }

                float[] stepLUT = bc.getStepLUT();
                // Two samples per block of length; a curve of length 5.3 gives 10 segments, and
                // each stepLUT entry scales i/segments into the curve parameter t.
                int segments = (int)(bc.getLength() * 2);

                AABB segmentBounds;
                if (isCoasterMaterial(bc)) {
                    segmentBounds = CoasterCurvePickGeometry.curvePickCrossSection().bounds();
                } else {
                    segmentBounds = AllShapes.TRACK_ORTHO.get(Direction.SOUTH).bounds();
                }
                // Centers the box on the local origin in x and z, and vertically around zero. For
                // example, a box 0.25 high moves down by 0.125.
                segmentBounds = segmentBounds.move(-0.5, segmentBounds.getYsize() / -2.0, -0.5);

                int bestSegment = -1;
                double bestDistance = Double.MAX_VALUE;
                double newMaxRange = maxRange;
                Vec3 pickMid = null;
                Vec3 pickAngles = null;
                Vec3 pickDir = null;

                // Windows of three samples overlap. The chord runs from t to t2, the frame comes
                // from the middle t1, and the loop stops two short so t2 stays in range.
                for (int i = 0; i < stepLUT.length - 2; i++) {
                    float t = stepLUT[i] * i / segments;
                    float t1 = stepLUT[i + 1] * (i + 1) / segments;
                    float t2 = stepLUT[i + 2] * (i + 2) / segments;
                    Vec3 v1 = bc.getPosition(t);
                    Vec3 v2 = bc.getPosition(t2);

                    Vec3 diff = v2.subtract(v1);
                    Vec3 angles = CoasterBezierRailFrames.modelAnglesForSegment(bc, t1, diff, mc.level);
                    Vec3 mid = v1.add(diff.scale(0.5));
                    if (isCoasterMaterial(bc)) {
                        // Coaster segments are lifted by an interaction offset, so the pick box
                        // sits where the rail is drawn rather than on the raw curve.
                        mid = mid.add(CoasterBezierRailFrames.curveInteractionLiftOffset(bc, t1, mc.level));
                    }

                    Vec3 localOrigin;
                    Vec3 localDirection;
                    // The midpoint is zone-local, so with a pod both ray endpoints are moved into
                    // zone space first; without one the world ray is used directly.
                    if (anchorRp == null) {
                        localOrigin = origin.subtract(mid);
                        localDirection = target.subtract(origin);
                    } else {
                        Vec3 invO = anchorRp.toZone(origin);
                        Vec3 invT = anchorRp.toZone(target);
                        localOrigin = invO.subtract(mid);
                        localDirection = invT.subtract(invO);
                    }

                    // Rotating by the negated angles, X first then Y, puts the ray into the
                    // segment's model frame so the axis-aligned box can be clipped.
                    localOrigin = VecHelper.rotate(localOrigin, AngleHelper.deg(-angles.x), Direction.Axis.X);
                    localOrigin = VecHelper.rotate(localOrigin, AngleHelper.deg(-angles.y), Direction.Axis.Y);
                    localDirection = VecHelper.rotate(localDirection, AngleHelper.deg(-angles.x), Direction.Axis.X);
                    localDirection = VecHelper.rotate(localDirection, AngleHelper.deg(-angles.y), Direction.Axis.Y);

                    Optional<Vec3> clip = segmentBounds.clip(localOrigin, localOrigin.add(localDirection));
                    if (clip.isEmpty()) {
                        continue;
                    }
                    // Among hit segments, the one whose entry point is nearest (0, 0.25, 0) in
                    // local space wins. A farther entry is skipped; an equal one replaces the
                    // current best.
                    if (bestSegment != -1 && bestDistance < clip.get().distanceToSqr(0.0, 0.25, 0.0)) {
                        continue;
                    }
                    double distanceToSqr = clip.get().distanceToSqr(localOrigin);
                    // Every segment is compared with maxRange as it stood when this curve began,
                    // because the shrink is held in newMaxRange until the loop ends.
                    if (distanceToSqr > maxRange) {
                        continue;
                    }

                    bestSegment = i;
                    newMaxRange = distanceToSqr;
                    bestDistance = clip.get().distanceToSqr(0.0, 0.25, 0.0);
                    pickMid = mid;
                    pickAngles = angles;
                    pickDir = diff.normalize();
                }

                if (bestSegment == -1 || pickMid == null || pickAngles == null || pickDir == null) {
                    continue;
                }

                // Once a curve has a segment, the range shrinks to that entry distance, so later
                // curves must be hit nearer to count.
                maxRange = newMaxRange;

                Vec3 pickMidWorld = curvePickMidWorld(pickMid, owningAnchorPos, mc, pt);
                // Curves are ranked by the world distance from the eye to the chosen segment
                // midpoint, not by the clip entry point.
                double anchorPickDistSq = PodWorld.distanceSquared(mc.level, origin, pickMidWorld);
                if (anchorPickDistSq < bestAnchorDistSq) {
                    bestAnchorDistSq = anchorPickDistSq;
                    bestBc = bc;
                    bestVec = pickMid;
                    bestAngles = pickAngles;
                    bestDir = pickDir;
                    bestMidHostAnchorPos = owningAnchorPos;
                }
            }
        }

        // With no candidate, any curve hit left from the previous frame is dropped.
        if (bestBc == null || bestVec == null || bestAngles == null || bestDir == null || bestMidHostAnchorPos == null) {
            AnchorPeerCurveHit.clear();
            tryWireTrackTrackCoasterHit(mc, trackSel, trackDistSq, blockDistSq);
            return;
        }
        if (AnchorPeerCurvePendingRemoval.isPending(bestBc)) {
            AnchorPeerCurveHit.clear();
            tryWireTrackTrackCoasterHit(mc, trackSel, trackDistSq, blockDistSq);
            return;
        }
        // The curve pick wins only when it is strictly closer than both the block hit and Create's track selection.
        if (bestAnchorDistSq + RAY_DIST_SQ_EPS < blockDistSq
            && bestAnchorDistSq + RAY_DIST_SQ_EPS < trackDistSq) {
            Vec3 bestMidWorld = curvePickMidWorld(bestVec, bestMidHostAnchorPos, mc, pt);
            if (mc.hitResult instanceof BlockHitResult bhrMc
                && mc.hitResult.getType() == HitResult.Type.BLOCK
                && !shouldIgnoreBlockHitForCurvePick(mc.level, bhrMc.getBlockPos())) {
                // Both points are projected onto the ray and clamped at zero. With blockT 3.0 and
                // anchorT 2.9995, 2.9995 >= 2.999 holds, so the block wins.
                double blockT = Math.max(0, bhrMc.getLocation().subtract(origin).dot(ray) / rayLen);
                double anchorT = Math.max(0, bestMidWorld.subtract(origin).dot(ray) / rayLen);
                if (anchorT >= blockT - RAY_DEPTH_EPS) {
                    AnchorPeerCurveHit.clear();
                    tryWireTrackTrackCoasterHit(mc, trackSel, trackDistSq, blockDistSq);
                    return;
                }
            }
            BlockPos first = bestBc.bePositions.getFirst();
            BlockPos second = bestBc.bePositions.getSecond();
            Level level = mc.level;
            Vec3 c1w = anchorCenterForCurveCompare(level, first, mc, pt);
            Vec3 c2w = anchorCenterForCurveCompare(level, second, mc, pt);
            // The focus is the endpoint whose world center is nearer the midpoint; a tie picks the
            // first endpoint.
            BlockPos focus = bestMidWorld.distanceToSqr(c1w) <= bestMidWorld.distanceToSqr(c2w) ? first : second;
            // Falls back to the focus anchor when no fake-track block is found for the midpoint.
            BlockPos hitBlock = AnchorPeerFakeTracks.blockPosForCurveHit(bestBc, bestMidWorld);
            if (hitBlock == null) {
                hitBlock = focus;
            }
            // The raster cell is kept only if this curve's raster contains it; a null value makes
            // synthetic hits target the focus anchor instead.
            BlockPos rasterBlock = AnchorPeerFakeTracks.rasterContains(bestBc, hitBlock) ? hitBlock : null;
            // Clears Create's selection, so TrackBlockOutline.result no longer holds a track
            // competing with the chosen curve.
            TrackBlockOutline.result = null;
            // The stored midpoint is the zone-local bestVec, not the world position used for the
            // comparisons.
            AnchorPeerCurveHit.set(bestBc, bestVec, bestAngles, bestDir, focus, rasterBlock);
            return;
        }
        // The curve was not strictly nearer than the block hit or Create's track, so the shared
        // hit is cleared.
        AnchorPeerCurveHit.clear();
        tryWireTrackTrackCoasterHit(mc, trackSel, trackDistSq, blockDistSq);
    }
}
