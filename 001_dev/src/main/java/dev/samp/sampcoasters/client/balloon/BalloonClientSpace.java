/*
 * Finds the pod that hosts a balloon block entity and maps zone-local points into world space for
 * drawing, using the pose interpolated by partialTick when the pod is a client pod.
 */
package dev.samp.sampcoasters.client.balloon;

import dev.samp.sampcoasters.balloon.BalloonBlockEntity;
import dev.samp.sampphysics.api.ClientPod;
import dev.samp.sampphysics.api.LevelPods;
import dev.samp.sampphysics.api.Pod;
import dev.samp.sampphysics.api.PodPose;
import dev.samp.sampphysics.api.Pods;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/** Client-side zone/world helpers for balloon rendering and interaction. */
@Environment(EnvType.CLIENT)
public final class BalloonClientSpace {
    private BalloonClientSpace() {}

    /**
     * Returns null in three cases: the level has no pod container, no pod matches the entity's
     * host id, or the matching pod is already removed.
     */
    @Nullable
    public static Pod resolveHostPod(Level level, BalloonBlockEntity be) {
        LevelPods container = Pods.in(level);
        if (container == null) {
            return null;
        }
        Pod byId = container.byId(be.hostPodId());
        return (byId != null && !byId.isRemoved()) ? byId : null;
    }

    /** Converts a zone point to draw-space world using the render (lerped) pose. */
    public static Vec3 zonePointRenderWorld(Pod sub, Vector3d zonePoint, float partialTick) {
        return zonePointRenderWorld(sub, new Vec3(zonePoint.x, zonePoint.y, zonePoint.z), partialTick);
    }

    /** Converts a zone point to draw-space world using the render (lerped) pose. */
    public static Vec3 zonePointRenderWorld(Pod sub, Vec3 zonePoint, float partialTick) {
        // A null pose returns the point unchanged, so zone coordinates are then drawn as if they
        // were world coordinates.
        PodPose pose = renderPose(sub, partialTick);
        return pose == null ? zonePoint : pose.toWorld(zonePoint);
    }

    @Nullable
    private static PodPose renderPose(Pod sub, float partialTick) {
        // Client pods give a pose blended by partialTick; other pods use their current pose and
        // ignore partialTick.
        return sub instanceof ClientPod clientSub ? clientSub.drawnPose(partialTick) : sub.pose();
    }
}
