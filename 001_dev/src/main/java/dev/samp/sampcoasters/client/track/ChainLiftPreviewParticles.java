/*
 * Previews a chain-lift span by spawning white dust particles spread evenly along its path. An arc
 * sampler supplies the span's length, and the particle count grows with that length. Each particle
 * sits at the middle of an equal arc slice and is lifted slightly along the track's up direction.
 * Edges hosted on a pod are sampled in client render space; all other edges go through the shared
 * graph manager.
 */
package dev.samp.sampcoasters.client.track;

import dev.samp.sampcoasters.track.graph.CoasterPathGraphManager;
import dev.samp.sampcoasters.track.graph.CoasterPathGraphSpans;
import dev.samp.sampcoasters.track.graph.CoasterPathTrackFrame;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

@Environment(EnvType.CLIENT)
public final class ChainLiftPreviewParticles {

    private static final DustParticleOptions WHITE_DUST = new DustParticleOptions(0xFFFFFF, 1.0F);
    private static final double TRACK_UP_OFFSET_BLOCKS = 0.1875;
    private static final double BLOCKS_PER_PARTICLE = 5.0;
    private static final int MIN_PARTICLE_COUNT = 2;

    private ChainLiftPreviewParticles() {}

    public static void spawnSpanAlongPath(ClientLevel level, CoasterPathGraphSpans.SpanPath path, float partialTick) {
        if (path.segments().isEmpty()) return;

        double partialTickForRender = partialTick;
        CoasterPathGraphSpans.SpanArcSampler sampler = CoasterPathGraphSpans.SpanArcSampler.of(level, path, partialTickForRender);
        double total = sampler.totalLength();
        // Spans of at most 1e-6 blocks spawn nothing, so near-zero paths do not produce a cluster
        // of particles at one point.
        if (total <= 1.0e-6) return;

        // One particle per started 5 blocks, with at least two. For example, 12 blocks gives
        // ceil(2.4) = 3 particles, while 3 blocks gives ceil(0.6) = 1, which is raised to 2.
        int count = Math.max(MIN_PARTICLE_COUNT, (int) Math.ceil(total / BLOCKS_PER_PARTICLE));
        for (int i = 0; i < count; i++) {
            // Places each particle at the centre of its slice. With 3 particles over 12 blocks the
            // arcs are 2, 6 and 10, so neither end of the span is used.
            double arc = total * (i + 0.5) / count;
            CoasterPathTrackFrame.GraphHit hit = sampler.sampleGraphHit(level, arc, partialTickForRender);
            // Points the sampler cannot resolve are skipped without shifting the others, which
            // leaves a gap in the preview.
            if (hit == null) continue;

            Vec3 pos = offsetAlongTrackUp(level, hit, partialTick);
            level.addParticle(WHITE_DUST, pos.x, pos.y, pos.z, 0.0, 0.0, 0.0);
        }
    }

    private static Vec3 offsetAlongTrackUp(Level level, CoasterPathTrackFrame.GraphHit hit, float partialTick) {
        CoasterPathTrackFrame.TrackBasis basis = CoasterPathGraphManager.edgeHostedOnPod(level, hit.edge())
                ? CoasterPathClientRenderSpace.trackBasisAtHit(level, hit, partialTick)
                : CoasterPathTrackFrame.trackBasisAtHit(level, hit, partialTick);
        Vec3 up = basis.up();
        // A degenerate up vector falls back to world up. Otherwise it is normalized, so the lift
        // is exactly 0.1875 blocks whatever the basis scale.
        if (up.lengthSqr() < 1.0e-12) {
            up = new Vec3(0.0, 1.0, 0.0);
        } else {
            up = up.normalize();
        }
        // Uses the same pod check as the basis above, so the centre and the up direction come from
        // the same space.
        Vec3 center = CoasterPathGraphManager.edgeHostedOnPod(level, hit.edge())
                ? CoasterPathClientRenderSpace.sampleEdgePosition(level, hit.edge(), hit.t(), partialTick)
                : CoasterPathGraphManager.sampleEdgePosition(level, hit.edge(), hit.t(), Double.valueOf(partialTick));
        return center.add(up.scale(TRACK_UP_OFFSET_BLOCKS));
    }
}
