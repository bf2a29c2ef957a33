/*
 * Caches, per cart pod id, the track engagement hit, sound frame and render frame that the client
 * derives from the path graph, so that each is worked out at most once per scope. beginClientTick
 * clears the tick-scoped maps when game time changes, and beginRenderFrame clears render frames
 * when either game time or the partial tick changes. Both must run before the resolve calls of
 * their scope, or stale frames are returned. resolveSound and resolveRender drop state for removed
 * pods, find the representative bearing zone cell, then fill their map lazily. Engagement hits
 * come from a nearest-graph-hit query filtered for bearing eligibility, and they are cached per
 * tick unless the hit edge is hosted on a pod. That flag lives in POD_HOSTED_TRACK, which outlives
 * tick resets.
 */
package dev.samp.sampcoasters.client.cart;

import dev.samp.sampcoasters.SampCoastersBlocks;
import dev.samp.sampcoasters.client.track.graph.CoasterPathGraphManagerClient;
import dev.samp.sampcoasters.track.cart.CoasterCartBlock;
import dev.samp.sampcoasters.track.cart.CoasterCartRailSnapEligibility;
import dev.samp.sampcoasters.track.cart.CoasterCartTrackSnap;
import dev.samp.sampcoasters.track.chainlift.ChainLiftSpanQuery;
import dev.samp.sampcoasters.track.graph.CoasterPathGraph;
import dev.samp.sampcoasters.track.graph.CoasterPathGraphManager;
import dev.samp.sampcoasters.track.graph.CoasterPathTraceEndpoints;
import dev.samp.sampcoasters.track.graph.CoasterPathTrackFrame;
import dev.samp.sampphysics.api.Pod;
import dev.samp.sampphysics.api.PoseCopy;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Quaternionf;
import org.joml.Vector3f;

@Environment(EnvType.CLIENT)
public final class CoasterCartClientFrameCache {
    /**
     * Game time of the current tick scope; Long.MIN_VALUE never equals a real game time, so the
     * first beginClientTick always clears.
     */
    private static long tickScopeGameTime = Long.MIN_VALUE;
    /**
     * Per-tick engagement hits; only non-null hits on edges not hosted on a pod are stored here.
     */
    private static final Map<UUID, CoasterPathTrackFrame.GraphHit> ENGAGEMENT_HIT_BY_SUB = new HashMap<>();
    /**
     * Whether a cart's last engagement hit lay on an edge hosted on a pod; beginClientTick does
     * not clear it, so it carries over between ticks until a query misses or clearPodTrackAffinity
     * removes it.
     */
    private static final Map<UUID, Boolean> POD_HOSTED_TRACK = new HashMap<>();
    private static final Map<UUID, SoundFrame> SOUND_BY_SUB = new HashMap<>();

    /**
     * The render scope key is the game time plus the raw bits of the partial tick, so equal floats
     * such as 0.5f and 0.5f match exactly without a tolerance.
     */
    private static long renderScopeGameTime = Long.MIN_VALUE;
    private static int renderScopePartialBits = Integer.MIN_VALUE;
    private static final Map<UUID, RenderFrame> RENDER_BY_SUB = new HashMap<>();

    private CoasterCartClientFrameCache() {
    }

    static void clearPodTrackAffinity(UUID id) {
        POD_HOSTED_TRACK.remove(id);
    }

    /**
     * Must be called once per client tick before any resolve call; repeated calls within the same
     * game time keep the caches.
     */
    public static void beginClientTick(ClientLevel level) {
        long t = level.getGameTime();
        if (t != tickScopeGameTime) {
            tickScopeGameTime = t;
            ENGAGEMENT_HIT_BY_SUB.clear();
            SOUND_BY_SUB.clear();
            RENDER_BY_SUB.clear();
            // Resetting the render key makes the next beginRenderFrame treat its frame as new,
            // even if its time and partial tick match the old key.
            renderScopeGameTime = Long.MIN_VALUE;
            renderScopePartialBits = Integer.MIN_VALUE;
        }
    }

    /**
     * Start of a render frame; resolveRender reuses a frame only while both the game time and the
     * partial tick bits stay the same.
     */
    public static void beginRenderFrame(ClientLevel level, float partialTick) {
        long t = level.getGameTime();
        int pb = Float.floatToIntBits(partialTick);
        if (t != renderScopeGameTime || pb != renderScopePartialBits) {
            renderScopeGameTime = t;
            renderScopePartialBits = pb;
            RENDER_BY_SUB.clear();
        }
    }

