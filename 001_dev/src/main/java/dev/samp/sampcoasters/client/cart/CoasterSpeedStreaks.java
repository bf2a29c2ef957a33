package dev.samp.sampcoasters.client.cart;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.zurrtum.create.client.catnip.render.PonderRenderTypes;

import dev.samp.sampcoasters.CoasterDiag;
import dev.samp.sampcoasters.client.render.CoasterBuffer;
import dev.samp.sampcoasters.compat.McCompat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.phys.Vec3;

/**
 * First-person speed streaks: thin white lines around the rider that stream
 * backwards along the ride direction, more and brighter with speed.
 *
 * <p>48 streaks; along-axis window from 5 m behind to 10 m ahead; radial
 * offsets 1.2–5.0 m; length 0.4–2.6 m by intensity.
 */
public final class CoasterSpeedStreaks {

    /** Peak streak count at {@link #FULL_SPEED}. */
    private static final int MAX_STREAKS = 48;
    /** Ride speed (m/s) where streaks start. */
    private static final double MIN_SPEED = 8.0;
    /**
     * Ride speed in m/s where streak count, brightness and length reach their maxima.
     */
    private static final double FULL_SPEED = 25.0;
    /** Along-axis window (m): ahead of the camera to behind it. */
    private static final double AHEAD = 10.0;
    private static final double BEHIND = -5.0;
    /** Full-bright lightmap. */
    private static final int FULLBRIGHT = 0xF000F0;

    // Per-streak state, respawned in place: position along the ride axis and
    // the offset in the plane perpendicular to it.
    private static final double[] ALONG = new double[MAX_STREAKS];
    private static final double[] RAD_A = new double[MAX_STREAKS];
    private static final double[] RAD_B = new double[MAX_STREAKS];
    private static final RandomSource RANDOM = RandomSource.create();
    private static boolean seeded;

    private static long lastNanos;
    /** Averaged UV of the north face of white concrete, used as a flat white
     *  texture spot. NaN until resolved. */
    private static float spriteU = Float.NaN;
    private static float spriteV;
    /** Time of the last resolve (ns); the sprite is re-resolved every 5 s. */
    private static long spriteResolvedAt;

    private CoasterSpeedStreaks() {}

