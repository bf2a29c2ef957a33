package dev.samp.sampphysics.world;

import dev.samp.sampphysics.api.ClientPod;
import dev.samp.sampphysics.api.PodPose;
import dev.samp.sampphysics.geometry.Bounds;
import dev.samp.sampphysics.pod.Pod;

import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Rays that see pods: a clip of a level also meets the blocks of the pods its segment passes, each in the pod's own
 * frame, and the nearest hit wins. A pod's block is hit at its own place in the zone: position, face and point there.
 */
public final class PodClips {
    /** While the client picks, the fraction of a tick its frame is drawn at; pods are then seen where they are drawn. */
    private static final ThreadLocal<Float> DRAWN = new ThreadLocal<>();

    private PodClips() {
    }

    /** The nearer of the world's hit and the first pod block on the segment; the world's hit when no pod is nearer. */
    public static BlockHitResult nearest(final Level level, final ClipContext clip, final BlockHitResult world) {
        final Vec3 from = clip.getFrom(), to = clip.getTo();
        final Bounds segment = new Bounds(Math.min(from.x, to.x), Math.min(from.y, to.y), Math.min(from.z, to.z),
                Math.max(from.x, to.x), Math.max(from.y, to.y), Math.max(from.z, to.z));
        // a straight ray has no volume, so it is widened a little to meet the pods' boxes
        segment.grow(1.0E-4);
        final Set<Pod> skipped = ClipRules.of(clip).skipped();
        BlockHitResult best = world;
        double bestSq = world.getType() == HitResult.Type.MISS ? Double.MAX_VALUE : world.getLocation().distanceToSqr(from);
        for (final var found : Where.overlapping(level, segment)) {
            final Pod pod = (Pod) found;
            if (skipped.contains(pod)) continue;
            final PodPose pose = seenPose(pod);
            final Vec3 a = pose.toZone(from), b = pose.toZone(to);
            final BlockHitResult hit = BlockGetter.traverseBlocks(a, b, clip, (c, pos) ->
                    Where.pod(level, pos) != pod ? null : c.getBlockShape(level.getBlockState(pos), level, pos).clip(a, b, pos), c -> null);
            // the pose keeps lengths, so the distance in the zone is the distance in the world; a pod's block met as
            // near as a world block (one set flush on its face) is what shows there
            if (hit != null && hit.getLocation().distanceToSqr(a) < bestSq + 1.0E-6) {
                best = hit;
                bestSq = hit.getLocation().distanceToSqr(a);
            }
        }
        return best;
    }

    /** Runs the client's pick with pods seen where the frame at that fraction of a tick draws them. */
    public static <T> T whileDrawn(final float partialTick, final Supplier<T> pick) {
        final Float before = DRAWN.get();
        DRAWN.set(partialTick);
        try {
            return pick.get();
        } finally {
            DRAWN.set(before);
        }
    }

    /**
     * The server's reach test, widened for pod blocks: the block is within the player's reach (plus the buffer) as the
     * game measures it, or its middle, where its pod shows it, lies within the reach plus the buffer plus one block.
     */
    public static boolean withinReach(final ServerPlayer player, final BlockPos pos, final double buffer) {
        if (player.isWithinBlockInteractionRange(pos, buffer)) return true;
        final double reach = player.blockInteractionRange() + buffer + 1;
        return Seen.apartSquared(player.level(), player.getEyePosition(), Vec3.atCenterOf(pos)) < reach * reach;
    }

    private static PodPose seenPose(final Pod pod) {
        @Nullable final Float partial = DRAWN.get();
        return partial != null && pod instanceof final ClientPod drawn ? drawn.renderedPose(partial) : pod.pose();
    }
}
