/*
 * Draws coaster track on the CPU when Flywheel visualization is unavailable for the level, and for
 * single anchors in ponder scenes. Each anchor's curves are first run through the same instancing
 * code the Flywheel path uses, with a Recorder standing in as the InstancerProvider so every
 * instance and its model are captured. Those instances are then baked into a flat vertex array per
 * anchor (Baked), with mesh data decoded once per Mesh. Each frame renderInto walks the client
 * anchor index, rebuilds stale entries within a time budget, culls by distance and frustum,
 * refreshes light on a staggered schedule and writes camera-relative quads. The static caches are
 * shared across frames and emptied by clear() or whenever Flywheel takes over.
 */
package dev.samp.sampcoasters.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.zurrtum.create.client.catnip.render.PonderRenderTypes;
import com.zurrtum.create.client.flywheel.api.instance.Instance;
import com.zurrtum.create.client.flywheel.api.instance.InstanceHandle;
import com.zurrtum.create.client.flywheel.api.instance.InstanceType;
import com.zurrtum.create.client.flywheel.api.instance.Instancer;
import com.zurrtum.create.client.flywheel.api.instance.InstancerProvider;
import com.zurrtum.create.client.flywheel.api.model.Mesh;
import com.zurrtum.create.client.flywheel.api.model.Model;
import com.zurrtum.create.client.flywheel.api.vertex.MutableVertexList;
import com.zurrtum.create.client.flywheel.api.visualization.VisualizationManager;
import com.zurrtum.create.client.flywheel.lib.instance.InstanceTypes;
import com.zurrtum.create.client.flywheel.lib.instance.TransformedInstance;
import com.zurrtum.create.content.trains.track.BezierConnection;

import dev.samp.sampcoasters.CoasterDiag;
import dev.samp.sampcoasters.client.track.CoasterCurveRailInstancing;
import dev.samp.sampcoasters.client.track.CoasterTrackAnchorGirderBeam;
import dev.samp.sampcoasters.client.track.CoasterTrackAnchorJunctionPlate;
import dev.samp.sampcoasters.client.track.bent.BentRailInstance;
import dev.samp.sampcoasters.client.track.bent.BentRailInstanceType;
import dev.samp.sampcoasters.track.anchor.AnchorPeerCurveClientIndex;
import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlockEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.system.MemoryUtil;

public final class CoasterTrackCpuRender {

    /**
     * Ticks between light refreshes of one baked anchor; also the range of the per-anchor phase
     * offset (0..39).
     */
    private static final int LIGHT_REFRESH_TICKS = 40;
    /**
     * Per-frame build budget of 4 ms, measured with System.nanoTime from the start of the anchor
     * loop.
     */
    private static final long BUILD_BUDGET_NANOS = 4_000_000L;

    /**
     * Keyed by block-entity identity, so a reloaded anchor with equal position gets its own entry;
     * pruned each frame to the anchors seen in the index.
     */
    private static final Map<CoasterAnchorpointBlockEntity, Baked> CACHE = new IdentityHashMap<>();
    /**
     * Decoded vertex and index data per Flywheel mesh, shared by every anchor that uses the same
     * mesh instance.
     */
    private static final Map<Mesh, MeshData> MESH_CACHE = new IdentityHashMap<>();
    /**
     * Anchors that belong to the current level this frame, whether or not they were in range; used
     * afterwards to prune CACHE.
     */
    private static final Set<CoasterAnchorpointBlockEntity> SEEN =
            Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Reused scratch list of anchors to drop from the client index once the frame's iteration is
     * over.
     */
    private static final List<CoasterAnchorpointBlockEntity> DEAD = new ArrayList<>();

    private CoasterTrackCpuRender() {}

    /**
     * PONDER_CACHE is not touched here; its weak keys let entries go once their anchor is no
     * longer referenced.
     */
    public static void clear() {
        CACHE.clear();
        MESH_CACHE.clear();
        SEEN.clear();
    }

