package dev.samp.sampcoasters.track.graph;

import dev.samp.sampcoasters.track.CoasterTrackGauge;
import com.zurrtum.create.catnip.math.VecHelper;
import com.zurrtum.create.content.trains.track.BezierConnection;

import dev.samp.sampcoasters.CoasterTrackMaterials;
import dev.samp.sampcoasters.track.CoasterBezierRailFrames;
import dev.samp.sampcoasters.track.CoasterOpenEndExtension;
import dev.samp.sampcoasters.track.CoasterPeerCurveHandleLengths;
import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlock;
import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlockEntity;
import dev.samp.sampphysics.api.Pod;
import dev.samp.sampphysics.api.Pods;
import dev.samp.sampphysics.api.PoseCopy;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Unified API for {@link CoasterPathGraph} lifecycle, per-pod world-space conversion (uses
 * {@link Pods}), and zone-local-to-world conversion for the renderer/authoring gizmos.
 */
public final class CoasterPathGraphManager {

    /**
     * Offset applied on top of raw Bezier centerline positions by {@link #pathCenterlineWorld}. Currently zero,
     * so sampled geometry lines up with {@link BezierConnection#getPosition}.
     */
    public static final Vec3 PATH_CENTER_OFFSET = new Vec3(0.0, 0.0, 0.0);

    /**
     * Dimensions whose graph has already had server-side tangent alignment
     * ({@link CoasterPathTangentOrientation#alignConnectedComponents}) run.
     */
    private static final Set<ResourceKey<Level>> SERVER_TANGENT_ALIGNED = new HashSet<>();

    /** Bezier parametric point in Create centerline space → coaster world sampling space. */
    public static Vec3 pathCenterlineWorld(Vec3 rawBezierWorld) {
        return rawBezierWorld.add(PATH_CENTER_OFFSET);
    }

    /**
     * Raw parametric position of a {@link BezierConnection} at {@code t} (clamped to [0, 1]), using the
     * peer-adjusted control points from {@link CoasterPeerCurveHandleLengths}.
     */
    public static Vec3 coasterBezierParametricSpineRaw(BezierConnection bc, double t) {
        // t is clamped to [0, 1] and narrowed to float for VecHelper.bezier.
        float tf = (float)Mth.clamp(t, 0.0, 1.0);
        Vec3 startPos = bc.starts.getFirst();
        Vec3 endPos = bc.starts.getSecond();
        // Peer-adjusted control points are used, so this curve can differ from
        // BezierConnection#getPosition.
        Vec3 control1 = CoasterPeerCurveHandleLengths.controlPointWorld(bc, 0);
        Vec3 control2 = CoasterPeerCurveHandleLengths.controlPointWorld(bc, 1);
        return VecHelper.bezier(startPos, endPos, control1, control2, tf);
    }

    public static boolean isCoasterGraphBezier(BezierConnection bc) {
        // A Bezier counts as coaster track only when its material id equals the coaster material's
        // id. A null input is never coaster track.
        return bc != null && bc.getMaterial().getId().equals(CoasterTrackMaterials.COASTER.getId());
    }

    private CoasterPathGraphManager() {}

    /**
     * Removing the dimension forces the next get(ServerLevel) to realign its non-empty graph.
     */
    public static void invalidateServerTangentAlignment(ResourceKey<Level> dim) {
        SERVER_TANGENT_ALIGNED.remove(dim);
    }

    /**
     * This marks the dimension as aligned without running alignment, so the next get skips it.
     */
    public static void markServerTangentAlignmentStaleResolved(ResourceKey<Level> dim) {
        SERVER_TANGENT_ALIGNED.add(dim);
    }