    public static void renderInto(CoasterBuffer buffer, Vec3 camera) {
        Minecraft mc = Minecraft.getInstance();
        long now = System.nanoTime();
        // Clamped to 0.1 s so a stall does not fling every streak out of the window. The first
        // frame moves nothing.
        double frameDt = lastNanos == 0 ? 0.0 : Math.min(0.1, (now - lastNanos) / 1e9);
        lastNanos = now;

        // Only while riding, with the ride camera enabled, in first person.
        if (mc.player == null || !CoasterImmersion.riding()
                || !CoasterImmersion.immersionCameraEnabled()
                || !mc.options.getCameraType().isFirstPerson()) return;
        Vec3 vel = CoasterImmersion.rideVelocity();
        double speed = vel.length();
        // Also rejects NaN or infinite velocity, which would otherwise poison the streak
        // positions.
        if (speed <= MIN_SPEED || !Double.isFinite(speed)) return;

        // Resolve the sprite lazily at draw time; draw nothing if it fails.
        if (Float.isNaN(spriteU) || now - spriteResolvedAt > 5_000_000_000L) {
            spriteResolvedAt = now;
            if (!resolveSprite(mc)) { spriteU = Float.NaN; return; }
        }

        double intensity = Math.min(1.0, (speed - MIN_SPEED) / (FULL_SPEED - MIN_SPEED));
        // At least 4 streaks just above MIN_SPEED. Example: 16.5 m/s gives intensity 0.5 and 24
        // streaks.
        int count = Math.max(4, (int) (MAX_STREAKS * intensity));

        // Frame: forward along motion; basis {a, b} perpendicular to it.
        Vec3 f = vel.scale(1.0 / speed);
        // A reference axis is chosen away from f, so the cross product never degenerates.
        Vec3 up = Math.abs(f.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 a = f.cross(up).normalize();
        Vec3 b = f.cross(a).normalize();

        if (!seeded) {
            // The first seeding scatters streaks over the whole window, so they do not all arrive
            // in one wave.
            for (int i = 0; i < MAX_STREAKS; i++) respawn(i, BEHIND + RANDOM.nextDouble() * (AHEAD - BEHIND));
            seeded = true;
        }

        double length = 0.4 + 2.2 * intensity;
        double halfWid = 0.012 + 0.010 * intensity;
        VertexConsumer vc = buffer.getBuffer(PonderRenderTypes.getEntityBlockTranslucent());
        for (int i = 0; i < count; i++) {
            ALONG[i] -= speed * frameDt;                                      // passes backward
            // Respawns 0 to 2 m beyond AHEAD, which staggers arrivals.
            if (ALONG[i] < BEHIND) respawn(i, AHEAD + RANDOM.nextDouble() * 2.0);
            // Positions are relative to the camera, since the buffer draws in camera space.
            Vec3 head = f.scale(ALONG[i])
                    .add(a.scale(RAD_A[i]))
                    .add(b.scale(RAD_B[i]));
            Vec3 tail = head.subtract(f.scale(length));                       // tail is behind in space
            // Ribbon width perpendicular to both the ride axis and the view ray.
            Vec3 side = f.cross(head);
            // A streak lying on the view axis has no defined width direction and is skipped.
            if (side.lengthSqr() < 1e-8) continue;
            side = side.normalize().scale(halfWid);
            // Fade in near the back of the window and out toward the front.
            double t = (ALONG[i] - BEHIND) / (AHEAD - BEHIND);
            // Full opacity from t = 0.25 to t ≈ 0.67, with a linear fade at both ends.
            double fade = Math.min(1.0, Math.min(t * 4.0, (1.0 - t) * 3.0));
            int alpha = (int) Math.max(0, Math.min(255, 150 * intensity * fade));
            // Nearly invisible streaks are skipped to save vertices.
            if (alpha < 4) continue;
            // White with a variable alpha, packed as ARGB.
            int argb = (alpha << 24) | 0xFFFFFF;
            // Front face then back face so the ribbon shows from either side.
            Vec3 n = head.normalize().reverse();
            quad(vc, head.add(side), head.subtract(side), tail.subtract(side), tail.add(side), argb, n);
            // The reversed winding gives the back face, so the ribbon is visible from both sides
            // without disabling culling.
            quad(vc, tail.add(side), tail.subtract(side), head.subtract(side), head.add(side), argb, n);
        }
    }

    /** Respawn slot {@code i} at a random azimuth and radius, at {@code along}. */
    private static void respawn(int i, double along) {
        ALONG[i] = along;
        double az = RANDOM.nextDouble() * Math.PI * 2.0;
        // Keeps streaks at least 1.2 m off the ride axis, which keeps them clear of the camera.
        double rad = 1.2 + RANDOM.nextDouble() * 3.8;   // 1.2–5.0
        RAD_A[i] = Math.cos(az) * rad;
        RAD_B[i] = Math.sin(az) * rad;
    }

    private static void quad(VertexConsumer vc, Vec3 v0, Vec3 v1, Vec3 v2, Vec3 v3, int argb, Vec3 n) {
        float nx = (float) n.x, ny = (float) n.y, nz = (float) n.z;
        // Every vertex samples the same UV, so the quad shows one flat texel colour tinted by
        // argb.
        vc.addVertex((float) v0.x, (float) v0.y, (float) v0.z, argb, spriteU, spriteV, OverlayTexture.NO_OVERLAY, FULLBRIGHT, nx, ny, nz);
        vc.addVertex((float) v1.x, (float) v1.y, (float) v1.z, argb, spriteU, spriteV, OverlayTexture.NO_OVERLAY, FULLBRIGHT, nx, ny, nz);
        vc.addVertex((float) v2.x, (float) v2.y, (float) v2.z, argb, spriteU, spriteV, OverlayTexture.NO_OVERLAY, FULLBRIGHT, nx, ny, nz);
        vc.addVertex((float) v3.x, (float) v3.y, (float) v3.z, argb, spriteU, spriteV, OverlayTexture.NO_OVERLAY, FULLBRIGHT, nx, ny, nz);
    }

    /** Finds the first north-face quad of white concrete and stores the
     *  average of its corner UVs. Returns false if none is found. */
    private static boolean resolveSprite(Minecraft mc) {
        try {
            BakedQuad q = null;
            BlockStateModel m =
                    mc.getModelManager().getBlockStateModelSet().get(
                            McCompat.concrete(DyeColor.WHITE).defaultBlockState());
            List<BlockStateModelPart> parts = new ArrayList<>();
            // A fixed seed picks the same model variant every time.
            m.collectParts(RandomSource.create(0L), parts);
            for (BlockStateModelPart part : parts) {
                List<BakedQuad> quads = part.getQuads(Direction.NORTH);
                if (!quads.isEmpty()) { q = quads.get(0); break; }
            }
            if (q == null) return false;
            // Centroid of the quad's four corner UVs.
            float u = 0f, v = 0f;
            // Averaging the corners puts the UV at the centre of the sprite, away from the edges
            // where neighbouring atlas textures could bleed in.
            for (int k = 0; k < 4; k++) {
                u += UVPair.unpackU(q.packedUV(k));
                v += UVPair.unpackV(q.packedUV(k));
            }
            spriteU = u / 4f;
            spriteV = v / 4f;
            return true;
        } catch (Throwable t) {
            CoasterDiag.log("[COASTER] CoasterSpeedStreaks failed", t);
            return false;
        }
    }
}