    public static void renderInto(CoasterBuffer buffer, Vec3 camera, Level level) {
        if (level == null || VisualizationManager.supportsVisualization(level)) {
            // Flywheel renders the tracks itself here; the CPU caches are not needed.
            if (!CACHE.isEmpty()) {
                CACHE.clear();
                MESH_CACHE.clear();
            }
            return;
        }
        VertexConsumer vc = buffer.getBuffer(PonderRenderTypes.getEntityBlockCutout());
        long now = level.getGameTime();
        SEEN.clear();
        // Only anchors within the (capped) render distance are drawn or built.
        double reach = Math.min(320.0,
                (double) Minecraft.getInstance().options.getEffectiveRenderDistance() * 16.0 + 64.0);
        double maxDistSq = reach * reach;
        Frustum frustum = CoasterWorldRenderMatrices.frustum;
        // Budget timing starts once per frame, so a slow first build can use up the whole budget.
        long buildStart = System.nanoTime();
        boolean built = false;
        for (CoasterAnchorpointBlockEntity be : AnchorPeerCurveClientIndex.anchors()) {
            if (be.isRemoved() || be.getLevel() != level) {
                // Removed anchors and anchors of another client level leave the index.
                if (be.isRemoved() || be.getLevel() instanceof ClientLevel) DEAD.add(be);
                continue;
            }
            SEEN.add(be);
            BlockPos pos = be.getBlockPos();
            // Distance is taken to the block centre; anchors out of range stay in SEEN, so their
            // cached geometry survives until they return.
            if (camera.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > maxDistSq) continue;

            Baked baked = CACHE.get(be);
            if (baked == null
                    || baked.stale(be, /* exact */ false)) {
                // Builds are budgeted per frame: at least one build runs, then once
                // the budget is spent stale anchors keep their old geometry and
                // unbuilt ones are skipped until a later frame.
                if (built && System.nanoTime() - buildStart >= BUILD_BUDGET_NANOS) {
                    // Over budget: a stale anchor still draws its previous geometry, an anchor
                    // never built draws nothing this frame.
                    if (baked == null) continue;
                } else {
                    baked = build(be);
                    CACHE.put(be, baked);
                    built = true;
                }
            }
            // Frustum cull against the padded baked bounds.
            if (frustum != null && baked.verts > 0 && !frustum.isVisible(baked.box(pos))) continue;
            // Relight every LIGHT_REFRESH_TICKS ticks, phased per anchor so
            // refreshes are spread over different frames.
            long bucket = Math.floorDiv(now + baked.lightPhase, LIGHT_REFRESH_TICKS);
            if (bucket != baked.lightBucket) {
                baked.relight(level, pos, now);
                baked.lightBucket = bucket;
            }
            // Baked vertices are relative to the anchor block, so adding the block-minus-camera
            // offset gives camera-relative positions.
            baked.emit(vc, (float) (pos.getX() - camera.x), (float) (pos.getY() - camera.y),
                    (float) (pos.getZ() - camera.z));
        }
        // Removal waits until the loop over AnchorPeerCurveClientIndex.anchors() has finished.
        if (!DEAD.isEmpty()) {
            for (CoasterAnchorpointBlockEntity be : DEAD) AnchorPeerCurveClientIndex.remove(be);
            DEAD.clear();
        }
        // Drop baked entries whose BE wasn't tracked this frame - keyed by BE
        // identity they'd never be looked up again.
        if (CACHE.size() > SEEN.size()) CACHE.keySet().retainAll(SEEN);
    }

    /** Baked quads per anchor shown in a ponder scene. */
    private static final Map<CoasterAnchorpointBlockEntity, Baked> PONDER_CACHE = new WeakHashMap<>();

    /**
     * Render one anchor into the ponder scene's buffer. The baked quads are cached
     * and only rebuilt when the anchor's curves change.
     */
    public static void renderForPonder(CoasterAnchorpointBlockEntity be, PoseStack.Pose pose, VertexConsumer vc, int light) {
        // Ponder entries are always rebuilt synchronously with no budget, and stale() runs in
        // exact mode so the topology signature is checked on every draw.
        Baked baked = PONDER_CACHE.get(be);
        if (baked == null || baked.stale(be, /* exact */ true)) {
            baked = build(be);
            PONDER_CACHE.put(be, baked);
        }
        // Light comes from the caller as one value for all quads; the per-quad relight data is not
        // used here.
        baked.emitPosed(vc, pose, light);
    }

