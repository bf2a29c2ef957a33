package dev.samp.sampcoasters.client.track;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.zurrtum.create.client.catnip.render.CachedBuffers;
import com.zurrtum.create.client.content.trains.track.TrackRenderer;
import com.zurrtum.create.client.flywheel.api.instance.InstancerProvider;
import com.zurrtum.create.client.flywheel.lib.instance.InstanceTypes;
import com.zurrtum.create.client.flywheel.lib.instance.TransformedInstance;
import com.zurrtum.create.client.flywheel.lib.transform.TransformStack;
import com.zurrtum.create.client.foundation.render.SpecialModels;
import com.zurrtum.create.content.trains.track.BezierConnection;

import dev.samp.sampcoasters.track.CoasterBezierHandleEdit;
import dev.samp.sampcoasters.track.CoasterBezierRailFrames;
import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlockEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector4f;

/**
 * Shared endpoint junction models for Track Anchorpoint-connected coaster curves: plates, girders and ties.
 * <p>
 * Plates render only on <strong>1-leg open ends</strong> without a chain-lift shaft. Girders and junction ties render
 * on 1-leg ends and, on 2-leg joins, for exactly one of the two curves.
 */
public final class CoasterTrackAnchorJunctionPlate {
    /** Spine position, lateral axis and chord pointing into the track at a curve endpoint. */
    public record EndpointSpine(Vec3 spine, Vec3 lateral, Vec3 chordIntoTrack) {
    }

    /**
     * Model Y offset used for both the junction plate and the chain-lift endcap pose, so both
     * share one anchor height.
     */
    public static final float CHAINLIFT_ENDCAP_ANCHOR_Y = -0.75390625F;

    private CoasterTrackAnchorJunctionPlate() {
    }

    /**
     * True when {@code bc} meets the anchor and either is its only incident coaster curve, or is the winning curve
     * (smallest edge key) of exactly two incident curves.
     */
    public static boolean shouldRenderGirderAt(Level level, BlockPos anchorPos, BezierConnection bc) {
        if (level == null || bc == null) {
            return false;
        }
        // Both sides of a connection map to the primary, so either side gives the same edge key
        // and the same answer.
        BezierConnection p = bc.isPrimary() ? bc : bc.secondary();
        if (!curveMeetsAnchor(p, anchorPos)) {
            return false;
        }
        List<BezierConnection> incident = incidentCoasterCurvesAt(level, anchorPos);
        // No anchor block entity at this position yields an empty list, so nothing renders there.
        if (incident.isEmpty()) {
            return false;
        }
        if (incident.size() == 1) {
            // With a single incident curve, only that curve draws the girder; any other connection
            // passed in is rejected.
            return CoasterBezierHandleEdit.edgeKey(p).equals(CoasterBezierHandleEdit.edgeKey(incident.get(0)));
        }
        // Three or more incident curves render no girder at all; with two, exactly one of them
        // wins so the girder is drawn once.
        return incident.size() == 2 && isWinningCurveAmongIncident(p, incident);
    }

    /** Junction ties follow the same rule as {@link #shouldRenderGirderAt}. */
    public static boolean shouldRenderJunctionTieAt(Level level, BlockPos anchorPos, BezierConnection bc) {
        return shouldRenderGirderAt(level, anchorPos, bc);
    }

    /**
     * True only on an open (single incident curve) anchor endpoint without a chain-lift shaft, for the curve that
     * is that single incident.
     */
    public static boolean shouldRenderPlateAt(Level level, BlockPos anchorPos, BezierConnection bc) {
        if (level == null || bc == null) {
            return false;
        }
        // Plates need the anchor block entity to read the chain-lift flag; without it there is no
        // plate.
        if (!(level.getBlockEntity(anchorPos) instanceof CoasterAnchorpointBlockEntity anchor)) {
            return false;
        }
        // A chain-lift shaft at this anchor takes the place of the plate.
        if (anchor.hasChainLiftShaft()) {
            return false;
        }
        BezierConnection p = bc.isPrimary() ? bc : bc.secondary();
        if (!curveMeetsAnchor(p, anchorPos)) {
            return false;
        }
        List<BezierConnection> incident = incidentCoasterCurvesAt(level, anchorPos);
        // Plates belong only on open ends; a 2-leg join or an empty anchor renders none.
        if (incident.size() != 1) {
            return false;
        }
        return CoasterBezierHandleEdit.edgeKey(p).equals(CoasterBezierHandleEdit.edgeKey(incident.get(0)));
    }

