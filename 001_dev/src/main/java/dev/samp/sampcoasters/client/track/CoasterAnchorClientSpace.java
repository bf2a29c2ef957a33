package dev.samp.sampcoasters.client.track;

import com.mojang.blaze3d.vertex.PoseStack;
import com.zurrtum.create.client.catnip.animation.AnimationTickHolder;

import dev.samp.sampcoasters.track.CoasterTrackGauge;
import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlockEntity;
import dev.samp.sampcoasters.track.graph.CoasterPathGraphManager;
import dev.samp.sampphysics.api.ClientPod;
import dev.samp.sampphysics.api.Pod;
import dev.samp.sampphysics.api.PodPose;
import dev.samp.sampphysics.api.Pods;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Matrix4d;
import org.joml.Matrix4f;
import org.joml.Vector3d;

/**
 * Converts between zone-local coordinates and render-world coordinates using the
 * {@link PodPose} of the pod at an anchor host block.
 *
 * <p>Without a pod at the host block, coordinates pass through unchanged.</p>
 */
@Environment(EnvType.CLIENT)
public final class CoasterAnchorClientSpace {

    private CoasterAnchorClientSpace() {
    }

    /** The local client player, or {@code null} when not in a world. */
    @Nullable
    public static Player localPlayer() {
        return Minecraft.getInstance().player;
    }

    /**
     * {@link PodPose} for an anchor host block at {@code partialTick}.
     *
     * <p>Client pods use {@link ClientPod#drawnPose(float)}; other pods use their current pose.</p>
     */
    @Nullable
    public static PodPose renderPoseForAnchor(Level level, BlockPos anchorHost, float partialTick) {
        Pod sub = Pods.at(level, anchorHost);
        if (sub == null) {
            return null;
        }
        // Client pods are interpolated to partialTick. Any other pod gives its current pose with
        // no interpolation.
        return sub instanceof ClientPod clientSub ? clientSub.drawnPose(partialTick) : sub.pose();
    }

    /**
     * Overloads without a partialTick use renderPartialTick, so on a server-side level the pose is
     * taken at 0.
     */
    public static Vec3 toRenderWorld(Level level, BlockPos anchorHost, Vec3 zoneLocal) {
        return toRenderWorld(renderPoseForAnchor(level, anchorHost, renderPartialTick(level)), zoneLocal);
    }

    public static Vec3 toRenderWorld(Level level, BlockPos anchorHost, Vec3 zoneLocal, float partialTick) {
        return toRenderWorld(renderPoseForAnchor(level, anchorHost, partialTick), zoneLocal);
    }

    public static Vec3 toRenderWorld(@Nullable PodPose renderPose, Vec3 zoneLocal) {
        // With no pod at the host block the point is already in render world and is returned as
        // is.
        return renderPose == null ? zoneLocal : renderPose.toWorld(zoneLocal);
    }

    public static Vec3 toZoneLocal(Level level, BlockPos anchorHost, Vec3 renderWorld) {
        return toZoneLocal(renderPoseForAnchor(level, anchorHost, renderPartialTick(level)), renderWorld);
    }

    public static Vec3 toZoneLocal(Level level, BlockPos anchorHost, Vec3 renderWorld, float partialTick) {
        return toZoneLocal(renderPoseForAnchor(level, anchorHost, partialTick), renderWorld);
    }

    public static Vec3 toZoneLocal(@Nullable PodPose renderPose, Vec3 renderWorld) {
        return renderPose == null ? renderWorld : renderPose.toZone(renderWorld);
    }

    /** Rotate direction zone-local → render world. */
    public static Vec3 toRenderDirection(Level level, BlockPos anchorHost, Vec3 zoneLocalDir) {
        return toRenderDirection(renderPoseForAnchor(level, anchorHost, renderPartialTick(level)), zoneLocalDir);
    }

    public static Vec3 toRenderDirection(Level level, BlockPos anchorHost, Vec3 zoneLocalDir, float partialTick) {
        return toRenderDirection(renderPoseForAnchor(level, anchorHost, partialTick), zoneLocalDir);
    }

    public static Vec3 toRenderDirection(@Nullable PodPose renderPose, Vec3 zoneLocalDir) {
        // Directions with squared length under 1e-12 are returned untouched. Only the rotation is
        // applied, never the pose translation.
        if (renderPose == null || zoneLocalDir.lengthSqr() < 1.0E-12) {
            return zoneLocalDir;
        }
        Vector3d v = new Vector3d(zoneLocalDir.x, zoneLocalDir.y, zoneLocalDir.z);
        renderPose.rotation().transform(v);
        return new Vec3(v.x, v.y, v.z);
    }