    /**
     * The Baked is created before the curves are read, so its revision, leg count, epoch and
     * signature describe the state this build started from.
     */
    private static Baked build(CoasterAnchorpointBlockEntity be) {
        Baked baked = new Baked(be);
        Map<BlockPos, BezierConnection> curves = be.getAnchorPeerCurvesView();
        // No curves yields an empty Baked, which is still cached so the anchor isn't rebuilt every
        // frame.
        if (curves == null || curves.isEmpty()) return baked;
        Level level = be.getLevel();
        Recorder rec = new Recorder();
        try {
            for (Map.Entry<BlockPos, BezierConnection> entry : curves.entrySet()) {
                BezierConnection bc = entry.getValue();
                // Non-primary connections are skipped, both here and in topologySignature.
                if (bc == null || !bc.isPrimary()) continue;
                buildCurve(be, entry.getKey(), bc, level, rec);
            }
        } catch (Throwable t) {
            // A failure part-way through keeps whatever instances were recorded before it, and
            // those are still baked below.
            CoasterDiag.log("cpu track build failed", t);
        }
        // Recording is caught as a whole, baking per instance: a failing
        // instance only loses its own geometry.
        for (Recorded r : rec.recorded) {
            try {
                bakeInstance(r, baked);
            } catch (Throwable t) {
                CoasterDiag.log("[COASTER] CoasterTrackCpuRender failed", t);
            }
        }
        return baked;
    }

    /**
     * One curve's ties/rails/beams plus the junction plates and girders at both endpoints.
     */
    private static void buildCurve(CoasterAnchorpointBlockEntity be, BlockPos peerKey, BezierConnection bc,
                                    Level level, Recorder rec) {
        // A zero origin makes the instancing code produce coordinates that emit() and relight()
        // treat as relative to the anchor block.
        Vec3 origin = Vec3.ZERO;
        int segCount = bc.getSegmentCount();
        // Open-end extension slots are added only to the two rail arrays; the centre beam gets
        // exactly one slot per segment.
        int openEndExt = CoasterCurveRailInstancing.openEndRailExtensionSlotCount(level, bc);
        TransformedInstance[] ties = new TransformedInstance[CoasterCurveRailInstancing.curveTieInstanceCount(bc)];
        BentRailInstance[] bentLeft = new BentRailInstance[segCount + openEndExt];
        BentRailInstance[] bentRight = new BentRailInstance[segCount + openEndExt];
        BentRailInstance[] bentCenterBeam = new BentRailInstance[segCount];

        // Every createInstances call fills its array with instances from the Recorder, which
        // records each one alongside the model it was requested for.
        rec.instancer(InstanceTypes.TRANSFORMED, CoasterTrackModels.tie(be, be.getPeerCurveVariant(peerKey)))
                .createInstances(ties);
        rec.instancer(BentRailInstanceType.INSTANCE, CoasterTrackModels.left(be, be.getPeerCurveRailVariant(peerKey)))
                .createInstances(bentLeft);
        rec.instancer(BentRailInstanceType.INSTANCE, CoasterTrackModels.right(be, be.getPeerCurveRailVariant(peerKey)))
                .createInstances(bentRight);
        rec.instancer(BentRailInstanceType.INSTANCE, CoasterTrackModels.beam(be, be.getPeerCurveVariant(peerKey)))
                .createInstances(bentCenterBeam);
        // Writes poses, bent-rail spine data and colours into the recorded instances; baking reads
        // them only after this returns.
        CoasterCurveRailInstancing.apply(origin, bc, ties, bentLeft, bentRight,
                bentCenterBeam, be.getPeerCurveRailDiffuseRgb(peerKey), be.getPeerCurveBeamDiffuseRgb(peerKey), level);

        BlockPos ep0 = bc.bePositions.getFirst();
        BlockPos ep1 = bc.bePositions.getSecond();
        // Plates and girders are requested for both endpoints of the curve and recorded through
        // the same Recorder.
        CoasterTrackAnchorJunctionPlate.createFlywheelPlate(rec, level, bc, ep0, origin);
        CoasterTrackAnchorJunctionPlate.createFlywheelPlate(rec, level, bc, ep1, origin);
        CoasterTrackAnchorGirderBeam.createFlywheelGirders(rec, level, bc, ep0, origin);
        CoasterTrackAnchorGirderBeam.createFlywheelGirders(rec, level, bc, ep1, origin);
    }

    // ---- emission ----

