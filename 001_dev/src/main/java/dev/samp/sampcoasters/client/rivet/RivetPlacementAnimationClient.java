package dev.samp.sampcoasters.client.rivet;

import dev.samp.sampcoasters.rivet.RivetPlaceAnimPayload;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side timing for rivet-placement animations.
 *
 * <p>Tracks each animation started from a {@link RivetPlaceAnimPayload},
 * reports its progress to the renderer, and fires the completion particles
 * via {@link RivetPlacementParticlesClient} once it has finished.
 */
@Environment(EnvType.CLIENT)
public final class RivetPlacementAnimationClient {

    /** Animation length, in nanoseconds. */
    public static final long DURATION_NANOS = 250_000_000L;

    /** Spin pivot on the rivet's local X/Z axes -- block center. */
    public static final float PIVOT_X = 0.5F;
    public static final float PIVOT_Z = 0.5F;

    /** Pivot offset along the rivet's local Y axis, in block-local space. */
    public static final float PIVOT_Y = 0.9375F;

    /** Pending animations keyed by the rivet pod id. */
    private static final Map<UUID, PendingAnim> PENDING_BY_RIVET_SUB = new HashMap<>();

    /** Fast-path flag: true while any animation is pending. Refreshed on
     * clientTick after finished animations are removed. */
    private static volatile boolean active = false;

    private RivetPlacementAnimationClient() {}

    /**
     * True iff any rivet-placement animation is currently pending.
     * Cheap volatile read.
     */
    public static boolean hasActive() {
        return active;
    }

    /**
     * Begin an animation. Captures the {@link SeatFxSnapshot} at this
     * point so the completion particles fire at the rivet's seat even if
     * the rivet pod is removed mid-animation.
     */
    public static void begin(RivetPlaceAnimPayload payload) {
        // Replaces any animation already pending for this pod and restarts its timer. The replaced
        // entry's completion particles never fire.
        PENDING_BY_RIVET_SUB.put(payload.rivetPodId(),
            new PendingAnim(System.nanoTime(), SeatFxSnapshot.from(payload)));
        active = true;
    }

    /**
     * Per-rivet normalized progress in {@code [0, 1)}, or the {@code -1.0F}
     * sentinel for "no active animation".
     */
    public static float progress(UUID rivetSubId) {
        PendingAnim pending = PENDING_BY_RIVET_SUB.get(rivetSubId);
        if (pending == null) return -1.0F;
        // Elapsed time over the duration, as a float. For example, 125 ms elapsed gives
        // 125_000_000 / 250_000_000 = 0.5.
        float t = (System.nanoTime() - pending.startNanos())
            / (float) DURATION_NANOS;
        // Once the full duration has elapsed this returns -1, even if clientTick has not yet
        // removed the entry. The renderer therefore stops animating up to a tick before the
        // particles fire.
        return t >= 1.0F ? -1.0F : t;
    }

    /**
     * Quadratic ease-in.
     */
    public static float easeIn(float t) {
        // For example, t = 0.5 gives 0.25, so motion starts slowly and speeds up toward the end.
        return t * t;
    }

    /**
     * Per client tick: drain pending animations whose duration has
     * elapsed and fire their completion particles. Falls back to the
     * client's current level when {@code level} is null.
     */
    public static void clientTick(@Nullable ClientLevel level) {
        // Skips walking the map when nothing was begun since the last drain.
        if (!active) return;
        long now = System.nanoTime();
        Iterator<Map.Entry<UUID, PendingAnim>> it =
            PENDING_BY_RIVET_SUB.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, PendingAnim> entry = it.next();
            if (now - entry.getValue().startNanos() >= DURATION_NANOS) {
                PendingAnim pending = entry.getValue();
                // Removal goes through the iterator so the entry set is not modified behind the
                // loop.
                it.remove();
                // If no level can be resolved, the entry is still dropped and its particles are
                // skipped, not retried.
                ClientLevel fxLevel = level != null
                    ? level
                    : (Minecraft.getInstance().level instanceof ClientLevel cl ? cl : null);
                if (fxLevel != null) {
                    RivetPlacementParticlesClient.onAnimationComplete(fxLevel, pending.seatFx());
                }
            }
        }
        // The flag is recomputed only after draining, so it stays true while any animation is
        // still inside its duration.
        active = !PENDING_BY_RIVET_SUB.isEmpty();
    }

    /**
     * Reset all pending animations.
     */
    public static void clearAll() {
        PENDING_BY_RIVET_SUB.clear();
        active = false;
    }

    /** Per-rivet animation state. */
    private record PendingAnim(long startNanos, SeatFxSnapshot seatFx) {}

    /**
     * Snapshot of the data needed to play the completion particles,
     * captured from {@link RivetPlaceAnimPayload} in {@code begin()}.
     */
    record SeatFxSnapshot(Vec3 seatWorld, Vec3 faceOutwardWorld,
                          BlockState hostBlockState) {
        static SeatFxSnapshot from(RivetPlaceAnimPayload p) {
            return new SeatFxSnapshot(p.seatWorld(),
                p.faceOutwardWorld(), p.hostBlockState());
        }
    }
}