    /**
     * Convert a zone-local position to world coordinates using the pod at {@code anchor}. When there is no pod
     * there, returns the input unchanged. When {@code partialTickForRender} is non-null on the client, the
     * interpolated pose from {@link Pod#poseBetween} is used; otherwise the pod's current pose.
     */
    public static Vec3 podWorldPosition(Level level, BlockPos anchor, Vec3 zoneLocal, @Nullable Double partialTickForRender) {
        Pod sub = Pods.at(level, anchor);
        if (sub == null) {
            return zoneLocal;
        }
        // Interpolation happens only on the client. On the server, a non-null partial tick is
        // ignored and the current pose is used.
        if (partialTickForRender != null && level.isClientSide()) {
            PoseCopy vis = new PoseCopy();
            sub.poseBetween(partialTickForRender, vis);
            return vis.toWorld(zoneLocal);
        }
        return sub.pose().toWorld(zoneLocal);
    }

    /** Same as {@link #podWorldPosition(Level, BlockPos, Vec3, Double)} with no partial-tick smoothing. */
    public static Vec3 podWorldPosition(Level level, BlockPos anchor, Vec3 zoneLocal) {
        return podWorldPosition(level, anchor, zoneLocal, null);
    }

    /**
     * Rotate an orientation direction (tangent, plane normal) from pod-local frame to world frame
     * using the pod's current world rotation. Direction independent of pod position.
     */
    public static Vec3 podWorldDirection(Level level, BlockPos anchor, Vec3 zoneLocalDir, @Nullable Double partialTickForRender) {
        Pod sub = Pods.at(level, anchor);
        if (sub == null) {
            return zoneLocalDir;
        }
        // Only the rotation is applied, so the pod's translation never shifts a direction.
        Vector3d v = new Vector3d(zoneLocalDir.x, zoneLocalDir.y, zoneLocalDir.z);
        if (partialTickForRender != null && level.isClientSide()) {
            PoseCopy vis = new PoseCopy();
            sub.poseBetween(partialTickForRender, vis);
            vis.rotation().transform(v);
        } else {
            sub.pose().rotation().transform(v);
        }
        return new Vec3(v.x, v.y, v.z);
    }

    public static Vec3 podWorldDirection(Level level, BlockPos anchor, Vec3 zoneLocalDir) {
        return podWorldDirection(level, anchor, zoneLocalDir, null);
    }

    /** True when the block at {@code anchor} is currently inside a pod. */
    public static boolean anchorBlockIsOnPod(Level level, BlockPos anchor) {
        return Pods.at(level, anchor) != null;
    }

    /** True when either edge endpoint is currently inside a pod. */
    public static boolean edgeHostedOnPod(Level level, CoasterPathEdge edge) {
        return anchorBlockIsOnPod(level, edge.from()) || anchorBlockIsOnPod(level, edge.to());
    }

    /** First anchor among {from,to} that is currently on a pod, or {@code from} when neither is. */
    public static BlockPos edgePodAnchor(Level level, CoasterPathEdge edge) {
        // The from end wins when both ends are on pods, and also when neither is.
        if (anchorBlockIsOnPod(level, edge.from())) return edge.from();
        if (anchorBlockIsOnPod(level, edge.to())) return edge.to();
        return edge.from();
    }

    /**
     * Converts a world-space bearing into the zone-local frame of the edge's track host pod, or {@code null}
     * when the edge is not hosted on a pod.
     */
    @Nullable
    public static Vec3 bearingWorldInTrackHostZoneLocal(Level level, CoasterPathEdge edge, Vec3 bearingWorld) {
        // Without a host pod there is no zone frame, so the result is null rather than the input.
        if (!edgeHostedOnPod(level, edge)) return null;
        BlockPos anchor = edgePodAnchor(level, edge);
        Pod trackHost = Pods.at(level, anchor);
        // This null check covers a pod lookup that no longer finds a pod at the chosen anchor.
        if (trackHost == null) return null;
        Vector3d local = trackHost.pose().toZone(new Vector3d(bearingWorld.x, bearingWorld.y, bearingWorld.z), new Vector3d());
        return new Vec3(local.x, local.y, local.z);
    }