    /**
     * Premultiplies the {@link PodPose#matrix(org.joml.Matrix4d)} of {@code renderPose} into the
     * pose and normal matrices of {@code poseStack}.
     */
    public static void premultiplyRenderPose(PoseStack poseStack, PodPose renderPose) {
        // The double-precision pose matrix is narrowed to float to match the PoseStack.
        Matrix4d baked = new Matrix4d();
        renderPose.matrix(baked);
        Matrix4f renderF = new Matrix4f(baked);
        PoseStack.Pose entry = poseStack.last();
        // The result is renderF * pose. Vertices go through the existing stack transform first and
        // the pod pose last.
        Matrix4f world = new Matrix4f(renderF).mul(entry.pose());
        entry.pose().set(world);
        // The normal matrix takes the upper-left 3x3 of the pose matrix and is combined in the
        // same order, so normals turn with the geometry.
        Matrix3f rot = new Matrix3f(renderF);
        rot.mul(entry.normal());
        entry.normal().set(rot);
    }

    /** Inverse of {@link #toRenderDirection(Level, BlockPos, Vec3)}, measured around the anchor center. */
    public static Vec3 toZoneLocalDirection(Level level, BlockPos anchorHost, Vec3 renderWorldDir) {
        // A zero-length direction has no defined image and is returned unchanged.
        if (renderWorldDir.lengthSqr() < 1.0E-12) {
            return renderWorldDir;
        }
        // Both points share one base, the anchor center. The pose translation cancels in the
        // difference, leaving only the inverse rotation.
        Vec3 refWorld = toRenderWorld(level, anchorHost, CoasterAnchorpointBlockEntity.worldCenter(level, anchorHost));
        Vec3 zoneBase = toZoneLocal(level, anchorHost, refWorld);
        Vec3 zoneTip = toZoneLocal(level, anchorHost, refWorld.add(renderWorldDir));
        return zoneTip.subtract(zoneBase);
    }

    /** World center of an anchorpoint host block in the current render frame. */
    public static Vec3 anchorCenterRenderWorld(Level level, BlockPos anchorPos) {
        return toRenderWorld(level, anchorPos, CoasterAnchorpointBlockEntity.worldCenter(level, anchorPos));
    }

    /** World center of an anchorpoint host block at {@code partialTick}. */
    public static Vec3 anchorCenterRenderWorld(Level level, BlockPos anchorPos, float partialTick) {
        return toRenderWorld(level, anchorPos, CoasterAnchorpointBlockEntity.worldCenter(level, anchorPos), partialTick);
    }

    /** Anchor shaft end from {@link Vec3#atCenterOf} of the host block. */
    public static Vec3 anchorShaftHostRenderWorld(Level level, BlockPos anchorPos, float partialTick) {
        // This uses the host block center, which can differ from the anchor worldCenter used by
        // anchorCenterRenderWorld.
        return toRenderWorld(level, anchorPos, Vec3.atCenterOf(anchorPos), partialTick);
    }

    /** Anchor shaft host endpoint at the current render partial tick. */
    public static Vec3 anchorShaftHostRenderWorld(Level level, BlockPos anchorPos) {
        return anchorShaftHostRenderWorld(level, anchorPos, renderPartialTick(level));
    }

    /** Whether two anchor centers lie within the maximum curve endpoint span. */
    public static boolean anchorHostsWithinPreviewSpan(Level level, BlockPos anchorA, BlockPos anchorB) {
        // Squared distances are compared with the squared span limit, which avoids a square root.
        return anchorCenterRenderWorld(level, anchorA).distanceToSqr(anchorCenterRenderWorld(level, anchorB))
            <= CoasterTrackGauge.maxCoasterCurveEndpointSpanBlocksSq();
    }

    /** Zone-local path centerline (see {@link CoasterPathGraphManager#pathCenterlineWorld}) → render world. */
    public static Vec3 pathCenterlineRenderWorld(Level level, BlockPos anchorHost, Vec3 zoneLocal) {
        return toRenderWorld(level, anchorHost, CoasterPathGraphManager.pathCenterlineWorld(zoneLocal));
    }

    public static Vec3 pathCenterlineRenderWorld(Level level, BlockPos anchorHost, Vec3 zoneLocal, float partialTick) {
        return toRenderWorld(level, anchorHost, CoasterPathGraphManager.pathCenterlineWorld(zoneLocal), partialTick);
    }

    private static float renderPartialTick(Level level) {
        // A server-side level has no render interpolation, so 0 is used.
        return level.isClientSide() ? AnimationTickHolder.getPartialTicks(level) : 0.0f;
    }
}