    /**
     * Mixes the junction topology at both endpoints (position, incident curve count, chain-lift shaft) into
     * {@code hash} using FNV-style multiply steps.
     */
    public static long mixEndpointJunctionTopologySignature(Level level, BezierConnection bc, long hash) {
        if (level == null || bc == null) {
            return hash;
        }
        BezierConnection p = bc.isPrimary() ? bc : bc.secondary();
        // Hashes both endpoints in order, so swapping the ends of a curve gives a different
        // signature.
        for (BlockPos ep : List.of(p.bePositions.getFirst(), p.bePositions.getSecond())) {
            List<BezierConnection> incident = incidentCoasterCurvesAt(level, ep);
            hash ^= ep.asLong();
            // 1099511628211 is the 64-bit FNV prime; each field is XORed in and then multiplied so
            // that neighbouring fields do not cancel.
            hash *= 1099511628211L;
            hash ^= (long) incident.size();
            hash *= 1099511628211L;
            // The shaft flag is mixed in only when an anchor block entity exists, so a missing
            // anchor and an anchor without a shaft hash differently.
            if (level.getBlockEntity(ep) instanceof CoasterAnchorpointBlockEntity anchor) {
                hash ^= anchor.hasChainLiftShaft() ? 1L : 0L;
                hash *= 1099511628211L;
            }
        }
        return hash;
    }

    private static List<BezierConnection> incidentCoasterCurvesAt(Level level, BlockPos anchorPos) {
        return level.getBlockEntity(anchorPos) instanceof CoasterAnchorpointBlockEntity anchor
            ? CoasterBezierHandleEdit.incidentPrimaryCoasterCurves(level, anchor) : List.of();
    }

    private static boolean curveMeetsAnchor(BezierConnection primary, BlockPos anchorPos) {
        return primary.bePositions.getFirst().equals(anchorPos) || primary.bePositions.getSecond().equals(anchorPos);
    }

    /** The incident curve with the lexicographically smallest edge key wins. */
    private static boolean isWinningCurveAmongIncident(BezierConnection primary, List<BezierConnection> incident) {
        String winning = null;
        for (BezierConnection c : incident) {
            String k = CoasterBezierHandleEdit.edgeKey(c);
            // String order decides the winner, so every curve at the anchor picks the same one
            // regardless of list order.
            if (winning == null || k.compareTo(winning) < 0) {
                winning = k;
            }
        }
        // An empty incident list leaves winning null and returns false.
        return winning != null && CoasterBezierHandleEdit.edgeKey(primary).equals(winning);
    }

    /**
     * Spine frame at the endpoint of {@code bc} that matches {@code anchorPos}; null when the curve has fewer than two
     * segments or a degenerate end chord.
     */
    public static @Nullable EndpointSpine spineAtEndpoint(BezierConnection bc, BlockPos anchorPos, @Nullable Level level) {
        BezierConnection p = bc.isPrimary() ? bc : bc.secondary();
        List<Vec3> pos = new ArrayList<>();
        List<Vec3> lat = new ArrayList<>();
        // Keep consecutive lateral vectors in the same hemisphere.
        Vec3 prevLat = null;
        for (BezierConnection.Segment seg : p) {
            pos.add(seg.position);
            float segT = p.getSegmentT(seg.index);
            Vec3 currLat = CoasterBezierRailFrames.lateralAt(p, segT, seg.derivative, level);
            // A lateral that flips sign between segments is turned back so the end frame does not
            // mirror; the first lateral sets the hemisphere.
            if (prevLat != null && currLat.dot(prevLat) < 0) {
                currLat = currLat.scale(-1.0);
            }
            lat.add(currLat);
            prevLat = currLat;
        }
        int n = pos.size();
        if (n < 2) {
            return null;
        }
        // When the anchor is neither endpoint, the last segment is used, as if it were the second
        // endpoint.
        boolean atFirst = p.bePositions.getFirst().equals(anchorPos);
        // The chord always points from the endpoint into the curve, giving the model its facing
        // direction.
        Vec3 chord = atFirst ? pos.get(1).subtract(pos.get(0)) : pos.get(n - 1).subtract(pos.get(n - 2));
        // A near-zero chord has no usable direction for the model angles, so no frame is returned.
        if (chord.lengthSqr() < 1e-12) {
            return null;
        }
        return new EndpointSpine(
            atFirst ? pos.getFirst() : pos.get(n - 1),
            atFirst ? lat.getFirst() : lat.getLast(),
            chord
        );
    }