    /** Project a track-hosted edge's anchor-local position into current world coordinates. */
    public static Vec3 trackHostZoneLocalToWorld(Level level, CoasterPathEdge edge, Vec3 zoneLocal) {
        BlockPos anchor = edgePodAnchor(level, edge);
        return podWorldPosition(level, anchor, zoneLocal);
    }

    /** Server-side graph for the dimension; runs tangent alignment once per dimension when needed. */
    public static CoasterPathGraph get(ServerLevel level) {
        // Every call goes through the alignment check, so graphs obtained here are aligned
        // whenever they have edges.
        CoasterPathGraph g = CoasterPathSavedData.get(level.getServer()).graphFor(level.dimension());
        ensureServerTangentAligned(level, g);
        return g;
    }

    private static void ensureServerTangentAligned(ServerLevel level, CoasterPathGraph g) {
        // An empty graph is not marked as aligned, so alignment still runs once the first edge
        // appears.
        if (g.edges().isEmpty()) {
            return;
        }
        ResourceKey<Level> dim = level.dimension();
        // Alignment runs at most once per dimension until invalidateServerTangentAlignment removes
        // the dimension again.
        if (SERVER_TANGENT_ALIGNED.contains(dim)) {
            return;
        }
        CoasterPathTangentOrientation.alignConnectedComponents(level, g);
        SERVER_TANGENT_ALIGNED.add(dim);
    }

    public static Vec3 sampleNodePosition(Level level, CoasterPathNode node) {
        return sampleNodePosition(level, node, null);
    }

    /**
     * World position of a graph endpoint: {@link #sampleNodePositionZoneLocal} passed through
     * {@link #podWorldPosition} for the node's block.
     */
    public static Vec3 sampleNodePosition(Level level, CoasterPathNode node, @Nullable Double partialTickForRender) {
        BlockPos pos = node.pos();
        Vec3 local = sampleNodePositionZoneLocal(level, node);
        return podWorldPosition(level, pos, local, partialTickForRender);
    }

    /**
     * Graph endpoint position in raw block coordinates, without {@link #podWorldPosition}. Anchorpoint blocks
     * use {@link CoasterAnchorpointBlockEntity#worldCenter} lifted slightly along the anchor's lift direction;
     * other nodes use {@link Vec3#atBottomCenterOf}.
     */
    public static Vec3 sampleNodePositionZoneLocal(Level level, CoasterPathNode node) {
        BlockPos pos = node.pos();
        BlockState st = level.getBlockState(pos);
        return st.getBlock() instanceof CoasterAnchorpointBlock
                ? CoasterAnchorpointBlockEntity.worldCenter(level, pos).add(PATH_CENTER_OFFSET)
                    .add(CoasterAnchorpointBlockEntity.anchorLiftDirection(level, pos).scale(CoasterTrackGauge.GRAPH_PATH_CENTER_LOCAL_OFFSET_BLOCKS))
                : Vec3.atBottomCenterOf(pos).add(PATH_CENTER_OFFSET);
    }

    /**
     * World position at fraction {@code t} along the edge: {@link #sampleEdgePositionZoneLocal} projected
     * through the edge's pod anchor.
     */
    public static Vec3 sampleEdgePosition(Level level, CoasterPathEdge edge, double t) {
        return sampleEdgePosition(level, edge, t, null);
    }

    /**
     * World point for nearest-centerline queries: when the edge is pod-hosted this equals
     * {@link #sampleEdgePosition}; otherwise it samples the centerline without the face-up offset.
     */
    public static Vec3 sampleEdgePositionForNearestQuery(Level level, CoasterPathEdge edge, double t) {
        return sampleEdgePositionForNearestQuery(level, edge, t, null);
    }

