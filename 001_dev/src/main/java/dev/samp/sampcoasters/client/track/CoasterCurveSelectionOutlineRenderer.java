/*
 * Draws a translucent box of lines around a bezier curve to show it as selected. render finds the
 * hosting pod anchor if none was given, then buildSamples produces an ordered list of samples.
 * Each sample holds a center plus right and up axes, already mapped into render space through that
 * pod's interpolated pose. Samples come from the connection's own segment iterator when it has at
 * least 16 segments, and from direct bezier evaluation otherwise. Open curve ends gain one extra
 * sample pushed outward, then matching corners of consecutive sample rectangles are joined and
 * both ends are closed with rectangle rings.
 */
package dev.samp.sampcoasters.client.track;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.zurrtum.create.catnip.math.VecHelper;
import com.zurrtum.create.content.trains.track.BezierConnection;

import dev.samp.sampcoasters.client.render.CoasterBuffer;
import dev.samp.sampcoasters.track.CoasterBezierRailFrames;
import dev.samp.sampcoasters.track.CoasterCurvePickGeometry;
import dev.samp.sampcoasters.track.CoasterOpenEndExtension;
import dev.samp.sampcoasters.track.CoasterPeerCurveHandleLengths;
import dev.samp.sampcoasters.track.CoasterTrackGauge;
import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlockEntity;
import dev.samp.sampcoasters.track.graph.CoasterPathGraphManager;
import dev.samp.sampphysics.api.PodPose;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Selection cage for a hovered peer-bezier.
 *
 * <p>Samples the curve (via the segment iterator, or analytic bezier sampling when there are few segments), builds a
 * rectangular prism around each sample in zone-local space and transforms it into client render space via
 * {@link CoasterAnchorClientSpace}, using the pose of the pod hosting the curve.
 */
public final class CoasterCurveSelectionOutlineRenderer {
    private static final float OUTLINE_R = 0.0f;
    private static final float OUTLINE_G = 0.0f;
    private static final float OUTLINE_B = 0.0f;
    /**
     * The default colour is black at 0.4 alpha, used by the shorter render overload.
     */
    private static final float OUTLINE_A = 0.4f;

    /**
     * Derived from the pick-proxy cross-section ({@link CoasterCurvePickGeometry#curvePickCrossSection()}),
     * padded sideways and slightly shrunk vertically.
     */
    private static final double OUTLINE_HALF_WIDTH = CoasterCurvePickGeometry.curvePickCrossSection().bounds().getXsize() * 0.5 + 0.3;
    /**
     * Half the pick cross-section's Y size minus 0.1, so a section 1.0 tall gives a half-height of
     * 0.4.
     */
    private static final double OUTLINE_HALF_HEIGHT = CoasterCurvePickGeometry.curvePickCrossSection().bounds().getYsize() * 0.5 - 0.1;

    /**
     * Each entry is a (lateral, vertical) offset, listed in order around the rectangle so that
     * neighbouring entries, wrapping last to first, form its four edges; drawEndCapRing depends on
     * this order.
     */
    private static final double[][] LOCAL_CORNERS = {
        {-OUTLINE_HALF_WIDTH, -OUTLINE_HALF_HEIGHT},
        {OUTLINE_HALF_WIDTH, -OUTLINE_HALF_HEIGHT},
        {OUTLINE_HALF_WIDTH, OUTLINE_HALF_HEIGHT},
        {-OUTLINE_HALF_WIDTH, OUTLINE_HALF_HEIGHT},
    };

    /**
     * This cap only limits the segment count used to choose the sampling path and to size the
     * list.
     */
    private static final double MAX_OUTLINE_SEGMENTS = 256.0;

    public static void render(
        PoseStack ms,
        CoasterBuffer buffer,
        Vec3 camera,
        Level level,
        BezierConnection bc,
        @Nullable BlockPos podAnchor,
        float partialTick
    ) {
        // This overload forwards to the full render method with the default outline colour.
        render(
            ms,
            buffer,
            camera,
            level,
            bc,
            podAnchor,
            partialTick,
            OUTLINE_R,
            OUTLINE_G,
            OUTLINE_B,
            OUTLINE_A
        );
    }