    /**
     * Returns null for a removed pod, after dropping its engagement and stretch-render state, or
     * when the pod has no representative bearing zone; otherwise one frame per cart per tick.
     */
    @Nullable

    public static SoundFrame resolveSound(ClientLevel level, Pod sub, CoasterPathGraph pathGraph, List<CoasterPathTraceEndpoints.OpenEndRef> openEndRefs) {
        if (sub.isRemoved()) {
            CoasterCartClientEngagement.clearSubState(sub.id());
            CoasterCartStaffStretchRenderGate.clearSub(sub.id());
            return null;
        }
        BlockPos rep = CoasterCartTrackSnap.representativeBearingZonePos(sub);
        if (rep == null) {
            return null;
        }
        return SOUND_BY_SUB.computeIfAbsent(sub.id(), id -> computeSound(level, sub, pathGraph, openEndRefs, rep));
    }

    @Nullable

    public static RenderFrame resolveRender(ClientLevel level, Pod sub, CoasterPathGraph pathGraph, List<CoasterPathTraceEndpoints.OpenEndRef> openEndRefs, float partialTick) {
        if (sub.isRemoved()) {
            CoasterCartClientEngagement.clearSubState(sub.id());
            CoasterCartStaffStretchRenderGate.clearSub(sub.id());
            return null;
        }
        BlockPos rep = CoasterCartTrackSnap.representativeBearingZonePos(sub);
        if (rep == null) {
            return null;
        }
        // The partial tick is captured only on the first call for a cart in this render scope, and
        // later calls in the scope reuse that frame.
        return RENDER_BY_SUB.computeIfAbsent(sub.id(), id -> computeRender(level, sub, pathGraph, openEndRefs, rep, partialTick));
    }

    
    /**
     * A snap-engaged bearing block counts as on rail without any graph query; otherwise
     * applyEngagementState is called with the hit, and the cart is on rail only if that call
     * reports engagement, the hit exists and the hit is not at an open end where it must
     * disengage.
     */
    private static SoundFrame computeSound(ClientLevel level, Pod sub, CoasterPathGraph pathGraph, List<CoasterPathTraceEndpoints.OpenEndRef> openEndRefs, BlockPos rep) {
        Vec3 bearingWorld = sub.pose().toWorld(Vec3.atCenterOf(rep));
        if (CoasterCartClientEngagement.isSnapEngagedBlock(level, rep)) {
            return new SoundFrame(bearingWorld, true);
        }
        CoasterPathTrackFrame.GraphHit hit = engagementHitForTick(level, sub, pathGraph, bearingWorld);
        boolean engaged = CoasterCartClientEngagement.applyEngagementState(level, pathGraph, sub, sub.id(), hit, openEndRefs);
        boolean onRail = engaged
            && hit != null && !CoasterCartTrackSnap.shouldDisengageAtOpenEndHit(level, pathGraph, hit, openEndRefs);
        return new SoundFrame(bearingWorld, onRail);
    }

