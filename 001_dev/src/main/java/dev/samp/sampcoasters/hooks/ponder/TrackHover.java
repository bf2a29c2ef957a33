package dev.samp.sampcoasters.hooks.ponder;

import com.zurrtum.create.catnip.data.Pair;
import com.zurrtum.create.client.ponder.api.level.PonderLevel;
import com.zurrtum.create.client.ponder.foundation.PonderScene;
import com.zurrtum.create.content.trains.track.BezierConnection;

import dev.samp.sampcoasters.SampCoasters;
import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// make coaster track curves hoverable in Ponder scenes (ray-to-curve distance hit test).
@Mixin(PonderScene.class)
public abstract class TrackHover {

    /**
     * Half a block; compared squared, against 0.25, in the hit test.
     */
    @Unique
    private static final double HIT_RADIUS = 0.5; // max distance from the ray to a curve sample

    @Shadow
    public abstract PonderLevel getLevel();

    // RETURN (not HEAD) so we run AFTER ponder's own raycast; we only override its result when a
    // track curve lies nearer along the ray than the block it hit.
    @Inject(method = "rayTraceScene", at = @At("RETURN"), cancellable = true)
    private void sampcoasters$hoverTrack(Vec3 traceOrigin, Vec3 traceTarget,
            CallbackInfoReturnable<Pair<ItemStack, BlockPos>> cir) {
        PonderLevel level = getLevel();
        Vec3 d = traceTarget.subtract(traceOrigin);
        double ray = d.length();
        // A zero-length ray has no direction, and dividing by its length would give infinite or
        // NaN components.
        if (level == null || ray < 1e-6)
            return;

        Vec3 dir = d.scale(1.0 / ray);
        // bestT is the distance along the ray to the nearest hit; MAX_VALUE marks that none has
        // been found yet.
        double bestT = Double.MAX_VALUE;
        BlockPos bestPos = null;
        // Every position in the level is scanned on each call, and only anchor block entities
        // count.
        for (BlockPos p : level.getAllPositions()) {
            if (!(level.getBlockEntity(p) instanceof CoasterAnchorpointBlockEntity anchor))
                continue;
            for (BezierConnection bc : anchor.getAnchorPeerCurvesView().values()) {
                // Null entries in the view are skipped, and only primary connections are sampled.
                if (bc == null || !bc.isPrimary())
                    continue;
                // At least 16 steps, and 4 per segment: 3 segments give 16 steps, 10 segments give
                // 40; k runs to steps, so both curve ends are sampled.
                int steps = Math.max(16, bc.getSegmentCount() * 4);
                for (int k = 0; k <= steps; k++) {
                    Vec3 s = bc.getPosition(k / (double) steps);
                    // Projection of the sample onto the unit direction, which is its distance
                    // along the ray from the origin.
                    double t = s.subtract(traceOrigin).dot(dir);
                    if (t < 0 || t > ray || t >= bestT)
                        continue; // behind the origin, past the target, or not nearer than the best
                    // The nearest point on the ray to the sample; the hit test compares squared
                    // distances to avoid a square root.
                    Vec3 closest = traceOrigin.add(dir.scale(t));
                    if (closest.distanceToSqr(s) <= HIT_RADIUS * HIT_RADIUS) {
                        bestT = t;
                        bestPos = p;
                    }
                }
            }
        }
        if (bestPos == null)
            return; // pointer not over any track
        Pair<ItemStack, BlockPos> existing = cir.getReturnValue();
        // A block hit wins only when it lies at or before the nearest track sample along the ray.
        boolean missed = existing == null || existing.getSecond() == null || existing.getFirst().isEmpty();
        if (!missed) {
            // The block centre's distance along the ray minus half a block approximates its near
            // face: a centre at 4.0 gives 3.5, so a track sample at 3.6 loses to the block.
            double blockT = Vec3.atCenterOf(existing.getSecond()).subtract(traceOrigin).dot(dir) - 0.5;
            if (blockT <= bestT) {
                return; // block is nearer; keep ponder's hit
            }
        }
        // The hover shows a coaster track item at the anchor that owns the curve, not at the
        // sampled point.
        cir.setReturnValue(Pair.of(new ItemStack(SampCoasters.COASTER_TRACK.get()), bestPos));
    }
}