    public static void render(
        PoseStack ms,
        CoasterBuffer buffer,
        Vec3 camera,
        Level level,
        BezierConnection bc,
        @Nullable BlockPos podAnchor,
        float partialTick,
        float outlineR,
        float outlineG,
        float outlineB,
        float outlineA
    ) {
        // Curves that fail the bounds check draw nothing.
        if (!AnchorPeerCurveOutlineSupport.hasSaneOutlineBounds(bc)) {
            return;
        }
        // When the caller passes no host, it is looked up from the curve's endpoints; the lookup
        // can still give null, which buildSamples turns into a null pose.
        if (podAnchor == null) {
            podAnchor = podHostForCurve(level, bc);
        }
        List<OutlineSample> samples = buildSamples(level, bc, podAnchor, partialTick);
        // At least two samples are needed to form a single edge of the box.
        if (samples.size() < 2) {
            return;
        }

        ms.pushPose();
        // Sample positions are absolute render-world coordinates, so shifting by the negative
        // camera position makes them camera-relative for this pose.
        ms.translate(-camera.x, -camera.y, -camera.z);
        VertexConsumer lines = buffer.getBuffer(RenderTypes.lines());
        Matrix4f pose = ms.last().pose();
        PoseStack.Pose transform = ms.last();

        // For each pair of neighbouring samples, one line is drawn per corner, giving the four
        // long edges of the box between those samples.
        for (int i = 1; i < samples.size(); i++) {
            OutlineSample prev = samples.get(i - 1);
            OutlineSample curr = samples.get(i);
            for (double[] corner : LOCAL_CORNERS) {
                Vec3 a = cornerWorld(prev, corner[0], corner[1]);
                Vec3 b = cornerWorld(curr, corner[0], corner[1]);
                drawLine(lines, pose, transform, a, b, outlineR, outlineG, outlineB, outlineA);
            }
        }

        // close both ends with a rectangle ring
        drawEndCapRing(lines, pose, transform, samples.getFirst(), outlineR, outlineG, outlineB, outlineA);
        drawEndCapRing(lines, pose, transform, samples.getLast(), outlineR, outlineG, outlineB, outlineA);

        // Popping here undoes the camera translation pushed above.
        ms.popPose();
    }

    private static void drawEndCapRing(
        VertexConsumer lines,
        Matrix4f pose,
        PoseStack.Pose transform,
        OutlineSample sample,
        float outlineR,
        float outlineG,
        float outlineB,
        float outlineA
    ) {
        // The index (c + 1) % 4 wraps corner 3 back to corner 0, so the ring closes with four
        // edges.
        for (int c = 0; c < LOCAL_CORNERS.length; c++) {
            double[] a = LOCAL_CORNERS[c];
            double[] b = LOCAL_CORNERS[(c + 1) % LOCAL_CORNERS.length];
            drawLine(
                lines,
                pose,
                transform,
                cornerWorld(sample, a[0], a[1]),
                cornerWorld(sample, b[0], b[1]),
                outlineR,
                outlineG,
                outlineB,
                outlineA
            );
        }
    }

    /**
     * The corner equals center + right * lateral + up * vertical, so the rectangle follows the
     * sample's own orientation rather than the world axes.
     */
    private static Vec3 cornerWorld(OutlineSample sample, double lateral, double vertical) {
        return sample.center().add(sample.right().scale(lateral)).add(sample.up().scale(vertical));
    }

    private static void drawLine(
        VertexConsumer lines,
        Matrix4f pose,
        PoseStack.Pose transform,
        Vec3 a,
        Vec3 b,
        float outlineR,
        float outlineG,
        float outlineB,
        float outlineA
    ) {
        float dx = (float) (b.x - a.x);
        float dy = (float) (b.y - a.y);
        float dz = (float) (b.z - a.z);
        float len = Mth.sqrt(dx * dx + dy * dy + dz * dz);
        // Lines of almost zero length are skipped, which also avoids dividing by zero when
        // normalizing below.
        if (len < 1.0e-6f) {
            return;
        }
        // The unit direction of the line is passed as the vertex normal for the lines render type.
        dx /= len;
        dy /= len;
        dz /= len;
        // Each line is written as two vertices that share the same colour, normal and width of 3.
        lines
            .addVertex(pose, (float) a.x, (float) a.y, (float) a.z)
            .setColor(outlineR, outlineG, outlineB, outlineA)
            .setNormal(transform.copy(), dx, dy, dz)
            .setLineWidth(3.0f);
        lines
            .addVertex(pose, (float) b.x, (float) b.y, (float) b.z)
            .setColor(outlineR, outlineG, outlineB, outlineA)
            .setNormal(transform.copy(), dx, dy, dz)
            .setLineWidth(3.0f);
    }

