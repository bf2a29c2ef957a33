/*
 * Maps path-graph data from zone-local coordinates into client render space, including edges that
 * sit on a pod. Both methods find the pod anchor that hosts the edge, compute the zone-local value
 * through the graph manager or track frame, and convert it with CoasterAnchorClientSpace at the
 * given partialTick. Edge positions are mapped as points, and track bases are mapped axis by axis
 * as directions.
 */
package dev.samp.sampcoasters.client.track;

import dev.samp.sampcoasters.track.graph.CoasterPathEdge;
import dev.samp.sampcoasters.track.graph.CoasterPathGraphManager;
import dev.samp.sampcoasters.track.graph.CoasterPathTrackFrame;
import dev.samp.sampphysics.api.PodPose;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Path-graph samples in client render space, including pod-hosted edges. */
@Environment(EnvType.CLIENT)
public final class CoasterPathClientRenderSpace {
    private CoasterPathClientRenderSpace() {
    }

    public static Vec3 sampleEdgePosition(Level level, CoasterPathEdge edge, double t, float partialTick) {
        BlockPos anchor = CoasterPathGraphManager.edgePodAnchor(level, edge);
        Vec3 zoneLocal = CoasterPathGraphManager.sampleEdgePositionZoneLocal(level, edge, t);
        // The conversion uses the host anchor's pose interpolated by partialTick.
        return CoasterAnchorClientSpace.toRenderWorld(level, anchor, zoneLocal, partialTick);
    }

    public static CoasterPathTrackFrame.TrackBasis trackBasisAtHit(Level level, CoasterPathTrackFrame.GraphHit hit, float partialTick) {
        BlockPos host = CoasterPathGraphManager.edgePodAnchor(level, hit.edge());
        CoasterPathTrackFrame.TrackBasis zone = CoasterPathTrackFrame.trackBasisZoneLocalAtHit(level, hit);
        PodPose pose = CoasterAnchorClientSpace.renderPoseForAnchor(level, host, partialTick);
        // With no render pose for the host, the zone-local basis is returned unchanged.
        if (pose == null) {
            return zone;
        }
        // Each axis is converted on its own as a direction through the same pose.
        return new CoasterPathTrackFrame.TrackBasis(
            CoasterAnchorClientSpace.toRenderDirection(pose, zone.forward()),
            CoasterAnchorClientSpace.toRenderDirection(pose, zone.right()),
            CoasterAnchorClientSpace.toRenderDirection(pose, zone.up())
        );
    }
}