    /**
     * Samples the zone centre twice: sampleLogical from the current pose for engagement, and
     * sampleVisual from the pose interpolated at partialTick for drawing. A snap-engaged block
     * counts as engaged unless stretch rendering is on; otherwise the engagement hit is queried
     * from the logical sample.
     */
    private static RenderFrame computeRender(ClientLevel level, Pod sub, CoasterPathGraph pathGraph, List<CoasterPathTraceEndpoints.OpenEndRef> openEndRefs, BlockPos rep, float partialTick) {
        Vec3 zoneCenter = Vec3.atCenterOf(rep);
        Vec3 sampleLogical = sub.pose().toWorld(zoneCenter);
        PoseCopy visualPose = new PoseCopy();
        sub.poseBetween(partialTick, visualPose);
        Vec3 sampleVisual = visualPose.toWorld(zoneCenter);

        boolean snapEngaged = isSnapEngagedBlock(level, rep);
        boolean staffFrozen = false;
        boolean staffGrabbing = false;

        boolean staffStretchRendering = !staffFrozen
            && CoasterCartStaffStretchRenderGate.stretchRendering(level, sub, snapEngaged, staffGrabbing);

        boolean clientEngaged;
        if (staffFrozen) {
            CoasterCartClientEngagement.forceDisengaged(sub.id());
            clientEngaged = false;
        } else if (snapEngaged && !staffStretchRendering) {
            clientEngaged = true;
        } else {
            CoasterPathTrackFrame.GraphHit engagementHit = engagementHitForTick(level, sub, pathGraph, sampleLogical);
            clientEngaged = CoasterCartClientEngagement.applyEngagementState(level, pathGraph, sub, sub.id(), engagementHit, openEndRefs);
        }

        CoasterPathTrackFrame.GraphHit trackHit = null;
        CoasterPathTrackFrame.TrackBasis trackBasis = null;
        Vec3 pathAnchorBottom = null;
        Quaternionf qPath = null;

        Quaternionf qBody;
        if (staffStretchRendering && !pathGraph.edges().isEmpty()) {
            // Squared search radius of 2.25, which is 1.5 blocks around the sample point.
            double trackSearchSq = 1.5D * 1.5D;
            trackHit =
                CoasterPathTrackFrame.nearestGraphHit(level, pathGraph, sampleVisual, trackSearchSq, Double.valueOf(partialTick));

            // No hit near the interpolated position, so the current logical position is tried with
            // the same radius.
            if (trackHit == null) {
                trackHit = CoasterPathTrackFrame.nearestGraphHit(level, pathGraph, sampleLogical, trackSearchSq);
            }
            // The eligibility filter may turn a found hit into null, in which case no track basis,
            // anchor or path rotation is produced.
            trackHit = CoasterCartRailSnapEligibility.filterHitForBearing(sub, level, trackHit);

            if (trackHit != null) {
                trackBasis = CoasterPathTrackFrame.trackBasisAtHit(level, trackHit, partialTick);
                pathAnchorBottom = CoasterPathTrackFrame.pathAnchorForSnappedBlock(level, trackHit, partialTick);
                Quaterniond qd = CoasterPathTrackFrame.quaternionFromTrackBasis(trackBasis);
                // The double-precision track orientation is narrowed to float for rendering; qBody
                // below is built the same way from the visual pose.
                qPath = new Quaternionf((float)qd.x, (float)qd.y, (float)qd.z, (float)qd.w);

                Quaterniond qVisual = visualPose.rotation();
                qBody = new Quaternionf((float)qVisual.x, (float)qVisual.y, (float)qVisual.z, (float)qVisual.w);
            } else {

                Quaterniond qVisual = visualPose.rotation();
                qBody = new Quaternionf((float)qVisual.x, (float)qVisual.y, (float)qVisual.z, (float)qVisual.w);
            }
        } else {
            Quaterniond qVisual = visualPose.rotation();
            qBody = new Quaternionf((float)qVisual.x, (float)qVisual.y, (float)qVisual.z, (float)qVisual.w);
        }

        return new RenderFrame(rep, visualPose, sampleLogical, sampleVisual, snapEngaged, clientEngaged, staffStretchRendering, trackHit, trackBasis, pathAnchorBottom, qPath, qBody);
    }

    
    /**
     * Forward is local -Z rotated by the body orientation; the identity rotation gives (0, 0, -1).
     */
    static Vec3 bodyTravelForwardWorld(Quaternionf bodyOrientation) {
        Vector3f v = new Vector3f(0f, 0f, -1f);
        bodyOrientation.transform(v);
        return new Vec3(v.x, v.y, v.z);
    }

    // Track hosted on a moving pod is re-queried every call instead of using the per-tick cache.
    private static CoasterPathTrackFrame.GraphHit engagementHitForTick(ClientLevel level, Pod sub, CoasterPathGraph pathGraph, Vec3 bearingWorld) {
        // For other track, the first non-null hit in a tick is reused; misses are not cached, so a
        // null result re-queries on every call.
        UUID id = sub.id();
        if (Boolean.TRUE.equals(POD_HOSTED_TRACK.get(id))) {
            return queryEngagementHit(level, sub, pathGraph, bearingWorld, id);
        }
        CoasterPathTrackFrame.GraphHit cached = ENGAGEMENT_HIT_BY_SUB.get(id);
        if (cached != null) {
            return cached;
        }
        CoasterPathTrackFrame.GraphHit hit = queryEngagementHit(level, sub, pathGraph, bearingWorld, id);
        // The query has just updated POD_HOSTED_TRACK, so this check uses the fresh flag for the
        // hit it returned.
        if (hit != null && !Boolean.TRUE.equals(POD_HOSTED_TRACK.get(id))) {
            ENGAGEMENT_HIT_BY_SUB.put(id, hit);
        }
        return hit;
    }