    public static Vec3 sampleEdgePositionForNearestQuery(Level level, CoasterPathEdge edge, double t, @Nullable Double partialTickForRender) {
        // Pod-hosted edges keep the face-up lift so queries match the rendered track. Other edges
        // measure against the bare centerline.
        if (edgeHostedOnPod(level, edge)) {
            return sampleEdgePosition(level, edge, t, partialTickForRender);
        }
        // With neither end on a pod, podWorldPosition returns its input unchanged, so this anchor
        // only keeps the call shape.
        BlockPos anchor = edgePodAnchor(level, edge);
        if (edge.bezier() != null) {
            BezierConnection bc = edge.bezier();
            if (isCoasterGraphBezier(bc)) {
                Vec3 local = coasterBezierZoneLocalCenterline(level, edge, t);
                return podWorldPosition(level, anchor, local, partialTickForRender);
            }
            return podWorldPosition(level, anchor, bc.getPosition(t).add(PATH_CENTER_OFFSET), partialTickForRender);
        }
        if (edge.straightFromWorld() != null && edge.straightToWorld() != null) {
            return podWorldPosition(level, anchor,
                edge.straightFromWorld().lerp(edge.straightToWorld(), t).add(PATH_CENTER_OFFSET), partialTickForRender);
        }
        // Without a Bezier or straight endpoints, the result falls back to a lerp between the two
        // node positions. The second node argument is not read by sampleNodePosition.
        Vec3 from = sampleNodePosition(level, new CoasterPathNode(edge.from(), Vec3.ZERO), partialTickForRender);
        Vec3 to = sampleNodePosition(level, new CoasterPathNode(edge.to(), Vec3.ZERO), partialTickForRender);
        return from.lerp(to, t);
    }

    /** True when the given end of a coaster Bezier edge is an anchorpoint with fewer than two legs. */
    public static boolean isOpenCurveEnd(Level level, CoasterPathEdge edge, boolean atFromEndpoint) {
        BezierConnection bc = edge.bezier();
        if (bc == null || !isCoasterGraphBezier(bc)) {
            return false;
        }
        BlockPos anchor = atFromEndpoint ? edge.from() : edge.to();
        // An end counts as open only when its block entity is a coaster anchorpoint with at most
        // one leg.
        return level.getBlockEntity(anchor) instanceof CoasterAnchorpointBlockEntity be && be.legCount() < 2;
    }

    /**
     * Open-end extension length expressed in Bezier {@code t} units (extension blocks divided by the chord
     * length); zero when the end is not open.
     *
     * @param atFromEndpoint which graph end to measure.
     */
    public static double openEndExtensionTSpan(Level level, CoasterPathEdge edge, boolean atFromEndpoint) {
        if (!isOpenCurveEnd(level, edge, atFromEndpoint)) {
            return 0.0;
        }
        BezierConnection bc = edge.bezier();
        if (bc == null) {
            return 0.0;
        }
        Vec3 a = pathCenterlineWorld(coasterBezierParametricSpineRaw(bc, 0.0));
        Vec3 b = pathCenterlineWorld(coasterBezierParametricSpineRaw(bc, 1.0));
        double chord = a.distanceTo(b);
        // A near-zero chord would make the division blow up, so the whole curve span (1.0) is
        // returned instead. Otherwise, for example, a 2-block extension on a 10-block chord gives
        // 0.2.
        if (chord < 1e-8) {
            return 1.0;
        }
        BlockPos anchor = atFromEndpoint ? edge.from() : edge.to();
        // The span is measured against the straight chord, not the arc length, so on a strongly
        // bent curve it is only an approximation in t.
        return CoasterOpenEndExtension.extensionBlocks(level, anchor) / chord;
    }

    /**
     * @deprecated Uses max over both ends; prefer {@link #openEndExtensionTSpan(Level, CoasterPathEdge, boolean)}.
     */
    @Deprecated
    public static double openEndExtensionTSpan(Level level, CoasterPathEdge edge) {
        // Only the larger of the two ends' spans is returned, so an asymmetric edge loses the
        // smaller span.
        return Math.max(openEndExtensionTSpan(level, edge, true), openEndExtensionTSpan(level, edge, false));
    }

