/*
 * Renders the coaster track between an anchor block entity and its peers as Flywheel instances:
 * ties, left and right bent rails, a centre beam, and junction plates and girders at both curve
 * endpoints. The constructor builds everything once. beginFrame then rebuilds from scratch when
 * the curve count or curve revision differs from the built snapshot, or when the client index
 * epoch has moved and the junction topology signature has changed. Every created instance goes
 * into one list, which light updates, crumbling and deletion all walk.
 */
package dev.samp.sampcoasters.client.render;

import com.zurrtum.create.client.flywheel.api.instance.Instance;
import com.zurrtum.create.client.flywheel.api.visual.DynamicVisual;
import com.zurrtum.create.client.flywheel.api.visualization.VisualizationContext;
import com.zurrtum.create.client.flywheel.lib.instance.InstanceTypes;
import com.zurrtum.create.client.flywheel.lib.instance.TransformedInstance;
import com.zurrtum.create.client.flywheel.lib.visual.AbstractBlockEntityVisual;
import com.zurrtum.create.client.flywheel.lib.visual.SimpleDynamicVisual;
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
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Flywheel-rendered anchor-peer curves (tie + bent rails + beam + junction plates), built from the live {@link BezierConnection} map.
 */
public class CoasterAnchorTrackVisual extends AbstractBlockEntityVisual<CoasterAnchorpointBlockEntity> implements SimpleDynamicVisual {

    /**
     * Holds every live instance from the last build; each rebuild deletes and empties it first, so
     * instances never pile up across rebuilds.
     */
    private final List<Instance> instances = new ArrayList<>();

    /**
     * Snapshot of the state the current instances were built from; beginFrame compares these
     * against live values to decide whether to rebuild.
     */
    private int builtCurveCount = -1;
    private int builtRevision = -1;
    private int builtEpoch;
    /** Topology signature of the curves we built from. Compared against a fresh signature when the
     *  client index epoch changes in {@link #beginFrame}; a change forces a rebuild. */
    private long builtTopoSig = 0L;

    public CoasterAnchorTrackVisual(VisualizationContext ctx, CoasterAnchorpointBlockEntity be, float partialTick) {
        super(ctx, be, partialTick);
        // Built at construction so the curves are present before the first frame runs.
        buildInstances();
    }

    private void buildInstances() {
        for (Instance instance : instances) {
            instance.delete();
        }
        instances.clear();

        Map<BlockPos, BezierConnection> curves = blockEntity.getAnchorPeerCurvesView();
        // The snapshot is recorded even when there are no curves, so the empty state is what later
        // frames compare against.
        builtCurveCount = curves == null ? 0 : curves.size();
        builtRevision = blockEntity.getAnchorCurveRevision();
        builtEpoch = AnchorPeerCurveClientIndex.epoch();
        builtTopoSig = topologySignature(curves);
        if (curves == null || curves.isEmpty()) {
            return;
        }

        Level level = blockEntity.getLevel();
        Vec3 visualPos = Vec3.atLowerCornerOf(this.visualPos);
        // A failure stops the remaining curves, but instances already added stay in the list and
        // are still lit below.
        try {
            for (Map.Entry<BlockPos, BezierConnection> entry : curves.entrySet()) {
                BezierConnection bc = entry.getValue();
                // Only primary connections are built; topologySignature skips the same entries.
                if (!bc.isPrimary()) {
                    continue;
                }
                buildCurve(entry.getKey(), bc, level, visualPos);
            }
        } catch (Throwable t) {
            // Last-resort containment: a malformed curve must not propagate out of the visual.
            CoasterDiag.log("[COASTER-RENDER] bent-rail build failed", t);
        }

        // Light is applied once after all curves are built, so every instance gets the same packed
        // light value.
        int light = computePackedLight();
        for (Instance instance : instances) {
            applyLight(instance, light);
        }
    }