    /**
     * Junction plate center: the model point {@code (0.5, 0.75, 0.5)} transformed by the connection pose, then lowered
     * by {@code 0.1875} in Y.
     */
    public static Vec3 junctionPlateCenterInHostRelativeSpace(EndpointSpine frame) {
        // Uses the same translate chain as connectionPose, so this center matches the plate pose
        // exactly.
        float modelAnchorY = CHAINLIFT_ENDCAP_ANCHOR_Y;
        Vec3 spine = frame.spine();
        Vec3 angles = TrackRenderer.getModelAngles(frame.lateral(), frame.chordIntoTrack());
        PoseStack p = new PoseStack();
        TransformStack.of(p).translate(
            spine
        ).rotateY((float) angles.y).rotateX((float) angles.x).rotateZ((float) angles.z).translate(-0.5f, modelAnchorY, -0.5f);
        // Homogeneous w = 1 so the translations in the pose apply to the point.
        Vector4f h = new Vector4f(0.5f, 0.75f, 0.5f, 1f);
        p.last().pose().transform(h);

        return new Vec3(h.x, h.y, h.z).add(0, -0.1875, 0);
    }

    /** Plate center without the {@code -0.1875} Y drop applied by {@link #junctionPlateCenterInHostRelativeSpace}. */
    public static Vec3 junctionPlateCenterForVisualRoot(EndpointSpine frame) {
        // Subtracting -0.1875 adds it back, undoing the drop; for example a center at y = 2.3125
        // returns 2.5.
        return junctionPlateCenterInHostRelativeSpace(frame).subtract(0, -0.1875, 0);
    }

    /** Junction plate pose for the given endpoint frame. */
    public static PoseStack platePoseBelowOrigin(EndpointSpine frame) {
        return connectionPoseBelowOrigin(frame.spine(), frame.lateral(), frame.chordIntoTrack());
    }

    /** Same model basis as {@link #platePoseBelowOrigin}. */
    public static PoseStack connectionPoseBelowOrigin(Vec3 spine, Vec3 lateral, Vec3 inward) {
        return connectionPose(spine, lateral, inward, CHAINLIFT_ENDCAP_ANCHOR_Y);
    }

    public static PoseStack chainLiftEndcapPose(Vec3 spine, Vec3 lateral, Vec3 inward) {
        return connectionPose(spine, lateral, inward, CHAINLIFT_ENDCAP_ANCHOR_Y);
    }

    private static PoseStack connectionPose(Vec3 spine, Vec3 lateral, Vec3 inward, float modelAnchorY) {
        Vec3 angles = TrackRenderer.getModelAngles(lateral, inward);
        PoseStack p = new PoseStack();
        TransformStack.of(p).translate(
            spine
        ).rotateY((float) angles.y).rotateX((float) angles.x).rotateZ((float) angles.z).translate(-0.5f, modelAnchorY, -0.5f);
        return p;
    }

    /**
     * Tie pose using the {@link TrackRenderer#getModelAngles} basis from lateral and chord, with the model anchor
     * shifted by {@code anchorExtraY} and the tie offset by {@code localY}.
     */
    public static PoseStack spineTiePoseBelowOrigin(Vec3 spine, Vec3 lateral, Vec3 chordIntoTrack, float anchorExtraY, float localY) {
        // 0.24609375 is the tie base offset; openEndTiePoseBelowOrigin passes -1 here to shift the
        // tie one block down.
        float modelAnchorY = 0.24609375f + anchorExtraY;
        Vec3 angles = TrackRenderer.getModelAngles(lateral, chordIntoTrack);
        PoseStack p = new PoseStack();
        TransformStack.of(p).translate(
            spine
        ).rotateY((float) angles.y).rotateX((float) angles.x).rotateZ((float) angles.z).translate(-0.5f, modelAnchorY, -0.5f);
        // Recentres onto the model middle before the tie offset, cancelling the earlier -0.5 X/Z
        // translate.
        TransformStack.of(p).translate(0.5f, localY, 0.5f);
        // 0.1315 here is matched by the -0.1315 localY in midspan and junction ties, so their net
        // Y offset from this step is zero.
        TransformStack.of(p).translate(-0.5f, 0.1315f, -0.25f);
        return p;
    }