    /**
     * Finite-difference tangent on {@link #pathCenterlineWorld} at Create Bezier {@code t} in {@code [0,1]}.
     */
    public static Vec3 coasterBezierZoneLocalTangent(BezierConnection bc, double t) {
        // Central difference with a step of 1e-4. Near an end the window shifts to a one-sided
        // span of width 2*dt, so t = 0.00005 samples tm = 0 and tp = 0.0002. The result is not
        // normalized; its length is about 2e-4 times the curve speed.
        double dt = 1e-4;
        double tm = t - dt;
        double tp = t + dt;
        if (tm < 0) {
            tm = 0;
            tp = Math.min(1, 2 * dt);
        } else if (tp > 1) {
            tp = 1;
            tm = Math.max(0, 1 - 2 * dt);
        }
        Vec3 pM = pathCenterlineWorld(coasterBezierParametricSpineRaw(bc, tm));
        Vec3 pP = pathCenterlineWorld(coasterBezierParametricSpineRaw(bc, tp));
        Vec3 d = pP.subtract(pM);
        // A degenerate curve gives the fixed +Z direction instead of a zero vector, so callers can
        // normalize without dividing by zero.
        return d.lengthSqr() < 1e-14 ? new Vec3(0, 0, 1) : d;
    }

    /**
     * Finite-difference tangent of the zone-local centerline, aligned with increasing sample {@code t}
     * within {@link #coasterBezierSampleTRange}.
     */
    public static Vec3 zoneLocalCenterlineTangentAlongIncreasingT(Level level, CoasterPathEdge edge, double t) {
        BezierConnection bc = edge.bezier();
        if (bc == null || !isCoasterGraphBezier(bc)) {
            return new Vec3(0, 0, 1);
        }
        double[] tr = coasterBezierSampleTRange(level, edge);
        double tLo = tr[0];
        double tHi = tr[1];
        double dt = 1e-4;
        double tm = t - dt;
        double tp = t + dt;
        // This uses the same one-sided window as coasterBezierZoneLocalTangent, but it is bounded
        // by the edge's sample range, which may differ from [0, 1].
        if (tm < tLo) {
            tm = tLo;
            tp = Math.min(tHi, tLo + 2 * dt);
        } else if (tp > tHi) {
            tp = tHi;
            tm = Math.max(tLo, tHi - 2 * dt);
        }
        Vec3 pM = coasterBezierZoneLocalCenterline(level, edge, tm);
        Vec3 pP = coasterBezierZoneLocalCenterline(level, edge, tp);
        Vec3 d = pP.subtract(pM);
        // If the centerline is too flat to differ here, it falls back to the raw Bezier tangent at
        // t clamped to [0, 1], and then to +Z.
        if (d.lengthSqr() < 1e-14) {
            Vec3 fallback = coasterBezierZoneLocalTangent(bc, Mth.clamp(t, 0, 1));
            return fallback.lengthSqr() < 1e-14 ? new Vec3(0, 0, 1) : fallback;
        }
        return d;
    }

    /** Inclusive {@code [tLo, tHi]} sample range for this coaster Bezier edge, {@code [0, 1]} by default. */
    public static double[] coasterBezierSampleTRange(Level level, CoasterPathEdge edge) {
        CoasterBezierEdgeSamplingContext ctx = CoasterBezierEdgeSamplingContext.forCoasterEdge(level, edge);
        // With no sampling context, the full [0, 1] range is used.
        return ctx != null ? ctx.sampleTRange() : new double[] { 0.0, 1.0 };
    }

