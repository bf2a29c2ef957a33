/*
 * Draws the start and end cap models of one chain-lift span. renderSpan takes both frames from the
 * cached ribbon mesh when it has both ends; otherwise it builds an arc sampler, and frameAt
 * samples the span at arc 0 and at its total length. frameAt chooses plot-local or world sampling.
 * chordSamples gives the spine point and a short chord pointing into the span, which orients the
 * track tangent; the lateral then completes the frame. Plot-local frames are moved into render
 * space before the camera-relative pose, distance cull and light lookup.
 */
package dev.samp.sampcoasters.client.track;

import com.mojang.blaze3d.vertex.PoseStack;
import com.zurrtum.create.client.flywheel.lib.model.baked.PartialModel;
import com.zurrtum.create.content.trains.track.BezierConnection;

import dev.samp.sampcoasters.client.render.CoasterBuffer;
import dev.samp.sampcoasters.track.CoasterBezierRailFrames;
import dev.samp.sampcoasters.track.graph.CoasterPathGraphManager;
import dev.samp.sampcoasters.track.graph.CoasterPathGraphSpans;
import dev.samp.sampcoasters.track.graph.CoasterPathTrackFrame;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Renders the end caps at both ends of a chain-lift span, using the
 * {@link CoasterTrackAnchorJunctionModel#TRACK_ANCHORPOINT_CONNECTION_CHAINLIFT} /
 * {@code _END} models.
 *
 * <p>Reuses the cached ribbon mesh's end frames when present; otherwise samples a short chord
 * at each end of the span and builds the frame from the track tangent and lateral
 * ({@link CoasterBezierRailFrames#lateralAt} / {@link CoasterPathTrackFrame#trackBasisAtHit}).
 * Frames on sub-level track are built plot-local and moved into render space.</p>
 */
@Environment(EnvType.CLIENT)
public final class ChainLiftSpanEndcapRenderer {

    private ChainLiftSpanEndcapRenderer() {}

    static void renderSpan(
        Level level,
        CoasterPathGraphSpans.SpanPath path,
        @Nullable ChainLiftRibbonMeshCache.CachedMesh mesh,
        double partialTickForRender,
        Vec3 cam,
        double maxRenderDistSq,
        PoseStack poseStack,
        CoasterBuffer buffers
    ) {
        if (path.segments().isEmpty()) {
            return;
        }
        // Both cached ends must be present; if either is null, both caps are sampled again, so a
        // half-filled mesh never mixes the two sources.
        if (mesh != null && mesh.start() != null && mesh.end() != null) {
            renderEndcapFromFrame(level, mesh.start(), true, cam, maxRenderDistSq, poseStack, buffers);
            renderEndcapFromFrame(level, mesh.end(), false, cam, maxRenderDistSq, poseStack, buffers);
            return;
        }
        // The partial tick goes to the sampler only for spans on pod track; otherwise it is null,
        // and frameAt then always takes the world path.
        Double samplePartial = ChainLiftRibbonMeshCache.pathUsesPodTrack(level, path)
            ? partialTickForRender : null;
        CoasterPathGraphSpans.SpanArcSampler sampler =
            CoasterPathGraphSpans.SpanArcSampler.of(level, path, samplePartial);
        double total = sampler.totalLength();
        // A span of zero length, or nearly so, has no usable direction, so no caps are drawn.
        if (total <= 1e-6) {
            return;
        }
        // Arc 0 with atStart=true gives the start cap; arc=total with atStart=false gives the end
        // cap, and chordSamples then looks backwards from that end.
        renderEndcap(level, frameAt(level, sampler, 0.0, true, samplePartial),
            true, cam, maxRenderDistSq, poseStack, buffers);
        renderEndcap(level, frameAt(level, sampler, total, false, samplePartial),
            false, cam, maxRenderDistSq, poseStack, buffers);
    }

    @Nullable
    static ChainLiftRibbonMeshCache.RibbonEndcapFrame endcapFrameAt(
        Level level,
        CoasterPathGraphSpans.SpanArcSampler sampler,
        double arc,
        boolean atStart,
        @Nullable Double partialTickForRender
    ) {
        // Only spine, lateral and inward are copied into the cache record; the sub-level host and
        // its partial tick are dropped.
        EndcapFrame frame = frameAt(level, sampler, arc, atStart, partialTickForRender);
        return frame == null ? null
            : new ChainLiftRibbonMeshCache.RibbonEndcapFrame(
                frame.spine(), frame.lateral(), frame.inward());
    }

    private static void renderEndcapFromFrame(
        Level level,
        ChainLiftRibbonMeshCache.RibbonEndcapFrame frame,
        boolean atStartAnchor,
        Vec3 cam,
        double maxRenderDistSq,
        PoseStack poseStack,
        CoasterBuffer buffers
    ) {
        // The cached spine is used as a render-space point for the cull, the pose and the light
        // lookup.
        if (cam.distanceToSqr(frame.spine()) > maxRenderDistSq) {
            return;
        }
        PoseStack local = CoasterTrackAnchorJunctionPlate.chainLiftEndcapPose(
            frame.spine().subtract(cam), frame.lateral(), frame.chordIntoTrack());
        int light = packedLight(level, BlockPos.containing(frame.spine()));
        CoasterOutlinerModel.render(buffers,
            local.last(), endcapModel(atStartAnchor).get(), light);
    }

    private static void renderEndcap(
        Level level,
        @Nullable EndcapFrame frame,
        boolean atStartAnchor,
        Vec3 cam,
        double maxRenderDistSq,
        PoseStack poseStack,
        CoasterBuffer buffers
    ) {
        // frameAt returns null when sampling fails or the lateral is degenerate, and that cap is
        // then skipped.
        if (frame == null) {
            return;
        }
        // The conversion must come before the cull, because plot-local spine coordinates are not
        // comparable with the camera position.
        EndcapFrame render = frame.toRenderSpace(level);
        if (cam.distanceToSqr(render.spine) > maxRenderDistSq) {
            return;
        }
        // The pose origin is the spine relative to the camera, matching the camera-relative space
        // of the buffers.
        PoseStack local = CoasterTrackAnchorJunctionPlate.chainLiftEndcapPose(
            render.spine.subtract(cam), render.lateral, render.inward);
        int light = packedLight(level, BlockPos.containing(render.spine));
        CoasterOutlinerModel.render(buffers,
            local.last(), endcapModel(atStartAnchor).get(), light);
    }

    /**
     * true picks the start model and false the end model, so each end of the span gets its own
     * mesh.
     */
    private static PartialModel endcapModel(boolean atStartAnchor) {
        return atStartAnchor
            ? CoasterTrackAnchorJunctionModel.TRACK_ANCHORPOINT_CONNECTION_CHAINLIFT
            : CoasterTrackAnchorJunctionModel.TRACK_ANCHORPOINT_CONNECTION_CHAINLIFT_END;
    }

    @Nullable
    private static EndcapFrame frameAt(
        Level level,
        CoasterPathGraphSpans.SpanArcSampler sampler,
        double arc,
        boolean atStart,
        @Nullable Double partialTickForRender
    ) {
        CoasterPathTrackFrame.GraphHit hit = sampler.sampleGraphHit(level, arc, partialTickForRender);
        if (hit == null) {
            return null;
        }
        // Plot-local sampling needs all three conditions; a null partial tick forces world frames
        // even on a pod edge.
        boolean clientSublevel = partialTickForRender != null
            && level.isClientSide()
            && CoasterPathGraphManager.edgeHostedOnPod(level, hit.edge());
        if (clientSublevel) {
            // The pod anchor becomes the host that EndcapFrame.toRenderSpace later uses to bring
            // the frame into the world.
            BlockPos host = CoasterPathGraphManager.edgePodAnchor(level, hit.edge());
            return frameAtPlotLocal(level, sampler, hit, arc, atStart,
                partialTickForRender.floatValue(), host);
        }
        return frameAtWorld(
            level, sampler, hit, arc, atStart, partialTickForRender);
    }

    @Nullable
    private static EndcapFrame frameAtWorld(
        Level level,
        CoasterPathGraphSpans.SpanArcSampler sampler,
        CoasterPathTrackFrame.GraphHit hit,
        double arc,
        boolean atStart,
        @Nullable Double partialTickForRender
    ) {
        ChordSamples chord = chordSamples(level, sampler, hit, arc, atStart, partialTickForRender, false);
        if (chord == null) {
            return null;
        }
        Vec3 inward = trackTangentIntoSpanWorld(level, hit, chord.spanChord(), partialTickForRender);
        Vec3 lateral = trackLateralAtWorld(level, hit, inward, partialTickForRender);
        // A lateral of zero length cannot be normalized, so the frame is rejected instead of
        // yielding NaN axes.
        return lateral.lengthSqr() < 1e-12
            ? null
            : EndcapFrame.world(chord.spine(), lateral.normalize(), inward);
    }

    @Nullable
    private static EndcapFrame frameAtPlotLocal(
        Level level,
        CoasterPathGraphSpans.SpanArcSampler sampler,
        CoasterPathTrackFrame.GraphHit hit,
        double arc,
        boolean atStart,
        float partialTick,
        BlockPos host
    ) {
        // The same partial tick is passed as a Double so chordSamples can share code with the
        // world path.
        ChordSamples chord = chordSamples(level, sampler, hit, arc, atStart, (double) partialTick, true);
        if (chord == null) {
            return null;
        }
        Vec3 inward = trackTangentIntoSpanPlotLocal(level, hit, chord.spanChord());
        Vec3 lateral = trackLateralAtPlotLocal(level, hit, inward);
        return lateral.lengthSqr() < 1e-12
            ? null
            : EndcapFrame.plotLocal(chord.spine(), lateral.normalize(), inward, host, partialTick);
    }

    @Nullable
    private static ChordSamples chordSamples(
        Level level,
        CoasterPathGraphSpans.SpanArcSampler sampler,
        CoasterPathTrackFrame.GraphHit hit,
        double arc,
        boolean atStart,
        @Nullable Double partialTickForRender,
        boolean plotLocal
    ) {
        double total = sampler.totalLength();
        // The chord is 0.12 blocks long, cut to a quarter of the span for short spans and never
        // under 0.001. For example, total 10 gives 0.12, total 0.2 gives 0.05, and total 0.002
        // gives 0.001.
        double eps = Math.max(0.001, Math.min(CHORD_ARC_EPS_BLOCKS, total * 0.25));
        // At the start the chord runs from arc to arc+eps; at the end it runs from arc-eps to arc.
        // Both are clamped to [0, total], so neither leaves the span.
        double arcA = atStart ? arc : Math.max(0.0, arc - eps);
        double arcB = atStart ? Math.min(total, arc + eps) : arc;
        CoasterPathTrackFrame.GraphHit hitA = sampler.sampleGraphHit(level, arcA, partialTickForRender);
        CoasterPathTrackFrame.GraphHit hitB = sampler.sampleGraphHit(level, arcB, partialTickForRender);
        if (hitA == null || hitB == null) {
            return null;
        }
        Vec3 pA = plotLocal
            ? ChainLiftRibbonMeshCache.ribbonCenterPlotLocal(level, hitA)
            : ChainLiftRibbonMeshCache.ribbonCenterAt(level, hitA, partialTickForRender);
        Vec3 pB = plotLocal
            ? ChainLiftRibbonMeshCache.ribbonCenterPlotLocal(level, hitB)
            : ChainLiftRibbonMeshCache.ribbonCenterAt(level, hitB, partialTickForRender);
        // The subtraction is reversed at the end so the chord points back into the span. For
        // example, with total 10 the end chord is point(9.88) minus point(10).
        Vec3 spanChord = atStart
            ? pB.subtract(pA)
            : pA.subtract(pB);
        // If both samples land on the same point there is no direction, so the frame is dropped.
        if (spanChord.lengthSqr() < 1e-12) {
            return null;
        }
        // The spine is sampled at the exact arc, not at a chord endpoint, so the cap sits right at
        // the span end.
        Vec3 spine = plotLocal
            ? ChainLiftRibbonMeshCache.ribbonCenterPlotLocal(level, hit)
            : ChainLiftRibbonMeshCache.ribbonCenterAt(level, hit, partialTickForRender);
        return new ChordSamples(spine, spanChord);
    }

    private static Vec3 trackTangentIntoSpanWorld(
        Level level,
        CoasterPathTrackFrame.GraphHit hit,
        Vec3 spanChord,
        @Nullable Double partialTickForRender
    ) {
        CoasterPathTrackFrame.TrackBasis basis =
            CoasterPathTrackFrame.trackBasisAtHit(level, hit, partialTickForRender);
        // The world basis is evaluated with the partial tick; the plot-local variant below uses
        // the zone-local basis without one.
        return alignForwardWithChord(basis.forward(), spanChord);
    }

    private static Vec3 trackTangentIntoSpanPlotLocal(
        Level level,
        CoasterPathTrackFrame.GraphHit hit,
        Vec3 spanChord
    ) {
        CoasterPathTrackFrame.TrackBasis basis =
            CoasterPathTrackFrame.trackBasisZoneLocalAtHit(level, hit);
        return alignForwardWithChord(basis.forward(), spanChord);
    }

    /**
     * The track tangent may point either way along the track; the chord decides which way is into
     * the span.
     */
    private static Vec3 alignForwardWithChord(Vec3 forward, Vec3 spanChord) {
        if (forward.lengthSqr() < 1e-12) {
            // With no track tangent, the chord direction itself is used; the chord is already
            // known to be nonzero.
            return spanChord.normalize();
        }
        forward = forward.normalize();
        // For example, forward (0,0,1) with chord (0,0,-0.1) has a negative dot product, so the
        // result is (0,0,-1).
        if (forward.dot(spanChord) < 0.0) {
            forward = forward.scale(-1.0);
        }
        return forward;
    }

    private static Vec3 trackLateralAtWorld(
        Level level,
        CoasterPathTrackFrame.GraphHit hit,
        Vec3 unitTangentIntoSpan,
        @Nullable Double partialTickForRender
    ) {
        BezierConnection bc = hit.edge().bezier();
        // Coaster beziers take their lateral from the rail frames, which use the inward tangent;
        // other edges, or edges with no bezier, fall back to the basis right vector.
        if (bc != null && CoasterBezierRailFrames.isCoaster(bc)) {
            // hit.t is clamped so lateralAt always gets a parameter in [0,1].
            float t = (float) Mth.clamp(hit.t(), 0.0, 1.0);
            return CoasterBezierRailFrames.lateralAt(bc, t, unitTangentIntoSpan, level);
        }
        return CoasterPathTrackFrame.trackBasisAtHit(level, hit, partialTickForRender).right();
    }

    private static Vec3 trackLateralAtPlotLocal(
        Level level,
        CoasterPathTrackFrame.GraphHit hit,
        Vec3 unitTangentIntoSpan
    ) {
        BezierConnection bc = hit.edge().bezier();
        if (bc != null && CoasterBezierRailFrames.isCoaster(bc)) {
            float t = (float) Mth.clamp(hit.t(), 0.0, 1.0);
            return CoasterBezierRailFrames.lateralAt(bc, t, unitTangentIntoSpan, level);
        }
        // Same split as the world variant, but the fallback reads the zone-local basis so the
        // result stays in plot space.
        return CoasterPathTrackFrame.trackBasisZoneLocalAtHit(level, hit).right();
    }

    private static int packedLight(Level level, BlockPos pos) {
        int block = level.getBrightness(LightLayer.BLOCK, pos);
        int sky = level.getBrightness(LightLayer.SKY, pos);
        // Sky light is stored in bits 20 and up and block light in bits 4 and up. For example, sky
        // 15 and block 12 give 15728640 | 192 = 15728832.
        return (sky << 20) | (block << 4);
    }

    /** Endcap placement (spine point, lateral, inward tangent); plot-local frames carry their sub-level host. */
    private record EndcapFrame(
        Vec3 spine,
        Vec3 lateral,
        Vec3 inward,
        @Nullable BlockPos sublevelHost,
        float sublevelPartialTick
    ) {
        /**
         * World frames have a null host and a zero partial tick, so toRenderSpace returns them
         * unchanged.
         */
        static EndcapFrame world(Vec3 spine, Vec3 lateral, Vec3 inward) {
            return new EndcapFrame(spine, lateral, inward, null, 0F);
        }

        static EndcapFrame plotLocal(
            Vec3 spine, Vec3 lateral, Vec3 inward, BlockPos host, float partialTick
        ) {
            return new EndcapFrame(spine, lateral, inward, host, partialTick);
        }

        /**
         * Converts the spine as a point, and the lateral and inward as directions, using the
         * partial tick stored with the host. The result is a world frame, so a second call returns
         * it as is.
         */
        EndcapFrame toRenderSpace(Level level) {
            if (sublevelHost == null) {
                return this;
            }
            return EndcapFrame.world(
                CoasterAnchorClientSpace.toRenderWorld(level, sublevelHost, spine, sublevelPartialTick),
                CoasterAnchorClientSpace.toRenderDirection(level, sublevelHost, lateral, sublevelPartialTick),
                CoasterAnchorClientSpace.toRenderDirection(level, sublevelHost, inward, sublevelPartialTick));
        }
    }

    private record ChordSamples(Vec3 spine, Vec3 spanChord) {}

    /**
     * Upper bound, in blocks, on the arc distance between the two chord samples; chordSamples
     * shrinks it for short spans.
     */
    private static final double CHORD_ARC_EPS_BLOCKS = 0.12;
}