    private static void bakeInstance(Recorded r, Baked out) {
        Instance inst = r.instance;
        // Instances hidden through setVisible(false) or setDeleted() on their Handle add no
        // geometry.
        if (!inst.handle().isVisible()) return;
        for (Model.ConfiguredMesh cm : r.model.meshes()) {
            MeshData md = meshData(cm.mesh());
            // Meshes that fail to decode are skipped, which leaves the instance's other meshes in
            // place.
            if (md == null) continue;
            // BentRailInstance is tested first, so it takes the bent path even if it also matches
            // TransformedInstance.
            if (inst instanceof BentRailInstance bent) {
                bakeBent(bent, md, out);
            } else if (inst instanceof TransformedInstance t) {
                bakeTransformed(t, md, out);
            }
        }
    }

    private static void bakeTransformed(TransformedInstance t, MeshData md, Baked out) {
        Matrix4f pose = t.pose;
        // Normals use the inverse-transpose of the pose's 3x3 part so they stay perpendicular
        // under non-uniform scaling.
        Matrix3f normalMat = new Matrix3f(pose).invert().transpose();
        int color = instanceColor(t.red, t.green, t.blue, t.alpha);
        Vector3f p = new Vector3f();
        Vector3f n = new Vector3f();
        for (int tri : md.triangles) {
            // Each triangle is written as a quad with its third vertex repeated (indices 0, 1, 2,
            // 2), so the quad-based render type draws it as a degenerate quad.
            for (int k = 0; k < 4; k++) {
                int v = md.idx[tri + Math.min(k, 2)];
                pose.transformPosition(md.x[v], md.y[v], md.z[v], p);
                normalMat.transform(md.nx[v], md.ny[v], md.nz[v], n);
                // Near-zero normals are left unnormalized instead of being divided by zero.
                if (n.lengthSquared() > 1.0e-12f) n.normalize();
                out.add(p.x, p.y, p.z, md.u[v], md.v[v], n.x, n.y, n.z, mulColor(md.color[v], color));
            }
        }
    }

    /**
     * Bent-rail emission: each vertex is placed along a cubic Bezier spine between the
     * instance's previous and current spine points, parameterised by the model's z.
     */
    private static void bakeBent(BentRailInstance i, MeshData md, Baked out) {
        int color = instanceColor(i.red, i.green, i.blue, i.alpha);
        // The Bezier control handles are one third of the chord between spine points, set along
        // the stored tangents, which are used as unit directions.
        Vector3f chord = new Vector3f(i.currSpine).sub(i.prevSpine);
        float handle = chord.length() / 3f;
        Vector3f c0 = new Vector3f(i.prevSpine);
        Vector3f c1 = new Vector3f(i.prevTangent).mul(handle).add(i.prevSpine);
        Vector3f c2 = new Vector3f(i.currSpine).sub(new Vector3f(i.currTangent).mul(handle));
        Vector3f c3 = new Vector3f(i.currSpine);
        Vector3f spine = new Vector3f(), tangent = new Vector3f(), lateral = new Vector3f();
        Vector3f faceUp = new Vector3f(), tmp = new Vector3f();
        for (int tri : md.triangles) {
            for (int k = 0; k < 4; k++) {
                int v = md.idx[tri + Math.min(k, 2)];
                // Model z from 0 to 0.5 maps to t from 0 to 1; for example z = 0.25 gives t = 0.5,
                // the midpoint of the curve, and z outside that range clamps to an end.
                float t = Math.clamp(md.z[v] * 2f, 0f, 1f);
                float omt = 1f - t;
                float omt2 = omt * omt, t2 = t * t;
                spine.set(c0).mul(omt2 * omt)
                        .add(tmp.set(c1).mul(3f * omt2 * t))
                        .add(tmp.set(c2).mul(3f * omt * t2))
                        .add(tmp.set(c3).mul(t2 * t));
                // Derivative of the cubic Bezier: 3(1-t)^2(c1-c0) + 6(1-t)t(c2-c1) + 3t^2(c3-c2).
                tangent.set(c1).sub(c0).mul(3f * omt2);
                tangent.add(tmp.set(c2).sub(c1).mul(6f * omt * t));
                tangent.add(tmp.set(c3).sub(c2).mul(3f * t2));
                float dLenSq = tangent.lengthSquared();
                if (dLenSq > 1.0e-12f) tangent.mul((float) (1.0 / Math.sqrt(dLenSq)));
                else {
                    // A zero derivative falls back to the chord direction, and a zero chord falls
                    // back to +Z.
                    float chordLenSq = chord.lengthSquared();
                    if (chordLenSq > 1.0e-12f) tangent.set(chord).mul((float) (1.0 / Math.sqrt(chordLenSq)));
                    else tangent.set(0f, 0f, 1f);
                }
                // The lateral axis is interpolated between the ends, then the part along the
                // tangent is removed so the two stay perpendicular.
                lateral.set(i.prevLateral).lerp(i.currLateral, t);
                lateral.sub(tmp.set(tangent).mul(lateral.dot(tangent)));
                float latLenSq = lateral.lengthSquared();
                if (latLenSq > 1.0e-12f) lateral.mul((float) (1.0 / Math.sqrt(latLenSq)));
                else {
                    // If the lateral collapses, +Y is used as the seed, or +X when the tangent is
                    // within about 25 degrees of vertical, so the seed is never nearly parallel to
                    // the tangent.
                    lateral.set(Math.abs(tangent.y) < 0.9f ? 0f : 1f, Math.abs(tangent.y) < 0.9f ? 1f : 0f, 0f);
                    lateral.sub(tmp.set(tangent).mul(lateral.dot(tangent))).normalize();
                }
                // The frame is (lateral, faceUp, tangent): model x runs along lateral, model y
                // along faceUp, and model z has already been used up as the position along the
                // curve.
                tangent.cross(lateral, faceUp).normalize();
                float lx = md.x[v];
                // modelAnchorY shifts the model vertically within the frame before it is bent.
                float ly = md.y[v] + i.modelAnchorY;
                float px = spine.x + lx * lateral.x + ly * faceUp.x;
                float py = spine.y + lx * lateral.y + ly * faceUp.y;
                float pz = spine.z + lx * lateral.z + ly * faceUp.z;
                // Model normals are rotated into the same frame, with model z mapped onto the
                // tangent; the frame is orthonormal, so the result needs no renormalization.
                float nx = lateral.x * md.nx[v] + faceUp.x * md.ny[v] + tangent.x * md.nz[v];
                float ny = lateral.y * md.nx[v] + faceUp.y * md.ny[v] + tangent.y * md.nz[v];
                float nz = lateral.z * md.nx[v] + faceUp.z * md.ny[v] + tangent.z * md.nz[v];
                out.add(px, py, pz, md.u[v], md.v[v], nx, ny, nz, mulColor(md.color[v], color));
            }
        }
    }

