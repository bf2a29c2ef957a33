/*
 * Builds, caches and draws a flat, two-sided textured ribbon along a chain lift span path on the
 * client. getOrBuild samples the span at even arc steps and turns each sample into left and right
 * edge points 0.25 blocks to either side of a center. That center is lifted 0.1875 blocks along
 * the track's up vector. Each pair of neighbouring samples becomes one four-vertex quad, and the
 * quads are kept per anchor until the rebuild key from ChainLiftSpanPathCache changes. Spans
 * touching an anchor on a sub-level skip the cache and are resampled on each drawLiveSpan call.
 * Both draw paths emit every quad with front and reversed winding, one packed light value per
 * quad, and texture V shifted by a caller-supplied scroll phase.
 */
package dev.samp.sampcoasters.client.track;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlockEntity;
import dev.samp.sampcoasters.track.chainlift.ChainLiftSpanPathCache;
import dev.samp.sampcoasters.track.graph.CoasterPathGraphManager;
import dev.samp.sampcoasters.track.graph.CoasterPathGraphSpans;
import dev.samp.sampcoasters.track.graph.CoasterPathTrackFrame;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Static chain lift ribbon meshes per anchor, rebuilt when
 * {@link ChainLiftSpanPathCache#ribbonMeshRebuildKey} changes.
 */
@Environment(EnvType.CLIENT)
public final class ChainLiftRibbonMeshCache {
    /**
     * Half the ribbon width, so the ribbon is 0.5 blocks across; ribbonQuadLight also uses it as
     * the depth of the back light probe.
     */
    private static final double RIBBON_HALF_WIDTH_BLOCKS = 0.25;
    /**
     * How far the ribbon center is raised along the normalized track up vector above the sampled
     * edge position.
     */
    private static final double TRACK_UP_OFFSET_BLOCKS = 0.1875;

    /**
     * Identity map, so anchors match by reference only. Entries leave through invalidate,
     * clearAll, a removed anchor or a build that yields no quads.
     */
    private static final Map<CoasterAnchorpointBlockEntity, CachedMesh> CACHE = new IdentityHashMap<>();

    private ChainLiftRibbonMeshCache() {}

    /**
     * Empties the whole cache; every anchor's mesh is rebuilt on its next getOrBuild.
     */
    public static void clearAll() {
        CACHE.clear();
    }

    /**
     * Forces a rebuild on this anchor's next getOrBuild, whatever its rebuild key.
     */
    public static void invalidate(CoasterAnchorpointBlockEntity anchor) {
        CACHE.remove(anchor);
    }

    /**
     * True when any segment touches an anchor on a sub-level; such spans get no static mesh.
     */
    public static boolean pathUsesPodTrack(Level level, CoasterPathGraphSpans.SpanPath path) {
        // Tests both end anchors of each segment's edge and returns on the first one on a
        // sub-level; a path with no segments gives false.
        for (CoasterPathGraphSpans.PathSegment segment : path.segments()) {
            if (CoasterPathGraphManager.anchorBlockIsOnPod(level, segment.edge().from())
                || CoasterPathGraphManager.anchorBlockIsOnPod(level, segment.edge().to())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The sub-level test runs first and leaves any existing entry untouched. Null is returned for
     * sub-level spans, removed anchors, and spans that are too short or yield no hits.
     */
    @Nullable
    public static CachedMesh getOrBuild(
        CoasterAnchorpointBlockEntity anchor,
        Level level,
        CoasterPathGraphSpans.SpanPath path,
        double sampleSpacing,
        int lodTier
    ) {
        if (pathUsesPodTrack(level, path)) {
            return null;
        }
        if (anchor.isRemoved()) {
            CACHE.remove(anchor);
            return null;
        }
        int rebuildKey = ChainLiftSpanPathCache.ribbonMeshRebuildKey(anchor, path, lodTier);
        CachedMesh cached = CACHE.get(anchor);
        // Only the int key is compared, and it takes lodTier but not sampleSpacing. A spacing
        // change alone therefore reuses the old mesh.
        if (cached != null && cached.rebuildKey == rebuildKey) {
            return cached;
        }

        CachedMesh built = buildStaticMesh(level, path, sampleSpacing, rebuildKey);
        if (built == null) {
            CACHE.remove(anchor);
            return null;
        }
        CACHE.put(anchor, built);
        return built;
    }

    /**
     * Vertices come in groups of four, one quad each, as appendSegment writes them. Each quad is
     * sent twice, front then reversed winding, so the ribbon has a face on both sides.
     */
    public static void draw(
        CachedMesh mesh,
        Level level,
        Matrix4f mat,
        PoseStack.Pose poseEntry,
        VertexConsumer consumer,
        double partialTickForRender,
        float scrollPhase
    ) {
        for (int i = 0; i < mesh.vertices.length; i += 4) {
            emitQuad(mesh.vertices, i, level, mat, poseEntry, consumer, partialTickForRender, scrollPhase, false);
            emitQuad(mesh.vertices, i, level, mat, poseEntry, consumer, partialTickForRender, scrollPhase, true);
        }
    }

    /**
     * Per-frame ribbon for spans that {@link #pathUsesPodTrack} keeps out of the static cache.
     */
    public static void drawLiveSpan(
        Level level,
        CoasterPathGraphSpans.SpanPath path,
        double sampleSpacing,
        Matrix4f mat,
        PoseStack.Pose poseEntry,
        VertexConsumer consumer,
        double partialTickForRender,
        float scrollPhase
    ) {
        // Unlike buildStaticMesh, the sampler, the hits and every position here use the render
        // partial tick.
        CoasterPathGraphSpans.SpanArcSampler sampler = CoasterPathGraphSpans.SpanArcSampler.of(level, path, partialTickForRender);
        double total = sampler.totalLength();
        if (total <= 1.0e-6) {
            return;
        }
        // At least two steps. For example, a 10-block span at spacing 0.75 gives ceil(13.33) = 14
        // steps and 15 samples. A 0.5-block span gives ceil(0.67) = 1, which is raised to 2.
        int steps = Math.max(2, (int) Math.ceil(total / sampleSpacing));
        RibbonSample prev = null;
        double texArc = 0.0;
        // The loop is inclusive so the last sample falls exactly at total. A null hit is skipped
        // without clearing prev, so the next good sample joins across the gap with one longer
        // quad.
        for (int i = 0; i <= steps; i++) {
            double arc = total * i / steps;
            CoasterPathTrackFrame.GraphHit hit = sampler.sampleGraphHit(level, arc, partialTickForRender);
            if (hit == null) {
                continue;
            }
            RibbonSample sample = sampleAtWorld(level, hit, partialTickForRender);
            if (prev != null) {
                // Texture arc is the straight-line distance between neighbouring ribbon centers,
                // not the sampler's arc. V therefore follows the raised ribbon's own length.
                texArc += spineDistance(prev, sample);
            }
            sample = sample.withTexArc(texArc);
            if (prev != null) {
                // Each quad is drawn as soon as both ends exist; nothing is stored.
                emitLiveSegment(prev, sample, level, mat, poseEntry, consumer, scrollPhase);
            }
            prev = sample;
        }
    }

    /**
     * Cheap per-frame check before touching a static cached mesh — skips distant spans without
     * re-sampling the path.
     */
    public static boolean spanNearCamera(
        Level level,
        Vec3 camera,
        CachedMesh mesh,
        double partialTickForRender,
        double maxRenderDistSq
    ) {
        // getOrBuild never caches a mesh without vertices, so this case only arises for meshes
        // built elsewhere; it counts as near.
        if (mesh.vertices.length == 0) {
            return true;
        }
        // The first vertex is the left edge at the first sample. Because appendSegment ends each
        // quad on a.right, the last vertex is the right edge at the second-to-last sample, not at
        // the span's end.
        Vec3 start = vertexWorldPosition(mesh.vertices[0], level, partialTickForRender);
        Vec3 end = vertexWorldPosition(mesh.vertices[mesh.vertices.length - 1], level, partialTickForRender);
        return nearCamera(camera, start, end, maxRenderDistSq);
    }

    /**
     * Cheap endpoint check before {@link #drawLiveSpan} — avoids re-sampling the whole span every frame.
     */
    public static boolean spanNearCameraLive(
        Level level,
        CoasterPathGraphSpans.SpanPath path,
        Vec3 camera,
        double partialTickForRender,
        double maxRenderDistSq
    ) {
        // Builds the full sampler but samples only the two ends, instead of every step as
        // drawLiveSpan does.
        CoasterPathGraphSpans.SpanArcSampler sampler = CoasterPathGraphSpans.SpanArcSampler.of(level, path, partialTickForRender);
        double total = sampler.totalLength();
        if (total <= 1.0e-6) {
            return false;
        }
        CoasterPathTrackFrame.GraphHit startHit = sampler.sampleGraphHit(level, 0.0, partialTickForRender);
        CoasterPathTrackFrame.GraphHit endHit = sampler.sampleGraphHit(level, total, partialTickForRender);
        // If an end cannot be sampled, the span is reported as near so it is drawn rather than
        // culled. A zero-length span instead returns false, since drawLiveSpan would draw nothing
        // for it.
        if (startHit == null || endHit == null) {
            return true;
        }
        Vec3 start = ribbonCenterWorld(level, startHit, partialTickForRender);
        Vec3 end = ribbonCenterWorld(level, endHit, partialTickForRender);
        return nearCamera(camera, start, end, maxRenderDistSq);
    }

    /**
     * Only the two ends and their chord midpoint are tested. For example, with maxRenderDistSq
     * 4096 (64 blocks), a curve whose three points are all farther than 64 blocks gives false even
     * if its middle bends closer.
     */
    private static boolean nearCamera(Vec3 camera, Vec3 start, Vec3 end, double maxRenderDistSq) {
        return camera.distanceToSqr(start) <= maxRenderDistSq
            || camera.distanceToSqr(end) <= maxRenderDistSq
            || camera.distanceToSqr(start.lerp(end, 0.5)) <= maxRenderDistSq;
    }

    @Nullable
    private static CachedMesh buildStaticMesh(
        Level level,
        CoasterPathGraphSpans.SpanPath path,
        double sampleSpacing,
        int rebuildKey
    ) {
        // A null tick selects the non-interpolated position and frame here and in sampleAtWorld
        // and ribbonCenterWorld. The cached vertices are therefore fixed positions that later
        // frames do not move.
        CoasterPathGraphSpans.SpanArcSampler sampler = CoasterPathGraphSpans.SpanArcSampler.of(level, path, (Double) null);
        double total = sampler.totalLength();
        if (total <= 1.0e-6) {
            return null;
        }
        int steps = Math.max(2, (int) Math.ceil(total / sampleSpacing));
        // Capacity fits four vertices for each of the steps segments when no hit is null.
        List<RibbonVertex> vertices = new ArrayList<>(steps * 4);
        RibbonSample prev = null;
        double texArc = 0.0;
        for (int i = 0; i <= steps; i++) {
            double arc = total * i / steps;
            CoasterPathTrackFrame.GraphHit hit = sampler.sampleGraphHit(level, arc, null);
            if (hit == null) {
                continue;
            }
            RibbonSample sample = sampleAtWorld(level, hit, null);
            if (prev != null) {
                texArc += spineDistance(prev, sample);
            }
            sample = sample.withTexArc(texArc);
            if (prev != null) {
                appendSegment(vertices, prev, sample);
            }
            prev = sample;
        }
        // Empty when fewer than two hits were found; the null return makes getOrBuild drop the
        // anchor's entry.
        if (vertices.isEmpty()) {
            return null;
        }
        RibbonVertex[] array = vertices.toArray(RibbonVertex[]::new);
        // End-cap frames at arc 0 and at total, marked by the start flag, are sampled once with no
        // partial tick and stored with the mesh; they may be null.
        RibbonEndcapFrame start =
            ChainLiftSpanEndcapRenderer.endcapFrameAt(level, sampler, 0.0, true, null);
        RibbonEndcapFrame end =
            ChainLiftSpanEndcapRenderer.endcapFrameAt(level, sampler, total, false, null);
        return new CachedMesh(rebuildKey, array, start, end);
    }

    /**
     * Writes left-a, left-b, right-b, right-a, the front winding that emitQuad draws. U is 0 on
     * the left edge and 1 on the right, and V comes from each sample's accumulated arc.
     */
    private static void appendSegment(List<RibbonVertex> out, RibbonSample a, RibbonSample b) {
        float v0 = baseV(a.texArc());
        float v1 = baseV(b.texArc());
        out.add(vertex(a.left(), a.normal(), 0.0f, v0));
        out.add(vertex(b.left(), b.normal(), 0.0f, v1));
        out.add(vertex(b.right(), b.normal(), 1.0f, v1));
        out.add(vertex(a.right(), a.normal(), 1.0f, v0));
    }

    /**
     * Same vertex layout as appendSegment, but in a temporary array that is drawn at once.
     */
    private static void emitLiveSegment(
        RibbonSample a,
        RibbonSample b,
        Level level,
        Matrix4f mat,
        PoseStack.Pose poseEntry,
        VertexConsumer consumer,
        float scrollPhase
    ) {
        float v0 = baseV(a.texArc());
        float v1 = baseV(b.texArc());
        RibbonVertex[] quad = {
            vertex(a.left(), a.normal(), 0.0f, v0),
            vertex(b.left(), b.normal(), 0.0f, v1),
            vertex(b.right(), b.normal(), 1.0f, v1),
            vertex(a.right(), a.normal(), 1.0f, v0)
        };
        // A partial tick of 0.0 has no effect here because vertexWorldPosition ignores it.
        emitQuad(quad, 0, level, mat, poseEntry, consumer, 0.0, scrollPhase, false);
        emitQuad(quad, 0, level, mat, poseEntry, consumer, 0.0, scrollPhase, true);
    }

    private static RibbonSample sampleAtWorld(
        Level level,
        CoasterPathTrackFrame.GraphHit hit,
        @Nullable Double partialTickForRender
    ) {
        float partialTick = partialTickForRender == null ? 0f : partialTickForRender.floatValue();
        // The client render-space basis is used only when a render tick is given, the level is
        // client side and the edge is on a sub-level. Otherwise the track frame is used with the
        // possibly null tick.
        boolean clientRender = partialTickForRender != null
            && level.isClientSide()
            && CoasterPathGraphManager.edgeHostedOnPod(level, hit.edge());
        CoasterPathTrackFrame.TrackBasis basis = clientRender
            ? CoasterPathClientRenderSpace.trackBasisAtHit(level, hit, partialTick)
            : CoasterPathTrackFrame.trackBasisAtHit(level, hit, partialTickForRender);
        Vec3 up = basis.up();
        // Squared length under 1e-12 means a length under 1e-6; such an up vector falls back to
        // world +Y.
        if (up.lengthSqr() < 1.0e-12) {
            up = new Vec3(0, 1, 0);
        } else {
            up = up.normalize();
        }
        // Fallback chain for the sideways axis: the basis right vector, then up × forward, then
        // world +X.
        Vec3 right = basis.right();
        if (right.lengthSqr() < 1.0e-12) {
            right = up.cross(basis.forward());
        }
        if (right.lengthSqr() < 1.0e-12) {
            right = new Vec3(1, 0, 0);
        } else {
            right = right.normalize();
        }
        // ribbonCenterWorld computes the basis again on its own. For example, center (0, 64.1875,
        // 0) with right (1, 0, 0) gives edges at x = -0.25 and x = 0.25. texArc starts at 0 and is
        // set by the caller through withTexArc.
        Vec3 center = ribbonCenterWorld(level, hit, partialTickForRender);
        Vec3 left = center.subtract(right.scale(RIBBON_HALF_WIDTH_BLOCKS));
        Vec3 rightPt = center.add(right.scale(RIBBON_HALF_WIDTH_BLOCKS));
        return new RibbonSample(left, rightPt, up, 0.0);
    }

    /**
     * The edges are symmetric about the ribbon center, so their midpoint is that center.
     */
    private static Vec3 spineCenter(RibbonSample sample) {
        return sample.left().add(sample.right()).scale(0.5);
    }

    private static double spineDistance(RibbonSample a, RibbonSample b) {
        return spineCenter(a).distanceTo(spineCenter(b));
    }

    /**
     * Public entry to ribbonCenterWorld, with the same null and partial-tick rules.
     */
    public static Vec3 ribbonCenterAt(
        Level level,
        CoasterPathTrackFrame.GraphHit hit,
        @Nullable Double partialTickForRender
    ) {
        return ribbonCenterWorld(level, hit, partialTickForRender);
    }

    /**
     * Zone-local variant: it uses the zone-local basis and edge position, with no partial tick and
     * no client render-space branch, and the same 0.1875 lift.
     */
    public static Vec3 ribbonCenterPlotLocal(Level level, CoasterPathTrackFrame.GraphHit hit) {
        CoasterPathTrackFrame.TrackBasis basis = CoasterPathTrackFrame.trackBasisZoneLocalAtHit(level, hit);
        Vec3 up = basis.up();
        if (up.lengthSqr() < 1.0e-12) {
            up = new Vec3(0, 1, 0);
        } else {
            up = up.normalize();
        }
        Vec3 center = CoasterPathGraphManager.sampleEdgePositionZoneLocal(level, hit.edge(), hit.t());
        return center.add(up.scale(TRACK_UP_OFFSET_BLOCKS));
    }

    private static Vec3 ribbonCenterWorld(
        Level level,
        CoasterPathTrackFrame.GraphHit hit,
        @Nullable Double partialTickForRender
    ) {
        float partialTick = partialTickForRender == null ? 0f : partialTickForRender.floatValue();
        boolean clientRender = partialTickForRender != null
            && level.isClientSide()
            && CoasterPathGraphManager.edgeHostedOnPod(level, hit.edge());
        CoasterPathTrackFrame.TrackBasis basis = clientRender
            ? CoasterPathClientRenderSpace.trackBasisAtHit(level, hit, partialTick)
            : CoasterPathTrackFrame.trackBasisAtHit(level, hit, partialTickForRender);
        Vec3 up = basis.up();
        if (up.lengthSqr() < 1.0e-12) {
            up = new Vec3(0, 1, 0);
        } else {
            up = up.normalize();
        }
        // The position source matches the basis source chosen above, so the up offset and the
        // center come from the same space.
        Vec3 center = clientRender
            ? CoasterPathClientRenderSpace.sampleEdgePosition(level, hit.edge(), hit.t(), partialTick)
            : (partialTickForRender == null
                ? CoasterPathGraphManager.sampleEdgePosition(level, hit.edge(), hit.t(), null)
                : CoasterPathGraphManager.sampleEdgePosition(level, hit.edge(), hit.t(), partialTickForRender));
        return center.add(up.scale(TRACK_UP_OFFSET_BLOCKS));
    }

    private static RibbonVertex vertex(Vec3 pos, Vec3 normal, float u, float vBase) {
        return new RibbonVertex(
            (float) pos.x,
            (float) pos.y,
            (float) pos.z,
            (float) normal.x,
            (float) normal.y,
            (float) normal.z,
            u,
            vBase
        );
    }

    /**
     * V grows by 1 per 0.625 blocks of spine; for example, texArc 2.5 gives V 4.0.
     */
    private static float baseV(double spineArcBlocks) {
        return (float) (spineArcBlocks / 0.625);
    }

    /**
     * The same phase is added to every V, so changing it from frame to frame slides the texture
     * along the ribbon.
     */
    private static float ribbonTextureV(float vBase, float scrollPhase) {
        return (float) (((double) vBase) + scrollPhase);
    }

    /**
     * Reads four vertices starting at offset, which needs offset + 3 inside the array. The back
     * face uses the order p0, p3, p2, p1, reversing the winding, and takes its normal from p0, p3,
     * p2 so it points the other way.
     */
    private static void emitQuad(
        RibbonVertex[] vertices,
        int offset,
        Level level,
        Matrix4f mat,
        PoseStack.Pose poseEntry,
        VertexConsumer consumer,
        double partialTickForRender,
        float scrollPhase,
        boolean backFace
    ) {
        RibbonVertex v0 = vertices[offset];
        RibbonVertex v1 = vertices[offset + 1];
        RibbonVertex v2 = vertices[offset + 2];
        RibbonVertex v3 = vertices[offset + 3];
        Vec3 p0 = vertexWorldPosition(v0, level, partialTickForRender);
        Vec3 p1 = vertexWorldPosition(v1, level, partialTickForRender);
        Vec3 p2 = vertexWorldPosition(v2, level, partialTickForRender);
        Vec3 p3 = vertexWorldPosition(v3, level, partialTickForRender);
        // Light is found once per quad and shared by all four vertices and both faces.
        int light = ribbonQuadLight(level, p0, p1, p2, p3);
        if (backFace) {
            Vec3 n = quadFaceNormal(p0, p3, p2);
            float nx = (float) n.x;
            float ny = (float) n.y;
            float nz = (float) n.z;
            vert(mat, poseEntry, consumer, p0, v0.u, ribbonTextureV(v0.vBase, scrollPhase), light, nx, ny, nz);
            vert(mat, poseEntry, consumer, p3, v3.u, ribbonTextureV(v3.vBase, scrollPhase), light, nx, ny, nz);
            vert(mat, poseEntry, consumer, p2, v2.u, ribbonTextureV(v2.vBase, scrollPhase), light, nx, ny, nz);
            vert(mat, poseEntry, consumer, p1, v1.u, ribbonTextureV(v1.vBase, scrollPhase), light, nx, ny, nz);
            return;
        }
        Vec3 n = quadFaceNormal(p0, p1, p2);
        float nx = (float) n.x;
        float ny = (float) n.y;
        float nz = (float) n.z;
        vert(mat, poseEntry, consumer, p0, v0.u, ribbonTextureV(v0.vBase, scrollPhase), light, nx, ny, nz);
        vert(mat, poseEntry, consumer, p1, v1.u, ribbonTextureV(v1.vBase, scrollPhase), light, nx, ny, nz);
        vert(mat, poseEntry, consumer, p2, v2.u, ribbonTextureV(v2.vBase, scrollPhase), light, nx, ny, nz);
        vert(mat, poseEntry, consumer, p3, v3.u, ribbonTextureV(v3.vBase, scrollPhase), light, nx, ny, nz);
    }

    /**
     * Returns the stored float coordinates; level and partial tick are not used.
     */
    private static Vec3 vertexWorldPosition(RibbonVertex vertex, Level level, double partialTickForRender) {
        return new Vec3(vertex.x, vertex.y, vertex.z);
    }

    private static Vec3 quadFaceNormal(Vec3 a, Vec3 b, Vec3 c) {
        Vec3 n = b.subtract(a).cross(c.subtract(a));
        // A degenerate triangle has a near-zero cross product and falls back to +Y.
        return n.lengthSqr() < 1.0e-12 ? new Vec3(0, 1, 0) : n.normalize();
    }

    private static int ribbonQuadLight(
        Level level,
        Vec3 p0,
        Vec3 p1,
        Vec3 p2,
        Vec3 p3
    ) {
        // Probes the block containing the quad center and the block 0.25 blocks behind the front
        // face. The brighter reading wins, so a ribbon lying on a block boundary takes the lit
        // side.
        Vec3 center = p0.add(p1).add(p2).add(p3).scale(0.25);
        Vec3 outward = quadFaceNormal(p0, p1, p2);
        int front = packedLight(level, BlockPos.containing(center));
        int back = packedLight(level, BlockPos.containing(center.subtract(outward.scale(RIBBON_HALF_WIDTH_BLOCKS))));
        return brighterLight(front, back);
    }

    private static int packedLight(Level level, BlockPos pos) {
        int block = level.getBrightness(LightLayer.BLOCK, pos);
        int sky = level.getBrightness(LightLayer.SKY, pos);
        // Block light goes in bits 4–7 and sky light in bits 20–23; for example, block 12 and sky
        // 15 give 0xF000C0.
        return (sky << 20) | (block << 4);
    }

    /**
     * Each channel is maxed on its own, so the result can mix sources: a = (block 3, sky 15) and b
     * = (block 10, sky 0) give block 10, sky 15.
     */
    private static int brighterLight(int a, int b) {
        int blockA = (a >> 4) & 0xF;
        int skyA = (a >> 20) & 0xF;
        int blockB = (b >> 4) & 0xF;
        int skyB = (b >> 20) & 0xF;
        return (Math.max(blockA, blockB) << 4) | (Math.max(skyA, skyB) << 20);
    }

    private static void vert(
        Matrix4f mat,
        PoseStack.Pose poseEntry,
        VertexConsumer consumer,
        Vec3 p,
        float u,
        float v,
        int light,
        float nx,
        float ny,
        float nz
    ) {
        // Color -1 has every bit set, opaque white, so the texture is not tinted.
        consumer.addVertex(mat, (float) p.x, (float) p.y, (float) p.z)
            .setColor(-1)
            .setUv(u, v)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(light)
            .setNormal(poseEntry, nx, ny, nz);
    }

    /** Cross-section frame at a mesh endpoint (start or end of the span). */
    public record RibbonEndcapFrame(Vec3 spine, Vec3 lateral, Vec3 chordIntoTrack) {}

    /**
     * rebuildKey is the value getOrBuild compares; vertices come in quads of four. The accessors
     * are overridden only to mark the end-cap frames as nullable.
     */
    public record CachedMesh(
        int rebuildKey,
        RibbonVertex[] vertices,
        @Nullable RibbonEndcapFrame start,
        @Nullable RibbonEndcapFrame end
    ) {
        @Nullable
        public RibbonEndcapFrame start() {
            return start;
        }

        @Nullable
        public RibbonEndcapFrame end() {
            return end;
        }
    }

    /**
     * Edge points, up normal and accumulated spine distance for one sample along the span.
     */
    private record RibbonSample(Vec3 left, Vec3 right, Vec3 normal, double texArc) {
        RibbonSample withTexArc(double texArc) {
            return new RibbonSample(left, right, normal, texArc);
        }
    }

    /**
     * Vertex data stored as plain floats; vBase is V before the scroll phase is added.
     */
    public static final class RibbonVertex {
        final float x;
        final float y;
        final float z;
        final float nx;
        final float ny;
        final float nz;
        final float u;
        final float vBase;

        RibbonVertex(float x, float y, float z, float nx, float ny, float nz, float u, float vBase) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.nx = nx;
            this.ny = ny;
            this.nz = nz;
            this.u = u;
            this.vBase = vBase;
        }
    }
}
