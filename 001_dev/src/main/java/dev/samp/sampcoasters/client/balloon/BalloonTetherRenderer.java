package dev.samp.sampcoasters.client.balloon;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.zurrtum.create.client.catnip.render.PonderRenderTypes;

import dev.samp.sampcoasters.balloon.BalloonBlockEntity;
import dev.samp.sampcoasters.balloon.BalloonHostKey;
import dev.samp.sampcoasters.balloon.BalloonPlacement;
import dev.samp.sampcoasters.balloon.BalloonResolve;
import dev.samp.sampcoasters.client.render.CoasterBuffer;
import dev.samp.sampphysics.api.LevelPods;
import dev.samp.sampphysics.api.Pod;
import dev.samp.sampphysics.api.Pods;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3d;

/**
 * Emits string ribbons for balloon pods from the string tie to the host
 * anchor. The host end is nudged by {@link #HOST_RENDER_INSET_BLOCKS} for
 * rendering only, so derive gameplay targets from {@link BalloonPlacement}
 * instead of these render outputs.
 */
@Environment(EnvType.CLIENT)
public final class BalloonTetherRenderer {
    /**
     * 96 blocks, squared so it can be compared with squared distances without a square root.
     */
    private static final double MAX_RENDER_DISTANCE_SQ = 96.0 * 96.0;
    /** Downward inset applied to the host anchor before rendering. */
    private static final double HOST_RENDER_INSET_BLOCKS = 0.0625;
    /** Plain white texture; the color comes from the per-vertex tint. */
    private static final Identifier STRING_TEX =
        Identifier.withDefaultNamespace("textures/block/white_concrete.png");
    /** Opaque near-white string tint, set per vertex. */
    private static final int STRING_ARGB = 0xFFEDF2F2;
    /**
     * Packed light with block and sky at full level, so the string's brightness never depends on
     * the surrounding light.
     */
    private static final int FULLBRIGHT = 0x00F000F0;
    private static final float HALF_WIDTH = 0.02f;

    private BalloonTetherRenderer() {}

    public static void renderInto(
        CoasterBuffer buffer, PoseStack poseStack, Vec3 camera, float partialTick, Level level
    ) {
        if (level == null) {
            return;
        }
        LevelPods container = Pods.in(level);
        if (container == null) {
            return;
        }
        // One consumer is fetched per call and shared by every ribbon drawn in that call.
        VertexConsumer vc = buffer.getBuffer(PonderRenderTypes.outlineTranslucent(STRING_TEX, false));
        Matrix4f pose = poseStack.last().pose();

        // Scan all pods; balloon pods carry a BalloonBlockEntity at zone-local
        // BlockPos.ZERO.
        for (Pod balloonSub : container.all()) {
            if (balloonSub.isRemoved() || !BalloonResolve.isBalloonPod(balloonSub)) {
                continue;
            }
            LevelAccessor embedded = balloonSub.zone().localBlocks();
            // Only a BalloonBlockEntity at the zone-local origin marks a usable balloon. A pod
            // without one is skipped.
            BlockEntity hostZoneLocal = embedded.getBlockEntity(BlockPos.ZERO);
            if (!(hostZoneLocal instanceof BalloonBlockEntity be)) {
                continue;
            }
            BlockPos hostCell = be.hostPos();
            Pod hostSub = BalloonClientSpace.resolveHostPod(level, be);
            if (hostSub == null) {
                continue;
            }

            // Ribbon endpoints are composed through each pod's render pose so the
            // string follows both pods as they are interpolated to the current frame.
            Vec3 tieWorld = BalloonClientSpace.zonePointRenderWorld(
                balloonSub,
                BalloonPlacement.stringTieZone(balloonSub, BalloonHostKey.BALLOON_BLOCK_CELL),
                partialTick
            );
            Vector3d hostZone = BalloonPlacement.hostAnchorZone(hostSub, hostCell);
            // The inset is applied in the host's zone space before the pose is applied, so "down"
            // is the host pod's local Y, not world Y.
            hostZone.y -= HOST_RENDER_INSET_BLOCKS;
            Vec3 hostWorld = BalloonClientSpace.zonePointRenderWorld(hostSub, hostZone, partialTick);

            // A ribbon is skipped only when both ends are beyond range, so a long string with one
            // end near the camera still draws.
            if (camera.distanceToSqr(tieWorld) > MAX_RENDER_DISTANCE_SQ
                && camera.distanceToSqr(hostWorld) > MAX_RENDER_DISTANCE_SQ) {
                continue;
            }
            renderRibbon(vc, pose, camera, tieWorld, hostWorld);
        }
    }