    /**
     * Builds the flywheel instances for one peer curve. The caller wraps this in
     * try/catch(Throwable).
     */
    private void buildCurve(BlockPos peerKey, BezierConnection bc, Level level, Vec3 visualPos) {
        // Per-curve counts from CoasterCurveRailInstancing size the arrays. Both rails get
        // openEndExt extra slots beyond the segment count, while the beam gets none; for example,
        // 8 segments with 2 extension slots give 10 left, 10 right and 8 beam instances.
        int segCount = bc.getSegmentCount();
        int openEndExt = CoasterCurveRailInstancing.openEndRailExtensionSlotCount(level, bc);
        TransformedInstance[] ties = new TransformedInstance[CoasterCurveRailInstancing.curveTieInstanceCount(bc)];
        BentRailInstance[] bentLeft = new BentRailInstance[segCount + openEndExt];
        BentRailInstance[] bentRight = new BentRailInstance[segCount + openEndExt];
        BentRailInstance[] bentCenterBeam = new BentRailInstance[segCount];

        // createInstances fills each preallocated array; the tie and beam models use the peer's
        // curve variant, and the rails use its rail variant.
        instancerProvider().instancer(InstanceTypes.TRANSFORMED,
            CoasterTrackModels.tie(blockEntity, blockEntity.getPeerCurveVariant(peerKey)))
            .createInstances(ties);

        instancerProvider().instancer(BentRailInstanceType.INSTANCE,
            CoasterTrackModels.left(blockEntity, blockEntity.getPeerCurveRailVariant(peerKey)))
            .createInstances(bentLeft);
        instancerProvider().instancer(BentRailInstanceType.INSTANCE,
            CoasterTrackModels.right(blockEntity, blockEntity.getPeerCurveRailVariant(peerKey)))
            .createInstances(bentRight);
        instancerProvider().instancer(BentRailInstanceType.INSTANCE,
            CoasterTrackModels.beam(blockEntity, blockEntity.getPeerCurveVariant(peerKey)))
            .createInstances(bentCenterBeam);

        int peerRailTint = blockEntity.getPeerCurveRailDiffuseRgb(peerKey);
        int peerBeamTint = blockEntity.getPeerCurveBeamDiffuseRgb(peerKey);
        // Positions and tints every instance in the four arrays, so it must run after they are
        // filled.
        CoasterCurveRailInstancing.apply(visualPos, bc, ties, bentLeft, bentRight, bentCenterBeam, peerRailTint, peerBeamTint, level);

        // These are added to the shared list only after apply, so lighting and deletion cover each
        // tie, rail and beam.
        for (TransformedInstance t : ties) {
            instances.add(t);
        }
        for (BentRailInstance b : bentLeft) {
            instances.add(b);
        }
        for (BentRailInstance b : bentRight) {
            instances.add(b);
        }
        for (BentRailInstance b : bentCenterBeam) {
            instances.add(b);
        }

        // Plates and girders are made for each endpoint; a null plate or a null girder array adds
        // nothing.
        BlockPos ep0 = bc.bePositions.getFirst();
        BlockPos ep1 = bc.bePositions.getSecond();
        addIfPresent(CoasterTrackAnchorJunctionPlate.createFlywheelPlate(instancerProvider(), level, bc, ep0, visualPos));
        addIfPresent(CoasterTrackAnchorJunctionPlate.createFlywheelPlate(instancerProvider(), level, bc, ep1, visualPos));
        addAll(CoasterTrackAnchorGirderBeam.createFlywheelGirders(instancerProvider(), level, bc, ep0, visualPos));
        addAll(CoasterTrackAnchorGirderBeam.createFlywheelGirders(instancerProvider(), level, bc, ep1, visualPos));
    }

    private void addIfPresent(TransformedInstance instance) {
        if (instance != null) {
            instances.add(instance);
        }
    }

    private void addAll(TransformedInstance[] arr) {
        if (arr == null) {
            return;
        }
        for (TransformedInstance t : arr) {
            instances.add(t);
        }
    }

    /**
     * Instances of other types keep their light as it is; setChanged marks the new light for
     * upload.
     */
    private static void applyLight(Instance instance, int light) {
        if (instance instanceof BentRailInstance bent) {
            bent.light(light).setChanged();
        } else if (instance instanceof TransformedInstance t) {
            t.light(light).setChanged();
        }
    }

    @Override
    public void beginFrame(DynamicVisual.Context context) {
        // A changed count or revision forces a full rebuild and skips the epoch check for this
        // frame.
        if (blockEntity.legCount() != builtCurveCount
                || blockEntity.getAnchorCurveRevision() != builtRevision) {
            buildInstances();
            return;
        }
        int epoch = AnchorPeerCurveClientIndex.epoch();
        if (epoch != builtEpoch) {
            // The epoch is stored even when nothing is rebuilt, so the signature is recomputed
            // only once per epoch change.
            builtEpoch = epoch;
            // The client index changed without a revision bump: rebuild only if the
            // junction topology of the curves changed.
            if (topologySignature(blockEntity.getAnchorPeerCurvesView()) != builtTopoSig) {
                buildInstances();
            }
        }
    }

    /** Hash over the junction topology of every primary curve at this anchor,
     *  mixed by {@link CoasterTrackAnchorJunctionPlate}. */
    private long topologySignature(Map<BlockPos, BezierConnection> curves) {
        // Fixed seed; a null map returns it unchanged, giving the same result as an empty map.
        long sig = 1469598103934665603L;
        if (curves == null) {
            return sig;
        }
        Level level = blockEntity.getLevel();
        for (BezierConnection bc : curves.values()) {
            // Non-primary curves are skipped as in buildInstances, so the signature covers exactly
            // the curves that get built.
            if (!bc.isPrimary()) continue;
            sig = CoasterTrackAnchorJunctionPlate.mixEndpointJunctionTopologySignature(level, bc, sig);
        }
        return sig;
    }

    /**
     * Recomputes the packed light and pushes it to every instance without rebuilding.
     */
    @Override
    public void updateLight(float partialTick) {
        int light = computePackedLight();
        for (Instance instance : instances) {
            applyLight(instance, light);
        }
    }

    /**
     * Every instance, including plates and girders, takes part in the block-breaking overlay.
     */
    @Override
    public void collectCrumblingInstances(Consumer<Instance> consumer) {
        for (Instance instance : instances) {
            consumer.accept(instance);
        }
    }

    /**
     * Deletes every instance and clears the list, so a later delete or rebuild does not touch them
     * again.
     */
    @Override
    protected void _delete() {
        for (Instance instance : instances) {
            instance.delete();
        }
        instances.clear();
    }
}
