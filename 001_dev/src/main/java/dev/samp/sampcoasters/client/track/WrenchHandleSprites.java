/*
 * For each handle, builds a square facing the camera from the camera's up and left vectors and
 * writes four vertices into the buffer under a render type made from that handle's texture.
 * Positions are taken relative to the given camera position and then transformed by the pose
 * stack's top matrix. An empty list returns before the camera is read.
 */
package dev.samp.sampcoasters.client.track;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.zurrtum.create.client.catnip.render.PonderRenderTypes;

import dev.samp.sampcoasters.client.render.CoasterBuffer;
import dev.samp.sampcoasters.compat.McClientCompat;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3fc;

/**
 * Camera-facing billboard quads for the wrench handle gizmos, drawn full-bright with Create's
 * {@code outlineTranslucent} render type.
 */
public final class WrenchHandleSprites {
    /** One gizmo sprite: world position, texture, tint and half size. */
    public record Handle(Vec3 pos, Identifier texture, int argb, float halfSize) {}

    private WrenchHandleSprites() {
    }

    public static void draw(Minecraft mc, PoseStack ms, CoasterBuffer buffer, Vec3 camera, List<Handle> snapshot) {
        if (snapshot.isEmpty()) {
            return;
        }
        // All handles drawn in one call share these axes, so every quad is parallel to the screen.
        Camera cam = McClientCompat.camera(mc);
        Vector3fc up = cam.upVector();
        Vector3fc left = cam.leftVector();
        Matrix4f pose = ms.last().pose();
        // This packed light value sets both block light and sky light to maximum, which gives the
        // full-bright look.
        int light = 15728880;

        for (Handle h : snapshot) {
            // The render type is looked up per handle because each handle can use a different
            // texture.
            RenderType rt = PonderRenderTypes.outlineTranslucent(h.texture(), false);
            VertexConsumer vc = buffer.getBuffer(rt);

            // The half size scales both axes, so a value of 0.25 gives a 0.5-block square.
            float s = h.halfSize();
            // The camera is subtracted in double precision before the cast to float, which keeps
            // precision far from the world origin.
            float cx = (float) (h.pos().x - camera.x);
            float cy = (float) (h.pos().y - camera.y);
            float cz = (float) (h.pos().z - camera.z);
            // Right = -left (Minecraft's leftVector is the camera's screen-left axis).
            float rx = -left.x() * s, ry = -left.y() * s, rz = -left.z() * s;
            float ux = up.x() * s, uy = up.y() * s, uz = up.z() * s;
            int argb = h.argb();

            // The vertices run bottom-left, bottom-right, top-right, top-left, with v=1 at the
            // bottom, so the texture appears upright on screen.
            vertex(vc, pose, cx - rx - ux, cy - ry - uy, cz - rz - uz, 0, 1, argb, light);
            vertex(vc, pose, cx + rx - ux, cy + ry - uy, cz + rz - uz, 1, 1, argb, light);
            vertex(vc, pose, cx + rx + ux, cy + ry + uy, cz + rz + uz, 1, 0, argb, light);
            vertex(vc, pose, cx - rx + ux, cy - ry + uy, cz - rz + uz, 0, 0, argb, light);
        }
    }

    private static void vertex(VertexConsumer vc, Matrix4f pose, float x, float y, float z,
                               float u, float v, int argb, int light) {
        // The normal is fixed because the shading comes from the full-bright light value rather
        // than from the surface direction.
        vc.addVertex(pose, x, y, z)
            .setColor(argb)
            .setUv(u, v)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(light)
            .setNormal(0f, 0f, 1f);
    }
}