    private static Vec3 coasterBezierZoneLocalCenterline(Level level, CoasterPathEdge edge, double t) {
        CoasterBezierEdgeSamplingContext ctx = CoasterBezierEdgeSamplingContext.forCoasterEdge(level, edge);
        if (ctx != null) {
            return ctx.zoneLocalCenterline(t);
        }
        BezierConnection bc = edge.bezier();
        // The point is clamped to [0, 1] when there is no context, and it is the origin when the
        // edge has no Bezier.
        return bc == null ? Vec3.ZERO : pathCenterlineWorld(coasterBezierParametricSpineRaw(bc, Mth.clamp(t, 0.0, 1.0)));
    }

    public static Vec3 sampleEdgePosition(Level level, CoasterPathEdge edge, double t, @Nullable Double partialTickForRender) {
        BlockPos anchor = edgePodAnchor(level, edge);
        return podWorldPosition(level, anchor, sampleEdgePositionZoneLocal(level, edge, t), partialTickForRender);
    }

    /**
     * Anchor-local edge position. Coaster Bezier edges use the centerline offset slightly along Create's
     * {@link CoasterBezierRailFrames#faceUpAt Bezier face-up frame}.
     */
    public static Vec3 sampleEdgePositionZoneLocal(Level level, CoasterPathEdge edge, double t) {
        return sampleEdgePositionZoneLocal(level, edge, t, null);
    }

    public static Vec3 sampleEdgePositionZoneLocal(Level level, CoasterPathEdge edge, double t,
        @Nullable CoasterBezierEdgeSamplingContext bezierContext) {
        if (edge.bezier() != null) {
            BezierConnection bc = edge.bezier();
            if (isCoasterGraphBezier(bc)) {
                // The face-up frame is evaluated at t clamped to [0, 1], while the centerline
                // below receives t unclamped so the sampling context can handle the range itself.
                float faceT = (float)Mth.clamp(t, 0.0, 1.0);
                Vec3 faceUp = CoasterBezierRailFrames.faceUpAt(bc, faceT, level);
                Vec3 centerline = bezierContext != null
                    ? bezierContext.zoneLocalCenterline(t)
                    : coasterBezierZoneLocalCenterline(level, edge, t);
                // The point is lifted 0.0625 (1/16 of a block) along the local face-up direction.
                return centerline.add(faceUp.scale(CoasterTrackGauge.GRAPH_PATH_CENTER_LOCAL_OFFSET_BLOCKS));
            }
            // Non-coaster Beziers use Create's own position with no face-up lift.
            return bc.getPosition(t).add(PATH_CENTER_OFFSET);
        }
        if (edge.straightFromWorld() != null && edge.straightToWorld() != null) {
            return edge.straightFromWorld().lerp(edge.straightToWorld(), t).add(PATH_CENTER_OFFSET);
        }
        Vec3 from = sampleNodePositionZoneLocal(level, new CoasterPathNode(edge.from(), Vec3.ZERO));
        Vec3 to = sampleNodePositionZoneLocal(level, new CoasterPathNode(edge.to(), Vec3.ZERO));
        return from.lerp(to, t);
    }

    public static List<CoasterPathEdge> edgesForBezier(CoasterPathGraph graph, BezierConnection bc) {
        // Both halves of a Create connection are normalized to the primary, so either half matches
        // the same edges.
        BezierConnection primary = bc.isPrimary() ? bc : bc.secondary();
        BlockPos a = primary.bePositions.getFirst();
        BlockPos b = primary.bePositions.getSecond();
        List<CoasterPathEdge> out = new ArrayList<>();
        for (CoasterPathEdge e : graph.edges()) {
            if (e.bezier() == null) {
                continue;
            }
            BezierConnection bp = e.bezier().isPrimary() ? e.bezier() : e.bezier().secondary();
            BlockPos ea = bp.bePositions.getFirst();
            BlockPos eb = bp.bePositions.getSecond();
            // Endpoint order is ignored. Every matching edge is returned, and the list is empty
            // when none match.
            if ((ea.equals(a) && eb.equals(b)) || (ea.equals(b) && eb.equals(a))) {
                out.add(e);
            }
        }
        return out;
    }
}
