/*
 * Lets coaster track curves be hovered in Create ponder scenes. It runs after the scene's own ray
 * trace and samples every primary Bezier connection held by anchor block entities in the ponder
 * level. It keeps the sample nearest the ray start that lies within HIT_RADIUS of the ray. Unless
 * the original block hit is nearer, the result is replaced with a coaster track item paired with
 * that anchor's position.
 */
package dev.samp.sampcoasters.mixin;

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
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PonderScene.class)
public abstract class PonderSceneTrackHoverMixin {
    /**
     * Largest distance, in blocks, that a curve sample may lie from the ray; the check compares
     * squares, so the limit is 0.25.
     */
    private static final double HIT_RADIUS = 0.5;

    @Shadow public abstract PonderLevel getLevel();

    @Inject(method = "rayTraceScene", at = @At("RETURN"), cancellable = true, require = 0)
    private void sampcoasters$hoverTrack(
            Vec3 from,
            Vec3 to,
            CallbackInfoReturnable<Pair<ItemStack, BlockPos>> cir
    ) {
        PonderLevel level = getLevel();
        Vec3 ray = to.subtract(from);
        double length = ray.length();
        // A ray of near-zero length has no usable direction, and normalising it would divide by
        // almost zero.
        if (level == null || length < 1.0e-6) {
            return;
        }
        Vec3 dir = ray.scale(1.0 / length);
        double best = Double.MAX_VALUE;
        BlockPos bestAnchor = null;
        for (BlockPos pos : level.getAllPositions()) {
            if (!(level.getBlockEntity(pos) instanceof CoasterAnchorpointBlockEntity anchor)) {
                continue;
            }
            for (BezierConnection bc : anchor.getAnchorPeerCurvesView().values()) {
                if (bc == null || !bc.isPrimary()) {
                    continue;
                }
                // Uses at least 16 intervals, otherwise four per segment: a 6-segment curve gets
                // 24 intervals, which is 25 points counting both ends.
                int samples = Math.max(16, bc.getSegmentCount() * 4);
                for (int i = 0; i <= samples; i++) {
                    Vec3 p = bc.getPosition((double) i / samples);
                    // Projects the sample onto the ray as a distance from the ray start; samples
                    // behind the start or beyond the end are ignored.
                    double along = p.subtract(from).dot(dir);
                    if (along < 0 || along > length) {
                        continue;
                    }
                    // A sample no nearer than the current best cannot win, so the distance test is
                    // skipped for it.
                    if (along >= best) {
                        continue;
                    }
                    Vec3 closest = from.add(dir.scale(along));
                    // closest is the foot of the perpendicular from the sample to the ray, so this
                    // measures the sample's squared distance to the ray.
                    if (closest.distanceToSqr(p) <= HIT_RADIUS * HIT_RADIUS) {
                        best = along;
                        bestAnchor = pos;
                    }
                }
            }
        }
        if (bestAnchor == null) {
            return;
        }
        Pair<ItemStack, BlockPos> hit = cir.getReturnValue();
        // A block hit only competes if it has a position and a non-empty item.
        if (hit != null && hit.getSecond() != null && !hit.getFirst().isEmpty()) {
            // Pulls the block centre back half a block to stand in for its near face: a block
            // centred 3.0 along the ray counts as 2.5, and the track wins only if its best sample
            // is nearer than that.
            double blockAlong = Vec3.atCenterOf((Vec3i) hit.getSecond()).subtract(from).dot(dir) - 0.5;
            if (blockAlong <= best) {
                return;
            }
        }
        // The result names the anchor block that owns the curve, not the sampled point on the
        // curve.
        cir.setReturnValue(Pair.of(new ItemStack(SampCoasters.COASTER_TRACK.get()), bestAnchor));
    }
}