    public static PoseStack tiePoseBelowOrigin(
        EndpointSpine frame,
        float anchorExtraY,
        float localY
    ) {
        return spineTiePoseBelowOrigin(frame.spine(), frame.lateral(), frame.chordIntoTrack(), anchorExtraY, localY);
    }

    public static PoseStack midspanTiePoseBelowOrigin(Vec3 spine, Vec3 lateral, Vec3 chordIntoTrack) {
        return spineTiePoseBelowOrigin(spine, lateral, chordIntoTrack, 0f, -0.1315f);
    }

    public static PoseStack openEndTiePoseBelowOrigin(EndpointSpine frame) {
        // 0.8685 = 1 - 0.1315; together with anchorExtraY = -1 and the +0.1315 step, the net Y
        // offset stays near the model anchor.
        return tiePoseBelowOrigin(frame, -1f, 0.8685f);
    }

    public static PoseStack junctionTiePoseBelowOrigin(EndpointSpine frame) {
        return tiePoseBelowOrigin(frame, 0f, -0.1315f);
    }

    /**
     * Junction plate instance using {@link CoasterTrackAnchorJunctionModel#TRACK_ANCHORPOINT_CONNECTION}, placed with
     * {@link #platePoseBelowOrigin} relative to {@code visualOrigin}. Returns null when
     * {@link #shouldRenderPlateAt} rejects the endpoint or no spine frame exists.
     */
    public static @Nullable TransformedInstance createFlywheelPlate(
        InstancerProvider instancerProvider,
        Level level,
        BezierConnection bc,
        BlockPos anchorEndpoint,
        Vec3 visualOrigin
    ) {
        if (!shouldRenderPlateAt(level, anchorEndpoint, bc)) {
            return null;
        }
        EndpointSpine frame = spineAtEndpoint(bc, anchorEndpoint, level);
        if (frame == null) {
            return null;
        }
        // createInstances fills the given array, so a one-slot array receives the single new
        // instance.
        TransformedInstance[] slot = new TransformedInstance[1];
        instancerProvider.instancer(
                InstanceTypes.TRANSFORMED,
                SpecialModels.flatChunk(CoasterTrackAnchorJunctionModel.TRACK_ANCHORPOINT_CONNECTION)
            )
            .createInstances(slot);
        TransformedInstance inst = slot[0];
        PoseStack root = new PoseStack();
        // Plate root sits 0.1875 below the visual origin.
        TransformStack.of(root).translate(visualOrigin.add(0, -0.1875, 0));
        PoseStack local = platePoseBelowOrigin(frame);
        // Root is applied first, so the local plate pose is expressed relative to the lowered
        // visual origin.
        inst.setTransform(root).mul(local.last()).setChanged();
        return inst;
    }

    /**
     * Renders the junction plate at an open anchor endpoint of a coaster curve into a block entity renderer buffer.
     * <p>
     * Light is sampled at the plate's spine position offset by {@code curveHost}, not at the curve origin.
     *
     * @param ms        pose stack where origin = bezier-local origin
     * @param vb        target vertex consumer
     * @param level     world for {@link #shouldRenderPlateAt}
     * @param curveHost position of the block entity hosting this curve
     */
    public static void renderBerPlate(
        Level level, BezierConnection bc, BlockPos anchorEndpoint, PoseStack ms, VertexConsumer vb, BlockPos curveHost) {
        if (!shouldRenderPlateAt(level, anchorEndpoint, bc)) {
            return;
        }
        EndpointSpine frame = spineAtEndpoint(bc, anchorEndpoint, level);
        if (frame == null) {
            return;
        }
        BlockState air = Blocks.AIR.defaultBlockState();
        // The spine is relative to the curve host, so the host position is added to get a world
        // position for light.
        int light = packBerLight(level, BlockPos.containing(frame.spine()).offset(curveHost));
        PoseStack local = platePoseBelowOrigin(frame);
        CachedBuffers.partial(CoasterTrackAnchorJunctionModel.TRACK_ANCHORPOINT_CONNECTION, air)
            .mulPose(local.last().pose())
            .mulNormal(local.last().normal())
            .light(light)
            .renderInto(ms.last(), vb);
    }

    static int packBerLight(Level level, BlockPos pos) {
        int bl = level.getBrightness(LightLayer.BLOCK, pos);
        int sl = level.getBrightness(LightLayer.SKY, pos);
        // Packs block light into bits 4 to 7 and sky light into bits 20 to 23, the packed-light
        // layout; for example block 15 and sky 15 give 0xF000F0.
        return (sl << 20) | (bl << 4);
    }
}