    private static List<OutlineSample> buildSamples(
        Level level,
        BezierConnection bc,
        @Nullable BlockPos podAnchor,
        float partialTick
    ) {
        // With no host the pose is null; otherwise it is the anchor's render pose interpolated by
        // partialTick.
        PodPose subRenderPose = podAnchor == null ? null : CoasterAnchorClientSpace.renderPoseForAnchor(level, podAnchor, partialTick);
        // The segment count is capped at 256 before the path choice, so very long curves still
        // take the iterator path.
        int actualSegCount = Math.min(bc.getSegmentCount(), (int) MAX_OUTLINE_SEGMENTS);
        // Curves with at least 16 segments use the iterator; shorter ones use direct bezier
        // sampling at a density of their own.
        boolean useIterator = actualSegCount >= 16;
        // Twice the curve length, at least 16, then clamped to at most 64: length 5 gives 16,
        // length 20 gives 40, and length 50 gives 100, which is clamped to 64.
        int fallbackCount = Mth.clamp(Math.max(16, (int) (bc.getLength() * 2.0)), 8, 64);
        // The extra 3 slots leave room for the up to two open-end samples added later.
        List<OutlineSample> samples = new ArrayList<>((useIterator ? actualSegCount : fallbackCount) + 3);

        // The previous lateral is kept so that each new lateral can be matched to its direction.
        Vec3 prevLat = null;
        if (useIterator) {
            // This loop walks every segment the connection yields; the cap above does not shorten
            // it.
            for (BezierConnection.Segment segment : bc) {
                float segT = bc.getSegmentT(segment.index);
                Vec3 lateral = CoasterBezierRailFrames.lateralAt(bc, segT, segment.derivative, level);
                // A negative dot product means the lateral has flipped compared with the last
                // sample; turning it back keeps the box from twisting across the curve.
                if (prevLat != null && lateral.dot(prevLat) < 0.0) {
                    lateral = lateral.scale(-1.0);
                }
                prevLat = lateral;

                ZoneFrame frame = zoneFrameAtIteratorSample(bc, segment, segT, lateral, level);
                samples.add(toRenderSample(subRenderPose, frame));
            }
        } else {
            // The two endpoints and the two world-space control points are passed in the same
            // order to both bezier and bezierDerivative.
            Vec3 end1 = bc.starts.getFirst();
            Vec3 end2 = bc.starts.getSecond();
            Vec3 finish1 = CoasterPeerCurveHandleLengths.controlPointWorld(bc, 0);
            Vec3 finish2 = CoasterPeerCurveHandleLengths.controlPointWorld(bc, 1);

            // The loop is inclusive of fallbackCount, so it yields fallbackCount + 1 samples with
            // t running exactly from 0 to 1.
            for (int i = 0; i <= fallbackCount; i++) {
                float t = (float) i / fallbackCount;
                Vec3 tan = VecHelper.bezierDerivative(end1, end2, finish1, finish2, t);
                // A near-zero derivative, for example at an endpoint whose handle coincides with
                // it, falls back to the rail frame's unit tangent.
                if (tan.lengthSqr() < 1.0e-12) {
                    tan = CoasterBezierRailFrames.unitTangentAt(bc, t);
                }
                Vec3 lateral = CoasterBezierRailFrames.lateralAt(bc, t, tan, level);
                if (prevLat != null && lateral.dot(prevLat) < 0.0) {
                    lateral = lateral.scale(-1.0);
                }
                prevLat = lateral;

                // The center is the bezier point raised by the same interaction lift the iterator
                // path uses.
                ZoneFrame frame = zoneFrameAtParameter(
                    VecHelper.bezier(end1, end2, finish1, finish2, t).add(interactionLiftOffset(bc, t, tan, lateral, level)),
                    tan,
                    lateral
                );
                samples.add(toRenderSample(subRenderPose, frame));
            }
        }

        // Extensions are added only after sampling is done, because they read the first two and
        // the last two samples.
        appendOpenEndOutlineExtensions(level, bc, samples);
        return samples;
    }

    private static ZoneFrame zoneFrameAtIteratorSample(
        BezierConnection bc,
        BezierConnection.Segment segment,
        float segT,
        Vec3 lateral,
        Level level
    ) {
        // The iterator position is moved into zone-local space, then raised by the interaction
        // lift.
        Vec3 zoneCenter = iteratorSpineZoneLocal(bc, segment.position).add(interactionLiftOffset(bc, segT, segment.derivative, lateral, level));
        return zoneFrameAtParameter(zoneCenter, segment.derivative, lateral);
    }

    private static ZoneFrame zoneFrameAtParameter(Vec3 zoneCenter, Vec3 tangent, Vec3 lateral) {
        // The lateral becomes right, and up is tangent × lateral. If the tangent is degenerate it
        // is replaced by the lateral, their cross product is zero, and up falls back to world +Y.
        Vec3 lat = lateral.normalize();
        Vec3 tan = tangent.lengthSqr() < 1.0e-12 ? lat : tangent.normalize();
        Vec3 upRaw = tan.cross(lat);
        Vec3 up = upRaw.lengthSqr() < 1.0e-12 ? new Vec3(0.0, 1.0, 0.0) : upRaw.normalize();
        return new ZoneFrame(zoneCenter, lat, up);
    }