    /**
     * Uses the client's own path graph; true only when an engagement hit exists and a chain lift
     * span is found at that hit with zero offset.
     */
    public static boolean onChainLift(ClientLevel level, Pod sub) {
        BlockPos rep = CoasterCartTrackSnap.representativeBearingZonePos(sub);
        if (rep == null) {
            return false;
        }
        CoasterPathGraph graph = CoasterPathGraphManagerClient.get(level);
        CoasterPathTrackFrame.GraphHit hit =
            engagementHitForTick(level, sub, graph, sub.pose().toWorld(Vec3.atCenterOf(rep)));
        return hit != null && ChainLiftSpanQuery.findAtGraphHit(level, hit, 0.0D) != null;
    }

    @Nullable
    private static CoasterPathTrackFrame.GraphHit queryEngagementHit(ClientLevel level, Pod sub, CoasterPathGraph pathGraph, Vec3 bearingWorld, UUID subId) {
        if (pathGraph.edges().isEmpty()) {
            return null;
        }
        boolean staffGrabbing = false;
        double searchSq = CoasterCartClientEngagement.engagementSearchDistSq(subId, staffGrabbing);
        CoasterPathTrackFrame.GraphHit hit = CoasterPathTrackFrame.nearestGraphHit(level, pathGraph, bearingWorld, searchSq);
        hit = CoasterCartRailSnapEligibility.filterHitForBearing(sub, level, hit);
        if (hit != null) {
            // A hit records whether its edge is hosted on a pod; a miss removes the flag, so the
            // next call may use the tick cache again.
            POD_HOSTED_TRACK.put(subId, CoasterPathGraphManager.edgeHostedOnPod(level, hit.edge()));
        } else {
            POD_HOSTED_TRACK.remove(subId);
        }
        // Drops any cached hit for pod-hosted track so that later calls in this tick query again.
        if (Boolean.TRUE.equals(POD_HOSTED_TRACK.get(subId))) {
            ENGAGEMENT_HIT_BY_SUB.remove(subId);
        }
        return hit;
    }

    /**
     * True only when the cell holds the cart block and its SNAP_ENGAGED property is true.
     */
    private static boolean isSnapEngagedBlock(Level level, BlockPos bearingCell) {
        BlockState st = level.getBlockState(bearingCell);
        CoasterCartBlock bearingBlock = SampCoastersBlocks.COASTER_CART_BLOCK.get();
        return st.is(bearingBlock) && st.getValue(CoasterCartBlock.SNAP_ENGAGED);
    }

    
    /**
     * Bearing position in world space from the logical pose, and whether the cart counts as on
     * rail for sound.
     */
    public record SoundFrame(Vec3 bearingWorldLogical, boolean onRail) {
    }

    
    /**
     * trackBasis, pathAnchorBottom and qPath are set only when trackHit is non-null, and qBody
     * always comes from the interpolated visual pose.
     */
    public record RenderFrame(
            BlockPos representativeZonePos,
            PoseCopy visualPose,
            Vec3 sampleLogical,
            Vec3 sampleVisual,
            boolean snapEngaged,
            boolean clientEngaged,
            boolean staffStretchRendering,
            @Nullable CoasterPathTrackFrame.GraphHit trackHit,
            @Nullable CoasterPathTrackFrame.TrackBasis trackBasis,
            @Nullable Vec3 pathAnchorBottom,

            @Nullable Quaternionf qPath,

            Quaternionf qBody
    ) {

        public boolean trackLocked() {
            return trackHit != null;
        }

        /**
         * Draw the stretch link only while stretch rendering is on and a track hit was found.
         */
        public boolean drawStaffGlue() {
            return staffStretchRendering && trackLocked();
        }

        /**
         * Snap-engaged but without a track hit, so extras follow the zone pose instead of the
         * track.
         */
        public boolean zonePoseAlignedExtras() {
            return snapEngaged && !trackLocked();
        }
    }

}