    private static void renderRibbon(
        VertexConsumer vc, Matrix4f pose, Vec3 camera, Vec3 startWorld, Vec3 endWorld
    ) {
        // Geometry is built in camera-local space (world minus camera) so vertex
        // coords don't suffer float precision loss at large camera distances.
        double sx = startWorld.x - camera.x;
        double sy = startWorld.y - camera.y;
        double sz = startWorld.z - camera.z;
        double ex = endWorld.x - camera.x;
        double ey = endWorld.y - camera.y;
        double ez = endWorld.z - camera.z;

        double dx = ex - sx;
        double dy = ey - sy;
        double dz = ez - sz;
        double lenSq = dx * dx + dy * dy + dz * dz;
        // Coincident endpoints have no direction. Returning here avoids dividing by zero below.
        if (lenSq < 1.0e-10) {
            return;
        }
        double inv = 1.0 / Math.sqrt(lenSq);
        double dirX = dx * inv, dirY = dy * inv, dirZ = dz * inv;

        // Cross the string direction against world-Y for ribbon width, or
        // against world-X when the string is near-vertical.
        double refX = 0, refY = 1, refZ = 0;
        // Crossing with a reference nearly parallel to the string gives a vector near zero length.
        // Switching to X above |dirY| 0.95 keeps the perpendicular well sized.
        if (Math.abs(dirY) > 0.95) {
            refX = 1;
            refY = 0;
        }
        double p1x = dirY * refZ - dirZ * refY;
        double p1y = dirZ * refX - dirX * refZ;
        double p1z = dirX * refY - dirY * refX;
        double p1len = Math.sqrt(p1x * p1x + p1y * p1y + p1z * p1z);
        if (p1len < 1.0e-10) {
            return;
        }
        p1x /= p1len;
        p1y /= p1len;
        p1z /= p1len;
        p1x *= HALF_WIDTH;
        p1y *= HALF_WIDTH;
        p1z *= HALF_WIDTH;

        // dir × p1 is perpendicular to both, so the two quads form a cross that stays visible from
        // every side around the string. Its length is already about HALF_WIDTH; the rescale below
        // only corrects rounding.
        double p2x = dirY * p1z - dirZ * p1y;
        double p2y = dirZ * p1x - dirX * p1z;
        double p2z = dirX * p1y - dirY * p1x;
        double p2len = Math.sqrt(p2x * p2x + p2y * p2y + p2z * p2z);
        if (p2len > 1.0e-10) {
            double s2 = HALF_WIDTH / p2len;
            p2x *= s2;
            p2y *= s2;
            p2z *= s2;
        }

        emitQuad(vc, pose, sx, sy, sz, ex, ey, ez, p1x, p1y, p1z);
        emitQuad(vc, pose, sx, sy, sz, ex, ey, ez, p2x, p2y, p2z);
    }

    private static void emitQuad(
        VertexConsumer vc, Matrix4f pose,
        double sx, double sy, double sz, double ex, double ey, double ez,
        double px, double py, double pz
    ) {
        // Vertices go around the quad's perimeter: u runs across the 0.04-block width (2 ×
        // HALF_WIDTH) and v runs along the string.
        vert(vc, pose, sx - px, sy - py, sz - pz, 0, 0);
        vert(vc, pose, ex - px, ey - py, ez - pz, 0, 1);
        vert(vc, pose, ex + px, ey + py, ez + pz, 1, 1);
        vert(vc, pose, sx + px, sy + py, sz + pz, 1, 0);
    }

    private static void vert(VertexConsumer vc, Matrix4f pose, double x, double y, double z, float u, float v) {
        vc.addVertex(pose, (float) x, (float) y, (float) z)
            .setColor(STRING_ARGB)
            .setUv(u, v)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(FULLBRIGHT)
            .setNormal(0, 1, 0);
    }
}