    private static Vec3 interactionLiftOffset(BezierConnection bc, float segT, Vec3 tangent, Vec3 lateral, Level level) {
        // The frame is built at the origin only to obtain its up axis.
        ZoneFrame frame = zoneFrameAtParameter(Vec3.ZERO, tangent, lateral);
        if (frame.up().lengthSqr() < 1.0e-12) {
            return CoasterBezierRailFrames.curveInteractionLiftOffset(bc, segT, level);
        }
        // The offset is the curve interaction lift along the frame's up axis, followed by a fixed
        // drop of 0.125 on world Y.
        return frame.up().scale(CoasterTrackGauge.curveInteractionLift()).add(0.0, -0.125, 0.0);
    }

    /**
     * Iterator positions are relative to the first anchor: shift them by that anchor's position and drop them
     * by 3/16 of a block.
     */
    private static Vec3 iteratorSpineZoneLocal(BezierConnection bc, Vec3 iteratorPosition) {
        return iteratorPosition.add(Vec3.atLowerCornerOf(bc.bePositions.getFirst())).add(0.0, -0.1875, 0.0);
    }

    private static OutlineSample toRenderSample(@Nullable PodPose subRenderPose, ZoneFrame zone) {
        // The center is mapped as a point and the right and up axes as directions, all through the
        // same pod pose.
        Vec3 center = CoasterAnchorClientSpace.toRenderWorld(subRenderPose, zone.center());
        Vec3 lat = CoasterAnchorClientSpace.toRenderDirection(subRenderPose, zone.right());
        Vec3 up = CoasterAnchorClientSpace.toRenderDirection(subRenderPose, zone.up());
        return new OutlineSample(center, lat, up);
    }

    /**
     * Prepends / appends one synthetic sample at each open curve end, extended along the end chord by the
     * open-end extension length.
     */
    private static void appendOpenEndOutlineExtensions(Level level, BezierConnection bc, List<OutlineSample> samples) {
        // A chord needs two samples, so shorter lists are left unchanged.
        if (samples.size() < 2) {
            return;
        }
        // Both ends are read before any insertion, so the end branch still uses the original last
        // sample.
        OutlineSample start = samples.getFirst();
        OutlineSample end = samples.getLast();

        if (isOpenCurveEnd(level, bc, true)) {
            float ext = CoasterOpenEndExtension.extensionBlocksForCurveEndpoint(level, bc, true);
            // The chord points outward from the second sample to the first; with the first at x=0
            // and the second at x=1, the new sample lands at x=-ext.
            Vec3 chord = start.center().subtract(samples.get(1).center());
            if (chord.lengthSqr() > 1.0e-12) {
                // The extra sample copies the orientation of the end sample it extends.
                samples.addFirst(new OutlineSample(start.center().add(chord.normalize().scale(ext)), start.right(), start.up()));
            }
        }
        if (isOpenCurveEnd(level, bc, false)) {
            float ext = CoasterOpenEndExtension.extensionBlocksForCurveEndpoint(level, bc, false);
            // After addFirst the list is one longer, so size - 2 still indexes the original
            // second-to-last sample.
            Vec3 chord = end.center().subtract(samples.get(samples.size() - 2).center());
            if (chord.lengthSqr() > 1.0e-12) {
                samples.add(new OutlineSample(end.center().add(chord.normalize().scale(ext)), end.right(), end.up()));
            }
        }
    }

    /**
     * An end counts as open only when its anchor holds an anchorpoint block entity with fewer than
     * two legs; any other block entity, or none, counts as closed.
     */
    private static boolean isOpenCurveEnd(Level level, BezierConnection bc, boolean atFirstEndpoint) {
        var anchor = atFirstEndpoint ? bc.bePositions.getFirst() : bc.bePositions.getSecond();
        var blockEntity = level.getBlockEntity(anchor);
        return blockEntity instanceof CoasterAnchorpointBlockEntity be ? be.legCount() < 2 : false;
    }

    private CoasterCurveSelectionOutlineRenderer() {
    }

    /**
     * The first endpoint wins when both anchors sit on a pod; null means neither does.
     */
    @Nullable
    public static BlockPos podHostForCurve(Level level, BezierConnection bc) {
        var first = bc.bePositions.getFirst();
        if (CoasterPathGraphManager.anchorBlockIsOnPod(level, first)) {
            return first;
        }
        var second = bc.bePositions.getSecond();
        return CoasterPathGraphManager.anchorBlockIsOnPod(level, second) ? second : null;
    }

    /**
     * Render-space sample with unit right and up axes, which cornerWorld scales by the corner
     * offsets.
     */
    private record OutlineSample(Vec3 center, Vec3 right, Vec3 up) {
    }

    /**
     * The same frame before mapping, still in zone-local coordinates.
     */
    private record ZoneFrame(Vec3 center, Vec3 right, Vec3 up) {
    }
}
