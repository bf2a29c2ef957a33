package dev.samp.sampphysics.riders;

import dev.samp.sampphysics.grid.PodPhysics;
import dev.samp.sampphysics.pod.LivePod;
import dev.samp.sampphysics.world.Where;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Players punching pods about.
 */
public final class Punches {
    /** The impulse of a punch, in kilogram blocks a second. */
    private static final double STRENGTH = 0.5;

    private Punches() {
    }

    /** A punch on a pod: the point in its zone and the impulse. */
    public record Punch(LivePod pod, Vector3d zonePoint, Vector3d impulse) {
    }

    /** The punch on the block of a pod, hit at a world point along the heading; null when the block is no pod's. */
    @Nullable
    public static Punch aim(final Level level, final ServerPlayer player, final BlockPos block, final Vector3d hit, final Vector3d heading) {
        if (!(Where.pod(level, block) instanceof LivePod pod) || pod.isRemoved() || heading.lengthSquared() == 0) return null;
        return new Punch(pod, pod.pose().toZone(new Vector3d(hit)), new Vector3d(heading).normalize(STRENGTH));
    }

    public static void receive(final ServerPlayer player, @Nullable final Punch punch) {
        if (punch == null || punch.pod().isRemoved()) return;
        if (!PodPhysics.requireFor(punch.pod().getLevel()).punchTimer().allows(player.getUUID())) return;
        punch.pod().motion().impulseAt(punch.zonePoint(), punch.impulse());
        punch.pod().motion().wake();
    }
}
