package dev.samp.sampcoasters.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;

/**
 * A {@link CoasterBuffer} that <em>records</em> vertices and then
 * {@link #submitTo replays} them into a {@link SubmitNodeCollector}.
 *
 * <p>Each vertex stores position, uv, normal, line width, color and the packed
 * overlay/lightmap coordinates. Storage is flat primitive arrays (no per-vertex boxing).
 */
public final class RecordingCoasterBuffer implements CoasterBuffer {

    /**
     * Insertion order makes submitTo replay layers in the order each render type was first
     * requested.
     */
    private final Map<RenderType, Recorder> recorders = new LinkedHashMap<>();

    @Override
    public VertexConsumer getBuffer(RenderType type) {
        return recorders.computeIfAbsent(type, t -> new Recorder());
    }

    /** Replays every recorded layer into {@code collector}. */
    public void submitTo(SubmitNodeCollector collector) {
        // Recorded positions already carry the caller's pose, so replay uses an identity pose to
        // avoid transforming twice.
        PoseStack identity = new PoseStack();
        for (Map.Entry<RenderType, Recorder> e : recorders.entrySet()) {
            Recorder r = e.getValue();
            if (r.count == 0) {
                continue;
            }
            // The callback may run after this method returns and after new vertices are recorded,
            // so it needs its own copy.
            Recorder copy = r.snapshot();
            collector.submitCustomGeometry(identity, e.getKey(), (pose, vc) -> copy.replay(vc));
            // The snapshot()'d copy is what gets replayed; reset this recorder for the next frame.
            r.count = 0;
        }
    }

    /** Records the vertices of one render type into flat arrays. */
    private static final class Recorder implements VertexConsumer {
        private static final int STRIDE = 9; // x,y,z, u,v, nx,ny,nz, width
        private float[] floats = new float[STRIDE * 256];
        /**
         * Four ints per vertex, parallel to the nine floats; index v*4 pairs with v*STRIDE.
         */
        private int[] ints = new int[4 * 256]; // color, uv1, uv2, pad
        int count;

        // COPY, don't alias: the recorder keeps writing into its own arrays after a snapshot is taken.
        Recorder snapshot() {
            Recorder c = new Recorder();
            // The copies are trimmed to exactly count vertices and are only replayed, never
            // appended to.
            c.floats = java.util.Arrays.copyOf(floats, count * STRIDE);
            c.ints = java.util.Arrays.copyOf(ints, count * 4);
            c.count = count;
            return c;
        }

        private int base() {
            // Points at the most recently added vertex. Every setter writes there, and setters
            // called before any addVertex are ignored by their count guard.
            return (count - 1) * STRIDE;
        }

        private int ibase() {
            return (count - 1) * 4;
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            count++;
            // Both arrays double together to keep their per-vertex ratio. The 257th vertex needs
            // 2313 floats > 2304, so floats grow to 4608 and ints to 2048.
            if (count * STRIDE > floats.length) {
                floats = java.util.Arrays.copyOf(floats, floats.length * 2);
                ints = java.util.Arrays.copyOf(ints, ints.length * 2);
            }
            int b = base();
            floats[b] = x;
            floats[b + 1] = y;
            floats[b + 2] = z;
            floats[b + 3] = 0f; floats[b + 4] = 0f; // uv0
            floats[b + 5] = 0f; floats[b + 6] = 1f; floats[b + 7] = 0f; // normal
            floats[b + 8] = 1f; // line width
            int ib = ibase();
            ints[ib] = 0xFFFFFFFF;                       // color (overwritten by setColor)
            // 655360 is u 0, v 10 in the packed v<<16|u layout.
            ints[ib + 1] = 655360;                       // uv1 overlay default; setUv1 may override
            ints[ib + 2] = 15728880;                     // uv2 lightmap default (full bright); setUv2 may override
            ints[ib + 3] = 0;                            // padding
            return this;
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            // Packs to ARGB with each channel masked to 8 bits, so out-of-range values wrap
            // instead of bleeding into other channels.
            return setColor((a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF));
        }

        @Override
        public VertexConsumer setColor(int argb) {
            if (count > 0) {
                ints[ibase()] = argb;
            }
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            if (count > 0) {
                floats[base() + 3] = u;
                floats[base() + 4] = v;
            }
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            // Packed (v << 16 | u) overlay texel, unpacked again on replay.
            if (count > 0) {
                ints[ibase() + 1] = ((v & 0xFFFF) << 16) | (u & 0xFFFF);
            }
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            // Packed (v << 16 | u) lightmap texel, so per-vertex lighting survives the
            // record/replay round trip.
            if (count > 0) {
                // Example: u 240, v 240 packs to 0x00F000F0 (15728880), the same as the default.
                ints[ibase() + 2] = ((v & 0xFFFF) << 16) | (u & 0xFFFF);
            }
            return this;
        }

        /**
         * Values passed here are dropped and never replayed.
         */
        public VertexConsumer setUv3(float u, float v) {
            // Not recorded.
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            if (count > 0) {
                floats[base() + 5] = x;
                floats[base() + 6] = y;
                floats[base() + 7] = z;
            }
            return this;
        }

        @Override
        public VertexConsumer setLineWidth(float width) {
            if (count > 0) {
                floats[base() + 8] = width;
            }
            return this;
        }

        void replay(VertexConsumer vc) {
            for (int v = 0; v < count; v++) {
                int b = v * STRIDE;
                int ib = v * 4;
                // Low 16 bits are u and high 16 bits are v. The unsigned shift keeps v from going
                // negative.
                vc.addVertex(floats[b], floats[b + 1], floats[b + 2])
                    .setColor(ints[ib])
                    .setUv(floats[b + 3], floats[b + 4])
                    // Replay the packed overlay/lightmap ints so per-vertex light/overlay values survive.
                    .setUv1(ints[ib + 1] & 0xFFFF, ints[ib + 1] >>> 16)
                    .setUv2(ints[ib + 2] & 0xFFFF, ints[ib + 2] >>> 16)
                    .setNormal(floats[b + 5], floats[b + 6], floats[b + 7])
                    .setLineWidth(floats[b + 8]);
            }
        }
    }
}
