/*
 * Decides whether a track-graph edge lies entirely on the cart's own bearing pod, so that such
 * hits can be dropped and a cart does not snap to rails it carries itself.
 */
package dev.samp.sampcoasters.track.cart;

import dev.samp.sampcoasters.track.graph.CoasterPathEdge;
import dev.samp.sampcoasters.track.graph.CoasterPathTrackFrame;
import dev.samp.sampphysics.api.Pod;
import dev.samp.sampphysics.api.Pods;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class CoasterCartRailSnapEligibility {

    private CoasterCartRailSnapEligibility() {}

    /**
     * True only when both endpoints resolve to pods and both pod ids equal the bearing pod's id; a
     * missing pod at either end gives false.
     */
    public static boolean isRailEdgeFullyOnBearingPod(Pod bearingSub, Level level, CoasterPathEdge edge) {
        Pod a = Pods.at(level, edge.from());
        Pod b = Pods.at(level, edge.to());
        if (a == null || b == null) return false;
        UUID id = bearingSub.id();
        return Objects.equals(id, a.id()) && Objects.equals(id, b.id());
    }

    /**
     * A null hit counts as not on the pod.
     */
    public static boolean isRailEdgeFullyOnBearingPod(Pod bearingSub, Level level, CoasterPathTrackFrame.GraphHit hit) {
        return hit != null && isRailEdgeFullyOnBearingPod(bearingSub, level, hit.edge());
    }

    /** Null if the whole edge of {@code hit} lies on this bearing pod. */
    @Nullable
    public static CoasterPathTrackFrame.GraphHit filterHitForBearing(Pod bearingSub, Level level, @Nullable CoasterPathTrackFrame.GraphHit hit) {
        // Hits whose edge is not fully on the pod pass through unchanged, including null.
        return isRailEdgeFullyOnBearingPod(bearingSub, level, hit) ? null : hit;
    }
}