    /** Packs 0..255 channel bytes into 0xAARRGGBB. */
    private static int instanceColor(byte r, byte g, byte b, byte a) {
        // Masking with 0xFF stops Java's signed bytes from sign-extending; for example byte -1
        // becomes 255.
        return ((a & 0xFF) << 24) | ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF);
    }

    /** Per-channel multiply of two 0xAARRGGBB colors. */
    private static int mulColor(int x, int y) {
        // Each channel is multiplied and divided by 255, truncating. For example, 0x80 with 0x80
        // gives 128*128/255 = 64 (0x40), and a channel of 0xFF leaves the other channel unchanged.
        return ((x >>> 24) * (y >>> 24) / 255 << 24)
                | (((x >> 16) & 0xFF) * ((y >> 16) & 0xFF) / 255 << 16)
                | (((x >> 8) & 0xFF) * ((y >> 8) & 0xFF) / 255 << 8)
                | ((x & 0xFF) * (y & 0xFF) / 255);
    }

    /** Decoded mesh data, cached per mesh; null if the mesh can't be decoded. */
    private static MeshData meshData(Mesh mesh) {
        MeshData md = MESH_CACHE.get(mesh);
        if (md == null) {
            // A mesh that fails to decode is not cached, so MeshData.of runs again for it on each
            // later lookup.
            md = MeshData.of(mesh);
            if (md == null) return null;
            MESH_CACHE.put(mesh, md);
        }
        return md;
    }

    /**
     * A MutableVertexList that the Mesh writes into, keeping positions, UVs and normals in
     * separate arrays and colour packed as 0xAARRGGBB; overlay and light are discarded.
     */
    private static final class MeshData implements MutableVertexList {
        final int count;
        final float[] x, y, z, u, v, nx, ny, nz;
        final int[] color; // 0xAARRGGBB, all ones default
        int[] idx = new int[0];
        /**
         * Holds the starting offset in idx of each triangle: 0, 3, 6 and so on.
         */
        int[] triangles = new int[0];

        private MeshData(int n) {
            count = n;
            x = new float[n]; y = new float[n]; z = new float[n];
            u = new float[n]; v = new float[n]; nx = new float[n]; ny = new float[n]; nz = new float[n];
            color = new int[n];
            // Starts opaque white, so any channel the mesh never writes leaves the colour multiply
            // unchanged.
            Arrays.fill(color, 0xFFFFFFFF);
        }

        /** null if the mesh has no triangles or an index is out of range. */
        static MeshData of(Mesh mesh) {
            int n = mesh.vertexCount();
            int ic = mesh.indexCount();
            // An index count that is not a multiple of 3 cannot form whole triangles, so such
            // meshes are rejected.
            if (n <= 0 || ic <= 0 || ic % 3 != 0) return null;
            MeshData md = new MeshData(n);
            mesh.write(md);
            // Indices are produced into a native scratch buffer of ic 4-byte ints, copied to the
            // Java array, and freed in the finally block even if fill throws.
            long ptr = MemoryUtil.nmemAlloc(ic * 4L);
            try {
                mesh.indexSequence().fill(ptr, ic);
                md.idx = new int[ic];
                for (int k = 0; k < ic; k++) md.idx[k] = MemoryUtil.memGetInt(ptr + k * 4L);
            } finally {
                MemoryUtil.nmemFree(ptr);
            }
            int tris = ic / 3;
            md.triangles = new int[tris];
            for (int k = 0; k < tris; k++) {
                md.triangles[k] = k * 3;
                // Any out-of-range index rejects the whole mesh, so the bake loops can index the
                // vertex arrays without bounds checks.
                for (int j = 0; j < 3; j++) if (md.idx[k * 3 + j] < 0 || md.idx[k * 3 + j] >= n) return null;
            }
            return md;
        }

        private static int ch(float f) {
            // Converts a 0..1 channel to a byte, clamped; for example 0.5 gives round(127.5) =
            // 128, and 1.2 gives 255.
            return Math.max(0, Math.min(255, Math.round(f * 255f)));
        }

        @Override public void x(int i, float x) { this.x[i] = x; }
        @Override public void y(int i, float y) { this.y[i] = y; }
        @Override public void z(int i, float z) { this.z[i] = z; }
        /**
         * Each colour setter replaces only its own byte of the packed colour.
         */
        @Override public void r(int i, float r) { color[i] = (color[i] & 0xFF00FFFF) | (ch(r) << 16); }
        @Override public void g(int i, float g) { color[i] = (color[i] & 0xFFFF00FF) | (ch(g) << 8); }
        @Override public void b(int i, float b) { color[i] = (color[i] & 0xFFFFFF00) | ch(b); }
        @Override public void a(int i, float a) { color[i] = (color[i] & 0x00FFFFFF) | (ch(a) << 24); }
        @Override public void u(int i, float u) { this.u[i] = u; }
        @Override public void v(int i, float v) { this.v[i] = v; }
        @Override public void overlay(int i, int overlay) { /* overlay isn't stored */ }
        @Override public void light(int i, int light) { /* light is computed per quad at render time */ }
        @Override public void normalX(int i, float nx) { this.nx[i] = nx; }
        @Override public void normalY(int i, float ny) { this.ny[i] = ny; }
        @Override public void normalZ(int i, float nz) { this.nz[i] = nz; }

        @Override public float x(int i) { return x[i]; }
        @Override public float y(int i) { return y[i]; }
        @Override public float z(int i) { return z[i]; }
        @Override public float r(int i) { return ((color[i] >> 16) & 0xFF) / 255f; }
        @Override public float g(int i) { return ((color[i] >> 8) & 0xFF) / 255f; }
        @Override public float b(int i) { return (color[i] & 0xFF) / 255f; }
        @Override public float a(int i) { return (color[i] >>> 24) / 255f; }
        @Override public float u(int i) { return u[i]; }
        @Override public float v(int i) { return v[i]; }
        /**
         * Reads give back a fixed overlay and zero light rather than stored values.
         */
        @Override public int overlay(int i) { return OverlayTexture.NO_OVERLAY; }
        @Override public int light(int i) { return 0; }
        @Override public float normalX(int i) { return nx[i]; }
        @Override public float normalY(int i) { return ny[i]; }
        @Override public float normalZ(int i) { return nz[i]; }
        @Override public int vertexCount() { return count; }
    }

    /**
     * One anchor's baked geometry, together with the stamps that stale() uses to decide whether a
     * rebuild is needed.
     */
    private static final class Baked {
        final int curveCount;
        final int revision;
        final long topoSig;
        final int lightPhase;
        // Epoch at the last check: lets stale() skip the topology signature
        // while the client index epoch is unchanged.
        int epoch;
        /**
         * Grows by doubling in add(); the 512-float starting size holds 64 vertices, matching
         * col's 64 entries, and both double together so they stay matched.
         */
        float[] f = new float[512]; // 8 floats/vertex: xyz, u, v, nx, ny, nz
        int[] col = new int[64];    // per-vertex 0xAARRGGBB (instance tint x model color)
        /**
         * Replaced with a bigger array in relight() when the quad count outgrows it; emit() uses
         * full brightness for any quad without an entry.
         */
        int[] light = new int[16];  // per QUAD
        int verts;
        long lightBucket = Long.MIN_VALUE;
        /**
         * Local bounds computed lazily by box(); vertices are not added once a build has finished,
         * so the cached value stays valid.
         */
        AABB local;

        Baked(CoasterAnchorpointBlockEntity be) {
            curveCount = be.legCount();
            revision = be.getAnchorCurveRevision();
            epoch = AnchorPeerCurveClientIndex.epoch();
            topoSig = topologySignature(be);
            // The phase spreads relights of different anchors over the 40-tick window; floorMod
            // keeps it in 0..39 even for negative hash codes.
            lightPhase = Math.floorMod(be.getBlockPos().hashCode(), LIGHT_REFRESH_TICKS);
        }

        /** The topology signature is only recomputed when the epoch moved, or always when exact. */
        boolean stale(CoasterAnchorpointBlockEntity be, boolean exact) {
            // The cheap integer checks run first; the topology signature walks every primary curve
            // and is only recomputed when needed.
            if (be.legCount() != curveCount
                    || be.getAnchorCurveRevision() != revision) return true;
            int e = AnchorPeerCurveClientIndex.epoch();
            if (exact || e != epoch) {
                if (topologySignature(be) != topoSig) return true; // junction topology changed -> rebuild
                // The epoch is advanced only when the signature matches, so a mismatch keeps
                // reporting stale until a rebuild replaces this object.
                epoch = e;
            }
            return false;
        }

        void add(float x, float y, float z, float u, float v, float nx, float ny, float nz, int color) {
            if ((verts + 1) * 8 > f.length) {
                f = Arrays.copyOf(f, f.length * 2);
                col = Arrays.copyOf(col, col.length * 2);
            }
            int o = verts * 8;
            f[o] = x; f[o + 1] = y; f[o + 2] = z;
            f[o + 3] = u; f[o + 4] = v;
            f[o + 5] = nx; f[o + 6] = ny; f[o + 7] = nz;
            col[verts] = color;
            verts++;
        }

        /**
         * Only called when verts > 0. The 12-block padding is applied to the cached local box,
         * which is then moved to the anchor position on each call.
         */
        AABB box(BlockPos origin) {
            if (local == null) {
                float x0 = Float.MAX_VALUE, y0 = Float.MAX_VALUE, z0 = Float.MAX_VALUE;
                float x1 = -Float.MAX_VALUE, y1 = -Float.MAX_VALUE, z1 = -Float.MAX_VALUE;
                for (int vi = 0; vi < verts; vi++) {
                    int o = vi * 8;
                    x0 = Math.min(x0, f[o]); y0 = Math.min(y0, f[o + 1]); z0 = Math.min(z0, f[o + 2]);
                    x1 = Math.max(x1, f[o]); y1 = Math.max(y1, f[o + 1]); z1 = Math.max(z1, f[o + 2]);
                }
                // Generous padding around the baked vertex bounds.
                local = new AABB(x0, y0, z0, x1, y1, z1).inflate(12.0);
            }
            return local.move(origin.getX(), origin.getY(), origin.getZ());
        }

        void relight(Level level, BlockPos origin, long now) {
            int quads = verts / 4;
            if (light.length < quads) light = new int[quads];
            BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
            // Light is sampled at each quad's first vertex; consecutive quads in
            // the same block reuse the previous lookup.
            long lastKey = Long.MIN_VALUE;
            int last = 0;
            for (int q = 0; q < quads; q++) {
                // Offset of the quad's first vertex: 4 vertices of 8 floats each per quad.
                int o = q * 4 * 8;
                // The +0.25 on y puts a vertex in the upper quarter of a block into the block
                // above; for example y = 2.8 gives block 3, while y = 2.7 gives block 2.
                mp.set(origin.getX() + (int) Math.floor(f[o]),
                        origin.getY() + (int) Math.floor(f[o + 1] + 0.25f),
                        origin.getZ() + (int) Math.floor(f[o + 2]));
                long key = mp.asLong();
                if (key != lastKey) {
                    int bl = level.getBrightness(LightLayer.BLOCK, mp);
                    int sl = level.getBrightness(LightLayer.SKY, mp);
                    // Packs light in the usual Minecraft form, block level shifted by 4 and sky
                    // level by 20; both at 15 gives 0xF000F0, the same value emit() uses as its
                    // fallback.
                    last = (sl << 20) | (bl << 4);
                    lastKey = key;
                }
                light[q] = last;
            }
        }

        void emit(VertexConsumer vc, float ox, float oy, float oz) {
            // Integer division drops any trailing vertices that don't make up a full quad; every
            // bake path writes vertices four at a time, so none are dropped in practice.
            int quads = verts / 4;
            for (int q = 0; q < quads; q++) {
                int l = q < light.length ? light[q] : 0xF000F0;
                for (int k = 0; k < 4; k++) {
                    int vi = q * 4 + k;
                    int o = vi * 8;
                    vc.addVertex(f[o] + ox, f[o + 1] + oy, f[o + 2] + oz, col[vi], f[o + 3], f[o + 4],
                            OverlayTexture.NO_OVERLAY, l, f[o + 5], f[o + 6], f[o + 7]);
                }
            }
        }

        /**
         * Transforms baked positions by the pose matrix and normals by its normal matrix, with one
         * light value for every vertex.
         */
        void emitPosed(VertexConsumer vc, PoseStack.Pose pose, int light) {
            Matrix4f m = pose.pose();
            Vector3f p = new Vector3f();
            Vector3f n = new Vector3f();
            for (int vi = 0; vi < verts; vi++) {
                int o = vi * 8;
                m.transformPosition(f[o], f[o + 1], f[o + 2], p);
                pose.normal().transform(f[o + 5], f[o + 6], f[o + 7], n);
                vc.addVertex(p.x, p.y, p.z, col[vi], f[o + 3], f[o + 4],
                        OverlayTexture.NO_OVERLAY, light, n.x, n.y, n.z);
            }
        }
    }

    /**
     * Signature of the endpoint junction topology of all primary curves; a change
     * makes the baked geometry stale.
     */
    private static long topologySignature(CoasterAnchorpointBlockEntity be) {
        // The signature starts from a fixed seed and is mixed once per primary curve, so a missing
        // curve map returns the seed unchanged.
        long sig = 1469598103934665603L;
        Map<BlockPos, BezierConnection> curves = be.getAnchorPeerCurvesView();
        if (curves == null) {
            return sig;
        }
        Level level = be.getLevel();
        for (BezierConnection bc : curves.values()) {
            if (bc == null || !bc.isPrimary()) {
                continue;
            }
            // Each curve's endpoint junction topology is folded into the running value, so the
            // result depends on the order in which the map iterates its curves.
            sig = CoasterTrackAnchorJunctionPlate.mixEndpointJunctionTopologySignature(level, bc, sig);
        }
        return sig;
    }

    // ---- mesh recording ----

    private record Recorded(Model model, Instance instance) {}

    /**
     * Stands in for Flywheel's instancer provider: each createInstance builds an instance on a
     * fresh Handle and records it with its model, in creation order, for bake time.
     */
    private static final class Recorder implements InstancerProvider {
        final List<Recorded> recorded = new ArrayList<>();

        @Override
        public <I extends Instance> Instancer<I> instancer(InstanceType<I> type, Model model, int bias) {
            return new Instancer<>() {
                @Override
                public I createInstance() {
                    I inst = type.create(new Handle());
                    recorded.add(new Recorded(model, inst));
                    return inst;
                }

                @Override
                public void stealInstance(I instance) {
                }
            };
        }
    }

    /**
     * Keeps only a visibility flag for each recorded instance; deleting an instance simply hides
     * it, which makes bakeInstance skip it.
     */
    private static final class Handle implements InstanceHandle {
        private boolean visible = true;

        @Override
        public void setChanged() {
        }

        @Override
        public void setDeleted() {
            visible = false;
        }

        @Override
        public void setVisible(boolean visible) {
            this.visible = visible;
        }

        @Override
        public boolean isVisible() {
            return visible;
        }
    }
}
